/*
 * Collects the names of public components of type templates, in the order the components
 * descriptor lists them, and stores them comma-separated in the template.names property.
 */
package org.daltalia.tools.project;

import java.io.File;

import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Get the available templates
 */
public class GetAvailableTemplatesTask extends Task
{
    @Override
    public void execute() throws BuildException
    {
        Project p = getProject();
        String daltaliaToolsLocation = p.getProperty("daltalia-tools-location");
        // The descriptor is read from the folder named by the daltalia-tools-location property.
        Components daltaliaComponents = Utils.getDaltaliaComponents(new File(daltaliaToolsLocation));
        String[] templates = daltaliaComponents.getComponents().stream()
                .filter(c -> c.getType().equals("templates"))
                .filter(c -> !c.isPrivate())
                .map(Component::getName)
                .toArray(String[]::new);
        String names = StringUtils.join(templates, ","); 
        p.setProperty("template.names", names);
    }
}
