/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * An expression; one of no kind below stands for any other piece of code, with its sub-expressions
 */
public class Expression extends ASTNode
{
    private final List<Expression> _children;

    /**
     * Create an expression
     * @param children its sub-expressions
     */
    public Expression(List<Expression> children)
    {
        _children = children;
    }

    @Override
    protected List<? extends ASTNode> children()
    {
        return _children;
    }

    static List<Expression> list(Expression[] expressions, Expression... others)
    {
        List<Expression> list = new ArrayList<>(Arrays.asList(others));
        if (expressions != null)
        {
            list.addAll(Arrays.asList(expressions));
        }
        return list;
    }
}
