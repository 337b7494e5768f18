/*
 * Runs targets of a component's build file and checks the console text and the files they leave.
 * One workspace is laid out once for all tests: the components descriptor, the Forms sources, and
 * a local Ivy repository holding runtime revisions whose jar is built by the runtime-jar target.
 * Because the workspace is static, files written by one test stay for the others, so a test that
 * edits a source file puts it back. Each test builds an AntRunner on the Forms build file, sets
 * properties and calls run or fail, depending on whether the build is expected to pass.
 */
package org.daltalia.tools.build;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.daltalia.tools.AntRunner;
import org.daltalia.tools.IvyRepository;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The build tasks, run by the build file of a component (Forms) checked out in a workspace, with a
 * local Ivy repository where the kernel (Runtime) is published
 */
class BuildTasksTest
{
    @TempDir
    static File _workspace;
    static File _forms;
    static IvyRepository _ivy;

    @BeforeAll
    static void createWorkspace() throws IOException
    {
        // Lays out the workspace: the descriptor and an empty dev/common folder under
        // tools/daltalia, and the Forms sources under plugins/forms/master.
        FileUtils.copyFile(new File("src/test/resources/build/daltalia-components.xml"), new File(_workspace, "tools/daltalia/daltalia-components.xml"));
        Files.createDirectories(new File(_workspace, "tools/daltalia/dev/common").toPath());
        _forms = new File(_workspace, "plugins/forms/master");
        FileUtils.copyDirectory(new File("src/test/resources/build/forms"), _forms);
        _ivy = new IvyRepository(new File(_workspace, "ivy"));
        // Three runtime revisions are used below: release 4.8.0 on 4.8.x, release 4.7.3 on 4.7.x,
        // and milestone 4.8.1rc1 on 4.8.x.
        File runtime480 = _ivy.publish("release", "org.daltalia", "runtime", "4.8.x", "4.8.0", "20261201120000", "");
        File runtime473 = _ivy.publish("release", "org.daltalia", "runtime", "4.7.x", "4.7.3", "20261101120000", "");
        _ivy.publish("milestone", "org.daltalia", "runtime", "4.8.x", "4.8.1rc1", "20261210120000", "");
        // publish writes only the folders and ivy.xml. The runtime-jar target builds the 4.8.0
        // jar, which is then copied under the 4.7.3 name so that both releases have an artifact to
        // resolve and retrieve.
        _ant().property("jar", new File(runtime480, "jars/runtime-4.8.0.jar")).run("runtime-jar");
        FileUtils.copyFile(new File(runtime480, "jars/runtime-4.8.0.jar"), new File(runtime473, "jars/runtime-4.7.3.jar"));
    }

    private static AntRunner _ant()
    {
        return new AntRunner(new File(_forms, "build.xml"));
    }

    /**
     * Sets up a version check of the runtime module on its 4.8.x branch, with git.branch as the
     * branch the build is told it runs on.
     */
    private static AntRunner _version(String version, String qualifier, String gitBranch)
    {
        return _ant().property("project.version", version).property("project.version.qualifier", qualifier).property("project.branch", "4.8.x")
                .property("project.ivy.org", "org.daltalia").property("project.ivy.module", "runtime").property("git.branch", gitBranch);
    }

    @Test
    void checkVersionRefusesPublishedAndMaintenanceVersions()
    {
        // Traced: 4.8.0 with an empty qualifier is a published release, so it is refused, and the
        // message shows two spaces where the empty qualifier goes. 4.8.1 with rc1 matches
        // milestone 4.8.1rc1 and is refused. rc2 is unpublished, so it passes.
        assertTrue(_version("4.8.0", "", "4.8.x").fail().contains("Cannot deliver version 4.8.0  since this version already exists in ivy"));
        assertTrue(_version("4.8.1", "rc1", "4.8.x").fail().contains("Cannot deliver version 4.8.1 rc1 since this version already exists in ivy"));
        assertTrue(_version("4.8.1", "rc2", "4.8.x").run().contains("version 4.8.1 can be delivered"));
        // A plain 4.8.1 on git branch master counts as a maintenance version and is refused,
        // unless the Forms-specific property allows minor versions on master.
        assertTrue(_version("4.8.1", "", "master").fail().contains("the version '4.8.1' is a maintenance version that should not be delivered on 'master'"));
        assertTrue(_version("4.8.1", "", "master").property("can.deliver.minor.version.on.master.Forms", "true").run().contains("version 4.8.1 can be delivered"));
    }

    @Test
    void generateIvyFileRewritesTheGeneratedSections() throws IOException
    {
        File ivyFile = new File(_forms, "ivy.xml");
        String before = Files.readString(ivyFile.toPath());
        // With status integration the file must come back byte for byte. With release, the
        // generated sections are rewritten, which the following asserts check: a Runtime 4.7.x
        // dependency at latest.integration, no empty-dependency marker, the extra configuration,
        // the source artifact and the tools dependency.
        _ant().property("ivy.file", ivyFile).property("status", "integration").property("git.branch", "master").run("generate-ivy");
        assertEquals(before, Files.readString(ivyFile.toPath()));

        _ant().property("ivy.file", ivyFile).property("status", "release").property("git.branch", "master").run("generate-ivy");
        String ivy = Files.readString(ivyFile.toPath());
        assertTrue(ivy.contains("<!-- Runtime/4.7.x (using a git branch) -->"));
        assertTrue(ivy.contains("<dependency org=\"org.daltalia\" name=\"runtime\" branch=\"4.7.x\" rev=\"latest.integration\" conf=\"compile_dependencies->compile_dependencies;runtime_dependencies->runtime_dependencies;compile,runtime->runtime\"/>"));
        assertFalse(ivy.contains("<!-- no dependency -->"));
        assertTrue(ivy.contains("<conf name=\"runtime-except-daltalia-dependencies\""));
        assertTrue(ivy.contains("<artifact name=\"${project.jar.name}\" type=\"source\" ext=\"jar\""));
        assertTrue(ivy.contains("name=\"daltalia-tools\""));

        // A second file that holds a Forms 1.1.x artefact written by hand, outside the generated
        // sections, makes generate-ivy fail.
        String failure = _ant().property("ivy.file", new File(_forms, "ivy-handwritten.xml")).property("status", "milestone").property("git.branch", "master").fail("generate-ivy");
        assertTrue(failure.contains("Non-generated Daltalia artefact for Forms/1.1.x in the file 'ivy-handwritten.xml'"));
    }

    @Test
    void i18nCheckFindsMissingDuplicateAndUnusedKeys() throws IOException
    {
        // unused.error decides how the unused key PLUGINS_CMS_OLD_TITLE counts. False only logs
        // it; true fails with 1 error; excluding keys by comma-separated patterns, where
        // PLUGINS_CMS_OLD.* matches it, brings the count back to none.
        String output = _ant().property("unused.error", false).run("i18n");
        assertTrue(output.contains("Key PLUGINS_CMS_OLD_TITLE does not seems to be used."));
        assertTrue(_ant().property("unused.error", true).fail("i18n").contains("i18n check completed with 1 errors"));
        assertTrue(_ant().property("unused.error", true).property("check-i18n.excludedkeys", "PLUGINS_CMS_OLD.*, NONE").run("i18n").contains("i18n check completed with no errors"));

        Path french = new File(_forms, "main/plugin-cms/i18n/messages_fr.xml").toPath();
        String content = Files.readString(french);
        try
        {
            // Renaming the old key in the French catalogue to an existing key gives two errors at
            // once: a duplicate key in messages_fr.xml, and the English key now missing from
            // French.
            Files.writeString(french, content.replace("PLUGINS_CMS_OLD_TITLE", "PLUGINS_CMS_LABEL"));
            output = _ant().property("unused.error", false).fail("i18n");
            assertTrue(output.contains("i18n key 'PLUGINS_CMS_LABEL' is defined twice (or more) in catalogue messages_fr.xml"));
            assertTrue(output.contains("Key PLUGINS_CMS_OLD_TITLE defined in catalogue en missing in catalogue fr"));
            assertTrue(output.contains("i18n check completed with 2 errors"));
        }
        finally
        {
            // Restored in finally because the workspace is shared and other i18n runs read the
            // same catalogue.
            Files.writeString(french, content);
        }
    }

    @Test
    void initAndCopyLaysOutTheModules() throws IOException
    {
        AntRunner ant = _init();
        // Run first without project.version, which must fail; the version is then given for the
        // successful run.
        assertTrue(ant.fail("init").contains("A property named 'project.version' should be set with the version being built."));

        String output = ant.property("project.version", "1.1.0").run("init");
        // The asserts below expect init to copy each module's resources into build/classes without
        // its src folder, and to write version.xml with the version and the build-timestamp date.
        // They also expect one name:path line per plugin, workspace, skin, model and schema in its
        // META-INF list, and the i18n catalogues under build/i18n.
        assertTrue(output.contains("src.available=true sources=" + new File(_forms, "main/plugin-cms/src").getAbsolutePath()));
        File classes = new File(_forms, "build/classes");
        assertTrue(new File(classes, "org/daltalia/plugins/cms/plugin.xml").exists());
        assertFalse(new File(classes, "org/daltalia/plugins/cms/src").exists());
        assertTrue(new File(classes, "org/daltalia/plugins/cms/cms.properties").exists());
        assertTrue(new File(classes, "org/daltalia/models/basic/model/page.xml").exists());
        String version = Files.readString(new File(classes, "org/daltalia/workspaces/admin/version.xml").toPath());
        assertTrue(version.contains("<number>1.1.0</number>") && version.contains("<date>20261218</date>"), version);
        assertEquals(List.of("cms:/org/daltalia/plugins/cms"), _lines(new File(classes, "META-INF/daltalia-plugins")));
        assertEquals(List.of("admin:/org/daltalia/workspaces/admin"), _lines(new File(classes, "META-INF/daltalia-workspaces")));
        assertEquals(List.of("dark:/org/daltalia/skins/dark"), _lines(new File(classes, "META-INF/daltalia-skins")));
        assertEquals(List.of("basic:/org/daltalia/models/basic"), _lines(new File(classes, "META-INF/daltalia-models")));
        assertEquals(List.of("cms.xsd:/org/daltalia/plugins/cms/cms.xsd"), _lines(new File(classes, "META-INF/daltalia-schemas")));
        for (String i18n : List.of("i18n/plugins/cms.xml", "i18n/plugins/cms_en.xml", "i18n/plugins/cms_fr.xml", "i18n/util_en.xml"))
        {
            assertTrue(new File(_forms, "build/" + i18n).exists(), i18n);
        }
    }

    @Test
    void vueCliBuildsTheVueModules()
    {
        // The vue target is expected to skip a vuejs module that has no src folder, with a
        // message, and to build one that has, into resources/vuejs/<name>. Neither node_modules
        // nor package-lock.json may be left in the copied module.
        String output = _init().property("project.version", "1.1.0").run("vue");
        assertTrue(output.contains("The vuejs module at " + new File(_forms, "build/classes/org/daltalia/plugins/cms/vuejs/nosources").getAbsolutePath() + " has no 'src' subdirectory. Skiping."), output);
        File hello = new File(_forms, "build/classes/org/daltalia/plugins/cms/resources/vuejs/hello");
        assertTrue(new File(hello, "App.umd.min.js").exists(), output);
        assertFalse(new File(_forms, "build/classes/org/daltalia/plugins/cms/vuejs/hello/node_modules").exists());
        assertFalse(new File(_forms, "build/classes/org/daltalia/plugins/cms/vuejs/hello/package-lock.json").exists());
    }

    @Test
    void prepareWebappsCopiesRetrievesCompilesAndRegisters() throws IOException
    {
        // Expected result: the webapp gets runtime-4.8.0.jar in WEB-INF/lib and loses stale.jar,
        // Hello is compiled, WEB-INF/data keeps only init.txt, and log4j.xml is set to warn.
        // project.version, build-timestamp and app-version become the version, date and app
        // attributes of param/runtime.xml.
        String output = _ant().property("build-timestamp", "20261218").property("project.version", "1.1.0").property("app-version", "7.0").run("webapps");
        assertTrue(output.contains("Handling webapp"), output);
        File webapp = new File(_forms, "build/webapps/webapp");
        assertTrue(new File(webapp, "WEB-INF/lib/runtime-4.8.0.jar").exists());
        assertFalse(new File(webapp, "WEB-INF/lib/stale.jar").exists());
        assertTrue(new File(webapp, "WEB-INF/classes/org/daltalia/plugins/hello/Hello.class").exists());
        assertEquals(List.of("init.txt"), List.of(new File(webapp, "WEB-INF/data").list()));
        assertTrue(Files.readString(new File(webapp, "WEB-INF/log4j.xml").toPath()).contains("warn"));
        assertEquals("<runtime version=\"1.1.0\" date=\"20261218\" app=\"7.0\"/>", Files.readString(new File(webapp, "WEB-INF/param/runtime.xml").toPath()).trim());
        // The admin webapp gets the retrieved jar too, but no classes folder.
        assertTrue(new File(_forms, "build/webapps/admin/WEB-INF/lib/runtime-4.8.0.jar").exists());
        assertFalse(new File(_forms, "build/webapps/admin/WEB-INF/classes").exists());

        // Each webapp gets a context file, webapp as ROOT.xml and admin under its own name, with a
        // docBase under the installer's content folder. The installer project lists four files,
        // among them both context files and a README with mode 744 in a docs subfolder.
        File contexts = new File(_forms, "build/tomcat/conf/Catalina/localhost");
        assertTrue(Files.readString(new File(contexts, "ROOT.xml").toPath()).contains("docBase=\"${installer:sys.contentDir}/webapps/webapp\""));
        assertTrue(Files.readString(new File(contexts, "admin.xml").toPath()).contains("docBase=\"${installer:sys.contentDir}/webapps/admin\""));
        String install4j = Files.readString(new File(_forms, "build/installer.install4j").toPath());
        assertTrue(install4j.contains("<property name=\"files\" type=\"array\" class=\"java.io.File\" length=\"4\">"));
        assertTrue(install4j.contains("localhost/ROOT.xml</string>") && install4j.contains("localhost/admin.xml</string>"));
        assertTrue(install4j.contains("subDirectory=\"docs\"") && install4j.contains(File.separator + "README.txt\" fileMode=\"744\" />"));
    }

    @Test
    void resolveDownloadsIntoTheIvyCache() throws IOException
    {
        // Resolving published 4.7.3 puts its jar somewhere under ivy/cache, so the cache is
        // walked; 4.7.9 was never published, so resolve fails.
        _ant().property("org", "org.daltalia").property("module", "runtime").property("branch", "4.7.x").property("revision", "4.7.3").run("resolve");
        try (Stream<Path> files = Files.walk(new File(_workspace, "ivy/cache").toPath()))
        {
            assertTrue(files.anyMatch(f -> f.getFileName().toString().equals("runtime-4.7.3.jar")));
        }
        assertTrue(_ant().property("org", "org.daltalia").property("module", "runtime").property("branch", "4.7.x").property("revision", "4.7.9").fail("resolve").contains("Unable to resolve just built artifacts."));
    }

    @Test
    void resourceFilesHoldNameAndUri() throws IOException
    {
        // Each resource file is two lines: the name, then its URI.
        _ant().run("resources");
        assertEquals(List.of("cms", "http://www.daltalia.org/cms"), _lines(new File(_forms, "build/resources/cms.txt")));
        assertEquals(List.of("forms", "http://www.daltalia.org/forms"), _lines(new File(_forms, "build/resources/forms.txt")));
    }

    @Test
    void fontsAreFlattenedIntoOneFolder()
    {
        _ant().run("fonts");
        // File.list gives no order, so the names are sorted before comparing. The flat folder
        // holds fonts.css and each font or licence file under a prefixed name; pointing fonts at a
        // folder that does not exist fails.
        List<String> fonts = Stream.of(new File(_forms, "build/fonts").list()).sorted().collect(Collectors.toList());
        assertEquals(List.of("fonts.css", "opensans-OpenSans.ttf", "regular-Roboto-Regular.ttf", "roboto-LICENSE.txt"), fonts);
        assertTrue(_ant().property("fonts", "missing").fail("fonts").contains("does not exist"));
    }

    private static AntRunner _init()
    {
        // Properties init needs besides project.version; tools.classpath points at this project's
        // compiled classes in target/classes.
        return _ant().property("project.branch", "1.1.x").property("ivy-version", "1.1.0").property("build-timestamp", "20261218")
                .property("tools.classpath", new File("target/classes").getAbsolutePath());
    }

    /**
     * All lines of the file, in order, without line ends.
     */
    private static List<String> _lines(File file) throws IOException
    {
        return Files.readAllLines(file.toPath());
    }
}
