/*
 * Drives the merge window through its main method on a MergeWorkspace built in the JUnit
 * directory, with user.home pointed at a shared home that holds a git identity. Both tests open
 * the window on Runtime's three commits. The first test moves to Forms and back, checks the
 * details pane, marks one commit to merge and one to block, enters credentials, then clones the
 * remote to check mergeinfo, README and the commit message. The second test has another clone push
 * first, cancels the credentials dialog once, then expects a "Push failed" dialog. Swing calls run
 * through SwingDriver.onEdt, but clicks that open a dialog are posted with invokeLater, so the
 * test thread stays free to find and answer that dialog.
 */
package org.daltalia.tools.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;

import org.daltalia.tools.GitFixture;
import org.daltalia.tools.SwingDriver;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The merge window, opened by its main on a workspace, under a display (xvfb-run)
 */
class MergeAppTest
{
    @TempDir
    File _root;
    /** One home for the JVM: git reads the user's settings once */
    @TempDir
    static File _home;
    /**
     * Set by _openOnRuntime; the tests read its remote and commits from it.
     */
    MergeWorkspace _workspace;

    /**
     * Open the window on a new workspace as Bob, the user for "Concerning me", and go to the commits of Runtime
     * @return the window
     * @throws Exception if it fails
     */
    private MergeApp _openOnRuntime() throws Exception
    {
        // The identity has to be in place before user.home is switched and before the workspace
        // and window are created.
        Files.writeString(new File(_home, ".gitconfig").toPath(), "[user]\n\tname = Bob\n\temail = bob@daltalia.example\n");
        System.setProperty("user.home", _home.getPath());
        _workspace = new MergeWorkspace(_root);

        MergeApp.main(new String[] {_workspace.tools.getPath()});
        MergeApp app = SwingDriver.window(MergeApp.class);
        JTable table = SwingDriver.find(app.getContentPane(), JTable.class, t -> true);
        // Selects the second entry; the next ">>" is expected to land on Runtime with its three
        // commits.
        SwingDriver.onEdt(() -> SwingDriver.find(app.getContentPane(), JComboBox.class, c -> true).setSelectedIndex(1));
        SwingDriver.onEdt(() -> SwingDriver.button(app.getContentPane(), ">>").doClick());
        // The row count is polled instead of read once, since the table fills after the click
        // returns.
        SwingDriver.waitFor(() -> table.getRowCount() == 3, "the commits of Runtime");
        return app;
    }

    @Test
    void mergesAndBlocksCommitsThenPushes() throws Exception
    {
        MergeApp app = _openOnRuntime();
        JTable table = SwingDriver.find(app.getContentPane(), JTable.class, t -> true);
        JEditorPane details = SwingDriver.find(app.getContentPane(), JEditorPane.class, p -> true);
        // JComboBox is found as a raw type, so it has to be cast to JComboBox<Object>.
        @SuppressWarnings("unchecked")
        JComboBox<Object> components = SwingDriver.find(app.getContentPane(), JComboBox.class, c -> true);

        // From Runtime, the next branch with commits of Bob: Forms; and back
        SwingDriver.onEdt(() -> SwingDriver.button(app.getContentPane(), ">>").doClick());
        SwingDriver.waitFor(() -> table.getRowCount() == 2, "the commits of Forms");
        assertEquals("Plugin Forms", components.getSelectedItem().toString());
        // Column 5 holds the commit message.
        assertEquals("FORMS-1 Fix a field", table.getValueAt(0, 5));
        SwingDriver.onEdt(() -> SwingDriver.button(app.getContentPane(), "<<").doClick());
        SwingDriver.waitFor(() -> table.getRowCount() == 3, "the commits of Runtime");
        assertEquals("Runtime", components.getSelectedItem().toString());
        assertEquals("RUNTIME-1 Fix the login", table.getValueAt(0, 5));
        assertEquals("RUNTIME-5 Add a page", table.getValueAt(2, 5));

        // Selecting the third row fills the details pane with that commit's changes.
        SwingDriver.onEdt(() -> table.setRowSelectionInterval(2, 2));
        assertTrue(details.getText().contains("ADD page.html"), details.getText());

        // Merge the login fix, block the logout fix, commit and push
        SwingDriver.onEdt(() -> {
            // Column 0 marks a commit for merging and column 1 marks it for blocking; rows 0 and 1
            // are the commits checked later in mergeinfo.
            table.setValueAt(true, 0, 0);
            table.setValueAt(true, 1, 1);
        });
        // The click opens the credentials dialog, so it is posted without waiting, letting this
        // thread find and fill the dialog.
        javax.swing.SwingUtilities.invokeLater(() -> SwingDriver.button(app.getContentPane(), "Block/merge, commit and push").doClick());
        JDialog credentials = SwingDriver.window(JDialog.class);
        SwingDriver.onEdt(() -> {
            SwingDriver.find(credentials.getContentPane(), JPasswordField.class, p -> true).setText("secret");
            SwingDriver.button(credentials.getContentPane(), "OK").doClick();
        });
        // Only the commit that was neither merged nor blocked stays in the table.
        SwingDriver.waitFor(() -> table.getRowCount() == 1, "the remaining commit");
        assertEquals("RUNTIME-5 Add a page", table.getValueAt(0, 5));

        try (Git remote = GitFixture.clone(_workspace.runtimeRemote, new File(_root, "check"), "master"))
        {
            String mergeinfo = Files.readString(new File(_root, "check/.git-daltalia-mergeinfo").toPath());
            // With (?s), .* spans lines; the merged section must list the login commit, and a
            // later blocked section must list the logout commit.
            assertTrue(mergeinfo.matches("(?s).*\\[merged\\].*" + _workspace.login.getName() + ".*\\[blocked\\].*" + _workspace.logout.getName() + ".*"), mergeinfo);
            assertEquals("Runtime\nlogin\n", Files.readString(new File(_root, "check/README").toPath()));
            // The message is expected verbatim, with the double space after "merged".
            assertEquals("1 commit(s) merged  and 1 commit(s) blocked from 4.7.x", remote.log().call().iterator().next().getFullMessage());
        }
        SwingDriver.onEdt(app::dispose);
    }

    @Test
    void reportsACancelledAndARejectedPush() throws Exception
    {
        MergeApp app = _openOnRuntime();
        JTable table = SwingDriver.find(app.getContentPane(), JTable.class, t -> true);

        // Someone pushes to master meanwhile
        try (Git other = GitFixture.clone(_workspace.runtimeRemote, new File(_root, "other"), "master"))
        {
            GitFixture.commit(other, "Alice", "Meanwhile", "other.txt", "other\n");
            GitFixture.push(other);
        }

        // Cancelled: the merge stays local
        SwingDriver.onEdt(() -> table.setValueAt(true, 0, 0));
        javax.swing.SwingUtilities.invokeLater(() -> SwingDriver.button(app.getContentPane(), "Block/merge, commit and push").doClick());
        JDialog credentials = SwingDriver.window(JDialog.class);
        SwingDriver.onEdt(() -> SwingDriver.button(credentials.getContentPane(), "Cancel").doClick());
        // Two rows are expected after cancelling, and no dialog may still be showing.
        SwingDriver.waitFor(() -> table.getRowCount() == 2 && _dialog(null) == null, "the remaining commits, with no dialog");

        // Rejected: the user is told
        SwingDriver.onEdt(() -> table.setValueAt(true, 0, 1));
        javax.swing.SwingUtilities.invokeLater(() -> SwingDriver.button(app.getContentPane(), "Block/merge, commit and push").doClick());
        JDialog again = SwingDriver.window(JDialog.class);
        SwingDriver.onEdt(() -> {
            SwingDriver.find(again.getContentPane(), JPasswordField.class, p -> true).setText("secret");
            SwingDriver.button(again.getContentPane(), "OK").doClick();
        });
        SwingDriver.waitFor(() -> _dialog("Push failed") != null, "the push failure");
        SwingDriver.onEdt(() -> {
            // Disposes every window, both the main window and the failure dialog, so none stays
            // open for the other test.
            for (java.awt.Window window : java.awt.Window.getWindows())
            {
                window.dispose();
            }
        });
    }

    private static JDialog _dialog(String title)
    {
        // Returns the first showing JDialog with the given title, or any showing JDialog when
        // title is null, and null when none matches.
        for (java.awt.Window window : java.awt.Window.getWindows())
        {
            if (window instanceof JDialog && window.isShowing() && (title == null || title.equals(((JDialog) window).getTitle())))
            {
                return (JDialog) window;
            }
        }
        return null;
    }
}
