/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

/**
 * An object literal
 */
public class ObjectInitializer extends Expression
{
    /** Its properties */
    public Expression[] expressions;

    /**
     * Create the literal
     * @param expressions its properties
     */
    public ObjectInitializer(Expression[] expressions)
    {
        super(list(expressions));
        this.expressions = expressions;
    }
}
