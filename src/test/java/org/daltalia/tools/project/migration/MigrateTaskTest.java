/*
 * Writes a small project into a temporary directory, runs its build file through Ant and reads the
 * files back. The build holds three migrate tasks and a broken target. The first requires the
 * forms plugin, which ivy.xml lists, and rewrites conf with a literal text replacement and with a
 * regexp replacement that also reports a coded message. The second requires two skin extends
 * values, so the test expects only the dark skin, which lists both, to change. The third requires
 * a plugin the project lacks, and conf keeps the first task's result. The broken target checks
 * that a migration with no do element is rejected.
 */
package org.daltalia.tools.project.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * migrate rewrites the files of a project by the conditions and actions of its migrations
 */
class MigrateTaskTest
{
    @TempDir
    File _project;

    @Test
    void appliesMigrationsToTheFilesThatMeetTheirConditions() throws Exception
    {
        _write("ivy.xml", "<dependency org=\"org.daltalia.plugins\" name=\"forms\" rev=\"1.1.0\"/>");
        // a+b is matched as literal text, not as a pattern, so only that substring becomes c and
        // aab stays: the result is "c and aab".
        _write("conf/a.txt", "a+b and aab");
        // The OR condition holds when either regexp matches; ${1} and ${2} bring back the groups
        // around version="1", so the name attribute survives and the version becomes 2.
        _write("conf/b.xml", "<plugin version=\"1\" name=\"b\"/>");
        // The dark skin extends both rounded and base, meeting both required skin entries; the
        // light skin extends only base, so its css stays black.
        _write("skins/dark/conf/skin.xml", "<skin extends=\"rounded,base\"/>");
        _write("skins/dark/style.css", "color: black;");
        _write("skins/light/conf/skin.xml", "<skin extends=\"base\"/>");
        _write("skins/light/style.css", "color: black;");
        _write("build.xml", "<project name=\"client\" default=\"migrate\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n<target name=\"migrate\">\n"
                + "  <daltalia:migrate>\n    <required><plugin>forms</plugin></required>\n    <fileset dir=\"conf\"/>\n"
                + "    <migration><if><text>a+b</text></if><do><replace>c</replace></do></migration>\n"
                + "    <migration><if operator=\"OR\"><regexp>(.*)version=\"0\"(.*)</regexp><regexp>(.*)version=\"1\"(.*)</regexp></if>"
                + "<do><replace>${1}version=\"2\"${2}</replace><message code=\"PLUGIN_VERSION\">Plugin version raised</message></do></migration>\n"
                + "  </daltalia:migrate>\n"
                + "  <daltalia:migrate>\n    <required><skin extends=\"rounded\"/><skin extends=\"base\"/></required>\n    <fileset dir=\"skins\" includes=\"**/*.css\"/>\n"
                + "    <migration><if><text>black</text></if><do><replace>white</replace></do></migration>\n  </daltalia:migrate>\n"
                + "  <daltalia:migrate>\n    <required><plugin>mail</plugin></required>\n    <fileset dir=\"conf\"/>\n"
                + "    <migration><do><replace>never</replace></do></migration>\n  </daltalia:migrate>\n"
                + "</target>\n<target name=\"broken\">\n  <daltalia:migrate><fileset dir=\"conf\"/><migration><if><text>b</text></if></migration></daltalia:migrate>\n</target>\n</project>\n");

        // With no target name the build file's default target, migrate, runs.
        String output = new AntRunner(new File(_project, "build.xml")).run();
        assertEquals("c and aab", _read("conf/a.txt"));
        assertEquals("<plugin version=\"2\" name=\"b\"/>", _read("conf/b.xml"));
        // The message code is expected in the output URL-encoded, with %22 for each quote around
        // PLUGIN_VERSION.
        assertTrue(output.contains("Plugin version raised") && output.contains("textfield=%22PLUGIN_VERSION%22"), output);
        assertEquals("color: white;", _read("skins/dark/style.css"));
        assertEquals("color: black;", _read("skins/light/style.css"));

        // The broken target's migration has an if but no do, and the task fails with this error.
        assertTrue(new AntRunner(new File(_project, "build.xml")).fail("broken").contains("Migration with no do action"));
    }

    /**
     * Creates missing parent directories before writing, since paths such as skins/dark/conf are
     * nested.
     */
    private void _write(String path, String content) throws Exception
    {
        File file = new File(_project, path);
        Files.createDirectories(file.getParentFile().toPath());
        Files.writeString(file.toPath(), content);
    }

    private String _read(String path) throws Exception
    {
        return Files.readString(new File(_project, path).toPath());
    }
}
