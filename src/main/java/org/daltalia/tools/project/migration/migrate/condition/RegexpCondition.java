/*
 * Tests a file's whole content against a regex and, on success, exposes every capture group as a
 * variable named by its index.
 */
package org.daltalia.tools.project.migration.migrate.condition;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regexp test
 */
public class RegexpCondition implements Condition {
    
    private Pattern _pattern;

    /**
     * The regexp to test
     * @param regexp the regexp.
     */
    public void addText(String regexp) 
    {
        // DOTALL lets '.' cross line breaks and MULTILINE makes ^ and $ match at each line, which
        // matters because matches() needs the pattern to span the entire file.
        _pattern = Pattern.compile(regexp, Pattern.MULTILINE | Pattern.DOTALL);
    }


    @Override
    public Map<String, Object> test(Path file) throws Exception {
        if (file == null)
        {
            throw new IllegalArgumentException("Cannot perform a regexp condition without specifying a fileset");
        }
        
        // A missing file or a directory simply fails the test instead of throwing.
        if (!Files.isRegularFile(file)) 
        {
            return null;
        }
        
        String fileContent = Files.readString(file);
        Matcher matcher = _pattern.matcher(fileContent);
        if (matcher.matches())
        {
            Map<String, Object> variables = new HashMap<>();
            for (int i = 0; i <= matcher.groupCount(); i++)
            {
                // Keys are "0" for the whole content, then "1", "2" and so on; a group that did
                // not take part maps to null.
                variables.put(Integer.toString(i), matcher.group(i));
            }
            return variables;
        }
        return null;
    }

}
