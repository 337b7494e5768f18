/*
 * Stand-in for a JIRA server (none can be had here), for the JIRA client stand-in of stubs/ and the
 * filters that UpdateJIRAFiltersTask puts. It keeps projects with their ordered versions, issues,
 * filters and users in a JSON store that it loads at start and saves after each change, answers over
 * HTTP with basic authentication, and evaluates the JQL the Daltalia tools build: project, resolution
 * (Fixed, Unresolved), fixVersion, resolved (with = != > >= < <=), AND, OR and parentheses, paged by
 * startAt and maxResults.
 */
package org.daltalia.stubs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The JIRA stand-in server.
 * <p>The store: {"users": {login: password}, "projects": {key: [version]}, "issues": [{"key", "project",
 * "type", "resolution" (null when unresolved), "resolved" (yyyy-MM-dd), "fixVersions": [name]}],
 * "filters": {id: jql}}; a version is {"id", "name", "description", "archived", "released",
 * "releaseDate"}.</p>
 */
public final class JiraServer
{
    private static final ObjectMapper __JSON = new ObjectMapper();
    private static final Pattern __TOKEN = Pattern.compile("\\s*(\\(|\\)|>=|<=|!=|=|>|<|\"[^\"]*\"|[^\\s()=<>!\"]+)");

    private final File _storeFile;
    private final ObjectNode _store;
    private final String _base;

    private JiraServer(File storeFile, int port) throws IOException
    {
        _storeFile = storeFile;
        _store = (ObjectNode) __JSON.readTree(storeFile);
        _base = "http://127.0.0.1:" + port + "/rest/api/2/";
    }

    /**
     * Start the server: java org.daltalia.stubs.JiraServer &lt;store.json&gt; &lt;port&gt;
     * @param args the arguments
     * @throws IOException if it cannot start
     */
    public static void main(String[] args) throws IOException
    {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("JIRA stand-in listening on http://127.0.0.1:" + args[1]);
    }

    /**
     * Start the server on 127.0.0.1
     * @param storeFile the JSON store
     * @param port the port
     * @return the server, to stop
     * @throws IOException if it cannot start
     */
    public static HttpServer start(File storeFile, int port) throws IOException
    {
        JiraServer jira = new JiraServer(storeFile, port);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/rest/api/2/", jira::_serve);
        server.start();
        return server;
    }

    private synchronized void _serve(HttpExchange exchange) throws IOException
    {
        int status = 200;
        JsonNode answer;
        try
        {
            if (!_authorized(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                status = 401;
                answer = _error("Unauthorized");
            }
            else
            {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String[] path = exchange.getRequestURI().getPath().substring("/rest/api/2/".length()).split("/");
                answer = _route(exchange.getRequestMethod(), path, body.length == 0 ? __JSON.createObjectNode() : __JSON.readTree(body));
                if (answer == null)
                {
                    status = 404;
                    answer = _error("Not found");
                }
                else if (!"GET".equals(exchange.getRequestMethod()))
                {
                    __JSON.writerWithDefaultPrettyPrinter().writeValue(_storeFile, _store);
                }
            }
        }
        catch (RuntimeException e)
        {
            status = 400;
            answer = _error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(bytes);
        }
    }

    private boolean _authorized(String authorization)
    {
        if (authorization == null || !authorization.startsWith("Basic "))
        {
            return false;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        return credentials.length == 2 && credentials[1].equals(_store.path("users").path(credentials[0]).asText(null));
    }

    private JsonNode _route(String method, String[] path, JsonNode body)
    {
        String id = path.length > 1 ? path[1] : null;
        switch (path[0] + " " + method)
        {
            case "project GET":
                ArrayNode versions = (ArrayNode) _store.path("projects").path(id);
                if (versions.isMissingNode())
                {
                    return null;
                }
                ObjectNode project = __JSON.createObjectNode().put("key", id);
                ArrayNode answer = project.putArray("versions");
                versions.forEach(v -> answer.add(_self(v)));
                return project;
            case "version POST":
                if (id == null)
                {
                    ObjectNode version = _setVersion(__JSON.createObjectNode().put("id", _nextId()), body);
                    ((ObjectNode) _store.with("projects")).withArray(body.get("project").asText()).add(version);
                    return _self(version);
                }
                return "move".equals(path[2]) ? _move(id, body) : null;
            case "version PUT":
                ObjectNode updated = _findVersion(id);
                return updated == null ? null : _self(_setVersion(updated, body));
            case "version DELETE":
                // JIRA answers a version deletion with 204 and no body, but this stub answers 200
                // with an empty object and ignores the moveFixIssuesTo and moveAffectedIssuesTo
                // parameters.
                return _removeVersion(id) == null ? null : __JSON.createObjectNode();
            case "search POST":
                return _search(body.get("jql").asText(), body.path("startAt").asInt(0), body.path("maxResults").asInt(50));
            case "issue PUT":
                for (JsonNode issue : _store.withArray("issues"))
                {
                    if (issue.get("key").asText().equals(id))
                    {
                        // JIRA applies any field and update operation, but this stub only replaces
                        // fixVersions and takes each version by name; other fields are ignored. A
                        // version given only by id throws, which gives a 400. JIRA answers 204
                        // with no body, but this stub answers 200 with an empty object.
                        ArrayNode fixVersions = ((ObjectNode) issue).putArray("fixVersions");
                        body.path("fields").path("fixVersions").forEach(v -> fixVersions.add(v.get("name").asText()));
                        return __JSON.createObjectNode();
                    }
                }
                return null;
            case "filter GET":
                return _store.path("filters").has(id) ? __JSON.createObjectNode().put("id", id).put("jql", _store.path("filters").get(id).asText()) : null;
            case "filter PUT":
                ((ObjectNode) _store.with("filters")).put(id, body.get("jql").asText());
                return __JSON.createObjectNode().put("id", id).put("jql", body.get("jql").asText());
            default:
                return null;
        }
    }

    private String _nextId()
    {
        int id = _store.path("nextId").asInt(1);
        _store.put("nextId", id + 1);
        return Integer.toString(id);
    }

    private static ObjectNode _setVersion(ObjectNode version, JsonNode values)
    {
        for (String field : new String[] {"name", "description", "releaseDate", "archived", "released"})
        {
            if (values.has(field))
            {
                version.set(field, values.get(field));
            }
        }
        return version;
    }

    private ObjectNode _self(JsonNode version)
    {
        return ((ObjectNode) version.deepCopy()).put("self", _base + "version/" + version.get("id").asText());
    }

    private ObjectNode _findVersion(String id)
    {
        for (JsonNode versions : _store.path("projects"))
        {
            for (JsonNode version : versions)
            {
                if (version.get("id").asText().equals(id))
                {
                    return (ObjectNode) version;
                }
            }
        }
        return null;
    }

    /**
     * Take a version out of its project
     * @return the project's versions, or null if the version does not exist
     */
    private ArrayNode _removeVersion(String id)
    {
        for (JsonNode versions : _store.path("projects"))
        {
            for (Iterator<JsonNode> it = versions.iterator(); it.hasNext();)
            {
                if (it.next().get("id").asText().equals(id))
                {
                    it.remove();
                    return (ArrayNode) versions;
                }
            }
        }
        return null;
    }

    private JsonNode _move(String id, JsonNode body)
    {
        ObjectNode version = _findVersion(id);
        if (version == null)
        {
            return null;
        }
        ArrayNode versions = _removeVersion(id);
        int position = versions.size();
        // JIRA also accepts a "position" of First, Last, Earlier or Later. This stub reads only
        // "after", so any other body moves the version to the end of its project's list.
        if (body.has("after"))
        {
            String after = body.get("after").asText().replaceAll(".*/", "");
            for (int i = 0; i < versions.size(); i++)
            {
                if (versions.get(i).get("id").asText().equals(after))
                {
                    position = i + 1;
                }
            }
        }
        versions.insert(position, version);
        return _self(version);
    }

    private JsonNode _search(String jql, int startAt, int maxResults)
    {
        List<String> tokens = new ArrayList<>();
        String text = jql.trim();
        Matcher matcher = __TOKEN.matcher(text);
        for (int at = 0; at < text.length(); at = matcher.end())
        {
            if (!matcher.find(at) || matcher.start() != at)
            {
                throw new IllegalArgumentException("Cannot read the JQL at: " + text.substring(at));
            }
            tokens.add(matcher.group(1).replace("\"", ""));
        }
        Predicate<JsonNode> query = new JqlParser(tokens).parse();

        List<JsonNode> found = new ArrayList<>();
        _store.withArray("issues").forEach(issue -> {
            if (query.test(issue))
            {
                found.add(issue);
            }
        });
        ObjectNode result = __JSON.createObjectNode().put("startAt", startAt).put("maxResults", maxResults).put("total", found.size());
        ArrayNode issues = result.putArray("issues");
        for (JsonNode issue : found.subList(Math.min(startAt, found.size()), Math.min(startAt + maxResults, found.size())))
        {
            // JIRA also returns each issue's id and self and, by default, all navigable fields.
            // This stub returns only the key, the issue type id and the fix versions, whatever
            // "fields" the request names.
            ObjectNode fields = issues.addObject().put("key", issue.get("key").asText()).putObject("fields");
            fields.putObject("issuetype").put("id", issue.path("type").asText("1"));
            ArrayNode fixVersions = fields.putArray("fixVersions");
            for (JsonNode name : issue.path("fixVersions"))
            {
                JsonNode version = null;
                for (JsonNode v : _store.path("projects").path(issue.get("project").asText()))
                {
                    version = name.asText().equals(v.get("name").asText()) ? v : version;
                }
                fixVersions.add(version != null ? _self(version) : __JSON.createObjectNode().put("name", name.asText()));
            }
        }
        return result;
    }

    private static ObjectNode _error(String message)
    {
        ObjectNode error = __JSON.createObjectNode();
        error.putArray("errorMessages").add(message);
        return error;
    }

    /**
     * The JQL, as predicates on the issues of the store: or := and (OR and)*, and := term (AND term)*,
     * term := '(' or ')' | field operator value
     */
    private static final class JqlParser
    {
        private final List<String> _tokens;
        private int _next;

        JqlParser(List<String> tokens)
        {
            _tokens = tokens;
        }

        Predicate<JsonNode> parse()
        {
            Predicate<JsonNode> query = _or();
            if (_next != _tokens.size())
            {
                throw new IllegalArgumentException("Unexpected '" + _tokens.get(_next) + "' in the JQL");
            }
            return query;
        }

        private Predicate<JsonNode> _or()
        {
            Predicate<JsonNode> query = _and();
            while (_accept("OR"))
            {
                query = query.or(_and());
            }
            return query;
        }

        private Predicate<JsonNode> _and()
        {
            Predicate<JsonNode> query = _term();
            while (_accept("AND"))
            {
                query = query.and(_term());
            }
            return query;
        }

        private Predicate<JsonNode> _term()
        {
            if (_accept("("))
            {
                Predicate<JsonNode> query = _or();
                if (!_accept(")"))
                {
                    throw new IllegalArgumentException("Missing ')' in the JQL");
                }
                return query;
            }
            String field = _take();
            String operator = _take();
            String value = _take();
            switch (field)
            {
                case "project":
                    return issue -> _compare(issue.path("project").asText(), operator, value);
                case "resolution":
                    return issue -> _compare(issue.hasNonNull("resolution") ? issue.get("resolution").asText() : "Unresolved", operator, value);
                case "fixVersion":
                    return issue -> {
                        for (JsonNode version : issue.path("fixVersions"))
                        {
                            if (_compare(version.asText(), "=", value))
                            {
                                return "=".equals(operator);
                            }
                        }
                        // In JIRA, "fixVersion != X" leaves out issues whose fix version field is
                        // empty. Here an issue with no fix version matches "!=".
                        return "!=".equals(operator);
                    };
                case "resolved":
                    return issue -> issue.hasNonNull("resolved") && _compare(issue.get("resolved").asText(), operator, value);
                default:
                    throw new IllegalArgumentException("Field '" + field + "' is not known");
            }
        }

        private static boolean _compare(String actual, String operator, String value)
        {
            // JIRA compares dates and accepts relative values such as -7d. This stub compares
            // plain text, ignoring case, so only dates written as yyyy-MM-dd, like the store's,
            // order correctly.
            int comparison = actual.compareToIgnoreCase(value);
            switch (operator)
            {
                case "=":
                    return comparison == 0;
                case "!=":
                    return comparison != 0;
                case ">":
                    return comparison > 0;
                case ">=":
                    return comparison >= 0;
                case "<":
                    return comparison < 0;
                case "<=":
                    return comparison <= 0;
                default:
                    throw new IllegalArgumentException("Operator '" + operator + "' is not known");
            }
        }

        private boolean _accept(String token)
        {
            if (_next < _tokens.size() && _tokens.get(_next).equalsIgnoreCase(token))
            {
                _next++;
                return true;
            }
            return false;
        }

        private String _take()
        {
            if (_next >= _tokens.size())
            {
                throw new IllegalArgumentException("The JQL ends too soon");
            }
            return _tokens.get(_next++);
        }
    }
}
