/*
 * Collects message and replace actions in creation order and runs them all, in that order, against
 * one file with the variables produced by a migration's condition. A separator line and the file
 * name are logged before any action runs.
 */
package org.daltalia.tools.project.migration.migrate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.daltalia.tools.project.migration.migrate.action.Action;
import org.daltalia.tools.project.migration.migrate.action.MessageAction;
import org.daltalia.tools.project.migration.migrate.action.ReplaceAction;
import org.apache.tools.ant.Project;

public class DoActions 
{
    private List<Action> _actions = new ArrayList<>();
    
    private Project _project;

    public DoActions(Project project) 
    {
        _project = project;
    }
    
    /**
     * Create a message action
     * @return the new message action 
     */
    public Action createMessage()
    {
        Action action = new MessageAction(_project);
        // Each created action is registered before being returned, so configuring the returned
        // object changes what act later runs.
        _actions.add(action);
        return action;
    }
    
    /**
     * Create a replace action
     * @return the new replace action 
     */
    public Action createReplace()
    {
        Action action = new ReplaceAction();
        _actions.add(action);
        return action;
    }

    /**
     * Perform the actions
     * @param file The file to act on
     * @param variables The migration variables
     * @throws Exception If anything goes wrong.
     */
    public void act(Path file, Map<String, Object> variables) throws Exception
    {
        _project.log("-------------------------------------------------------------------");
        // A null file is still passed on to every action; only the file log line is skipped.
        if (file != null)
        {
            _project.log("Acting on file "+ file, Project.MSG_INFO);
        }
        // Actions share the same variables map, and an exception from one action stops the ones
        // after it.
        for (Action action : _actions)
        {
            action.act(file, variables);
        }
    }
}
