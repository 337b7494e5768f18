/*
 * Combines nested conditions with AND or OR and merges the variables they produce. Conditions are
 * tested in creation order: AND fails on the first null and otherwise returns all variables
 * merged, and OR returns the variables of the first condition that passes. A null result always
 * means failure.
 */
package org.daltalia.tools.project.migration.migrate.condition;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Composite test operator if
 *
 */
public class If implements Condition {

    private enum Operator {
        AND, OR
    }
    
    private Operator _operator = Operator.AND;
    
    private List<Condition> _conditions = new ArrayList<>();

    /**
     * Set the operator between the conditions (defaults to AND)
     * @param operator AND or OR
     */
    public void setOperator(String operator)
    {
        // Enum valueOf is case-sensitive, so only "AND" or "OR" are accepted; anything else throws
        // IllegalArgumentException.
        this._operator = Operator.valueOf(operator);
    }
    
    /**
     * Creates a condition of conditions
     * @return the new if condition.
     */
    public Condition createIf()
    {
        Condition condition = new If();
        _conditions.add(condition);
        return condition;
    }

    /**
     * Creates a Regexp test
     * @return the new regexp test.
     */
    public Condition createRegexp() 
    {
        Condition condition = new RegexpCondition();
        _conditions.add(condition);
        return condition;
    }

    /**
     * Create a new Text test
     * @return the new test.
     */
    public Condition createText() 
    {
        Condition condition = new TextCondition();
        _conditions.add(condition);
        return condition;
    }

    @Override
    public Map<String, Object> test(Path file) throws Exception 
    {
        Map<String, Object> variables = new HashMap<>();
        for (Condition condition : _conditions)
        {
            Map<String, Object> conditionVariables = condition.test(file);
            if (conditionVariables != null)
            {
                // With AND, a later condition overwrites a key set by an earlier one, e.g. group
                // "1" from two regexps.
                variables.putAll(conditionVariables);
                if  (_operator == Operator.OR)
                {
                    return  variables;
                }
            }
            else if (_operator == Operator.AND)
            {
                return null;
            }
        }
        
        
        // Reached only when no early return happened: for OR nothing passed, and for AND every
        // condition passed, so an empty If passes under AND and fails under OR.
        return switch (_operator) 
        {
            case OR -> null;
            default -> variables;
        };
    }

}
