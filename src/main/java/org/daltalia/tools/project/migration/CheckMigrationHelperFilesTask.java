/*
 * Scans every non-obsolete git branch of every component for migration scripts that belong to
 * another branch and, on confirmation, deletes them and pushes the change. The components
 * descriptor and the branch checkouts are found from the tools location two levels above the Ant
 * base directory, and each branch checked must already be checked out. In each checkout's
 * development/migration-helper, any migration-*.ant file other than migration-<branch>.ant is
 * reported; a confirmed removal updates the repository, deletes the file, then commits and pushes
 * with the task's credentials.
 */
package org.daltalia.tools.project.migration;

import java.io.File;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.api.Git;

/**
 * Check if the migration scripts are well located on the migration-helper folder.
 */
public class CheckMigrationHelperFilesTask extends Task
{
    /**
     * Credentials used both to update and to push each repository touched.
     */
    private String _login;
    private String _password;
    
    /**
     * The login used to update the repository.
     * @param login the login.
     */
    public void setLogin(String login)
    {
        _login = login;
    }
    /**
     * The password used to update the repository.
     * @param password the password.
     */
    public void setPassword(String password)
    {
        _password = password;
    }
    
    @Override
    public void execute() throws BuildException
    {
        try
        {
            File base = this.getProject().getBaseDir();
            File daltaliaToolsLocation = base.getParentFile().getParentFile();

            // Get all components
            Components components = Utils.getDaltaliaComponents(daltaliaToolsLocation);

            // Check the migration scripts of every branch
            for (Component component : components.getComponents())
            {
                for (Branch branch : component.getBranches())
                {
                    if (!branch.isObsolete() && branch.isGITBranch()) // Limitation: GIT only
                    {
                        File branchRootFile = Utils.getRootDirectory(daltaliaToolsLocation, component, branch, false);
                        // A missing checkout stops the whole scan, since the IllegalStateException
                        // is wrapped into a BuildException below.
                        if (!branchRootFile.exists())
                        {
                            throw new IllegalStateException("The project " + component.getName() + "/" + branch.getName() + " is missing. Please download sources before continuing.");
                        }
                        File migrationHelperDir = new File(branchRootFile, "development/migration-helper");
                        if (migrationHelperDir.isDirectory())
                        {
                            for (File file : migrationHelperDir.listFiles())
                            {
                                // For branch 4.3.x, migration-4.2.x.ant is flagged,
                                // migration-4.3.x.ant is kept, and files lacking the migration-
                                // prefix or the .ant suffix are ignored.
                                if (file.isFile() && !StringUtils.equals(file.getName(), "migration-" + branch.getName() + ".ant") && StringUtils.startsWith(file.getName(), "migration-") && StringUtils.endsWith(file.getName(), ".ant"))
                                {
                                    getProject().log(component.getName() + "/" + branch.getName() + "/development/migration-helper/" + file.getName() + " is not in the right branch. Removing it?");
                                    
                                    // If the prompt is declined the file stays and the scan goes
                                    // on.
                                    if (Utils.confirm(this.getProject(), "Do you want to remove " + file.getName() + " from the project '" + component.getName() + "/" + branch.getName() + "'?", "migration-helper"))
                                    {
                                        try (Git repo = Git.open(branchRootFile))
                                        {
                                            // The repository is updated on the branch path before
                                            // the file is removed, so the deletion is committed on
                                            // top of its latest state.
                                            Utils.updateRepository(repo, branch.getPath(), _login, _password, true, this.getProject());
                                            
                                            FileUtils.forceDelete(file);
                                            Utils.commitAndPushAllInRepository(repo, "Does not belong to that branch", _login, _password);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BuildException(e);
        }
    }
}
