/*
 * Sets up a DevWorkspace with runtime checkouts of master and 4.7.x, forms checkouts of master and
 * 1.0.x, and blog on master. It then runs the migration Ant target with an autoconfirmation value.
 * The check removes the 4.7.x migration file from the runtime master checkout, commits and pushes
 * that removal, and keeps the 4.7.x checkout's copy. An empty plugins/secret/master directory
 * exists during the first run; once it is deleted, the same runner fails with a missing-project
 * message for Secret/1.0.x. Finally, test-migration runs a named target of the local migration
 * files and fails on an unknown target name.
 */
package org.daltalia.tools.project.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.DevWorkspace;
import org.daltalia.tools.GitFixture;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The migration files of the checkouts: check-migration-helper-files removes those of another
 * branch, and migration-helper in test mode runs a target of the local ones
 */
class MigrationHelperFilesTest
{
    @TempDir
    File _root;

    @Test
    void removesMisplacedFilesThenRunsTheLocalTargets() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        File master = workspace.checkout("kernel", "runtime", "master");
        File maintenance = workspace.checkout("kernel", "runtime", "4.7.x");
        workspace.checkout("plugins", "forms", "master");
        workspace.checkout("plugins", "forms", "1.0.x");
        workspace.checkout("templates", "blog", "master");
        // With this autoconfirmation value the removal question below is confirmed without input,
        // as the deleted file shows.
        AntRunner check = workspace.ant("migration").property("login", "dev").property("password", "secret").property("autoconfirmation", "/migration-helper/");

        File secret = new File(_root, "plugins/secret/master");
        Files.createDirectories(secret.toPath());
        String output = check.run();
        // The master checkout is reported as branch 4.8.x, so a migration file named for 4.7.x
        // there counts as misplaced.
        assertTrue(output.contains("Runtime/4.8.x/development/migration-helper/migration-4.7.x.ant is not in the right branch. Removing it?"), output);
        assertFalse(new File(master, "development/migration-helper/migration-4.7.x.ant").exists());
        assertTrue(new File(maintenance, "development/migration-helper/migration-4.7.x.ant").exists());
        // A fresh clone of master from the bare remote shows that the removal was committed and
        // pushed, not only deleted locally.
        try (Git remote = GitFixture.clone(new File(workspace.remotes, "runtime.git"), new File(_root, "check"), "master"))
        {
            assertEquals("Does not belong to that branch", remote.log().call().iterator().next().getFullMessage());
            assertFalse(new File(_root, "check/development/migration-helper/migration-4.7.x.ant").exists());
        }

        Files.delete(secret.toPath());
        assertTrue(check.fail().contains("The project Secret/1.0.x is missing. Please download sources before continuing."));

        // The output shows the check-kernel target ran for both runtime checkouts, 4.8.x and
        // 4.7.x.
        output = workspace.ant("migration").property("target", "check-kernel").run("test-migration");
        assertTrue(output.contains("kernel 4.8.x checked") && output.contains("kernel 4.7.x checked"), output);
        assertTrue(workspace.ant("migration").property("target", "nothing").fail("test-migration").contains("Cannot find any target called nothing"));
    }
}
