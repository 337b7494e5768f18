/*
 * Rewrites a file using a template in which ${name} is filled from the condition's variables. With
 * a "text" variable, each match of it as a regex in the file is replaced by the template with
 * ${text} bound to the match. Otherwise the whole file is replaced by the template filled with the
 * regexp groups "0", "1" and so on.
 */
package org.daltalia.tools.project.migration.migrate.action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;

public class ReplaceAction implements Action 
{
    /**
     * Group 1 is the run of backslashes before ${name} and group 2 the name; the backslash count
     * decides escaping in _replaceText.
     */
    private static final Pattern _VARIABLES = Pattern.compile("(\\\\*)\\$\\{([^}]+)\\}");
    
    private String _replace; 
    
    private List<String> _variableCondition;
    
    /**
     * Set the content to replace
     * @param replace the content to replace
     */
    public void addText(String replace) 
    {
        _replace = replace;
    }

    /**
     * The condition variable to test before applying this replacement.
     * @param variablesCondition The list of comma separated condition
     */
    public void setIf(String variablesCondition) 
    {
        // A comma-separated list such as "a, b" becomes ["a", "b"]; every name must be present
        // among the variables for the action to run.
        _variableCondition = Arrays.stream(StringUtils.split(variablesCondition, ",")).map(s -> s.trim()).collect(Collectors.toList());
    }

    @Override
    public void act(Path file, Map<String, Object> variables) throws Exception 
    {
        // It is not possible to perform a replacement
        if (_variableCondition != null && _variableCondition.stream().anyMatch(v -> !variables.containsKey(v)))
        {
            return;
        }
        
        if (file == null)
        {
            throw new IllegalArgumentException("The replace action cannot work without fileset");
        }
        
        String fileContent;
        if (variables.containsKey("text"))
        {
            // Load file content and apply s/$text/$_replace
            fileContent = Files.readString(file);
            
            StringBuilder sb = new StringBuilder();
            // The "text" value is used as a regex, not a literal, so special characters in it take
            // effect.
            Matcher m = Pattern.compile("(" + variables.get("text")+ ")").matcher(fileContent);
            while (m.find()) {
                String matchingText = m.group(1);
                // Replace all occurrence in the match
                m.appendReplacement(sb, Matcher.quoteReplacement(_replaceText(Map.of("text", matchingText))));
            }
            m.appendTail(sb);

            fileContent = sb.toString();
        }
        else
        {
            // It is a replace in the matching text, without matching text
            if (!variables.containsKey("0"))
            {
                // "0" is the whole match put in by a regexp condition; without it there is no
                // content to rebuild from.
                throw new BuildException("Cannot use a <replace> with no <text> nor <regexp> test done before");
            }
            // The filled template alone becomes the new content, so any part of the file meant to
            // survive must be brought back through groups such as ${1}.
            fileContent = _replaceText(variables);
        }
        // The file is written back even when no replacement changed it.
        Files.writeString(file, fileContent);
    }
    
    private String _replaceText(Map<String, Object> variables)
    {
        StringBuilder sb = new StringBuilder();
        Matcher m = _VARIABLES.matcher(_replace);
        while (m.find()) 
        {
            String escaping = m.group(1);
            String variableName = m.group(2);
            
            String replacer;
            // Backslashes pair up: an even count keeps half of them and substitutes the value,
            // empty if absent, while an odd count keeps half, rounded down, and leaves ${name}
            // literal. For example two backslashes before ${a} give one backslash plus a's value,
            // and one backslash gives the literal ${a}.
            if (escaping.length() % 2 == 0)
            {
                replacer = escaping.substring(0, escaping.length() / 2) + StringUtils.defaultString((String) variables.get(variableName));
            }
            else
            {
                replacer = escaping.substring(0, (escaping.length() - 1) / 2) + "${" + variableName + "}";
            }
            
            m.appendReplacement(sb, Matcher.quoteReplacement(replacer));
        }
        m.appendTail(sb);
        return sb.toString();
    }

}
