package org.daltalia.tools.project.migration.migrate.requirement;

import java.nio.file.Path;

/**
 * Interface for defining a constraint for a migration process
 */
public interface Requirement
{
    /**
     * Check globally this requirement
     * @return <code>true</code> if the requirement is ok, <code>false</code> otherwise
     * @throws Exception if a problem occurs
     */
    boolean check() throws Exception;

    /**
     * Check this requirement for this specific path
     * @param path The path to check
     * @return <code>true</code> if the requirement is ok, <code>false</code> otherwise
     * @throws Exception if a problem occurs
     */
    boolean check(Path path) throws Exception;
}
