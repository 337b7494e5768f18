/*
 * Publishes a tools git remote holding a components XML and the shipped migration helper, clones
 * it as the tools directory, publishes runtime, forms and mail releases to a local Ivy repository,
 * and writes a client project pinned to runtime 4.7.2 and forms 1.0.x. Inside a CodeHost that
 * serves the Runtime and Mail migration scripts, update-ivy runs twice on one runner. The first
 * run uses an ivy file with no configurations and is expected to fail. The second run has migrate
 * on, and a scripted window user unchecks one Mail target and clicks Migrate. The helper is then
 * run by itself with a state file that records a downgrade. Once the host is closed, the rewritten
 * ivy.xml and the migrated project files are checked.
 */
package org.daltalia.tools.ivyupdate;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.CodeHost;
import org.daltalia.tools.GitFixture;
import org.daltalia.tools.IvyRepository;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A client project moves to the kernel 4.8.x: update-ivy pins its dependencies, adds the missing
 * one and runs the migration helper, whose window the user answers
 */
class UpdateIvyTaskTest
{
    /**
     * Forms 1.1.x needs both Runtime 4.8.x and Mail 1.0.x, so moving the project to Forms 1.1.x
     * brings in Mail, which the project's ivy file does not list.
     */
    private static final String _COMPONENTS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<components>\n"
            + "  <component name=\"Runtime\" type=\"kernel\"><url>https://code.vendor.example/scm/kernel/runtime.git</url><branches>\n"
            + "    <branch name=\"4.8.x\" path=\"master\"/><branch name=\"4.7.x\"/></branches></component>\n"
            + "  <component name=\"Forms\" type=\"plugins\"><url>https://code.vendor.example/scm/plugins/forms.git</url><branches>\n"
            + "    <branch name=\"1.1.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/><dependency name=\"Mail\" from=\"1.0.x\" to=\"1.0.x\"/></dependencies></branch>\n"
            + "    <branch name=\"1.0.x\"><dependencies><dependency name=\"Runtime\" from=\"4.7.x\" to=\"4.7.x\"/></dependencies></branch></branches></component>\n"
            + "  <component name=\"Mail\" type=\"plugins\"><url>https://code.vendor.example/scm/plugins/mail.git</url><branches>\n"
            + "    <branch name=\"1.0.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n"
            + "</components>\n";

    /**
     * The runtime dependency already names branch 4.8.x but is still at rev 4.7.2, so the
     * migrations for 4.7.3 and 4.8.0 both apply; forms sits on 1.0.x and has no conf.
     */
    private static final String _IVY = "<ivy-module version=\"2.0\">\n  <info organisation=\"com.client\" module=\"cms\"/>\n"
            + "  <configurations>\n    <conf name=\"runtime\"/>\n  </configurations>\n  <dependencies>\n"
            + "    <dependency org=\"org.daltalia\" name=\"runtime\" branch=\"4.8.x\" rev=\"4.7.2\" conf=\"runtime->default\"/>\n"
            + "    <dependency org=\"org.daltalia.plugins\" name=\"forms\" branch=\"1.0.x\" rev=\"1.0.2\"/>\n"
            + "    <dependency org=\"org.apache.commons\" name=\"commons-lang3\" rev=\"3.17.0\"/>\n  </dependencies>\n</ivy-module>\n";

    @TempDir
    File _root;

    @Test
    void pinsAddsAndMigrates() throws Exception
    {
        File tools = new File(_root, "tools/daltalia");
        // Creates a seed working copy and a bare remote, then commits the components file and a
        // copy of the helper read from the working directory.
        try (Git seed = GitFixture.create(new File(_root, "seeds/tools"), new File(_root, "remotes/tools.git")))
        {
            GitFixture.commit(seed, "Alice", "Components", "daltalia-components.xml", _COMPONENTS,
                    "dev/project/migration/migration-helper.ant", Files.readString(Path.of("dev/project/migration/migration-helper.ant")));
            GitFixture.push(seed);
        }
        // Only the working tree is needed, so the clone is closed at once.
        GitFixture.clone(new File(_root, "remotes/tools.git"), tools, "master").close();

        IvyRepository ivy = new IvyRepository(new File(_root, "ivy"));
        // The latest releases are 4.7.3 on 4.7.x and 4.8.0 on 4.8.x, and forms 1.1.0 and mail
        // 1.0.0 are what the ivy file should end up pinned to.
        ivy.publish("release", "org.daltalia", "runtime", "4.7.x", "4.7.3", "20261101120000", "");
        ivy.publish("release", "org.daltalia", "runtime", "4.8.x", "4.8.0", "20261201120000", "");
        ivy.publish("release", "org.daltalia.plugins", "forms", "1.0.x", "1.0.2", "20261101120000", "");
        ivy.publish("release", "org.daltalia.plugins", "forms", "1.1.x", "1.1.0", "20261201120000", "");
        ivy.publish("release", "org.daltalia.plugins", "mail", "1.0.x", "1.0.0", "20261201120000", "");

        File project = new File(_root, "projects/client");
        Files.createDirectories(new File(project, "WEB-INF/param").toPath());
        Files.writeString(new File(project, "ivy.xml").toPath(), _IVY);
        // Two old-setting elements let the assertion at the end show that every match is
        // rewritten, going old to mid to new across the two Runtime migrations.
        Files.writeString(new File(project, "WEB-INF/param/config.xml").toPath(), "<config><old-setting/><old-setting/></config>\n");
        File build = new File(project, "build.xml");
        // The three attributes read properties that each run sets on the runner.
        Files.writeString(build.toPath(), "<project name=\"client\" default=\"update\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                + "  <target name=\"update\"><daltalia:update-ivy daltaliaTools=\"${daltalia.tools}\" ivy=\"${ivy.file}\" migrate=\"${migrate}\"/></target>\n</project>\n");

        try (CodeHost code = new CodeHost(new File(_root, "code")))
        {
            // The migration scripts must be pushed to the code host before any run that migrates.
            _migrations(code);
            AntRunner ant = new AntRunner(build).property("daltalia.tools", tools).property("ivy.settings", ivy.settings);
            // Every JVM option that the code host exposes is added to the Ant run.
            code.jvmOptions.forEach(ant::jvm);

            // A mistake the task checks: an ivy file without configurations
            Files.writeString(new File(project, "broken-ivy.xml").toPath(), _IVY.replaceAll("(?s)<configurations>.*</configurations>", ""));
            // With migrate off, no window opens, and the run is expected to stop on the missing
            // configurations.
            assertTrue(ant.property("ivy.file", "broken-ivy.xml").property("migrate", false).fail().contains("No <configurations>..</configurations> string in the file ivy file."));

            // Setting properties again on the same runner replaces the earlier values; the window
            // script unchecks mail-optional, then clicks Migrate.
            String output = ant.property("ivy.file", "ivy.xml").property("migrate", true).windowUser("uncheck:mail-optional;click:Migrate").run();
            assertTrue(output.contains("* Adding recursive dependency Component Mail, Branch 1.0.x/latest.release"), output);
            // The targets come in version order: 4.7.2 → 4.7.3 gives old-step, 4.7.3 → 4.8.0 gives
            // rename-setting, and Mail gives mail-config alone because mail-optional was
            // unchecked.
            assertTrue(output.contains("Applying selected targets [Runtime#4.7.x#4.7.3#old-step, Runtime#4.8.x#4.8.0#rename-setting, Mail#1.0.x#1.0.0#mail-config]"), output);

            String json = Files.readString(new File(project, "migration-helper.json").toPath());
            // Whitespace is stripped so that JSON layout does not matter; Mail's from is null
            // because the project had no Mail before.
            assertTrue(json.replaceAll("\\s", "").contains("\"Mail\":{\"from\":null,\"to\":\"1.0.0\"}"), json);

            // Back to the kernel 4.7.x, the user runs the migration helper again: its 4.8.0 migration is to revert
            Files.writeString(new File(project, "migration-helper.json").toPath(), "{\"date\": \"2026-12-18T10:00:00.000Z\", \"data\": {\"Runtime\": {\"from\": \"4.8.0\", \"to\": \"4.7.3\"}}}");
            // This runs the helper copy placed in the project, not the one in the tools directory.
            AntRunner helper = new AntRunner(new File(project, "migration-helper.ant")).property("daltalia.tools", tools).property("ivy.settings", ivy.settings);
            code.jvmOptions.forEach(helper::jvm);
            output = helper.windowUser("click:OK").run();
            // The downgrade is reported, but nothing is applied.
            assertTrue(output.contains("Some versions have decreased with associated migrations to revert") && output.contains("Nothing to do. Ending"), output);
        }

        String ivyFile = Files.readString(new File(project, "ivy.xml").toPath());
        // This conf mapping is expected to replace runtime's original runtime->default and to be
        // added to forms, which had none.
        String conf = "conf=\"web_compile_dependencies->compile_dependencies;web_runtime_dependencies->runtime_dependencies;web_compile,web_runtime->runtime\"";
        assertTrue(ivyFile.contains("<dependency org=\"org.daltalia\" name=\"runtime\" branch=\"4.8.x\" rev=\"4.8.0\" " + conf + "/>"), ivyFile);
        assertTrue(ivyFile.contains("<dependency org=\"org.daltalia.plugins\" name=\"forms\" branch=\"1.1.x\" rev=\"1.1.0\" " + conf + "/>"), ivyFile);
        // The added dependency follows a marker comment, indented by four spaces.
        assertTrue(ivyFile.contains("<!-- Automatically added recursive dependencies -->\n    <dependency org=\"org.daltalia.plugins\" name=\"mail\" branch=\"1.0.x\" rev=\"1.0.0\" " + conf + "/>"), ivyFile);
        assertTrue(ivyFile.contains("<conf name=\"web_compile_dependencies\" visibility=\"private\"/>"));
        assertTrue(new File(project, "migration-helper.ant").exists());

        // Both elements went through old-step and rename-setting in that order; with either one
        // alone they would end as mid-setting.
        assertTrue(Files.readString(new File(project, "WEB-INF/param/config.xml").toPath()).contains("<config><new-setting/><new-setting/></config>"));
        assertTrue(new File(project, "mail.properties").exists());
        // The unchecked target never ran.
        assertFalse(new File(project, "mail-optional.properties").exists());
    }

    /**
     * Seeds two hosted repositories. In Runtime, branch 4.7.x is created after the first commit,
     * so it holds only the 4.7 script, while master also holds the 4.8 one. Mail's single script
     * chains its two targets through depends.
     */
    private static void _migrations(CodeHost code) throws Exception
    {
        try (Git runtime = GitFixture.create(new File(code.repositories, "seeds/runtime"), code.repository("kernel", "runtime")))
        {
            GitFixture.commit(runtime, "Alice", "4.7 migrations", "development/migration-helper/migration-4.7.x.ant", "<project name=\"runtime-4.7.x\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                    + "  <target name=\"migrate-to-4.7.3\" depends=\"old-step\"/>\n  <target name=\"old-step\"><daltalia:migrate><fileset dir=\"WEB-INF\" includes=\"**/*.xml\"/>"
                    + "<migration><if><text>old-setting</text></if><do><replace>mid-setting</replace></do></migration></daltalia:migrate></target>\n</project>\n");
            // The branch points at the current commit, so the commit that follows lands on master
            // only.
            runtime.branchCreate().setName("4.7.x").call();
            GitFixture.commit(runtime, "Alice", "4.8 migrations", "development/migration-helper/migration-4.8.x.ant", "<project name=\"runtime-4.8.x\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                    + "  <target name=\"migrate-to-4.8.0\" depends=\"rename-setting\"/>\n"
                    + "  <target name=\"rename-setting\"><daltalia:migrate><fileset dir=\"WEB-INF\" includes=\"**/*.xml\"/>"
                    + "<migration><if><text>mid-setting</text></if><do><replace>new-setting</replace></do></migration></daltalia:migrate></target>\n</project>\n");
            GitFixture.push(runtime);
        }
        try (Git mail = GitFixture.create(new File(code.repositories, "seeds/mail"), code.repository("plugins", "mail")))
        {
            // This script uses only echo, so it declares no daltalia namespace.
            GitFixture.commit(mail, "Alice", "Migrations", "development/migration-helper/migration-1.0.x.ant", "<project name=\"mail-1.0.x\">\n"
                    + "  <target name=\"migrate-to-1.0.0\" depends=\"mail-config,mail-optional\"/>\n"
                    + "  <target name=\"mail-config\"><echo file=\"mail.properties\">smtp=localhost</echo></target>\n"
                    + "  <target name=\"mail-optional\"><echo file=\"mail-optional.properties\">none</echo></target>\n</project>\n");
            GitFixture.push(mail);
        }
    }
}
