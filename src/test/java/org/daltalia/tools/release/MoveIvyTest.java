/*
 * Publishes forms 1.0.0 and 1.0.1, each with a jar, and a mail module depending on forms 1.0.1
 * into a local Ivy repository. It then runs MoveIvy's main in a separate JVM. A dry run prints the
 * planned moves and jar renames but leaves the files and the dependent descriptor unchanged. A
 * real run moves each revision under the new branch, renumbered from 1.0 to 2.0, rewrites the
 * descriptors and jars, updates mail's dependency and removes the old branch directory. Moving
 * onto a branch that already exists exits with a non-zero code and an error.
 */
package org.daltalia.tools.release;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.AntRunner.Result;
import org.daltalia.tools.IvyRepository;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Moving the branch 1.0.x of Forms to 2.0.x in a release folder, as the command line does
 */
class MoveIvyTest
{
    @TempDir
    File _root;

    @Test
    void movesVersionsAndTheirDependents() throws Exception
    {
        IvyRepository ivy = new IvyRepository(_root);
        // Each jar holds its own version text, so the read after the move shows which file landed
        // where.
        for (String version : new String[] {"1.0.0", "1.0.1"})
        {
            File dir = ivy.publish("release", "org.daltalia.plugins", "forms", "1.0.x", version, "20261101120000", "");
            Files.writeString(new File(dir, "jars/forms-" + version + ".jar").toPath(), "jar " + version);
        }
        // mail depends on forms 1.0.1 of branch 1.0.x; the run must rewrite this dependency to
        // 2.0.x and 2.0.1.
        ivy.publish("release", "org.daltalia.plugins", "mail", "1.0.x", "1.0.0", "20261101120000",
                "<dependency org=\"org.daltalia.plugins\" name=\"forms\" branch=\"1.0.x\" rev=\"1.0.1\"/>");
        // The release kind publishes under releases/<organisation>/<module>/<branch>/<revision>,
        // as the mail descriptor path shows.
        File releases = new File(_root, "releases");
        File mail = new File(releases, "org.daltalia.plugins/mail/1.0.x/1.0.0/ivy.xml");

        // The arguments are the mode, the repository root, and the source and destination
        // branches, each given as organisation/module/branch.
        Result dry = AntRunner.java(MoveIvy.class.getName(), "dry", releases.getPath(), "org.daltalia.plugins/forms/1.0.x", "org.daltalia.plugins/forms/2.0.x");
        assertEquals(0, dry.exitCode, dry.output);
        // The revision is renumbered with the branch: 1.0.1 on 1.0.x becomes 2.0.1 on 2.0.x, and
        // the jar name follows.
        assertTrue(dry.output.contains("Moving org.daltalia.plugins / forms / 1.0.x / 1.0.1 to org.daltalia.plugins / forms / 2.0.x / 2.0.1"), dry.output);
        assertTrue(dry.output.contains("renaming forms-1.0.1.jar to forms-2.0.1.jar"));
        assertTrue(new File(releases, "org.daltalia.plugins/forms/1.0.x/1.0.1/jars/forms-1.0.1.jar").exists());
        assertTrue(Files.readString(mail.toPath()).contains("branch=\"1.0.x\" rev=\"1.0.1\""));

        Result run = AntRunner.java(MoveIvy.class.getName(), "run", releases.getPath(), "org.daltalia.plugins/forms/1.0.x", "org.daltalia.plugins/forms/2.0.x");
        assertEquals(0, run.exitCode, run.output);
        assertFalse(new File(releases, "org.daltalia.plugins/forms/1.0.x").exists());
        assertEquals("jar 1.0.1", Files.readString(new File(releases, "org.daltalia.plugins/forms/2.0.x/2.0.1/jars/forms-2.0.1.jar").toPath()));
        assertTrue(Files.readString(new File(releases, "org.daltalia.plugins/forms/2.0.x/2.0.0/ivy.xml").toPath())
                .contains("<info organisation=\"org.daltalia.plugins\" module=\"forms\" branch=\"2.0.x\" revision=\"2.0.0\""));
        assertTrue(Files.readString(mail.toPath()).contains("<dependency org=\"org.daltalia.plugins\" name=\"forms\" branch=\"2.0.x\" rev=\"2.0.1\"/>"));

        // forms 2.0.x exists after the previous run, so moving mail onto it is refused with a
        // non-zero exit code.
        Result again = AntRunner.java(MoveIvy.class.getName(), "run", releases.getPath(), "org.daltalia.plugins/mail/1.0.x", "org.daltalia.plugins/forms/2.0.x");
        assertNotEquals(0, again.exitCode);
        assertTrue(again.output.contains("Argument 'dest' denonte an existing ivy branch"), again.output);
    }
}
