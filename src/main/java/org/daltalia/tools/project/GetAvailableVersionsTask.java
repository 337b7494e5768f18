/*
 * Lists the branches of one template that are neither obsolete nor out of order and stores their
 * names comma-separated, in branch order, in the version.names property.
 */
package org.daltalia.tools.project;

import java.io.File;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Get the available versions of a template
 */
public class GetAvailableVersionsTask extends Task
{
    private String _template;

    @Override
    public void execute() throws BuildException
    {
        Project p = getProject();
        
        String daltaliaToolsLocation = p.getProperty("daltalia-tools-location");
        Components daltaliaComponents = Utils.getDaltaliaComponents(new File(daltaliaToolsLocation));

        // Branches 4.1.x marked obsolete, 4.2.x and 4.3.x would give "4.2.x,4.3.x".
        String[] versions = daltaliaComponents.getComponentByName(_template).getBranches().stream()
                .filter(b -> !b.isObsolete() && !b.isOutOfOrder())
                .map(Branch::getName)
                .toArray(String[]::new);
        String names = StringUtils.join(versions, ","); 
        p.setProperty("version.names", names);
    }
    
    /**
     * Set the <em>template</em> name to get the versions
     * @param template the <em>template</em> name to get the versions
     */
    public void setTemplate(String template)
    {
        _template= template;
    }
}
