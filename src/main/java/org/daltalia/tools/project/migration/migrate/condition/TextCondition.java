/*
 * Tests whether a file contains a text and, on success, exposes it as the "text" variable, quoted
 * so that ReplaceAction, which compiles it as a regex, matches each literal occurrence.
 */
package org.daltalia.tools.project.migration.migrate.condition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Text test
 */
public class TextCondition implements Condition {
    
    private String _text;

    /**
     * The text to look for
     * @param text the text.
     */
    public void addText(String text) 
    {
        _text = text;
    }


    @Override
    public Map<String, Object> test(Path file) throws Exception {
        if (file == null)
        {
            throw new IllegalArgumentException("Cannot perform a text condition without specifying a fileset");
        }
        
        if (!Files.isRegularFile(file) || !Files.readString(file).contains(_text)) 
        {
            return null;
        }
        
        Map<String, Object> variables = new HashMap<>();
        variables.put("text", Pattern.quote(_text));
        return variables;
    }

}
