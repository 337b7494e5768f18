/*
 * Holds skin and plugin requirements in creation order and reports whether all of them are met,
 * either for the project as a whole or for one file. Both checks stop at the first failing
 * requirement, so later requirements are not evaluated, and an empty list always passes.
 */
package org.daltalia.tools.project.migration.migrate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.daltalia.tools.project.migration.migrate.requirement.PluginRequirement;
import org.daltalia.tools.project.migration.migrate.requirement.Requirement;
import org.daltalia.tools.project.migration.migrate.requirement.SkinRequirement;

/**
 * List of requirement for this migration.
 */
public class Required 
{
    private List<Requirement> _requirements = new ArrayList<>();
    
    /**
     * Creates a skin requirement
     * @return the new skin requirement.
     */
    public Requirement createSkin()
    {
        // Created requirements are registered before being returned, so configuring the returned
        // object affects what check sees.
        Requirement requirement = new SkinRequirement();
        _requirements.add(requirement);
        return requirement;
    }
    
    /**
     * Creates a plugin requirement
     * @return the new plugin requirement.
     */
    public Requirement createPlugin()
    {
        Requirement requirement = new PluginRequirement();
        _requirements.add(requirement);
        return requirement;
    }
    
    /**
     * Test the project requirements
     * @return <code>true</code> if the current project fits the requirement. <code>false</code> otherwise.
     * @throws Exception if anything goes wrong.
     */
    public boolean check() throws Exception
    {
        for (Requirement requirement : _requirements)
        {
            if (!requirement.check())
            {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Test the project requirements for a given file
     * @param file the file to test the requirements
     * @return <code>true</code> if the current project fits the requirement. <code>false</code> otherwise.
     * @throws Exception if anything goes wrong.
     */
    public boolean check(Path file) throws Exception
    {
        // Same short-circuit rule as check(), but each requirement is asked about the given file.
        for (Requirement requirement : _requirements)
        {
            if (!requirement.check(file))
            {
                return false;
            }
        }
        return true;
    }
}
