/*
 * Checks out runtime and forms master in a DevWorkspace and runs the switch target with
 * space-separated issue keys. When several branches match a key, the runner answers the prompt
 * with one choice. A server-only choice creates a new local branch, and a local/server choice
 * switches to the existing local branch. A plain name such as master is switched to directly, and
 * a key with no matching branch is reported without failing the run.
 */
package org.daltalia.tools.switchbranches;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.daltalia.tools.DevWorkspace;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * switch checks out, in each component, the branch of the JIRA issues, asking when several match
 */
class SwitchTaskTest
{
    @TempDir
    File _root;

    @Test
    void switchesEachComponentToTheBranchOfItsIssue() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        File runtime = workspace.checkout("kernel", "runtime", "master");
        File forms = workspace.checkout("plugins", "forms", "master");

        // Each answer is keyed by text of the prompt it answers; the [Server only] prefix in the
        // choice marks a branch that exists only on the remote.
        String output = workspace.ant("switch").property("jira.issue", "FORMS-7 RUNTIME-12")
                .answer("matching FORMS-7 in Forms", "[Server only] FORMS-7-b").answer("matching RUNTIME-12 in Runtime", "[Server only] RUNTIME-12-a").run();
        assertTrue(output.contains("Switched Forms to new branch refs/heads/FORMS-7-b"), output);
        assertTrue(output.contains("Switched Runtime to new branch refs/heads/RUNTIME-12-a"), output);
        assertEquals("FORMS-7-b", Git.open(forms).getRepository().getBranch());
        assertEquals("RUNTIME-12-a", Git.open(runtime).getRepository().getBranch());

        // From a local branch whose name holds a slash
        try (Git git = Git.open(runtime))
        {
            // Checks out a new local branch whose name contains a slash, so the next switch starts
            // from it.
            git.checkout().setCreateBranch(true).setName("feature/RUNTIME-12-c").call();
        }
        // RUNTIME-12-a now exists locally after the first switch, so the choice carries the
        // [Local/Server] prefix and the output says local branch.
        output = workspace.ant("switch").property("jira.issue", "RUNTIME-12").answer("matching RUNTIME-12 in Runtime", "[Local/Server] RUNTIME-12-a").run();
        assertTrue(output.contains("Switched Runtime to local branch refs/heads/RUNTIME-12-a"), output);

        output = workspace.ant("switch").property("jira.issue", "master NOPE-1").run();
        assertTrue(output.contains("Switched Runtime to local branch refs/heads/master"), output);
        assertEquals("master", Git.open(forms).getRepository().getBranch());
        assertTrue(output.contains("No branch found for jira issue NOPE-1."));
    }
}
