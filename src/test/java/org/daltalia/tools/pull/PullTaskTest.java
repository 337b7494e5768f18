/*
 * Builds a DevWorkspace with runtime master and 4.7.x, forms master and blog master checkouts. It
 * then pushes new commits to the seeds of tools, runtime and forms so their remotes move ahead.
 * Forms also gets a local commit the server lacks, so its master diverges. The pull target, given
 * autoconfirmation for the reset question, pulls tools and runtime, resets forms to the server,
 * clones the absent forms 1.0.x checkout and reports a download failure for Secret 1.0.x. The
 * assertions check the pulled and reset files, the new checkout's branch and its IDE project file.
 */
package org.daltalia.tools.pull;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.DevWorkspace;
import org.daltalia.tools.GitFixture;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * pull brings the tools and every checkout up to date, clones the missing ones and resets a
 * diverged branch when the user agrees
 */
class PullTaskTest
{
    @TempDir
    File _root;

    @Test
    void pullsClonesAndResets() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        File runtime = workspace.checkout("kernel", "runtime", "master");
        workspace.checkout("kernel", "runtime", "4.7.x");
        File forms = workspace.checkout("plugins", "forms", "master");
        workspace.checkout("templates", "blog", "master");
        try (Git seed = Git.open(new File(_root, "seeds/runtime")))
        {
            GitFixture.commit(seed, "Bob", "RUNTIME-20 Newer", "news.txt", "news");
            GitFixture.push(seed);
        }
        // The seed commit is pushed and the local one is not, so the server and the checkout each
        // hold a commit the other lacks.
        try (Git seed = Git.open(new File(_root, "seeds/forms")); Git local = Git.open(forms))
        {
            GitFixture.commit(seed, "Bob", "FORMS-20 On the server", "server.txt", "server");
            GitFixture.push(seed);
            GitFixture.commit(local, "Carol", "FORMS-21 Only here", "local.txt", "local");
        }
        try (Git seed = Git.open(new File(_root, "seeds/tools")))
        {
            GitFixture.commit(seed, "Alice", "New tools", "NEWS", "tools");
            GitFixture.push(seed);
        }

        // The reset question is confirmed by the autoconfirmation value, so the diverged master is
        // reset instead of left as it is.
        String output = workspace.ant("pull").property("login", "dev").property("password", "secret").property("ivy.settings", "/opt/ivysettings.xml")
                .property("autoconfirmation", "/reset-when-pull/").run();
        assertTrue(output.contains("Pulling Tools (master) ... OK"), output);
        assertTrue(output.contains("Pulling Runtime 4.8.x (master) ... OK"));
        assertTrue(output.contains("Resetting Forms 1.1.x (master) ..."));
        assertTrue(output.contains("Directory does not exist for Forms 1.0.x. Downloading sources ..."));
        assertTrue(output.contains("Downloading failure for Secret 1.0.x"));
        assertTrue(new File(workspace.tools, "NEWS").exists());
        assertTrue(new File(runtime, "news.txt").exists());
        // After the reset the checkout holds the server's file, and the local-only commit's file
        // is gone.
        assertTrue(new File(forms, "server.txt").exists() && !new File(forms, "local.txt").exists());
        assertEquals("1.0.x", Git.open(new File(_root, "plugins/forms/1.0.x")).getRepository().getBranch());
        assertTrue(Files.exists(new File(_root, "plugins/forms/1.0.x/.project").toPath()));
    }
}
