/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

import java.util.List;

/**
 * A name
 */
public class IdentifierReference extends Expression
{
    /** The name */
    public char[] token;

    /**
     * Create a name
     * @param token the name
     */
    public IdentifierReference(char[] token)
    {
        super(List.of());
        this.token = token;
    }
}
