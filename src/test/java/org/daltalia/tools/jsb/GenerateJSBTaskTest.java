/*
 * Lays out a tree that mirrors the checkout layout: the tools directory with a components XML, a
 * jsb build and a stale 4.7.x jsb2 file, the Runtime master with JS sources and an extjs.zip, and
 * the Forms and Maps plugin sources. The first generate-jsb run is expected to create
 * daltalia-master.jsb2 and delete the obsolete file. The JSON is then parsed, and its two packages
 * are compared with ordered file lists: the ExtJS sources first, then the Daltalia classes sorted
 * so that each follows the classes it extends or requires. A second run must report that nothing
 * was done, which shows the output is stable.
 */
package org.daltalia.tools.jsb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.daltalia.tools.AntRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * generate-jsb writes the .jsb2 file of the live Runtime branch: ExtJS, then the Daltalia classes
 * of Runtime and Forms in the order their requires and extends ask for
 */
class GenerateJSBTaskTest
{
    @TempDir
    File _root;

    /**
     * Creates any missing parent directories and overwrites an existing file, so paths can be
     * written in any order.
     */
    private void _write(String path, String content) throws Exception
    {
        File file = new File(_root, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    @Test
    void writesTheJsbOfTheLiveRuntimeBranches() throws Exception
    {
        // Runtime 4.7.x is obsolete, so only the master branch gets a jsb, and the 4.7.x file is
        // expected to be removed.
        _write("tools/daltalia/daltalia-components.xml", "<components>\n"
                + "  <component name=\"Runtime\" type=\"kernel\"><branches><branch name=\"4.8.x\" path=\"master\"/><branch name=\"4.7.x\" obsolete=\"true\"/></branches></component>\n"
                + "  <component name=\"Forms\" type=\"plugins\"><branches><branch name=\"1.1.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n"
                // Maps rests on Runtime and on Legacy, whose only branch is out of order: neither is in the jsb
                + "  <component name=\"Legacy\" type=\"plugins\"><branches><branch name=\"1.0.x\" path=\"master\" outOfOrder=\"true\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/></dependencies></branch></branches></component>\n"
                + "  <component name=\"Maps\" type=\"plugins\"><branches><branch name=\"1.0.x\" path=\"master\"><dependencies><dependency name=\"Runtime\" from=\"4.8.x\" to=\"4.8.x\"/>"
                + "<dependency name=\"Legacy\" from=\"1.0.x\" to=\"1.0.x\"/></dependencies></branch></branches></component>\n"
                + "</components>\n");
        // Maps has a source file, but the expected lists leave it out.
        _write("plugins/maps/master/main/plugin-maps/resources/js/Daltalia/maps/Map.js", "Ext.define('Daltalia.maps.Map', {});\n");
        _write("tools/daltalia/dev/jsb/build.xml", "<project name=\"jsb\" default=\"jsb\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n  <target name=\"jsb\"><daltalia:generate-jsb/></target>\n</project>\n");
        // The content does not matter, since the file is only expected to be deleted.
        _write("tools/daltalia/dev/jsb/daltalia-4.7.x.jsb2", "{}");
        String js = "main/kernel/resources/js/Daltalia/";
        _write("kernel/runtime/master/" + js + "Daltalia.js", "var Daltalia = Daltalia || {};\n");
        // Panel extends an ExtJS class and requires Util, so Util must come before Panel in the
        // second package.
        _write("kernel/runtime/master/" + js + "runtime/Panel.js", "Ext.define('Daltalia.runtime.Panel', {\n    extend: 'Ext.Component',\n    requires: ['Daltalia.runtime.Util', 'Ext.panel.Panel']\n});\n");
        // Util is defined with Daltalia.define instead of Ext.define and is still expected in the
        // list.
        _write("kernel/runtime/master/" + js + "runtime/Util.js", "Daltalia.define('Daltalia.runtime.Util', {\n    statics: { id: function () { return 1; } }\n});\n");
        // Wrapped in a function, with a quoted 'extend' key and a single-string requires:
        // FormPanel must still come after runtime Panel and after Validator.
        _write("plugins/forms/master/main/plugin-forms/resources/js/Daltalia/forms/FormPanel.js", "(function () {\n    Ext.define('Daltalia.forms.FormPanel', {\n"
                + "        'extend': 'Daltalia.runtime.Panel',\n        requires: 'Daltalia.forms.Validator'\n    });\n})();\n");
        _write("plugins/forms/master/main/plugin-forms/resources/js/Daltalia/forms/Validator.js", "Ext.define('Daltalia.forms.Validator', {\n    extend: 'Daltalia.runtime.Util'\n});\n");
        // This file is outside the Daltalia folder and does not appear in the expected includes.
        _write("plugins/forms/master/main/plugin-forms/resources/js/lib/other.js", "var other = 1;\n");
        // Button extends Panel but comes before it in the zip, and Base defines nothing, only a
        // doc comment; the expected order is Base, Component, Panel, Button.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(_root, "kernel/runtime/master/main/kernel/extjs.zip"))))
        {
            for (String[] entry : new String[][] {{"src/Base.js", "/**\n * @class Ext.Base\n */\n"}, {"src/Component.js", "Ext.define('Ext.Component', {});\n"},
                    {"src/button/Button.js", "Ext.define('Ext.button.Button', { extend: 'Ext.panel.Panel' });\n"}, {"src/panel/Panel.js", "Ext.define('Ext.panel.Panel', { extend: 'Ext.Component' });\n"}})
            {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }

        AntRunner ant = new AntRunner(new File(_root, "tools/daltalia/dev/jsb/build.xml"));
        String output = ant.run();
        // Both the created file and the deleted file are reported by name.
        assertTrue(output.contains("New files      : [daltalia-master.jsb2]") && output.contains("Obsolete files : [daltalia-4.7.x.jsb2]"), output);
        assertFalse(new File(_root, "tools/daltalia/dev/jsb/daltalia-4.7.x.jsb2").exists());

        JsonNode jsb = new ObjectMapper().readTree(new File(_root, "tools/daltalia/dev/jsb/daltalia-master.jsb2"));
        // The project name is taken from the name of the master branch, not from its path.
        assertEquals("Daltalia 4.8.x", jsb.get("projectName").asText());
        assertEquals(List.of("../extjs/master/src/Base.js", "../extjs/master/src/Component.js", "../extjs/master/src/panel/Panel.js", "../extjs/master/src/button/Button.js"),
                _includes(jsb.at("/pkgs/0/fileIncludes")));
        // These paths are relative to tools/daltalia/dev/jsb, which is four levels below the root.
        String runtime = "../../../../kernel/runtime/master/" + js;
        String forms = "../../../../plugins/forms/master/main/plugin-forms/resources/js/Daltalia/forms/";
        // The namespace file Daltalia.js comes first, and each class follows the one it extends or
        // requires: Util before Panel, Validator before FormPanel.
        assertEquals(List.of(runtime + "Daltalia.js", runtime + "runtime/Util.js", runtime + "runtime/Panel.js", forms + "Validator.js", forms + "FormPanel.js"),
                _includes(jsb.at("/pkgs/1/fileIncludes")));

        assertTrue(ant.run().contains("...Nothing done!"));
    }

    private static List<String> _includes(JsonNode includes)
    {
        List<String> files = new ArrayList<>();
        // Joins each include's path and text fields into one string.
        includes.forEach(i -> files.add(i.get("path").asText() + i.get("text").asText()));
        return files;
    }
}
