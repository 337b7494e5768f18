/*
 * Pairs an optional If condition with a required DoActions block: migrate tests the condition on
 * the file and, when it passes, hands its variables to the actions.
 */
package org.daltalia.tools.project.migration.migrate;

import java.nio.file.Path;
import java.util.Map;

import org.daltalia.tools.project.migration.migrate.condition.If;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;

/**
 * Definition of a manual of migration task
 */
public class Migration 
{
    private If _condition;
    
    private Project _project;

    private DoActions _actions;

    public Migration(Project project) 
    {
        _project = project;
    }

    /**
     * Create a migration condition
     * @return the new condition.
     */
    public If createIf()
    {
        If condition = new If();
        // Each call replaces the previous condition, so only the last created one is tested.
        _condition = condition;
        return condition;
    }
    
    /**
     * Set the actions to perform for this migration.
     * @return the new do definition
     */
    public DoActions createDo()
    {
        DoActions actions = new DoActions(_project);
        // As with the condition, only the last created DoActions block is kept and run.
        _actions = actions;
        return actions;
    }
    
    /**
     * Apply this migration to a file
     * @param file the file on which apply this migration
     * @throws Exception if anything goes wrong.
     */
    public void migrate(Path file) throws Exception
    {
        if (_actions == null)
        {
            throw new BuildException("Migration with no do action");
        }
        
        // Without a condition the actions run with an empty variable map; a condition returning
        // null means it failed and nothing is done.
        Map<String, Object> variables = _condition == null ? Map.of() : _condition.test(file);
        
        if (variables != null)
        {
            _actions.act(file, variables);            
        }
    }
}
