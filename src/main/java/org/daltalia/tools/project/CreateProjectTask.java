/*
 * Resolves the newest published build of a template branch and exposes where to fetch it as Ant
 * properties. It loads the components descriptor from the daltalia-tools-location property, finds
 * the component named by the template and its branch named by the version, asks Utils for that
 * branch's published Ivy revisions and keeps the one published last. From that revision it sets
 * filename, url, ivy.url and an encoded ivy.settings value, then creates the target directory; any
 * failure ends as a BuildException.
 */
package org.daltalia.tools.project;

import java.io.File;
import java.util.Comparator;
import java.util.List;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.Utils.Revision;
import org.apache.commons.lang3.SystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Create a new project
 */
public class CreateProjectTask extends Task
{
    /**
     * Target directory, created only at the end of execute; template and version are the component
     * and branch names used for the lookups.
     */
    private File _directory;
    private String _template;
    private String _version;

    @Override
    public void execute() throws BuildException
    {
        Project p = this.getProject();

        String daltaliaToolsLocation = p.getProperty("daltalia-tools-location");
        Components daltaliaComponents = Utils.getDaltaliaComponents(new File(daltaliaToolsLocation));
        Component component = daltaliaComponents.getComponentByName(_template);
        Branch branch = daltaliaComponents.getComponentByName(_template).getBranchByName(_version);

        try
        {
            List<Revision> existingIvyVersions = Utils.getExistingIvyVersions(p, component.getIvyOrganization(), component.getIvyModule(), branch.getName(), false);
            if (existingIvyVersions == null || existingIvyVersions.isEmpty())
            {
                throw new BuildException("No available version for template " + _template + " and branch " + _version);
            }
            
            // Sorts ascending by publication so the last element, taken below, is the most
            // recently published revision whatever its revision number.
            existingIvyVersions.sort(new Comparator<Revision>() {
                @Override
                public int compare(Revision r1, Revision r2)
                {
                    return r1.getPublication().compareTo(r2.getPublication());
                }
            });
            
            Revision revision = existingIvyVersions.get(existingIvyVersions.size() - 1); 
            // The qualifier picks the repository area: revision 4.3.0 with an empty qualifier
            // gives version 4.3.0 under releases, while a qualifier such as -rc1 gives 4.3.0-rc1
            // under milestones.
            String version = revision.getRevision() +  revision.getQualifier();
            String qualifier = revision.getQualifier().isEmpty() ? "releases" : "milestones";
            
            String fileName = "daltalia-" + component.getIvyModule() + '-' + version + ".zip";
            
            String baseUrl = "https://releases.daltalia.org/" + qualifier + '/' + component.getIvyOrganization() + '/' + component.getIvyModule() + '/' + branch.getName() + '/' + version;
            String url = baseUrl + "/zips/" + fileName;
            String ivyUrl = baseUrl + "/ivy.xml";
            
            p.setProperty("filename", fileName);
            p.setProperty("url", url);
            p.setProperty("ivy.url", ivyUrl);
            // Handle space on directory, windows \ anti slash, for ivy.settings property
            String ivySettings = this.getProject().getProperty("ivy.settings");
            String ivySettingsEncoded = ivySettings.replace(" ", "%20").replace("/", "%2F").replace(":\\", "%3A%2F").replace(":/", "%3A").replace("\\", "%2F");
            String ivySettingsURLPrefix = "file%3A%2F";
            // Linux paths start with a slash, already encoded as %2F, so /opt/ivy.xml ends up as
            // file%3A%2F%2F%2Fopt%2Fivy.xml; other systems keep the single prefix.
            if (SystemUtils.IS_OS_LINUX)
            {
                ivySettingsURLPrefix = ivySettingsURLPrefix + "%2F";
            }
            p.setProperty("ivy.settings.encoded", ivySettingsURLPrefix + ivySettingsEncoded);
            
            _directory.mkdirs();
        }
        catch (Exception e)
        {
            throw new BuildException(e);
        }
    }
    
    /**
     * Set the project directory
     * @param directory the project directory
     */
    public void setDir(File directory)
    {
        _directory = directory;
    }
    
    /**
     * Set the template id
     * @param template the template id
     */
    public void setTemplate(String template)
    {
        _template = template;
    }

    /**
     * Set the version id
     * @param version the version id
     */
    public void setVersion(String version)
    {
        _version = version;
    }
}
