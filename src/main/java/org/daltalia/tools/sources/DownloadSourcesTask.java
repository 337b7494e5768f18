/*
 * Ant task that prepares a workspace with every active Git branch of the known Daltalia components.
 * It first fills in missing entries in the user's global Git config. Then, for each component, it
 * sends each live Git branch to DownloadSourcesHelper.downloadSources. Obsolete or non-Git
 * branches that still have a folder on disk are reported, or deleted when removeObsolete is set.
 * Private components are skipped entirely when no password is given.
 */
package org.daltalia.tools.sources;

import java.io.File;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;

/**
 * Fetch all the projects to be handled by the Daltalia IDE.
 */
public class DownloadSourcesTask extends Task
{
    private String _jvm8;
    private String _jvm11;
    private String _jvm17;
    private String _prefix;
    private String _login;
    private String _password;
    /**
     * False when the attribute is omitted; setRemoveObsolete uses Boolean.valueOf, so any value
     * other than "true" (ignoring case) means false too.
     */
    private Boolean _removeObsolete = Boolean.FALSE;

    /**
     * Set the git Login 
     * @param login the git Login 
     */
    public void setLogin(String login)
    {
        _login = login;
    }
    
    /**
     * Set the git Password 
     * @param password the git Password 
     */
    public void setPassword(String password)
    {
        _password = password;
    }
 
    /**
     * Set the JVM8 
     * @param jvm8 the JVM8 
     */
    public void setJvm8(String jvm8)
    {
        // trimToEmpty turns a missing attribute into "". That JVM then adds nothing to the JRE
        // container path.
        _jvm8 = StringUtils.trimToEmpty(jvm8);
    }
    
    /**
     * Set the JVM11 
     * @param jvm11 the JVM11 
     */
    public void setJvm11(String jvm11)
    {
        _jvm11 = StringUtils.trimToEmpty(jvm11);
    }
    
    /**
     * Set the JVM17 
     * @param jvm17 the JVM17 
     */
    public void setJvm17(String jvm17)
    {
        _jvm17 = StringUtils.trimToEmpty(jvm17);
    }
    
    /**
     * Set the removeObsolete 
     * @param removeObsolete the removeObsolete 
     */
    public void setRemoveObsolete(String removeObsolete)
    {
        _removeObsolete = Boolean.valueOf(removeObsolete);
    }

    /**
     * Set the prefix 
     * @param prefix the prefix 
     */
    public void setPrefix(String prefix)
    {
        // The trailing space separates the prefix from the component name when the helper joins
        // them. An empty prefix stays "", so no leading space appears.
        String p = StringUtils.trimToEmpty(prefix);
        
        if (!p.isEmpty())
        {
            p += " ";
        }
        
        _prefix = p;
    }

    @Override
    public void execute() throws BuildException
    {
        File base = getProject().getBaseDir();

        try
        {
            FS fs = FS.DETECTED;
            // Loads the user-level Git config, fills in missing keys, and saves it before any
            // clone so the new repositories use those settings.
            FileBasedConfig config = SystemReader.getInstance().openUserConfig(null, fs);
            config.load();

            _setConfig(config);

            config.save();

            File daltaliaToolsLocation = base.getParentFile().getParentFile();
            Components components = Utils.getDaltaliaComponents(daltaliaToolsLocation);
            
            for (Component component : components.getComponents())
            {
                if (component.isPrivate())
                {
                    // Without a password, private components are skipped in silence, including
                    // their obsolete-branch cleanup.
                    if (!StringUtils.isNotEmpty(_password))
                    {
                        continue;
                    }
                }

                for (Branch branch : component.getBranches())
                {
                    // Only Git branches that are not obsolete are cloned. Every other branch goes
                    // to the cleanup path.
                    if (_handleBranch(branch))
                    {
                        DownloadSourcesHelper.downloadSources(base, component, branch, _prefix, _login, _password, _jvm8, _jvm11, _jvm17, getProject());
                    }
                    else
                    {
                        File root = Utils.getRootDirectory(daltaliaToolsLocation, component, branch, false);
                        if (root.exists())
                        {
                            if (_removeObsolete)
                            {
                                log("Removing obsolete branch " + root.getAbsolutePath());
                                // Deletion happens only when the JVM exits, so the folder stays in
                                // place for the rest of the build.
                                FileUtils.forceDeleteOnExit(root);
                            }
                            else
                            {
                                log("An obsolete branch can be removed at " + root.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The first failing branch stops the whole run, and later components are not
            // processed.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    private boolean _handleBranch(Branch branch)
    {
        if (branch.isGITBranch() && !branch.isObsolete())
        {
            return true;
        }
        return false;
    }

    private void _setConfig(FileBasedConfig config)
    {
        // Each key is set only when it is empty, so existing user choices are kept. autocrlf
        // becomes true on Windows and input on Linux. Other systems get no autocrlf value.
        String crlf = config.getString("core", null, "autocrlf");
        if (StringUtils.isEmpty(crlf))
        {
            if (SystemUtils.IS_OS_WINDOWS)
            {
                config.setString("core", null, "autocrlf", "true");
            }
            else if (SystemUtils.IS_OS_LINUX)
            {
                config.setString("core", null, "autocrlf", "input");
            }
        }

        String rebase = config.getString("pull", null, "rebase");
        if (StringUtils.isEmpty(rebase))
        {
            // pull.rebase and fetch.prune default to true.
            config.setString("pull", null, "rebase", "true");
        }

        String fetch = config.getString("fetch", null, "prune");
        if (StringUtils.isEmpty(fetch))
        {
            config.setString("fetch", null, "prune", "true");
        }
    }
}
