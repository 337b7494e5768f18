package org.daltalia.tools;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;

/**
 * Git repositories for the tests: a work tree where commits are made, pushed to a bare repository
 * that serves as the component's remote (file:// URL), and clones of it.
 */
public final class GitFixture
{
    private GitFixture()
    {
        // Nothing
    }

    /**
     * Create a work tree on master, with a bare remote "origin"
     * @param dir the work tree
     * @param bare the bare repository
     * @return the work tree
     * @throws Exception if git fails
     */
    public static Git create(File dir, File bare) throws Exception
    {
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
        Git git = Git.init().setInitialBranch("master").setDirectory(dir).call();
        git.remoteAdd().setName("origin").setUri(new org.eclipse.jgit.transport.URIish(bare.toURI().toURL())).call();
        return git;
    }

    /**
     * Write files and commit them
     * @param git the work tree
     * @param author the author's name
     * @param message the message
     * @param pathsAndContents pairs of relative path and content (null content deletes the file)
     * @return the commit
     * @throws Exception if git fails
     */
    public static RevCommit commit(Git git, String author, String message, String... pathsAndContents) throws Exception
    {
        File dir = git.getRepository().getWorkTree();
        for (int i = 0; i < pathsAndContents.length; i += 2)
        {
            File file = new File(dir, pathsAndContents[i]);
            if (pathsAndContents[i + 1] == null)
            {
                Files.delete(file.toPath());
                git.rm().addFilepattern(pathsAndContents[i]).call();
            }
            else
            {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), pathsAndContents[i + 1]);
                git.add().addFilepattern(pathsAndContents[i]).call();
            }
        }
        PersonIdent ident = new PersonIdent(author, author.toLowerCase().replace(' ', '.') + "@daltalia.example");
        return git.commit().setAuthor(ident).setCommitter(ident).setMessage(message).setAllowEmpty(true).call();
    }

    /**
     * Create branches at the current commit
     * @param git the work tree
     * @param names the branch names
     * @throws Exception if git fails
     */
    public static void branch(Git git, String... names) throws Exception
    {
        for (String name : names)
        {
            git.branchCreate().setName(name).call();
        }
    }

    /**
     * Push every branch and tag to origin
     * @param git the work tree
     * @throws Exception if git fails
     */
    public static void push(Git git) throws Exception
    {
        git.push().setRefSpecs(new RefSpec("refs/heads/*:refs/heads/*")).setPushTags().setForce(true).call();
    }

    /**
     * Clone a remote on a branch
     * @param bare the remote
     * @param dir the clone
     * @param branch the branch to check out
     * @return the clone
     * @throws Exception if git fails
     */
    public static Git clone(File bare, File dir, String branch) throws Exception
    {
        return Git.cloneRepository().setURI(bare.toURI().toString()).setDirectory(dir).setBranch(branch).call();
    }
}
