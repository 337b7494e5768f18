package org.daltalia.tools.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

/**
 * The merge mail, sent to the SMTP host of the code, mapped to a local sink on port 25
 */
class MergeMailTaskTest
{
    @TempDir
    File _root;

    @Test
    void mailsTheCommitsNotMergedYet() throws Exception
    {
        MergeWorkspace workspace = new MergeWorkspace(_root);
        // The build file sits in the workspace's tools tree at dev/merge and declares the antlib
        // namespace so that merge-mail resolves as a task; its to attribute takes the Ant property
        // set at run time.
        File build = new File(workspace.tools, "dev/merge/build.xml");
        Files.writeString(build.toPath(), "<project name=\"merge\" default=\"mail\" xmlns:daltalia=\"antlib:org.daltalia.tools\">\n"
                + "  <target name=\"mail\"><daltalia:merge-mail to=\"${to}\"/></target>\n</project>\n");
        File hosts = new File(_root, "hosts");
        Files.writeString(hosts.toPath(), "127.0.0.1 localhost mail.company.example " + java.net.InetAddress.getLocalHost().getHostName() + "\n");

        GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.start();
        try
        {
            // jvm passes the hosts file to the JVM that runs Ant, and property fills ${to} in the
            // build file.
            String output = new AntRunner(build).jvm("-Djdk.net.hosts.file=" + hosts).property("to", "team@daltalia.example").run();
            assertTrue(output.contains("Getting unmerged commits for component Runtime, branch 4.8.x"), output);
            MimeMessage[] messages = smtp.getReceivedMessages();
            assertEquals(1, messages.length);
            assertEquals("team@daltalia.example", messages[0].getAllRecipients()[0].toString());
            // The subject counts two branches, Runtime 4.8.x and Forms 1.1.x, matching the two
            // blocks of the body.
            assertTrue(messages[0].getSubject().contains(", 2 branche(s) a(ont) des commits non mergés/bloqués"), messages[0].getSubject());
            String body = GreenMailUtil.getBody(messages[0]);
            // The regex expects one block per branch: a header with component, branch and a
            // parenthesised detail, then authors with their commit counts; blocks are split by a
            // blank line, and \r?\n accepts either line ending.
            assertTrue(body.matches("(?s)Runtime 4\\.8\\.x \\(.*\\)\r?\nBob \\(2\\), Carol \\(1\\)\r?\n\r?\nForms 1\\.1\\.x \\(.*\\)\r?\nBob \\(2\\)\\s*"), body);
        }
        finally
        {
            smtp.stop();
        }
    }
}
