/*
 * Builds the documentation through the parent task, then publishes it over SSH. The generated tree
 * is first copied into a temporary remote folder, which then replaces the folder named after the
 * version. Only branches with published Ivy revisions are documented. Each is taken from a clone
 * checked out at the tag of the last revision returned by Utils.getExistingIvyVersions, kept under
 * the temp directory. External commands run through _exec, which relays their output and waits for
 * the exit code.
 */
package org.daltalia.tools.deliver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.doc.BuildDocTask;
import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.eclipse.jgit.api.Git;

/**
 * Deliver the documentation by copying the files to the release server
 */
public class DeliverDocTask extends BuildDocTask
{
    /**
     * Root for cloned branches, laid out as component path, branch name, then revision. Set it
     * before branch roots are resolved.
     */
    private File _tempDir;

    /**
     * Directory for the temp files
     * @param tmpDir The directory for temp files
     */
    public void setTmpDir(File tmpDir)
    {
        _tempDir = tmpDir;
    }

    @Override
    public void execute() throws BuildException
    {
        // Cleared before super.execute() so the parent build runs in its
        // non-continuous-integration mode.
        setContinuousIntegration(false);
        super.execute();

        
        // Deliver !
        try 
        {
            String sshLogin = "www-data";
            String sshServer = "release-server.example";
            String sshServerDirectory = "/srv/www/daltalia.org/releases/htdocs/api/release";
            String sshKey = getProject().getProperty("sshKey");
            
            getProject().log("Moving generated doc to " + sshLogin + "@" + sshServer + ":" + sshServerDirectory);
            
            // Removes leftovers of an earlier upload. Its failure is ignored, while each later
            // step aborts delivery on a non-zero exit.
            _exec(false, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "rm -rf " + sshServerDirectory + "/_tmp");
            _exec(true, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "mkdir -p " + sshServerDirectory + "/_tmp");
            _exec(true, "sh", "-c", "scp -r -i " + sshKey  + " " + _destDir + "/* " + sshLogin + "@" + sshServer + ":" + sshServerDirectory + "/_tmp");
            // The old version folder is deleted and replaced by a rename only after the whole copy
            // into _tmp has succeeded.
            _exec(true, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "rm -rf " + sshServerDirectory + "/" + _version);
            _exec(true, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "mv " + sshServerDirectory + "/_tmp " + sshServerDirectory + "/" + _version);
        }
        catch (Exception e)
        {
            // Any failure, including a BuildException from _exec, is wrapped here with its cause
            // kept.
            throw new BuildException("An error occurred while copying documentation to the release server", e);
        }
    }
    
    private void _exec(boolean failOnError, String... cmd) throws Exception
    {
        getProject().log("... executing ... " + String.join(" ", cmd));

        Process process = Runtime.getRuntime().exec(cmd);

        // Both streams are drained on their own threads. Otherwise a child that fills a pipe
        // buffer would block, and waitFor would never return.
        ReadStream inputStreamReader = new ReadStream(process.getInputStream(), System.out);
        ReadStream errorStreamReader = new ReadStream(process.getErrorStream(), System.err);
        
        Thread inputThread = new Thread(inputStreamReader);
        Thread errorThread = new Thread(errorStreamReader);

        inputThread.start();
        errorThread.start();
        process.waitFor();
        
        // For example, ssh exiting with 255 is an error only when failOnError is true.
        if (failOnError && process.exitValue() != 0)
        {
            throw new BuildException("Command execution failre ! " + String.join(" ", cmd));
        }
    }
    
    @Override
    protected void _determineVersion (Components components) throws Exception
    {
        // The version is read from the project property only, not computed from components.
        _version = getProject().getProperty("version");
        if (_version == null)
        {
            throw new IllegalStateException("No documentation version was specified nor computed");
        }
    }

    @Override
    protected boolean _shouldDocumentBranch(Components components, Component component, Branch branch) throws Exception
    {
        // Requiring at least one published revision keeps the _getLast call in
        // _getBranchRootDirectory from getting an empty list.
        return super._shouldDocumentBranch(components, component, branch)
                && Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), branch.getName(), true).size() > 0;
    }
    
    @Override
    protected File _getBranchRootDirectory(Component component, Branch branch) throws Exception
    {
        String version = _getLast(Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), branch.getName(), true)).getRevision();
        
        File projectDirectory = new File (_tempDir, component.getPath() + File.separator + branch.getName() + File.separator + version);
        // An existing directory is reused as a finished checkout, so each revision is cloned at
        // most once per temp directory.
        if (!projectDirectory.exists())
        {
            // Clone module
            getProject().log("Downloading " + component.getIDEName() + " (" + branch.getName() + ")");
            projectDirectory.mkdirs();
            
            try (Git git = Git.cloneRepository().setDirectory(projectDirectory)
                    .setBranch(branch.getPath())
                    .setCloneAllBranches(false)
                    .setURI(component.getUrl())
                    .call())
            {
                // Moves the working tree to the tag named after the revision, e.g. refs/tags/1.2.0
                // for revision 1.2.0.
                git.checkout().setName("refs/tags/" + version).call();
            }
            catch (Exception e)
            {
                // A failed download must not be taken for a complete tree on the next run
                FileUtils.deleteQuietly(projectDirectory);
                throw e;
            }
        }
        
        return projectDirectory;
    }
    
    /**
     * Copies a process stream line by line to the print stream until end of stream. Read errors
     * are printed, since run cannot throw checked exceptions.
     */
    class ReadStream implements Runnable {
        private final InputStream _inputStream;
        private PrintStream _ps;

        ReadStream(InputStream inputStream, PrintStream ps)
        {
            _inputStream = inputStream;
            _ps = ps;
        }

        private BufferedReader getBufferedReader(InputStream is)
        {
            // Decodes the child's output with the platform default charset.
            return new BufferedReader(new InputStreamReader(is));
        }

        @Override
        public void run()
        {
            String line = "";
            try (BufferedReader br = getBufferedReader(_inputStream))
            {
                while ((line = br.readLine()) != null)
                {
                    _ps.println(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
    }
}
