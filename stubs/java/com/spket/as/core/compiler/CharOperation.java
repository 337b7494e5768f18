/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.core.compiler;

import java.util.Arrays;

/**
 * Operations on arrays of characters
 */
public final class CharOperation
{
    private CharOperation()
    {
        // Nothing
    }

    /**
     * Compare two arrays of characters
     * @param first the first
     * @param second the second
     * @return true if they hold the same characters
     */
    public static boolean equals(char[] first, char[] second)
    {
        return Arrays.equals(first, second);
    }
}
