/*
 * Sets up a client project with a root webapp and an admin app beside checkouts of Runtime and
 * Forms, runs the devmode Ant build into it, and then runs its quit target. The first run leaves
 * out project.location and must be refused. The second inspects what entering wrote into .project,
 * .classpath, the builder script and each external-locations.xml. The last checks that quitting
 * brings .classpath back to _CLASSPATH and removes what entering added. One AntRunner serves all
 * three runs, and the last two pass the same project.location.
 */
package org.daltalia.tools.devmode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.DevWorkspace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * switch-devmode links a client project with two webapps to the checkouts of Runtime and Forms, then
 * back
 */
class SwitchDevModeTest
{
    /**
     * The .classpath before devmode, and the one expected back after quitting. It is XML, so the
     * ampersands of the IvyDE container paths are written as &amp;.
     */
    private static final String _CLASSPATH = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
            + "    <classpathentry kind=\"src\" path=\"webapp/plugins/site/src\" output=\"webapp/WEB-INF/classes\"/>\n"
            + "    <classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER\"/>\n"
            + "    <classpathentry kind=\"con\" path=\"org.apache.ivyde.eclipse.cpcontainer.IVYDE_CONTAINER/?ivyXmlPath=ivy.xml&amp;confs=webapp_compile&amp;ivySettingsPath=ivysettings.xml\"/>\n"
            + "    <classpathentry kind=\"con\" path=\"org.apache.ivyde.eclipse.cpcontainer.IVYDE_CONTAINER/?ivyXmlPath=ivy.xml&amp;confs=test&amp;ivySettingsPath=ivysettings.xml\"/>\n"
            + "    <classpathentry kind=\"output\" path=\"webapp/WEB-INF/classes\"/>\n</classpath>\n";

    /**
     * JUnit gives each test a fresh folder, which holds the workspace, both checkouts and the
     * client project.
     */
    @TempDir
    File _root;

    @Test
    void entersAndQuitsDevmode() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        // checkout returns each component's working folder, and the generated files must point
        // into these absolute paths.
        File runtime = workspace.checkout("kernel", "runtime", "master");
        File forms = workspace.checkout("plugins", "forms", "master");
        File project = new File(_root, "projects/client");
        // Folders the devmode build works on: a param folder for each webapp, a classes folder
        // that entering must delete, the source folder named in .classpath, and test/environments,
        // which gets its own configuration.
        for (String dir : new String[] {"webapp/WEB-INF/param", "webapp/WEB-INF/classes/old", "webapp/plugins/site/src", "apps/admin/WEB-INF/param", "installer-files", "test/environments"})
        {
            Files.createDirectories(new File(project, dir).toPath());
        }
        // Maps the root webapp and apps/admin. The admin entry matches the apps/admin folder, and
        // that folder later gets a configuration with a different plugin set.
        Files.writeString(new File(project, "installer-files/webapps.properties").toPath(), "webapp=/\napps.admin=admin\n");
        // Runtime serves webapp_compile, webapp_runtime and admin_runtime, but Forms serves only
        // webapp_runtime. This split shows below: the admin file names core and not forms, and the
        // copy script targets the admin classes folder.
        Files.writeString(new File(project, "ivy.xml").toPath(), "<ivy-module version=\"2.0\">\n  <info organisation=\"com.client\" module=\"cms\"/>\n  <dependencies>\n"
                + "    <dependency org=\"org.daltalia\" name=\"runtime\" branch=\"4.8.x\" rev=\"4.8.0\" conf=\"webapp_compile,webapp_runtime,admin_runtime->runtime\"/>\n"
                + "    <dependency org=\"org.daltalia.plugins\" name=\"forms\" branch=\"1.1.x\" rev=\"1.1.0\" conf=\"webapp_runtime->runtime\"/>\n"
                + "    <dependency org=\"org.apache.commons\" name=\"commons-lang3\" rev=\"3.17.0\" conf=\"webapp_runtime->default\"/>\n  </dependencies>\n</ivy-module>\n");
        Files.writeString(new File(project, ".project").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<projectDescription>\n    <name>Client - CMS</name>\n"
                + "    <buildSpec>\n        <buildCommand>\n            <name>org.eclipse.jdt.core.javabuilder</name>\n        </buildCommand>\n    </buildSpec>\n</projectDescription>\n");
        Files.writeString(new File(project, ".classpath").toPath(), _CLASSPATH);

        AntRunner ant = workspace.ant("devmode");
        // fail() returns the build's output, which must report the unset project.location.
        assertTrue(ant.fail().contains("The property 'project.location' is not set."));

        // Entering: the linked folders in .project are of type 2 and hold absolute locations under
        // each checkout's main/<module>/src, and a builder launch file under .externalToolBuilders
        // is registered.
        ant.property("project.location", project).run();
        String dotProject = Files.readString(new File(project, ".project").toPath());
        assertTrue(dotProject.contains("<name>main/kernel</name>\n\t\t\t<type>2</type>\n\t\t\t<location>" + runtime.getAbsolutePath() + "/main/kernel/src</location>"), dotProject);
        assertTrue(dotProject.contains("<location>" + forms.getAbsolutePath() + "/main/plugin-forms/src</location>"));
        assertTrue(dotProject.contains("<value>&lt;project&gt;/.externalToolBuilders/copy-class-to-front.launch</value>"));
        String classpath = Files.readString(new File(project, ".classpath").toPath());
        // .classpath gains a plain source entry for main/plugin-core, and its IvyDE container is
        // expected to use the webapp_compile_dependencies configuration.
        assertTrue(classpath.contains("<classpathentry kind=\"src\" path=\"main/plugin-core\"/>"), classpath);
        assertTrue(classpath.contains("confs=webapp_compile_dependencies&amp;"));
        assertFalse(new File(project, "webapp/WEB-INF/classes").exists());
        // Each external-locations.xml maps the kernel and the plugins to checkout folders. The
        // webapp's file also lists the admin workspace from the Forms checkout.
        String webapp = Files.readString(new File(project, "webapp/WEB-INF/param/external-locations.xml").toPath());
        assertTrue(webapp.contains("<kernel>" + runtime.getAbsolutePath() + "/main/kernel</kernel>"), webapp);
        assertTrue(webapp.contains("<plugin name=\"forms\">" + forms.getAbsolutePath() + "/main/plugin-forms</plugin>"));
        assertTrue(webapp.contains("<workspace name=\"admin\">" + forms.getAbsolutePath() + "/main/workspace-admin</workspace>"));
        // The project has tests and no build.xml naming its own component
        String tests = Files.readString(new File(project, "test/environments/external-locations.xml").toPath());
        assertTrue(tests.contains("<kernel>" + runtime.getAbsolutePath() + "/main/kernel</kernel>") && tests.contains("<plugin name=\"forms\">"), tests);
        String admin = Files.readString(new File(project, "apps/admin/WEB-INF/param/external-locations.xml").toPath());
        assertTrue(admin.contains("<plugin name=\"core\">") && !admin.contains("forms"), admin);
        String copy = Files.readString(new File(project, ".externalToolBuilders/copy-class-to-front.ant").toPath());
        assertTrue(copy.contains("<copy todir=\"${admin.classes.dir}\">") && copy.contains("<include name=\"org/daltalia/runtime/**\"/>"), copy);

        // Quitting is run with the same project.location as entering.
        ant.property("project.location", project).run("quit");
        // Whitespace is removed from both sides, so indentation and line breaks don't count; only
        // entries and attributes must match.
        assertEquals(_CLASSPATH.replaceAll("\\s", ""), Files.readString(new File(project, ".classpath").toPath()).replaceAll("\\s", ""));
        dotProject = Files.readString(new File(project, ".project").toPath());
        // Quitting must remove the linked resources and the external tool builder from .project,
        // and delete the generated webapp configuration and the builder folder.
        assertFalse(dotProject.contains("linkedResources") || dotProject.contains("ExternalToolBuilder"), dotProject);
        assertFalse(new File(project, "webapp/WEB-INF/param/external-locations.xml").exists());
        assertFalse(new File(project, ".externalToolBuilders").exists());
    }
}
