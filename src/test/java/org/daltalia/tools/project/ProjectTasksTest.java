/*
 * Drives the project Ant targets of a DevWorkspace in two tests. The first publishes a release and
 * a milestone of a template into a local Ivy repository, runs the default target for a template
 * branch and checks the revision it picks, the URLs it prints and the target directory. It then
 * checks the errors for an unknown branch and for a template with no branches element. The second
 * pushes two client repositories to local bare remotes and drops the database the run should
 * create. It then runs the download target and checks the cloned IDE files and that the database
 * exists again.
 */
package org.daltalia.tools.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.DevWorkspace;
import org.daltalia.tools.GitFixture;
import org.daltalia.tools.IvyRepository;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new project: create-project finds the newest published template, download-project clones a
 * client project and creates its database on the local MariaDB (user daltalia, made by .ci/run)
 */
class ProjectTasksTest
{
    /**
     * The URL names no database, so the same connection can drop and list databases; the download
     * run gets it as mysql.url.
     */
    private static final String _MYSQL = "jdbc:mysql://127.0.0.1:3306/";

    @TempDir
    File _root;

    @Test
    void createProjectTakesTheNewestTemplateRevision() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        IvyRepository ivy = new IvyRepository(new File(_root, "ivy"));
        // Two revisions of the one 4.8.x branch, the release 4.8.0 and the milestone 4.8.1rc1; the
        // assertions below expect the milestone to be chosen.
        ivy.publish("release", "org.daltalia.templates", "blog", "4.8.x", "4.8.0", "20261201120000", "");
        ivy.publish("milestone", "org.daltalia.templates", "blog", "4.8.x", "4.8.1rc1", "20261210120000", "");
        // dir is shared by the runs below, which each set the template and version they test.
        AntRunner ant = workspace.ant("project").property("ivy.settings", ivy.settings).property("dir", new File(_root, "projects/new")).property("template", "Blog");

        String output = ant.property("version", "4.8.x").run();
        // The URL path is the milestones repository, then organisation, module, branch and
        // revision; the zip sits under zips and the descriptor at its root.
        String base = "https://releases.daltalia.org/milestones/org.daltalia.templates/blog/4.8.x/4.8.1rc1";
        assertTrue(output.contains("filename=daltalia-blog-4.8.1rc1.zip"), output);
        assertTrue(output.contains("url=" + base + "/zips/daltalia-blog-4.8.1rc1.zip"));
        assertTrue(output.contains("ivy.url=" + base + "/ivy.xml"));
        // The settings path is printed as a URL-encoded file URL: ':' becomes %3A and each '/'
        // becomes %2F, so a path /tmp/x gives file%3A%2F%2F followed by %2Ftmp%2Fx.
        assertTrue(output.contains("ivy.settings.encoded=file%3A%2F%2F" + ivy.settings.getPath().replace("/", "%2F")));
        assertTrue(new File(_root, "projects/new").isDirectory());

        // No 4.7.x branch was published for the template, so the run fails with the branch lookup
        // error.
        assertTrue(ant.property("version", "4.7.x").fail().contains("No branch for name: Blog/4.7.x"));

        // A template with no branches element has one unnamed branch
        File components = new File(workspace.tools, "daltalia-components.xml");
        // Adds a template component with no branches element to the tools' component list, just
        // before its closing tag.
        Files.writeString(components.toPath(), Files.readString(components.toPath()).replace("</components>", "<component name=\"Site\" type=\"templates\"/></components>"));
        // That component has a single unnamed branch, so a named lookup such as Site/4.8.x finds
        // nothing and fails the same way.
        assertTrue(ant.property("template", "Site").property("version", "4.8.x").fail().contains("No branch for name: Site/4.8.x"));
    }

    @Test
    void downloadProjectClonesAndCreatesTheDatabase() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        // Each client ivy.xml is built from this format: both %s take the part name, as the module
        // and as the dependency name, pinned to branch 4.8.x and revision 4.8.0.
        String ivy = "<ivy-module version=\"2.0\"><info organisation=\"com.client\" module=\"%s\"/><dependencies>"
                + "<dependency org=\"org.daltalia\" name=\"%s\" branch=\"4.8.x\" rev=\"4.8.0\" conf=\"web_runtime->runtime\"/></dependencies></ivy-module>\n";
        for (String part : new String[] {"cms", "site"})
        {
            // Each part gets a seed repository pushed to a bare remote named client-<part>.git,
            // which is later passed to the download target as a file URI.
            try (Git git = GitFixture.create(new File(_root, "seeds/" + part), new File(_root, "remotes/client-" + part + ".git")))
            {
                GitFixture.commit(git, "Alice", "Client " + part, "ivy.xml", String.format(ivy, part, part),
                        "web/plugins/client/src/com/client/Client.java", "package com.client;\n\npublic class Client\n{\n}\n");
                GitFixture.push(git);
            }
        }
        try (Connection connection = DriverManager.getConnection(_MYSQL, "daltalia", "daltalia"); Statement statement = connection.createStatement())
        {
            // Dropping the database first makes the SHOW DATABASES check at the end prove that
            // this run created it.
            statement.executeUpdate("DROP DATABASE IF EXISTS monprojetete");
        }

        File dir = new File(_root, "projects/mon-projet");
        // The database name is derived from the project name: as the assertions show, "Mon Projet
        // Été" gives monprojetete, lower-cased with spaces dropped and accents stripped, while the
        // IDE project name keeps the original text plus " - Site".
        String output = workspace.ant("project").property("name", "Mon Projet Été").property("dir", dir)
                .property("cms", new File(_root, "remotes/client-cms.git").toURI()).property("site", new File(_root, "remotes/client-site.git").toURI())
                .property("login", "dev").property("password", "secret").property("ivy.settings", "/opt/ivysettings.xml")
                .property("mysql.url", _MYSQL).property("mysql.login", "daltalia").property("mysql.password", "daltalia").run("download");
        // Each part is cloned into a subdirectory of dir named after it, here cms and site.
        assertTrue(output.contains("cms.root=" + new File(dir, "cms").getAbsolutePath()), output);
        assertTrue(output.contains("mysql.db=monprojetete"));
        assertTrue(Files.readString(new File(dir, "site/.project").toPath()).contains("<name>Mon Projet Été - Site</name>"));
        String classpath = Files.readString(new File(dir, "cms/.classpath").toPath());
        // The client source folder pushed above appears as a source entry of the generated
        // classpath.
        assertTrue(classpath.contains("<classpathentry kind=\"src\" path=\"web/plugins/client/src\"/>"), classpath);
        assertTrue(classpath.contains("JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-17\"/>"));
        assertTrue(Files.readString(new File(dir, "cms/.settings/org.eclipse.jdt.core.prefs").toPath()).contains("compliance=17"));
        try (Connection connection = DriverManager.getConnection(_MYSQL, "daltalia", "daltalia");
             ResultSet databases = connection.createStatement().executeQuery("SHOW DATABASES LIKE 'monprojetete'"))
        {
            assertTrue(databases.next());
        }
    }
}
