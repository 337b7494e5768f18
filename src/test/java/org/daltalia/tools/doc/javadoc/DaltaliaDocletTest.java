/*
 * Runs the JDK's javadoc tool as a separate process with DocletAdapter as doclet over the sample
 * packages in src/test/resources/javadoc. It links to a local HTTP server that serves a package
 * list for java.lang and java.util. The checks then read three outputs: the datajava tree script
 * named in index.html, the outputjava JsonP page of each class, and the sourcejava pages with
 * their anchors. A second run, without the link options, writes into a subfolder and must still
 * succeed.
 */
package org.daltalia.tools.doc.javadoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * DaltaliaDoclet run by this JDK's javadoc through the adapter of stubs/, on sources of its own, with
 * a javadoc site on 127.0.0.1 to link to
 */
class DaltaliaDocletTest
{
    /**
     * The links and ignore files are written beside this folder, in its parent, and named after
     * it.
     */
    @TempDir
    File _out;

    @Test
    void writesTheDataTheClassPagesAndTheSources() throws Exception
    {
        // Port 0 picks a free port, which getAddress reads back for the links file and the
        // expected hrefs. The second 0 selects the default backlog.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /api/package-list is served, naming java.lang and java.util. The length given to
        // sendResponseHeaders must equal the bytes written, and close ends the exchange.
        site.createContext("/api/package-list", exchange -> {
            byte[] list = "java.lang\njava.util\n".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        site.start();
        File links = new File(_out.getParentFile(), _out.getName() + "-links.txt");
        File ignored = new File(_out.getParentFile(), _out.getName() + "-ignored.txt");
        Files.writeString(links.toPath(), "http://127.0.0.1:" + site.getAddress().getPort() + "/api\n");
        Files.writeString(ignored.toPath(), "org.nowhere\n");
        // index.html holds a {javadata_path} placeholder, and the datajava file name is read back
        // from it below.
        Files.writeString(new File(_out, "index.html").toPath(), "<script type=\"text/javascript\" src=\"{javadata_path}\"></script>\n");

        // java.home points at the running JDK's javadoc tool. The test classpath is passed as
        // -docletpath so the adapter loads from it. The last two arguments are the packages to
        // document.
        Process javadoc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/javadoc").getPath(),
                "-doclet", "org.daltalia.stubs.javadoc.DocletAdapter", "-docletpath", System.getProperty("java.class.path"),
                "-sourcepath", new File("src/test/resources/javadoc").getAbsolutePath(), "-d", _out.getPath(),
                "-linksFile", links.getPath(), "-linkIgnorePackages", ignored.getPath(), "org.example.shapes", "org.example.util").redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe can't block the process.
        // redirectErrorStream merges errors into this output, so failures show in the assertion
        // message.
        String output = new String(javadoc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, javadoc.waitFor(), output);
        site.stop(0);

        String index = Files.readString(new File(_out, "index.html").toPath());
        String data = index.replaceAll("(?s).*src=\"(datajava-[0-9-]+\\.js)\".*", "$1");
        String tree = Files.readString(new File(_out, data).toPath());
        // Tree entries give the superclass and implemented interfaces. A nested class takes a
        // dotted name, Circle.Builder, and a null private value.
        assertTrue(tree.startsWith("Docs.data.java = [{\"name\":\"org.example.") && tree.contains("{\"name\":\"org.example.shapes.AbstractShape\",\"extends\": \"java.lang.Object\",\"implements\": [\"org.example.shapes.Shape\"]"), tree);
        assertTrue(tree.contains("{\"name\":\"org.example.shapes.Circle.Builder\",\"extends\": \"java.lang.Object\",\"implements\": [],\"private\": null,\"icon\": \"icon-java\"}"));
        assertTrue(tree.contains("'name': 'Shape','fullName': 'org.example.shapes.Shape','icon': 'icon-java-interface'"));
        // Member links follow #!/java/<class>-property-<name>.
        assertTrue(tree.contains("'url': '#!/java/org.example.shapes.Circle-property-radius'"));

        List<String> pages = List.of(new File(_out, "outputjava").list());
        assertTrue(pages.containsAll(List.of("org.example.shapes.Circle.js", "org.example.shapes.Circle.Builder.js", "org.example.util.Registry.js", "org.example.shapes.ShapeException.js")), pages.toString());
        String circle = Files.readString(new File(_out, "outputjava/org.example.shapes.Circle.js").toPath());
        assertTrue(circle.startsWith("Ext.data.JsonP.org_example_shapes_Circle({"));
        // Superclasses are listed from java.lang.Object down, and interfaces appear as
        // parentMixins.
        assertTrue(circle.contains("\"superclasses\": [\n\t\t\"java.lang.Object\",\n\t\t\"org.example.shapes.AbstractShape\"\n\t]"));
        assertTrue(circle.contains("\"parentMixins\": [\n\t\t\"org.example.shapes.Shape\"\n\t]"));
        // java.lang.Object links to the local site, because its package is in the served list. The
        // markup quotes attributes with single quotes.
        assertTrue(circle.contains("<a target='_blank' href='http://127.0.0.1:" + site.getAddress().getPort() + "/api/java/lang/Object.html' rel='java.lang.Object'"));
        // The same method id is the anchor in the source page, and the view-source link points at
        // it.
        assertTrue(circle.contains("<div id='method-scale-11' class='member'>"), circle);
        assertTrue(circle.contains("<a href='sourcejava/org.example.shapes.Circle.html#Circle-method-scale-11' target='_blank' class='view-source'>"));
        assertTrue(circle.contains("<span class='pre'>factor</span>&#160;:&#160;double<div class='sub-desc'><p>the factor</p>"));
        // Each part of a generic type gets its own link: Map links out, while the Circle argument
        // links inside the docs. The < is escaped as &lt;.
        assertTrue(circle.contains("java.util.Map</a>&lt;java.lang.String, <a href='#!/java/org.example.shapes.Circle'"));
        // With single-quoted attributes, apostrophes in doc text come out as &apos;.
        assertTrue(circle.contains("<p>An approximation of &apos;pi&apos;</p>"));
        assertTrue(Files.readString(new File(_out, "outputjava/org.example.shapes.ShapeException.js").toPath()).contains("\"exception\": true"));
        // Opening and closing div tags must be equal in number. A limit of -1 keeps trailing empty
        // parts, so a tag at the very end still counts.
        assertEquals(circle.split("<div", -1).length, circle.split("</div>", -1).length, circle);
        // A nested JDK type links to a page named with a dot, Map.Entry.html.
        assertTrue(Files.readString(new File(_out, "outputjava/org.example.util.Registry.js").toPath()).contains("href='http://127.0.0.1:" + site.getAddress().getPort() + "/api/java/util/Map.Entry.html'"));

        List<String> sources = List.of(new File(_out, "sourcejava").list());
        // Nested classes get no source page of their own; their anchors, such as
        // Builder-method-build-0, live in the outer class's page.
        assertFalse(sources.contains("org.example.shapes.Circle.Builder.html"));
        String source = Files.readString(new File(_out, "sourcejava/org.example.shapes.Circle.html").toPath());
        for (String anchor : new String[] {"Circle", "Builder", "Circle-property-radius", "Circle-property-PI_APPROX", "Circle-method-constructor", "Circle-method-scale-11", "Builder-method-build-0"})
        {
            assertTrue(source.contains("<span id=\"" + anchor + "\"></span>"), anchor + "\n" + source);
        }
        // The anchor span sits just before the declaration line. In the next check, < in generics
        // is escaped while > is left as it is.
        assertTrue(source.contains("<span id=\"Circle-method-scale-11\"></span>    public Circle scale(double factor)"));
        assertTrue(source.contains("public static Map&lt;String, Circle> of(double[] radii)"));
        assertTrue(source.contains("<pre class=\"prettyprint lang-java\">"));

        // Without the links options
        File alone = new File(_out, "alone");
        Files.createDirectories(alone.toPath());
        // This folder needs its own index.html with the placeholder.
        Files.writeString(new File(alone, "index.html").toPath(), "<script type=\"text/javascript\" src=\"{javadata_path}\"></script>\n");
        // Without -linksFile and -linkIgnorePackages, javadoc must still exit with 0 and write the
        // Registry page.
        javadoc = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/javadoc").getPath(),
                "-doclet", "org.daltalia.stubs.javadoc.DocletAdapter", "-docletpath", System.getProperty("java.class.path"),
                "-sourcepath", new File("src/test/resources/javadoc").getAbsolutePath(), "-d", alone.getPath(), "org.example.util").redirectErrorStream(true).start();
        output = new String(javadoc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, javadoc.waitFor(), output);
        assertTrue(new File(alone, "outputjava/org.example.util.Registry.js").exists(), output);
    }
}
