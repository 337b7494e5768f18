/*
 * Ant task that reports, in one email, the commits still waiting to be merged between branches. A
 * branch is checked only if it is not obsolete, has merge email enabled and names a branch to
 * merge from. MergeUtils lists that source branch's pending commits. Each branch with pending
 * commits adds a block: component, branch, the oldest pending commit date, and each author with a
 * commit count. One plain-text mail with the branch count and overall oldest date is sent only
 * when at least one branch has pending commits. Any error is rethrown as a BuildException.
 */
package org.daltalia.tools.merge;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Generates a mail about unmerged commits of some branches. 
 */
public class MergeMailTask extends Task
{
    /** The address of the SMTP server. */
    public static final String HOST = "mail.company.example";
    /** The address of the sender of the mail. */
    public static final String FROM = "noreply@build.company.example";
    
    /**
     * Passed to Utils.getRootDirectory to pick where each branch's repository is looked for.
     */
    private boolean _continuousIntegration;
    private String _to;

    /**
     * Set the continuousIntegration parameter
     * @param continuousIntegration Whether we are executing from the continuous-integration script or not 
     */
    public void setContinuousIntegration(boolean continuousIntegration)
    {
        _continuousIntegration = continuousIntegration;
    }
    
    /**
     * Set who to send the result
     * @param to the party to send the mail to
     */
    public void setTo(String to)
    {
        this._to = to;
    }
    
    @Override
    public void execute() throws BuildException
    {
        // Fix the context classloader to be the one with the application classes
        Thread.currentThread().setContextClassLoader(getClass().getClassLoader()); 
        
        // This counts only branches that have pending commits, not every branch checked.
        int branches = 0;
        Date oldestMerge = null;
        StringBuilder body = new StringBuilder();
        
        try
        {
            File toolsDir = getProject().getBaseDir().getParentFile().getParentFile();
            Components components = Utils.getDaltaliaComponents(toolsDir);
            for (Component component : components.getComponents())
            {
                for (Branch branch : component.getBranches())
                {
                    if (_mergeBranch(branch))
                    {
                        String branchName = branch.getMergeFrom();
                        Branch mergeFromBranch = component.getBranchByName(branchName);
                        File root = Utils.getRootDirectory(toolsDir, component, branch, _continuousIntegration);
                        getProject().log("Getting unmerged commits for component " + component.getName() + ", branch " + branch.getName() + ", at path " + root.getAbsolutePath());
                        // Branch paths, not names, are passed, and MergeUtils resolves them under
                        // refs/remotes/origin/.
                        List<RevCommit> commits = MergeUtils.getUnmergedCommits(root, branch.getPath(), mergeFromBranch.getPath());
                        if (!commits.isEmpty())
                        {
                            branches++;
                            
                            Date oldestMergeByBranch = null;
                            // Insertion order is kept, so authors are listed in the order of their
                            // first pending commit in the list MergeUtils returns.
                            Map<String, Integer> merges = new LinkedHashMap<>();
                            
                            for (RevCommit commit : commits)
                            {
                                // Counts are grouped by author name, while the date tracked is the
                                // committer's date.
                                String name = commit.getAuthorIdent().getName();
                                Date when = commit.getCommitterIdent().getWhen();
                                
                                // The strict after() keeps the earliest date, and the first commit
                                // always sets it.
                                if (oldestMergeByBranch == null || oldestMergeByBranch.after(when))
                                {
                                    oldestMergeByBranch = when;
                                }
                                
                                Integer mergesByCommitter = merges.get(name);
                                if (mergesByCommitter == null)
                                {
                                    mergesByCommitter = 1;
                                }
                                else
                                {
                                    mergesByCommitter++;
                                }
                                
                                merges.put(name, mergesByCommitter);
                            }
                            
                            // The date uses the JVM's default locale in SHORT style.
                            body.append(component.getName()).append(' ').append(branch.getName()).append(" (").append(DateFormat.getDateInstance(DateFormat.SHORT).format(oldestMergeByBranch)).append(")\n");
                            
                            Iterator<String> committers = merges.keySet().iterator();
                            while (committers.hasNext())
                            {
                                String committer = committers.next();
                                // Authors are joined with ", " and no trailing separator. Example:
                                // two commits by A and one by B give "A (2), B (1)".
                                body.append(committer).append(" (").append(merges.get(committer)).append(")");
                                
                                if (committers.hasNext())
                                {
                                    body.append(", ");
                                }
                            }
                            
                            // The earliest date over all reported branches is the one shown in the
                            // subject.
                            if (oldestMerge == null || oldestMerge.after(oldestMergeByBranch))
                            {
                                oldestMerge = oldestMergeByBranch;
                            }
                            
                            body.append("\n\n");
                        }
                    }
                }
            }
            
            // A counted branch always had at least one commit, so oldestMerge is set whenever this
            // branch is taken.
            if (branches > 0)
            {
                String subject = "MERGE Depuis le " + DateFormat.getDateInstance(DateFormat.SHORT).format(oldestMerge) + ", " + branches + " branche(s) a(ont) des commits non mergés/bloqués";
                _sendMail(subject, body.toString());
            }
        }
        catch (Exception e)
        {
            throw new BuildException(e);
        }
    }
    
    /**
     * All three conditions are required. Without a merge source there is nothing to compare
     * against.
     */
    private boolean _mergeBranch(Branch branch)
    {
        return !branch.isObsolete() && branch.isMergeEmail() && branch.getMergeFrom() != null;
    }
    
    private void _sendMail(String subject, String body) throws MessagingException
    {
        Properties props = new Properties();
        props.put("mail.smtp.host", HOST);
        props.put("mail.smtp.port", 25);
        // The session has no authenticator, and the transport below connects to port 25 with no
        // user or password.
        Session session = Session.getInstance(props, null);
        
        // Create the message
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(FROM));
        message.setSentDate(new Date());
        message.setSubject(subject);
        // The charset is declared so non-ASCII characters in the body are encoded as UTF-8.
        // saveChanges then updates the headers to match before sending.
        message.setContent(body, "text/plain;charset=utf-8");
        
        // Send the message
        message.setRecipient(Message.RecipientType.TO, new InternetAddress(_to));
        message.saveChanges();
        
        // The finally block closes the transport even when connect or sendMessage throws.
        Transport tr = session.getTransport("smtp");
        try
        {
            tr.connect(HOST, 25, null, null);
            tr.sendMessage(message, message.getAllRecipients());
        }
        finally
        {
            tr.close();
        }
    }
}
