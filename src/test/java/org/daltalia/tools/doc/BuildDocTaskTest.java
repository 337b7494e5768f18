/*
 * Builds a workspace of three components, Runtime, Forms and Mail, each in a git remote with a
 * master checkout, plus a component list and a doc build file whose two targets call build-doc and
 * deliver-doc. One test builds the JS and Java documentation from the checkouts into a folder. The
 * other publishes releases to a local Ivy repository and delivers documentation built from the
 * released tags into a server folder. Runtime and Forms are tagged and Mail is not. Each component
 * then gets one more commit on master. That commit changes text only in Runtime's Version.java, so
 * the build shows "Unreleased" and the delivery must not.
 */
package org.daltalia.tools.doc;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.GitFixture;
import org.daltalia.tools.IvyRepository;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.RefUpdate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The documentation of a workspace (Runtime with its ExtJS archive and Forms documented, Mail not),
 * through doxi ('sencha' on the PATH) and javadoc; then delivered from the released tags to the
 * release server stood in for by stubs/bin
 */
class BuildDocTaskTest
{
    private static final String _EXT_BASE = "/**\n * @class Ext.Base\n * The root of all classes.\n */\n";
    private static final String _EXT_COMPONENT = "/**\n * A component of the page.\n */\nExt.define('Ext.Component', {\n    /**\n     * Render the component.\n     */\n    render: function () {}\n});\n";

    @TempDir
    File _root;
    /**
     * Tools folder under the temporary root, holding the component list and dev/doc/build.xml.
     */
    File _tools;

    @BeforeEach
    void createWorkspace() throws Exception
    {
        _tools = new File(_root, "tools/daltalia");
        Files.createDirectories(new File(_tools, "dev/doc").toPath());
        Files.createDirectories(new File(_root, "remotes").toPath());
        // File.toURI of a folder that exists ends with a slash, so repository names such as
        // runtime.git append straight to it.
        String remotes = new File(_root, "remotes").toURI().toString();
        // Forms and Mail each depend on Runtime 4.8.x. Mail has doc="false", and both tests expect
        // its Mailer class to be absent from the output.
        Files.writeString(new File(_tools, "daltalia-components.xml").toPath(), "<components>\n"
                + "  <component name=\"Runtime\" type=\"kernel\"><url>" + remotes + "runtime.git</url><branches><branch name=\"4.8.x\" path=\"master\"/></branches></component>\n"
                + "  <component name=\"Forms\" type=\"plugins\"><url>" + remotes + "forms.git</url><branches><branch name=\"1.1.x\" path=\"master\">"
                + "<dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n"
                + "  <component name=\"Mail\" type=\"plugins\" doc=\"false\"><url>" + remotes + "mail.git</url><branches><branch name=\"1.0.x\" path=\"master\">"
                + "<dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n</components>\n");
        // build writes into ${dest}. deliver also takes ${tmp}, and the second test expects a
        // tmp/forms/1.1.x/1.1.0 folder there.
        Files.writeString(new File(_tools, "dev/doc/build.xml").toPath(), "<project name=\"doc\" default=\"build\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                + "  <target name=\"build\"><daltalia:build-doc destDir=\"${dest}\"/></target>\n"
                + "  <target name=\"deliver\"><daltalia:deliver-doc tmpDir=\"${tmp}\" destDir=\"${dest}\"/></target>\n</project>\n");
        for (String file : new String[] {"javadoc-links.txt", "javadoc-ignore-packages.txt"})
        {
            // Copies this project's own link and ignore lists, resolved against the folder the
            // tests run from.
            Files.copy(Path.of("dev/doc", file), new File(_tools, "dev/doc/" + file).toPath());
        }

        File zip = new File(_root, "extjs.zip");
        // try-with-resources closes the stream, which finishes the archive before it is copied
        // anywhere. Each entry's text is written as UTF-8 right after putNextEntry opens it.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
        {
            for (String[] entry : new String[][] {{"ext/src/Base.js", _EXT_BASE}, {"ext/src/Component.js", _EXT_COMPONENT}})
            {
                out.putNextEntry(new ZipEntry(entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        // Runtime is tagged 4.8.0 and has a Java class with a documented getter and a JS panel
        // extending Ext.Component.
        _component("runtime", "kernel/runtime", "4.8.0",
                "main/kernel/src/org/daltalia/runtime/Version.java", "package org.daltalia.runtime;\n\n/**\n * The version of the runtime.\n */\npublic class Version\n{\n"
                + "    /**\n     * The version.\n     * @return the version\n     */\n    public String get()\n    {\n        return \"4.8\";\n    }\n}\n",
                "main/kernel/resources/js/Daltalia/runtime/Panel.js", "/**\n * A panel of Daltalia.\n */\nExt.define('Daltalia.runtime.Panel', {\n    extend: 'Ext.Component',\n\n"
                + "    /**\n     * @cfg {String} title The title\n     */\n    title: null\n});\n");
        Files.copy(zip.toPath(), new File(_root, "kernel/runtime/master/main/kernel/extjs.zip").toPath());
        // Forms is tagged 1.1.0. It has a Java class extending the runtime Version, a JS panel
        // whose doc holds a backslash, and a class named Forms with no namespace.
        _component("forms", "plugins/forms", "1.1.0",
                "main/plugin-forms/src/org/daltalia/plugins/forms/Form.java", "package org.daltalia.plugins.forms;\n\nimport org.daltalia.runtime.Version;\n\n"
                + "/**\n * A form, of a {@link Version}.\n */\npublic class Form extends Version\n{\n    /** Its fields */\n    protected int fields;\n}\n",
                "main/plugin-forms/resources/js/Daltalia/forms/FormPanel.js", "/**\n * A form in a panel, saved under C:\\forms.\n */\nExt.define('Daltalia.forms.FormPanel', {\n    extend: 'Daltalia.runtime.Panel',\n\n"
                + "    /**\n     * Submit the form.\n     * @param {Boolean} validate Validate first\n     */\n    submit: function (validate) {}\n});\n",
                "main/plugin-forms/resources/js/Daltalia/forms/Forms.js", "/**\n * All the forms.\n */\nExt.define('Forms', {});\n");
        // Mail has no tag and only a JS class.
        _component("mail", "plugins/mail", null, "main/plugin-mail/resources/js/Daltalia/mail/Mailer.js", "/**\n * Sends mails.\n */\nExt.define('Daltalia.mail.Mailer', {});\n");
    }

    /**
     * Creates a seed repository that pushes to a bare repository under remotes/, and commits the
     * given files, which alternate path and content. Runtime also gets the ExtJS archive in a
     * second commit. The tag, when one is given, marks the commit reached so far. A further commit
     * rewrites the first file and is pushed, so the tag sits one commit behind master. The
     * checkout at <checkout>/master clones master and therefore holds that last change.
     */
    private void _component(String name, String checkout, String tag, String... files) throws Exception
    {
        try (Git git = GitFixture.create(new File(_root, "seeds/" + name), new File(_root, "remotes/" + name + ".git")))
        {
            GitFixture.commit(git, "Alice", "Initial", files);
            if ("runtime".equals(name))
            {
                Files.copy(new File(_root, "extjs.zip").toPath(), new File(git.getRepository().getWorkTree(), "main/kernel/extjs.zip").toPath());
                GitFixture.commit(git, "Alice", "ExtJS");
            }
            if (tag != null)
            {
                git.tag().setName(tag).setAnnotated(true).setMessage(tag).call();
            }
            // Only text containing "The " changes. In Runtime's Version.java, "The version"
            // becomes "Unreleased: the version". The first files of Forms and Mail have no such
            // text and stay as they are.
            GitFixture.commit(git, "Bob", "After the release", files[0], Files.readString(new File(git.getRepository().getWorkTree(), files[0]).toPath()).replace("The ", "Unreleased: the "));
            GitFixture.push(git);
        }
        // Only the cloned files are needed, so the returned Git handle is closed at once.
        GitFixture.clone(new File(_root, "remotes/" + name + ".git"), new File(_root, checkout + "/master"), "master").close();
    }

    private String _read(File dir, String path) throws Exception
    {
        return Files.readString(new File(dir, path).toPath());
    }

    @Test
    void buildsTheJsAndJavaDocumentation() throws Exception
    {
        File doc = new File(_root, "doc");
        // The build reads the checkouts, and its output names 4.8.x, the Runtime branch mapped to
        // master.
        String output = new AntRunner(new File(_tools, "dev/doc/build.xml")).property("dest", doc).run();
        assertTrue(output.contains("Documenting version 4.8.x"), output);

        String index = _read(doc, "index.html");
        // Data file names carry a suffix of digits and dashes. The regex keeps just the src value,
        // and (?s) lets .* cross the line breaks of index.html. If nothing matches, replaceAll
        // returns the whole page and the read below fails.
        String data = index.replaceAll("(?s).*src=\"(data-[0-9-]+\\.js)\".*", "$1");
        String javaData = index.replaceAll("(?s).*src=\"(datajava-[0-9-]+\\.js)\".*", "$1");
        assertTrue(_read(doc, data).contains("\"name\":\"Daltalia.forms.FormPanel\",\"extends\": \"Daltalia.runtime.Panel\""), _read(doc, data));
        assertTrue(_read(doc, javaData).contains("{\"name\":\"org.daltalia.plugins.forms.Form\",\"extends\": \"org.daltalia.runtime.Version\""));
        assertTrue(new File(doc, "docs.js").exists() && new File(doc, "resources/prettify/prettify.js").exists());

        String formPanel = _read(doc, "output/Daltalia.forms.FormPanel.js");
        // The JsonP callback is the class name with dots turned into underscores:
        // Daltalia.forms.FormPanel gives Daltalia_forms_FormPanel.
        assertTrue(formPanel.startsWith("Ext.data.JsonP.Daltalia_forms_FormPanel({") && formPanel.contains("submit"), formPanel);
        // The single backslash in the JS source comes out escaped as a JSON string. The Java
        // literal \\\\ stands for the two characters in the file.
        assertTrue(formPanel.contains("\"short_doc\": \"A form in a panel, saved under C:\\\\forms."), formPanel);
        // A class with no namespace still gets a search entry whose name and fullName are equal.
        assertTrue(_read(doc, data).contains("Docs.data.search.push({'name': 'Forms','fullName': 'Forms',"), _read(doc, data));
        // Ext.Component reaches the output from the zipped ExtJS sources. Mail's class is absent
        // because of doc="false".
        assertTrue(new File(doc, "output/Ext.Component.js").exists());
        assertFalse(new File(doc, "output/Daltalia.mail.Mailer.js").exists());
        assertTrue(_read(doc, "source/FormPanel.html").contains("Ext.define('Daltalia.forms.FormPanel'"));
        assertTrue(_read(doc, "source/FormPanel.html").contains("<pre class=\"prettyprint lang-js\">"));
        // Form's page shows the "Unreleased" text it inherits from Version's getter in the
        // checkout.
        assertTrue(_read(doc, "outputjava/org.daltalia.plugins.forms.Form.js").contains("Unreleased: the version"));
        assertTrue(new File(doc, "sourcejava/org.daltalia.runtime.Version.html").exists());
    }

    @Test
    void deliversTheReleasedDocumentationToTheServer() throws Exception
    {
        // Runtime 4.8.0 and Forms 1.1.0 are published as releases, and Mail has none.
        IvyRepository ivy = new IvyRepository(new File(_root, "ivy"));
        ivy.publish("release", "org.daltalia", "runtime", "4.8.x", "4.8.0", "20261201120000", "");
        ivy.publish("release", "org.daltalia.plugins", "forms", "1.1.x", "1.1.0", "20261201120000", "");
        File server = new File(_root, "server");
        // A previous delivery for 4.8.x, which must be gone after the new one.
        File release = new File(server, "srv/www/daltalia.org/releases/htdocs/api/release/4.8.x");
        Files.createDirectories(release.toPath());
        Files.writeString(new File(release, "old.html").toPath(), "the previous doc");

        // stubs/bin comes first on PATH, so its commands are found before system ones. The server
        // folder is passed as RELEASE_SERVER_ROOT.
        AntRunner deliver = new AntRunner(new File(_tools, "dev/doc/build.xml")).property("dest", new File(_root, "doc")).property("tmp", new File(_root, "tmp"))
                .property("ivy.settings", ivy.settings).property("sshKey", new File(_root, "key"))
                .env("PATH", new File("stubs/bin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH")).env("RELEASE_SERVER_ROOT", server.getPath());
        // With no version property, the deliver target fails with this message.
        assertTrue(deliver.fail("deliver").contains("No documentation version was specified nor computed"));

        // The tag of Runtime 4.8.0 is not pushed yet: this delivery fails, the next one takes the tag
        try (Git runtime = Git.open(new File(_root, "remotes/runtime.git")))
        {
            // The tag object is resolved first so it can be put back. With the remote tag deleted,
            // the 4.8.x delivery fails. RefUpdate then recreates refs/tags/4.8.0 pointing at the
            // same annotated tag object, for the retry below.
            ObjectId tag = runtime.getRepository().resolve("refs/tags/4.8.0");
            runtime.tagDelete().setTags("4.8.0").call();
            deliver.property("version", "4.8.x").fail("deliver");
            RefUpdate update = runtime.getRepository().updateRef("refs/tags/4.8.0");
            update.setNewObjectId(tag);
            update.update();
        }

        // This delivery must succeed after the failed one. It builds from the tags, so Form's page
        // must show the tagged "The version" text and no "Unreleased" text.
        deliver.property("version", "4.8.x").run("deliver");
        assertFalse(new File(release, "old.html").exists());
        assertTrue(_read(release, "index.html").contains("datajava-"));
        assertTrue(new File(release, "output/Daltalia.forms.FormPanel.js").exists());
        assertFalse(new File(release, "output/Daltalia.mail.Mailer.js").exists());
        String form = _read(release, "outputjava/org.daltalia.plugins.forms.Form.js");
        assertTrue(form.contains("The version") && !form.contains("Unreleased"), form);
        // The Forms release leaves a folder under tmp laid out as component/branch/revision.
        assertTrue(Files.isDirectory(Path.of(_root.getPath(), "tmp/forms/1.1.x/1.1.0")));
    }
}
