/*
 * Logs a migration message through the Ant project, raising it to error level when a code is set,
 * and then logs a guide-search hint built from that code.
 */
package org.daltalia.tools.project.migration.migrate.action;

import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.Project;

/**
 * Display a message
 */
public class MessageAction implements Action 
{
    private Project _project;
    
    private String _message;
    
    private String _code;

    /**
     * Default constructor
     * @param project The current project
     */
    public MessageAction(Project project)
    {
        _project = project;    
    }
    
    /**
     * Add text
     * @param message the text to display.
     */
    public void addText(String message)
    {
        // Each call replaces the text, so only the last text given is logged.
        _message = message;
    }
    
    /**
     * The code associated to the current message
     * @param code the associated code.
     */
    public void setCode(String code)
    {
        // The code is stored as the full hint text, so a non-blank _code is what marks the message
        // as an error.
        _code = "See the migration guide here (triple clic the url to select it):\nhttps://docs.example/fr/search.html?textfield=%22" + code + "%22&submit-form=mainSearch";
    }
    
    @Override
    public void act(Path file, Map<String, Object> variables) throws Exception
    {
        if (StringUtils.isNotBlank(_message))
        {
            // Without a code the message is only a warning; a blank message is not logged but the
            // code hint still is.
            int level = StringUtils.isNotBlank(_code) ? Project.MSG_ERR : Project.MSG_WARN;
            _project.log(_message, level);
        }
        
        if (StringUtils.isNotBlank(_code))
        {
            _project.log(_code, Project.MSG_ERR);
        }
    }

}
