/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

/**
 * An expression of two operands, such as a property access left.right
 */
public class BinaryExpression extends Expression
{
    /** The left operand */
    public Expression left;
    /** The right operand */
    public Expression right;

    /**
     * Create the expression
     * @param left the left operand
     * @param right the right operand
     */
    public BinaryExpression(Expression left, Expression right)
    {
        super(list(null, left, right));
        this.left = left;
        this.right = right;
    }
}
