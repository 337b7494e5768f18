/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

import com.spket.as.internal.compiler.ASTVisitor;
import com.spket.as.internal.compiler.lookup.Frame;

/**
 * A call: receiver(arguments)
 */
public class InvokeExpression extends Expression
{
    /** What is called */
    public Expression receiver;
    /** The arguments */
    public Expression[] arguments;

    /**
     * Create the call
     * @param receiver what is called
     * @param arguments the arguments
     */
    public InvokeExpression(Expression receiver, Expression[] arguments)
    {
        super(list(arguments, receiver));
        this.receiver = receiver;
        this.arguments = arguments;
    }

    @Override
    public void traverse(ASTVisitor visitor, Frame frame)
    {
        if (visitor.visit(this, frame))
        {
            super.traverse(visitor, frame);
        }
    }
}
