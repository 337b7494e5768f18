package org.daltalia.tools.project.migration.migrate.condition;

import java.nio.file.Path;
import java.util.Map;

/**
 * Testing interface
 */
public interface Condition 
{
    /**
     * Test the current test
     * @param file The file to be tested
     * @return the list of variables defines by the tests or <code>null</code> if the test has failed.
     * @throws Exception If an error occurs.
     */
    public Map<String, Object> test(Path file) throws Exception;
}
