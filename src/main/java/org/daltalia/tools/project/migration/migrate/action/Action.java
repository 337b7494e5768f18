/*
 * Common contract for the steps a migration runs on a file, receiving the variables captured by
 * the migration's condition.
 */
package org.daltalia.tools.project.migration.migrate.action;

import java.nio.file.Path;
import java.util.Map;

public interface Action 
{
    /**
     * Execute the current action
     * @param file The file to apply the action on
     * @param variables The variables to use in the definition of the action
     * @throws Exception Throws this exception if anything goes wrong.
     */
    public void act(Path file, Map<String, Object> variables) throws Exception;
}
