/*
 * An Ant task that checks out, in each active component's Git working copy, the branch whose name
 * contains a given issue key, taken from the jira.issue property or defaulting to "master".
 * execute walks the components and resolves each repository directory. _switch gathers local and
 * remote branches into one map keyed by short branch name, then takes the single match or asks the
 * user through Ant's input task when several match. Missing directories, unmatched issues and
 * checkout errors are logged instead of failing the build.
 */
package org.daltalia.tools.switchbranches;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;
import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CheckoutResult;
import org.eclipse.jgit.api.CreateBranchCommand.SetupUpstreamMode;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.ListBranchCommand.ListMode;
import org.eclipse.jgit.lib.Ref;

/**
 * Switch components to the branch matching the given jira issues
 */
public class SwitchTask extends Task
{
    @Override
    public void execute() throws BuildException
    {
        File base = getProject().getBaseDir();
        // The directory two levels above the project base directory is passed to Utils both for
        // loading components and for resolving each repository root.
        File daltaliaToolsLocation = base.getParentFile().getParentFile();
        Components components = Utils.getDaltaliaComponents(daltaliaToolsLocation);

        String jiraIssues = getProject().getProperty("jira.issue");
        if (StringUtils.isEmpty(jiraIssues))
        {
            jiraIssues = "master";
        }

        // StringUtils.split breaks on whitespace, so "ABC-1 ABC-2" gives two keys, each switched
        // and reported separately.
        for (String jiraIssue : StringUtils.split(jiraIssues))
        {
   
            // Reset per issue and set true if any component matched, so the warning below fires
            // only when no component had a match.
            boolean found = false;
            for (Component component : components.getComponents())
            {
                // Only the master branch entry of each component is examined; its root directory
                // is the repository whose branch gets switched.
                Branch branch = component.getBranchByPath("master");
                if (!branch.isObsolete() && !branch.isOutOfOrder())
                {
                    // The directory is the root in which the component will be installed in the installdir.
                    File root = Utils.getRootDirectory(daltaliaToolsLocation, component, branch, false);
                    if (!root.exists())
                    {
                        String message = "Directory does not exist for " + component.getName() + " " + branch.getName() + ". Please run download-sources.ant.";
                        getProject().log(message, Project.MSG_WARN);
                    }
                    else
                    {
                        // The |= keeps found true once any earlier component succeeded, even if
                        // later ones find nothing.
                        found |= _switch(root, component.getName(), jiraIssue.trim());
                    }
                }
            }
            
            if (!found)
            {
                getProject().log("No branch found for jira issue " + jiraIssue + ". Please check the issue or try to pull all branches.", Project.MSG_WARN);
            }
        }
        
    }
    
    /**
     * Returns true once a matching branch was chosen and a checkout attempted, even if its status
     * was not OK; false when nothing matches or an exception is thrown first.
     */
    private boolean _switch(File root, String name, String jiraIssue)
    {
        boolean found = false;
        try (Git git = Git.open(root))
        {
            
            // Left of each pair is the local ref, right the remote one, either possibly null.
            // Insertion order puts local names first, then remote-only ones, and the prompt lists
            // them in that order.
            Map<String, Pair<Ref, Ref>> localAndServerBranches = new LinkedHashMap<>();
            
            List<Ref> localRefs = git.branchList().call();
            for (Ref ref : localRefs)
            {
                String branchName = _toCanonicalBranchName(ref);
                // Plain substring test: key "ABC-1" also matches "ABC-12-fix", which can lead to
                // the multiple-choice prompt.
                if (branchName.contains(jiraIssue))
                {
                    localAndServerBranches.put(branchName, Pair.of(ref, null));
                }            
            }

            List<Ref> remoteRefs = git.branchList().setListMode(ListMode.REMOTE).call();
            for (Ref ref : remoteRefs)
            {
                // A remote ref such as refs/remotes/origin/ABC-1 becomes "ABC-1", the same key as
                // the local refs/heads/ABC-1, so both end up in one entry.
                String branchName = _toCanonicalBranchName(ref);
                if (branchName.contains(jiraIssue))
                {
                    Ref existingLeftRef = null;
                    // Keeps the local ref already stored for this name so the entry records both
                    // sides.
                    if (localAndServerBranches.containsKey(branchName))
                    {
                        existingLeftRef = localAndServerBranches.get(branchName).getLeft();
                    }
                    localAndServerBranches.put(branchName, Pair.of(existingLeftRef, ref));
                }
            }
            
            Entry<String, Pair<Ref, Ref>> chosenRef;
            switch (localAndServerBranches.size())
            {
                case 0:
                    chosenRef = null;
                    break;
                    
                case 1:
                    chosenRef = localAndServerBranches.entrySet().iterator().next();
                    break;
                    
                default:
                    // If multiple, ask the user
                    Input inputTask = (Input) getProject().createTask("input");
                    inputTask.setMessage("Multiple branches are matching " + jiraIssue + " in " + name + ". Select the one to switch to:");
                    // Choices are labelled names such as "[Local only] ABC-1-fix", joined with
                    // commas.
                    inputTask.setValidargs(localAndServerBranches.entrySet().stream().map(this::_nameRefs).collect(Collectors.joining(",")));
                    
                    // When the current branch already matches, it is looked up by its short name
                    // and offered as the default answer.
                    String currentSelection = git.getRepository().getBranch();
                    if (currentSelection.contains(jiraIssue))
                    {
                        Entry<String, Pair<Ref, Ref>> currentRef = localAndServerBranches.entrySet().stream().filter(e -> StringUtils.equals(e.getKey(), currentSelection)).findFirst().get();
                        inputTask.setDefaultvalue(_nameRefs(currentRef));
                    }
                    
                    // Ant properties do not change once set: each prompt keeps its answer in its own property
                    String refProperty = "ref." + name + "." + jiraIssue;
                    inputTask.setAddproperty(refProperty);
                    inputTask.execute();

                    // The label is dropped by taking the text after "] ": "[Server only]
                    // ABC-1-fix" becomes "ABC-1-fix", which is then matched back to its entry.
                    String selectedBranchName = StringUtils.substringAfter(getProject().getProperty(refProperty), "] ");
                    chosenRef = localAndServerBranches.entrySet().stream().filter(e -> StringUtils.equals(e.getKey(), selectedBranchName)).findFirst().get();
                    
                    break;
            }
            
            if (chosenRef != null)
            {
                // A local ref wins even when a remote ref of the same name exists; the local
                // branch is used as is.
                if (chosenRef.getValue().getLeft() != null)
                {
                    // This is a local branch
                    Ref ref = chosenRef.getValue().getLeft();
                    // getFullBranch gives the full ref name such as refs/heads/ABC-1, comparable
                    // to ref.getName(), so no checkout runs when already on that branch.
                    if (!git.getRepository().getFullBranch().equals(ref.getName()))
                    {
                        CheckoutCommand checkoutCommand = git.checkout()
                            .setName(ref.getName());
                        
                        Ref checkedOut = checkoutCommand.call();
                        CheckoutResult result = checkoutCommand.getResult();
                        
                        if (result.getStatus() == CheckoutResult.Status.OK) 
                        {
                            getProject().log("Switched " + name + " to local branch " + checkedOut.getName());
                        } 
                        else 
                        {
                            getProject().log("Could not switch " + name + " to local branch " + ref.getName() + ": " + result.getStatus());
                        }
                    }
                    
                    // Runs whether or not a checkout was needed, so an already-current branch is
                    // passed to it as well.
                    Utils.handleNotCleanBranch(git, ref.getName(), name, getProject());
                    
                    found = true;
                }
                else
                {
                    // This is a remote branch
                    Ref ref = chosenRef.getValue().getRight();
                    // The new local branch takes the short name, starts at the remote ref and is
                    // set to track it, so the next run sees it as a local branch.
                    String branchName = chosenRef.getKey();
                    
                    CheckoutCommand checkoutCommand = git.checkout()
                            .setName(branchName)
                            .setCreateBranch(true)
                            .setUpstreamMode(SetupUpstreamMode.TRACK)
                            .setStartPoint(ref.getName());
                    
                    Ref checkedOut = checkoutCommand.call();
                    CheckoutResult result = checkoutCommand.getResult();
                    
                    if (result.getStatus() == CheckoutResult.Status.OK) 
                    {
                        getProject().log("Switched " + name + " to new branch " + checkedOut.getName());
                    } 
                    else 
                    {
                        getProject().log("Could not switch " + name + " to remote branch " + branchName + ": " + result.getStatus());
                    }
                    
                    found = true;
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, including opening the repository or the checkout itself, is logged as
            // an error; found stays false unless it was set before the failure.
            getProject().log("Unable to checkout " + name + ": " + e.getMessage(), Project.MSG_ERR);
        }
        
        return found;
    }
    
    /**
     * Strips everything up to "origin/" or "refs/heads/": both refs/remotes/origin/ABC-1 and
     * refs/heads/ABC-1 give "ABC-1". Names under other remotes are returned in full and so never
     * share a key with a local branch.
     */
    private String _toCanonicalBranchName(Ref ref)
    {
        String name;

        if (ref.getName().contains("origin/")) 
        {
            name = StringUtils.substringAfter(ref.getName(), "origin/");
        }
        else if (ref.getName().contains("refs/heads/")) 
        {
            name = StringUtils.substringAfter(ref.getName(), "refs/heads/");
        }
        else
        {
            name = ref.getName();
        }
        
        return name;
    }

    /**
     * The "] " ending each label is the separator that the prompt answer is cut at to recover the
     * branch name. Every map entry has at least one non-null ref, so the last case means remote
     * only.
     */
    private String _nameRefs(Entry<String, Pair<Ref, Ref>> ref)
    {
        if (ref.getValue().getLeft() != null && ref.getValue().getRight() != null)
        {
            return "[Local/Server] " + ref.getKey();
        }
        else if (ref.getValue().getLeft() != null)
        {
            return "[Local only] " + ref.getKey();
        }
        else
        {
            return "[Server only] " + ref.getKey();
        }
    }
}
