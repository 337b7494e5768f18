/*
 * Drives the jira-update, update-jira-filters and propose-deliver tasks through a generated build
 * file. They run against a server started from JiraServer on a free port, which keeps its state in
 * the JSON file _store. Releases go to a local Ivy repository, and the proposal test adds git
 * remotes and checkouts. Each test writes the component list and the store's first content, runs a
 * target through _ant, then reads back the store or the written properties file. The first _ant
 * call of a test starts the server, and stopJira stops it after each test.
 */
package org.daltalia.tools.handlecomponents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.daltalia.stubs.JiraServer;
import org.daltalia.tools.AntRunner;
import org.daltalia.tools.GitFixture;
import org.daltalia.tools.IvyRepository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

/**
 * The JIRA tasks against the JIRA stand-in server (stubs/), with Ivy and git in local folders
 */
class JiraTasksTest
{
    @TempDir
    File _root;
    File _tools;
    /**
     * JSON state of the server, holding users, projects with their versions, issues and filters.
     * Each test writes it before its first _ant call and parses it after runs.
     */
    File _store;
    IvyRepository _ivy;
    /**
     * Stays null until the first _ant call of a test.
     */
    HttpServer _jira;
    String _jiraUrl;

    @BeforeEach
    void createWorkspace() throws Exception
    {
        _tools = new File(_root, "tools/daltalia");
        Files.createDirectories(new File(_tools, "dev/jira").toPath());
        // propose passes the ignore files and the output file as paths that the tests resolve
        // under dev/jira. propose-all leaves out the ignore files.
        Files.writeString(new File(_tools, "dev/jira/build.xml").toPath(), "<project name=\"jira\" default=\"update\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                + "  <target name=\"update\"><daltalia:jira-update login=\"${login}\" password=\"${password}\" jiraUrl=\"${jira.url}\"/></target>\n"
                + "  <target name=\"filters\"><daltalia:update-jira-filters login=\"${login}\" password=\"${password}\" jiraUrl=\"${jira.url}\"/></target>\n"
                + "  <target name=\"propose\"><daltalia:propose-deliver login=\"${login}\" password=\"${password}\" jiraUrl=\"${jira.url}\" toFile=\"deliver.properties\""
                + " ignorecommits=\"ignore-commits.txt\" ignoreissues=\"ignore-issues.txt\"/></target>\n"
                + "  <target name=\"propose-all\"><daltalia:propose-deliver login=\"${login}\" password=\"${password}\" jiraUrl=\"${jira.url}\" toFile=\"deliver.properties\"/></target>\n</project>\n");
        _ivy = new IvyRepository(new File(_root, "ivy"));
        _store = new File(_root, "jira.json");
    }

    /**
     * Stops the server after each test. _jira stays null in a test that never called _ant.
     */
    @AfterEach
    void stopJira()
    {
        if (_jira != null)
        {
            _jira.stop(0);
        }
    }

    /**
     * On first use, a ServerSocket on port 0 finds a free port and is closed before JiraServer
     * binds to it. Later calls in the same test reuse that server and URL. Each call returns a new
     * AntRunner with the login, the given password, the URL and the Ivy settings.
     */
    private AntRunner _ant(String password) throws Exception
    {
        if (_jira == null)
        {
            int port;
            try (ServerSocket socket = new ServerSocket(0))
            {
                port = socket.getLocalPort();
            }
            _jira = JiraServer.start(_store, port);
            _jiraUrl = "http://127.0.0.1:" + port;
        }
        return new AntRunner(new File(_tools, "dev/jira/build.xml")).property("login", "jira").property("password", password)
                .property("jira.url", _jiraUrl).property("ivy.settings", _ivy.settings);
    }

    private void _components(String... components) throws Exception
    {
        // The given component elements are joined with line breaks inside one components root.
        Files.writeString(new File(_tools, "daltalia-components.xml").toPath(), "<components>\n" + String.join("\n", components) + "\n</components>\n");
    }

    /**
     * Builds one JSON version entry with the id as a string. For example, _version(3, "4.6.2",
     * false, false) gives {"id": "3", "name": "4.6.2", "released": false, "archived": false}.
     */
    private static String _version(int id, String name, boolean released, boolean archived)
    {
        return "{\"id\": \"" + id + "\", \"name\": \"" + name + "\", \"released\": " + released + ", \"archived\": " + archived + "}";
    }

    /**
     * Issue fix versions are plain strings and give their text. Project versions are objects and
     * give their name plus +R when released and +A when archived, so a released, archived 4.6.0
     * reads 4.6.0+R+A.
     */
    private static List<String> _names(JsonNode nodes)
    {
        List<String> names = new ArrayList<>();
        nodes.forEach(n -> names.add(n.isTextual() ? n.asText() : n.get("name").asText() + (n.get("released").asBoolean() ? "+R" : "") + (n.get("archived").asBoolean() ? "+A" : "")));
        return names;
    }

    @Test
    void jiraUpdateReconcilesVersionsAndMovesOpenIssues() throws Exception
    {
        // 4.8.x is on master, 4.7.x is a maintenance branch and 4.6.x is obsolete.
        _components("<component name=\"Runtime\" type=\"kernel\"><branches><branch name=\"4.8.x\" path=\"master\"/><branch name=\"4.7.x\"/><branch name=\"4.6.x\" obsolete=\"true\"/></branches></component>");
        for (String revision : new String[] {"4.8.x/4.8.0", "4.7.x/4.7.0", "4.7.x/4.7.1", "4.6.x/4.6.0", "4.6.x/4.6.1"})
        {
            // Splitting on "/" gives branch then revision: 4.7.x/4.7.1 publishes revision 4.7.1 on
            // branch 4.7.x.
            _ivy.publish("release", "org.daltalia", "runtime", revision.split("/")[0], revision.split("/")[1], "20261101120000", "");
        }
        // The store starts out of step with Ivy. 4.7.1 and 4.8.0 are published but unreleased,
        // 4.6.2 is unpublished, and 4.LATER sits before 4.8.0. RUNTIME-1, RUNTIME-2 and RUNTIME-4
        // are open on released versions.
        Files.writeString(_store.toPath(), "{\"users\": {\"jira\": \"secret\"}, \"nextId\": 100, \"projects\": {\"RUNTIME\": ["
                + String.join(", ", _version(1, "4.6.0", true, false), _version(2, "4.6.1", true, false), _version(3, "4.6.2", false, false), _version(4, "4.7.0", true, false),
                        _version(5, "4.7.1", false, false), _version(6, "4.LATER", false, false), _version(7, "4.8.0", false, false))
                + "]}, \"issues\": ["
                + "{\"key\": \"RUNTIME-1\", \"project\": \"RUNTIME\", \"type\": 1, \"resolution\": null, \"fixVersions\": [\"4.7.1\"]},"
                + "{\"key\": \"RUNTIME-2\", \"project\": \"RUNTIME\", \"type\": 2, \"resolution\": null, \"fixVersions\": [\"4.7.0\", \"4.LATER\"]},"
                + "{\"key\": \"RUNTIME-3\", \"project\": \"RUNTIME\", \"type\": 1, \"resolution\": \"Fixed\", \"resolved\": \"2026-11-02\", \"fixVersions\": [\"4.7.1\"]},"
                + "{\"key\": \"RUNTIME-4\", \"project\": \"RUNTIME\", \"type\": 1, \"resolution\": null, \"fixVersions\": [\"4.6.1\"]}]}");

        // A wrong password is refused with HTTP 401, and the task reports it.
        assertTrue(_ant("wrong").fail().contains("failed with code 401"));

        // autoconfirmation carries the slash-separated keys jira.vers.creation, jira.vers.remove
        // and jira.move, so this run needs no answers.
        String output = _ant("secret").property("autoconfirmation", "/jira.vers.creation/jira.vers.remove/jira.move/").run();
        assertTrue(output.contains("Moving 4.LATER version in latest position"), output);
        JsonNode store = new ObjectMapper().readTree(_store);
        // 4.6.0 and 4.6.1 become archived and the unpublished 4.6.2 is gone. 4.7.1 and 4.8.0
        // become released, as in Ivy, and 4.7.2 and 4.8.1 are created next. 4.LATER moves to the
        // end.
        assertEquals(List.of("4.6.0+R+A", "4.6.1+R+A", "4.7.0+R", "4.7.1+R", "4.7.2", "4.8.0+R", "4.8.1", "4.LATER"), _names(store.at("/projects/RUNTIME")));
        // RUNTIME-1 moves from 4.7.1 to 4.8.1 and 4.7.2. RUNTIME-2 keeps 4.LATER and gets 4.8.1 in
        // place of 4.7.0. The resolved RUNTIME-3 keeps 4.7.1. RUNTIME-4, on the obsolete 4.6.1,
        // gets the same as RUNTIME-1.
        assertEquals(List.of("4.8.1", "4.7.2"), _names(store.at("/issues/0/fixVersions")));
        assertEquals(List.of("4.LATER", "4.8.1"), _names(store.at("/issues/1/fixVersions")));
        assertEquals(List.of("4.7.1"), _names(store.at("/issues/2/fixVersions")));
        assertEquals(List.of("4.8.1", "4.7.2"), _names(store.at("/issues/3/fixVersions")));
    }

    @Test
    void updateJiraFiltersWritesTheJqlOfEachKernelBranch() throws Exception
    {
        // Forms 1.1.x follows Runtime 4.7.x and Forms 1.0.x follows 4.6.x, while 4.5.x is
        // obsolete.
        _components("<component name=\"Runtime\" type=\"kernel\"><branches><branch name=\"4.7.x\" path=\"master\"/><branch name=\"4.6.x\"/><branch name=\"4.5.x\" obsolete=\"true\"/></branches></component>",
                "<component name=\"Forms\" type=\"plugins\"><branches><branch name=\"1.1.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.7.x\" to=\"4.7.x\"/></dependencies></branch>"
                + "<branch name=\"1.0.x\"><dependencies><dependency name=\"Runtime\" from=\"4.6.x\" to=\"4.6.x\"/></dependencies></branch></branches></component>");
        // 4.7.x has release 4.7.0 and milestone 4.7.1M1, 4.6.x has release 4.6.3, and Forms 1.1.x
        // has 1.1.0. Forms 1.0.x has none.
        _ivy.publish("release", "org.daltalia", "runtime", "4.7.x", "4.7.0", "20261101120000", "");
        _ivy.publish("milestone", "org.daltalia", "runtime", "4.7.x", "4.7.1M1", "20261210120000", "");
        _ivy.publish("release", "org.daltalia", "runtime", "4.6.x", "4.6.3", "20261001120000", "");
        _ivy.publish("release", "org.daltalia.plugins", "forms", "1.1.x", "1.1.0", "20261101120000", "");
        Files.writeString(_store.toPath(), "{\"users\": {\"jira\": \"secret\"}, \"projects\": {}, \"issues\": [], \"filters\": {}}");

        _ant("secret").run("filters");
        JsonNode filters = new ObjectMapper().readTree(_store).get("filters");
        // The filter under id 14320 covers resolved issues: Runtime 4.7.0, and 4.7.1 limited by a
        // resolution-date bound that the test pairs with the 4.7.1M1 milestone, plus Forms 1.1.0
        // through its dependency on 4.7.x.
        assertEquals("(status = Resolved AND ((project = RUNTIME AND (fixVersion in (4.7.0) OR (fixVersion = 4.7.1 AND resolutionDate < 2026-12-11))) OR "
                + "(project = FORMS AND fixVersion in (1.1.0)))) ORDER BY priority DESC, created ASC", filters.get("14320").asText());
        // 14321 must end with a reporter = currentUser() clause and the same ordering.
        assertTrue(filters.get("14321").asText().endsWith(" AND reporter = currentUser() ORDER BY priority DESC, created ASC"));
        // Forms 1.0.x has no release, so this filter names only Runtime 4.6.3.
        assertEquals("(status = Resolved AND ((project = RUNTIME AND fixVersion in (4.6.3)))) ORDER BY priority DESC, created ASC", filters.get("14021").asText());
        // 14023 lists the published and the next versions, 4.7.0 with 4.7.1 and 1.1.0 with 1.1.1,
        // plus sprint items of DELIVER and DOC, ordered by rank.
        assertEquals("((project in (DELIVER, DOC) AND Sprint is not EMPTY) OR (project = RUNTIME AND fixVersion in (4.7.0, 4.7.1))"
                + " OR (project = FORMS AND fixVersion in (1.1.0, 1.1.1))) ORDER BY Rank ASC", filters.get("14023").asText());

        // Turning the obsolete 4.5.x into an active 4.2.x gives a branch with no known filter id,
        // and the task fails naming it.
        Files.writeString(new File(_tools, "daltalia-components.xml").toPath(), Files.readString(new File(_tools, "daltalia-components.xml").toPath()).replace("name=\"4.5.x\" obsolete=\"true\"", "name=\"4.2.x\""));
        assertTrue(_ant("secret").fail("filters").contains("This code does not know the JIRA filter identifier for kernel versions '4.2.x'"));
    }

    @Test
    void proposeDeliverListsWhatToDeliverAndWhy() throws Exception
    {
        String url = new File(_root, "remotes").toURI().toString();
        _components("<component name=\"Runtime\" type=\"kernel\"><url>" + url + "runtime.git</url><branches><branch name=\"4.8.x\" path=\"master\"/><branch name=\"4.7.x\"/></branches></component>",
                "<component name=\"Forms\" type=\"plugins\"><url>" + url + "forms.git</url><branches><branch name=\"1.1.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>",
                "<component name=\"Mail\" type=\"plugins\"><url>" + url + "mail.git</url><branches><branch name=\"2.0.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>");
        RevCommit ignored = null;
        // Each module gets a seed with an initial commit, an annotated release tag, a release
        // published to Ivy and a master checkout. The branch is the version with its trailing .0
        // replaced by .x, so 4.8.0 gives 4.8.x.
        for (String module : new String[] {"runtime", "forms", "mail"})
        {
            try (Git git = GitFixture.create(new File(_root, "seeds/" + module), new File(_root, "remotes/" + module + ".git")))
            {
                GitFixture.commit(git, "Alice", "Initial", "README", module);
                String version = "runtime".equals(module) ? "4.8.0" : "forms".equals(module) ? "1.1.0" : "2.0.0";
                git.tag().setName(version).setAnnotated(true).setMessage(version).call();
                _ivy.publish("release", "runtime".equals(module) ? "org.daltalia" : "org.daltalia.plugins", module, version.replaceAll("\\.0$", ".x"), version, "20261201120000", "");
                // Runtime gets three commits after its tag: a fix, a reformat kept in ignored for
                // the ignore list, and a migration-helper file that neither proposal counts.
                if ("runtime".equals(module))
                {
                    GitFixture.commit(git, "Bob", "RUNTIME-7 Fix", "README", "fixed");
                    ignored = GitFixture.commit(git, "Bob", "RUNTIME-8 Reformat", "README", "reformatted");
                    GitFixture.commit(git, "Bob", "Migration", "development/migration-helper/migration-4.8.x.ant", "<project/>");
                }
                GitFixture.push(git);
            }
            // Runtime is checked out under kernel/ and the plugins under plugins/.
            GitFixture.clone(new File(_root, "remotes/" + module + ".git"), new File(_root, ("runtime".equals(module) ? "kernel/" : "plugins/") + module + "/master"), "master").close();
        }
        // ignore-commits.txt holds a # comment line, then one commit id per line.
        // ignore-issues.txt holds issue keys.
        Files.writeString(new File(_tools, "dev/jira/ignore-commits.txt").toPath(), "# reformatting only\n" + ignored.getName() + "\n");
        Files.writeString(new File(_tools, "dev/jira/ignore-issues.txt").toPath(), "FORMS-6\n");
        // FORMS-5 and FORMS-6 are resolved on 1.1.1, and FORMS-9 is open. MAIL-1 was fixed in the
        // released 2.0.0, which gives Mail no reason to deliver.
        Files.writeString(_store.toPath(), "{\"users\": {\"jira\": \"secret\"}, \"projects\": {}, \"issues\": ["
                + "{\"key\": \"FORMS-5\", \"project\": \"FORMS\", \"type\": 1, \"resolution\": \"Fixed\", \"resolved\": \"2026-12-05\", \"fixVersions\": [\"1.1.1\"]},"
                + "{\"key\": \"FORMS-6\", \"project\": \"FORMS\", \"type\": 1, \"resolution\": \"Fixed\", \"resolved\": \"2026-12-06\", \"fixVersions\": [\"1.1.1\"]},"
                + "{\"key\": \"FORMS-9\", \"project\": \"FORMS\", \"type\": 1, \"resolution\": null, \"fixVersions\": [\"1.1.1\"]},"
                + "{\"key\": \"MAIL-1\", \"project\": \"MAIL\", \"type\": 1, \"resolution\": \"Fixed\", \"resolved\": \"2026-11-06\", \"fixVersions\": [\"2.0.0\"]}]}");

        // Each answer pairs a prompt with the reply given when the task asks it.
        _ant("secret").answer("Which kernel version do you want to deliver?", "4.8.x").answer("Which kind of version do you want to deliver?", "Release").run("propose");
        String proposal = Files.readString(new File(_tools, "dev/jira/deliver.properties").toPath());
        // Choosing Release leaves the qualifier empty and sets the status to release.
        assertTrue(proposal.contains("project.version.qualifier=\n") && proposal.contains("project.status=release\n"), proposal);
        assertTrue(proposal.contains("kernelBranch=4.8.x\n"));
        // Runtime counts the fix as done and the reformat as ignored. Forms counts FORMS-5, with
        // FORMS-6 ignored. Mail's entry is commented out. Entries are numbered 001 to 003 in
        // component order.
        assertTrue(proposal.contains("# Project Runtime 4.8.x => 4.8.1: 1 commits done (since 4.8.0) + 1 commits ignored\n001.deliver.kernel.runtime.branch=master\n"), proposal);
        assertTrue(proposal.contains("# Project Forms 1.1.x => 1.1.1: 1 issues resolved (with tag 1.1.1) + 1 issues ignored\n002.deliver.plugins.forms.branch=master\n"));
        assertTrue(proposal.contains("# Project Mail 2.0.x => 2.0.1: no reason to deliver\n# 003.deliver.plugins.mail.branch=master\n"));

        // Without the ignore lists nothing is ignored
        _ant("secret").answer("Which kernel version do you want to deliver?", "4.8.x").answer("Which kind of version do you want to deliver?", "Release").run("propose-all");
        proposal = Files.readString(new File(_tools, "dev/jira/deliver.properties").toPath());
        // Without the ignore files, the reformat and FORMS-6 count too, giving 2 commits and 2
        // issues.
        assertTrue(proposal.contains("# Project Runtime 4.8.x => 4.8.1: 2 commits done (since 4.8.0)\n"), proposal);
        assertTrue(proposal.contains("# Project Forms 1.1.x => 1.1.1: 2 issues resolved (with tag 1.1.1)\n"));
    }
}
