/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

import java.util.List;

import com.spket.as.internal.compiler.ASTVisitor;
import com.spket.as.internal.compiler.lookup.Frame;

/**
 * A node of a parse tree, with the nodes below it
 */
public abstract class ASTNode
{
    /**
     * Visit this node and the nodes below it
     * @param visitor the visitor
     * @param frame the scope
     */
    public void traverse(ASTVisitor visitor, Frame frame)
    {
        for (ASTNode child : children())
        {
            child.traverse(visitor, frame);
        }
    }

    /**
     * @return the nodes right below this one
     */
    protected abstract List<? extends ASTNode> children();
}
