/*
 * Runs the deliver build end to end in a fresh folder. It writes deliver.properties and a
 * components descriptor naming two bare git remotes that _component creates, and publishes earlier
 * deliveries both into a local Ivy repository and as folders under a server root. The build runs
 * with stubs/bin first on PATH and that root in RELEASE_SERVER_ROOT. The test checks that removal
 * with a 0-day limit is refused, and that with 1 day today's delivery is removed and yesterday's
 * kept. Both new revisions must reach the temporary Ivy release folder and be tagged on their
 * remotes, and the deliver folder must be gone afterwards.
 */
package org.daltalia.tools.deliver;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.GitFixture;
import org.daltalia.tools.IvyRepository;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A delivery of two components from local git remotes into a local Ivy folder, removing first over
 * ssh (the stand-in of stubs/bin) the revision delivered today
 */
class DeliverTaskTest
{
    @TempDir
    File _root;

    @Test
    void deliversEachComponent() throws Exception
    {
        File tools = new File(_root, "tools/daltalia");
        Files.createDirectories(new File(tools, "dev/deliver").toPath());
        Files.copy(Path.of("src/test/resources/deliver/build.xml"), new File(tools, "dev/deliver/build.xml").toPath());
        // The keys start with 010 and 020, the order the output then shows: #1 Runtime, #2 Forms.
        Files.writeString(new File(tools, "dev/deliver/deliver.properties").toPath(), "010.deliver.kernel.runtime.branch=master\n020.deliver.plugins.forms.branch=master\n"
                + "project.version.qualifier=\nproject.status=release\nkernelBranch=4.8.x\n");
        // The versions written into each component, 4.8.1 and 1.1.1, are the revisions and tags
        // checked at the end.
        File runtimeRemote = _component("runtime", "org.daltalia", "4.8.x", "4.8.1");
        File formsRemote = _component("forms", "org.daltalia.plugins", "1.1.x", "1.1.1");
        // Each url is the file URI of a bare remote; Forms 1.1.x declares a dependency on Runtime
        // from 4.8.x to 4.8.x.
        Files.writeString(new File(tools, "daltalia-components.xml").toPath(), "<components>\n"
                + "  <component name=\"Runtime\" type=\"kernel\"><url>" + runtimeRemote.toURI() + "</url><branches><branch name=\"4.8.x\" path=\"master\"/></branches></component>\n"
                + "  <component name=\"Forms\" type=\"plugins\"><url>" + formsRemote.toURI() + "</url><branches><branch name=\"1.1.x\" path=\"master\">"
                + "<dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n</components>\n");

        // Delivered earlier today, on the release server too
        IvyRepository ivy = new IvyRepository(new File(_root, "ivy"));
        // Stamped with the current time, so a 1-day removal limit counts Runtime 4.8.0 as
        // delivered today. The matching folder under the server root must be deleted by the run.
        ivy.publish("release", "org.daltalia", "runtime", "4.8.x", "4.8.0", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), "");
        File server = new File(_root, "server");
        File published = new File(server, "srv/www/releases.example/releases/htdocs/releases/org.daltalia/runtime/4.8.x/4.8.0");
        Files.createDirectories(published.toPath());
        Files.writeString(new File(published, "ivy.xml").toPath(), "<ivy-module/>");
        // Delivered yesterday: kept, 1 day removes today's delivery only
        ivy.publish("release", "org.daltalia.plugins", "forms", "1.1.x", "1.1.0", LocalDateTime.now().minusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")), "");
        // Forms 1.1.0 is stamped one day back and has a server folder too. With a 1-day limit it
        // must survive, and the output reports it as the last delivered version.
        File yesterday = new File(server, "srv/www/releases.example/releases/htdocs/releases/org.daltalia.plugins/forms/1.1.x/1.1.0");
        Files.createDirectories(yesterday.toPath());

        // Properties shared by both runs, plus the environment: stubs/bin goes before the system
        // PATH, so commands the build calls by name are found there first, and RELEASE_SERVER_ROOT
        // holds the server folder.
        AntRunner ant = new AntRunner(new File(tools, "dev/deliver/build.xml")).property("user", "deliverer").property("password", "secret")
                .property("deliver.dir", new File(_root, "deliver")).property("ivy.settings", ivy.settings).property("sshKey", new File(_root, "key"))
                .property("download-url", "http://releases.example/").property("removeConfirmation", "remove")
                .env("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH")).env("RELEASE_SERVER_ROOT", server.getPath());

        // A remove confirmation combined with a 0-day limit must fail.
        assertTrue(ant.property("removeBeforeDeliver", 0).fail().contains("The 'remove' argument was set but the deliver.properties file requires has a 0 days limit."));

        // With a 1-day limit the delivery goes through for both components.
        String output = ant.property("removeBeforeDeliver", 1).run();
        assertTrue(output.contains("=== Delivering #1/2 Daltalia Runtime (master) ==="), output);
        assertTrue(output.contains("=== Delivering #2/2 Daltalia Plugin Forms (master) ==="), output);
        assertFalse(published.exists());
        assertTrue(yesterday.exists() && output.contains("Cannot remove the last delivered version of Plugin Forms - 1.1.0"), output);
        // Each delivered revision is expected under ivy/deliver-tmp/releases, laid out as
        // org/module/branch/revision.
        for (String revision : new String[] {"org.daltalia/runtime/4.8.x/4.8.1/jars/runtime-4.8.1.jar", "org.daltalia.plugins/forms/1.1.x/1.1.1/ivy.xml"})
        {
            assertTrue(new File(_root, "ivy/deliver-tmp/releases/" + revision).exists(), revision);
        }
        // The tags on the bare remotes show that each delivery pushed its version tag.
        try (Git runtime = Git.open(runtimeRemote); Git forms = Git.open(formsRemote))
        {
            assertNotNull(runtime.getRepository().findRef("refs/tags/4.8.1"));
            assertNotNull(forms.getRepository().findRef("refs/tags/1.1.1"));
        }
        // deliver.dir must be removed once the run ends.
        assertFalse(new File(_root, "deliver").exists());
    }

    /**
     * Makes a bare remote for a module from a seed work tree. One commit holds the component build
     * file, its ivy.xml, and component.properties with org, module, branch and version; it is
     * pushed to the remote. The seed is closed by try-with-resources, and only the remote folder
     * is returned.
     */
    private File _component(String module, String org, String branch, String version) throws Exception
    {
        File remote = new File(_root, "remotes/" + module + ".git");
        try (Git seed = GitFixture.create(new File(_root, "seeds/" + module), remote))
        {
            GitFixture.commit(seed, "Alice", "Component " + module, "build.xml", Files.readString(Path.of("src/test/resources/deliver/component-build.xml")),
                    "ivy.xml", Files.readString(Path.of("src/test/resources/deliver/component-ivy.xml")),
                    "component.properties", "project.ivy.org=" + org + "\nproject.ivy.module=" + module + "\nproject.branch=" + branch + "\nproject.version=" + version + "\n");
            GitFixture.push(seed);
        }
        return remote;
    }
}
