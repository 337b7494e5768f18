package org.daltalia.tools.merge;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.daltalia.tools.project.migration.MigrationSystemTask;
import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.RepositoryBuilder;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.RevWalkUtils;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * Utility methods for merging Git branches.
 */
public final class MergeUtils
{
    
    private MergeUtils()
    {
        // Prevent instantiation
    }
    
    /**
     * Return list of unmerged commits for the given repository & branch. This does not return the ignored commits, not the blocked or manually merged commits. 
     * @param repo The base directory
     * @param branchName The branch name to merge to
     * @param mergeBranch The branch name we would like to merge from
     * @return list of unmerged commits for the given repository & branch.
     * @throws IOException If an error occurs
     * @throws ConfigurationException if an error occurs with the mergeinfo file
     * @throws GitAPIException if an error occurs
     */
    public static List<RevCommit> getUnmergedCommits(File repo, String branchName, String mergeBranch) throws IOException, ConfigurationException, GitAPIException
    {
        try (Git git = Git.open(repo); Repository repository = new RepositoryBuilder().readEnvironment().setWorkTree(repo).build())
        {
            FileBasedConfigurationBuilder<INIConfiguration> configurationBuilder = new FileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class);
            configurationBuilder.configure(new Parameters().fileBased().setFile(new File(repo, ".git-daltalia-mergeinfo")));
            
            INIConfiguration config = configurationBuilder.getConfiguration();
            
            return getUnmergedCommits(repository, git, config, branchName, mergeBranch);
        }
    }
    
    /**
     * Return list of unmerged commits for the given repository & branch. This does not return the ignored commits, not the blocked or manually commits.
     * The given parameters must not be <code>null</code> and be correctly initialized.
     * @param repository The git repository
     * @param git The git object used to access the git repo
     * @param mergeinfo The .git-daltalia-mergeinfo file
     * @param branchName The branch name to merge to
     * @param mergeBranch The branch name we would like to merge from
     * @return list of unmerged commits for the given repository & branch.
     * @throws IOException If an error occurs
     * @throws GitAPIException if an error occurs
     */
    public static List<RevCommit> getUnmergedCommits(Repository repository, Git git, INIConfiguration mergeinfo, String branchName, String mergeBranch) throws IOException, GitAPIException
    {
        // Init rev walker
        try (RevWalk revWalk = new RevWalk(repository))
        {
            revWalk.setRevFilter(RevFilter.NO_MERGES);
            RevCommit base = revWalk.parseCommit(repository.resolve("refs/remotes/origin/" + branchName));
            RevCommit end = revWalk.parseCommit(repository.resolve("refs/remotes/origin/" + mergeBranch));
        
            // Retrieve commits between the two branches
            List<RevCommit> commits = RevWalkUtils.find(revWalk, end, base);
            Collections.reverse(commits); // Topological order
        
            // Retrieve information about merged and blocked commits
            SubnodeConfiguration mergedSection = mergeinfo.getSection("merged");
            SubnodeConfiguration blockedSection = mergeinfo.getSection("blocked");
        
            List<RevCommit> result = new ArrayList<>();
            for (RevCommit commit : commits)
            {
                String id = commit.getName();
                if (mergedSection.getString(id) == null && blockedSection.getString(id) == null && !_ignoreUnmergedCommit(repository, git, commit))
                {
                    result.add(commit);
                }
            }
        
            return result;
        }
    }
    
    private static boolean _ignoreUnmergedCommit(Repository repository, Git git, RevCommit commit) throws IOException, GitAPIException
    {
        if ("Autogenerated".equals(commit.getShortMessage()) || MigrationSystemTask.isCommitOnlyAboutMigration(git, commit))
        {
            return true;
        }
        
        // Ignore mergeinfo commit
        List<DiffEntry> diff = getDiff(repository, git, commit);
        return diff.size() == 1 && diff.get(0).getChangeType() == DiffEntry.ChangeType.MODIFY && ".git-daltalia-mergeinfo".equals(diff.get(0).getNewPath());
    }
    
    /**
     * Return the diff for the given commit. The given parameters must not be <code>null</code> and be correctly initialized.
     * @param repository The git repository
     * @param git The git object used to access the git repo
     * @param commit The commit
     * @return the list of diff entries. I none are present in the commit, return an empty list.
     * @throws IOException if an error occurs while accessing the diff informations.
     * @throws GitAPIException if an error occurs while accessing the diff informations.
     */
    public static List<DiffEntry> getDiff(Repository repository, Git git, RevCommit commit) throws IOException, GitAPIException
    {
        RevCommit parent = commit.getParent(0);
        RevTree parentTree = parent.getTree();
        RevTree commitTree = commit.getTree();
        
        CanonicalTreeParser oldTreeParser = new CanonicalTreeParser();
        try (ObjectReader oldReader = repository.newObjectReader())
        {
            oldTreeParser.reset(oldReader, parentTree.getId());
        }
        
        CanonicalTreeParser newTreeParser = new CanonicalTreeParser();
        try (ObjectReader newReader = repository.newObjectReader())
        {
            newTreeParser.reset(newReader, commitTree.getId());
        }
        
        List<DiffEntry> diff = git.diff().setOldTree(oldTreeParser).setNewTree(newTreeParser).setShowNameAndStatusOnly(true).call();
        
        return diff;
    }
}
