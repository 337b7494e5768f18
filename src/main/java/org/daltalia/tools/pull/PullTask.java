/*
 * Ant task that brings local working copies up to date. It first pulls the tools repository found
 * two levels above the project base directory, then every non-obsolete Git branch of each listed
 * component, downloading sources instead when a branch's directory is missing. _pull fetches, lets
 * Utils.handleNotCleanBranch decide whether the working copy may be pulled, then pulls with
 * rebase. Failures never abort the run: each one goes into _errors, and all are logged together at
 * the end, so the build does not fail because of them.
 */
package org.daltalia.tools.pull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.sources.DownloadSourcesHelper;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.RebaseResult;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Pull task for dev repositories
 */
public class PullTask extends Task
{
    private String _login;
    private String _password;
    /**
     * Shared by execute and _pull; it holds one message per failed repository for the final
     * summary.
     */
    private List<String> _errors = new ArrayList<>();
    /**
     * When true, only the first branch listed for each component is considered, whether or not
     * that branch qualifies for pulling.
     */
    private boolean _onlymaster;
    
    /**
     * Set the login for pull
     * @param login the login
     */
    public void setLogin(String login)
    {
        _login = login;
    }
    
    /**
     * Set if only master branch should be pull
     * @param onlymaster <code>true</code> to pull only the first branch of each component
     */
    public void setOnlymaster(boolean onlymaster)
    {
        _onlymaster = onlymaster;
    }
    
    /**
     * Set the password for pull
     * @param password the password
     */
    public void setPassword(String password)
    {
        _password = password;
    }
    
    @Override
    public void execute() throws BuildException
    {
        File base = getProject().getBaseDir();
        // The tools location is the grandparent of the Ant base directory; for example, base
        // /x/tools/dev/pull gives /x/tools.
        File daltaliaToolsLocation = base.getParentFile().getParentFile();
        
        File downloadBase = new File(daltaliaToolsLocation, "dev/download-sources");
        Properties downloadProperties = DownloadSourcesHelper.getDownloadProperties(downloadBase);
        // Prefix and JVM names come from the download properties, using the defaults shown when a
        // key is absent, and are passed on unchanged to downloadSources.
        String prefix = (String) downloadProperties.getOrDefault("project.name.prefix", "Daltalia - ");
        String jvm8 = (String) downloadProperties.getOrDefault("jvm.8.name", "");
        String jvm11 = (String) downloadProperties.getOrDefault("jvm.11.name", "");
        String jvm17 = (String) downloadProperties.getOrDefault("jvm.17.name", "");
        
        // The tools repository is pulled before the component list is read from it.
        _pull(daltaliaToolsLocation, "Tools");
        
        Components components = Utils.getDaltaliaComponents(daltaliaToolsLocation);
        
        for (Component component : components.getComponents())
        {
            for (Branch branch : component.getBranches())
            {
                if (branch.isGITBranch() && !branch.isObsolete())
                {
                    File root = Utils.getRootDirectory(daltaliaToolsLocation, component, branch, false);
                    
                    // A missing working copy is fetched through the download helper instead of
                    // being pulled; a failure there is recorded, not thrown.
                    if (!root.exists())
                    {
                        String message = "Directory does not exist for " + component.getName() + " " + branch.getName() + ". Downloading sources ...";
                        getProject().log(message, Project.MSG_INFO);
                        try
                        {
                            DownloadSourcesHelper.downloadSources(downloadBase, component, branch, prefix, _login, _password, jvm8, jvm11, jvm17, getProject());
                        }
                        catch (Exception e)
                        {
                            _errors.add("Downloading failure for " + component.getName() + " " + branch.getName()+ ": " + e.getMessage());
                        }
                    }
                    else
                    {
                        _pull(root, component.getName() + " " + branch.getName());
                    }
                }
                // The break sits outside the Git test, so with onlymaster a component whose first
                // branch is not Git or is obsolete gets nothing pulled.
                if (_onlymaster)
                {
                    break;
                }
            }
        }
        
        // execute ends normally even when errors were collected; they are only logged at error
        // level.
        if (!_errors.isEmpty())
        {
            getProject().log("\nErrors summary:", Project.MSG_ERR);
            for (String error : _errors)
            {
                getProject().log("  " + error, Project.MSG_ERR);
            }
        }
        else
        {
            getProject().log("\nPulls finished with no errors");
        }
    }

    private void _pull(File root, String name)
    {
        try (Git repo = Git.open(root))
        {
            // No credentials provider is set when the password is null; fetch and pull then run
            // without an explicit one.
            repo.fetch()
                .setCredentialsProvider(_password != null ? new UsernamePasswordCredentialsProvider(_login, _password) : null)
                .call();
            
            String currentBranch = repo.getRepository().getBranch();
            
            // A null result is reported as having no remote branch to pull from. A left value of
            // true stops here, and the right value is recorded as an error only when present.
            // Otherwise the pull goes ahead.
            Pair<Boolean, String> notCleanBranchResult = Utils.handleNotCleanBranch(repo, currentBranch, name, getProject());
            if (notCleanBranchResult == null)
            {
                String message = "Cannot pull " + name + " (" + currentBranch + "): there's no associated remote branch.";
                getProject().log(message, Project.MSG_WARN);
                _errors.add(message);
                return;
            }
            else if (notCleanBranchResult.getLeft())
            {
                if (notCleanBranchResult.getRight() != null)
                {
                    _errors.add(notCleanBranchResult.getRight());
                }
                return;
            }
            
            // The pull uses rebase, so success is judged from the rebase status rather than from a
            // merge result.
            PullResult pullResult = repo.pull()
                .setRebase(true)
                .setCredentialsProvider(_password != null ? new UsernamePasswordCredentialsProvider(_login, _password) : null)
                .call();

            RebaseResult rebaseResult = pullResult.getRebaseResult();
            boolean success = rebaseResult.getStatus().isSuccessful();
            
            getProject().log("Pulling " + name + " (" + currentBranch + ") ... " + (success ? "OK" : "NOK") + " (" + rebaseResult.getStatus() + ")", success ? Project.MSG_INFO : Project.MSG_ERR);
            
            if (!success)
            {
                _errors.add("Pulling failure for " + name + " (" + currentBranch + "): " + rebaseResult.getStatus());
            }
        }
        catch (Exception e)
        {
            String message = "Unable to pull " + name + ": " + e.getMessage();
            // Any exception, including one from opening a directory that is not a repository, is
            // logged with its stack trace and recorded, so the loop in execute moves on.
            getProject().log(message, e, Project.MSG_ERR);
            _errors.add(message);
        }
    }
    
}
