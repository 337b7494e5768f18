/*
 * Looks up one module revision, given by organisation, module, branch and revision, through the
 * Ivy settings file named by the "ivy.settings" property. It then downloads every artifact
 * declared in the module's descriptor. The setters must be called before execute, and any failure
 * during lookup or download becomes a single BuildException.
 */
package org.daltalia.tools.build;

import java.io.File;

import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.descriptor.Artifact;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.DownloadOptions;
import org.apache.ivy.core.resolve.ResolveEngine;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.resolve.ResolvedModuleRevision;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Task regarding resolve
 */
@SuppressWarnings("javadoc")
public class ResolveTask extends Task 
{
    private String _org;
    private String _module;
    private String _branch;
    private String _revision;
    
    @Override
    public void execute() throws BuildException
    {
        try
        {
            IvySettings ivySettings = new IvySettings();
            // The "ivy.settings" property must point to an existing settings file; load throws
            // otherwise.
            String ivySettingsFile = getProject().getProperty("ivy.settings");            
            // Load the Ivy settings of the project
            ivySettings.load(new File(ivySettingsFile));
            
            // A new Ivy instance per run, so no resolve state is shared with other tasks.
            ResolveEngine resolveEngine = Ivy.newInstance(ivySettings).getResolveEngine();
            ResolveOptions resolveOptions = new ResolveOptions();
            
            ModuleRevisionId module = ModuleRevisionId.newInstance(_org, _module, _branch, _revision);
            // Default ResolveOptions. If the module is not found, the result is null and the
            // dereference below ends in the catch.
            ResolvedModuleRevision resolvedModuleRevision = resolveEngine.findModule(module, resolveOptions);
            
            for (Artifact artifact : resolvedModuleRevision.getDescriptor().getAllArtifacts())
            {
                // Downloads each artifact into the cache configured by the settings.
                resolveEngine.download(artifact, new DownloadOptions());
            }
        }
        catch (Exception e)
        {
            // Covers both lookup and download failures.
            throw new BuildException("Unable to resolve just built artifacts.", e);
        }
    }
    
    /**
     * Set organization package
     * @param org The organization package.
     */
    public void setOrg(String org)
    {
        this._org = org;
    }
    
    /**
     * Set module name
     * @param module The module name.
     */
    public void setModule(String module)
    {
        this._module = module;
    }
    
    /**
     * Set branch name.
     * @param branch The branch name.
     */
    public void setBranch(String branch)
    {
        this._branch = branch;
    }
    
    /**
     * Sets revision
     * @param revision The revision.
     */
    public void setRevision(String revision)
    {
        this._revision = revision;
    }
}
