/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.internal.async;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClientFactory;
import com.atlassian.jira.rest.client.api.ProjectRestClient;
import com.atlassian.jira.rest.client.api.Promise;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.VersionRestClient;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.IssueType;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.IssueInput;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.api.domain.input.VersionPosition;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Creates clients that call the server over HTTP with basic authentication
 */
public class AsynchronousJiraRestClientFactory implements JiraRestClientFactory
{
    @Override
    public JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password)
    {
        return new Client(serverUri, "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * One client for every part of the API: each call is made when asked for.
     */
    private static final class Client implements JiraRestClient, ProjectRestClient, VersionRestClient, IssueRestClient, SearchRestClient
    {
        private static final ObjectMapper __JSON = new ObjectMapper();
        private final URI _api;
        private final String _authorization;
        private final HttpClient _http = HttpClient.newHttpClient();

        Client(URI serverUri, String authorization)
        {
            _api = URI.create(serverUri.toString().replaceAll("/*$", "") + "/rest/api/2/");
            _authorization = authorization;
        }

        @Override
        public ProjectRestClient getProjectClient()
        {
            return this;
        }

        @Override
        public VersionRestClient getVersionRestClient()
        {
            return this;
        }

        @Override
        public IssueRestClient getIssueClient()
        {
            return this;
        }

        @Override
        public SearchRestClient getSearchClient()
        {
            return this;
        }

        /**
         * Does nothing in this stub, unlike the real client, whose close shuts down the HTTP
         * client it holds.
         */
        @Override
        public void close()
        {
            // Nothing kept open
        }

        @Override
        public Promise<Project> getProject(String key)
        {
            List<Version> versions = new ArrayList<>();
            _call("GET", _api.resolve("project/" + key), null).get("versions").forEach(v -> versions.add(_version(v)));
            Project project = new Project(versions);
            return () -> project;
        }

        @Override
        public Promise<Version> createVersion(VersionInput version)
        {
            return _versionCall("POST", _api.resolve("version"), _versionJson(version));
        }

        @Override
        public Promise<Version> updateVersion(URI versionUri, VersionInput version)
        {
            return _versionCall("PUT", versionUri, _versionJson(version));
        }

        @Override
        public Promise<Void> removeVersion(URI versionUri, URI moveFixIssuesToVersionUri, URI moveAffectedIssuesToVersionUri)
        {
            // Both move URIs are ignored in this stub, unlike the real client, which sends them
            // with the delete so the version's issues are moved to those versions.
            _call("DELETE", versionUri, null);
            return () -> null;
        }

        @Override
        public Promise<Version> moveVersionAfter(URI versionUri, URI afterVersionUri)
        {
            return _versionCall("POST", URI.create(versionUri + "/move"), __JSON.createObjectNode().put("after", afterVersionUri.toString()));
        }

        @Override
        public Promise<Version> moveVersion(URI versionUri, VersionPosition position)
        {
            return _versionCall("POST", URI.create(versionUri + "/move"), __JSON.createObjectNode().put("position", position.name()));
        }

        @Override
        public Promise<Void> updateIssue(String issueKey, IssueInput issue)
        {
            ObjectNode body = __JSON.createObjectNode();
            ArrayNode fixVersions = body.putObject("fields").putArray("fixVersions");
            issue.getFixVersionsNames().forEach(name -> fixVersions.addObject().put("name", name));
            _call("PUT", _api.resolve("issue/" + issueKey), body);
            return () -> null;
        }

        @Override
        public Promise<SearchResult> searchJql(String jql)
        {
            return searchJql(jql, null, null, null);
        }

        @Override
        public Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields)
        {
            // The fields argument is ignored in this stub, so the server picks the fields it
            // returns; the real client sends the requested fields in the search request.
            ObjectNode body = __JSON.createObjectNode().put("jql", jql);
            if (maxResults != null)
            {
                body.put("maxResults", maxResults);
            }
            if (startAt != null)
            {
                body.put("startAt", startAt);
            }
            JsonNode result = _call("POST", _api.resolve("search"), body);
            List<Issue> issues = new ArrayList<>();
            for (JsonNode issue : result.get("issues"))
            {
                List<Version> fixVersions = new ArrayList<>();
                issue.path("fields").path("fixVersions").forEach(v -> fixVersions.add(_version(v)));
                issues.add(new Issue(issue.get("key").asText(), new IssueType(issue.path("fields").path("issuetype").path("id").asLong()), fixVersions));
            }
            SearchResult searchResult = new SearchResult(result.get("total").asInt(), issues);
            return () -> searchResult;
        }

        private Promise<Version> _versionCall(String method, URI uri, JsonNode body)
        {
            Version version = _version(_call(method, uri, body));
            return () -> version;
        }

        private static ObjectNode _versionJson(VersionInput version)
        {
            ObjectNode json = __JSON.createObjectNode().put("project", version.getProjectKey()).put("name", version.getName())
                    .put("description", version.getDescription()).put("archived", version.isArchived()).put("released", version.isReleased());
            if (version.getReleaseDate() != null)
            {
                json.put("releaseDate", version.getReleaseDate().toString("yyyy-MM-dd"));
            }
            return json;
        }

        private static Version _version(JsonNode json)
        {
            return new Version(URI.create(json.path("self").asText()), json.path("name").asText(), json.path("description").asText(null),
                    json.path("archived").asBoolean(), json.path("released").asBoolean(), json.hasNonNull("releaseDate") ? DateTime.parse(json.get("releaseDate").asText()) : null);
        }

        /**
         * Each call blocks here until the HTTP exchange ends, so every Promise this stub returns
         * already holds its result and a failure throws IllegalStateException at once. The real
         * client runs the request asynchronously and reports a failure only when claim() is
         * called.
         */
        private JsonNode _call(String method, URI uri, JsonNode body)
        {
            try
            {
                HttpRequest request = HttpRequest.newBuilder(uri).header("Authorization", _authorization).header("Content-Type", "application/json")
                        .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString())).build();
                HttpResponse<String> response = _http.send(request, HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() / 100 != 2)
                {
                    throw new IllegalStateException(method + " " + uri + " failed with code " + response.statusCode() + ": " + response.body());
                }
                return response.body().isEmpty() ? __JSON.createObjectNode() : __JSON.readTree(response.body());
            }
            catch (IOException e)
            {
                throw new IllegalStateException(method + " " + uri + " failed", e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(method + " " + uri + " interrupted", e);
            }
        }
    }
}
