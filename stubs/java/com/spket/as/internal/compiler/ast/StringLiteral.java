/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

import java.util.List;

/**
 * A string
 */
public class StringLiteral extends Expression
{
    private final char[] _value;

    /**
     * Create a string
     * @param value its value, without quotes
     */
    public StringLiteral(char[] value)
    {
        super(List.of());
        _value = value;
    }

    /**
     * @return its value, without quotes
     */
    public char[] source()
    {
        return _value;
    }
}
