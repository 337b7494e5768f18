/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler;

import com.spket.as.internal.compiler.ast.InvokeExpression;
import com.spket.as.internal.compiler.lookup.Frame;

/**
 * Visits the nodes of a parse tree
 */
public class ASTVisitor
{
    /**
     * Visit a call
     * @param expression the call
     * @param frame the scope
     * @return true to visit its receiver and arguments
     */
    public boolean visit(InvokeExpression expression, Frame frame)
    {
        return true;
    }
}
