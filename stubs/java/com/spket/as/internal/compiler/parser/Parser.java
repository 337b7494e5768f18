/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): the parse entry.
 * It hands the parsing on to Rhino (org.mozilla:rhino) and turns Rhino's AST into the nodes of the
 * stand-in: calls, property accesses, names, strings, object and array literals, and any other
 * node as an expression holding its sub-expressions.
 */
package com.spket.as.internal.compiler.parser;

import java.util.ArrayList;
import java.util.List;

import org.mozilla.javascript.CompilerEnvirons;
import org.mozilla.javascript.ast.ArrayLiteral;
import org.mozilla.javascript.ast.AstNode;
import org.mozilla.javascript.ast.FunctionCall;
import org.mozilla.javascript.ast.Name;
import org.mozilla.javascript.ast.ObjectLiteral;
import org.mozilla.javascript.ast.ObjectProperty;
import org.mozilla.javascript.ast.PropertyGet;

import com.spket.as.internal.compiler.ast.ArrayInitializer;
import com.spket.as.internal.compiler.ast.BinaryExpression;
import com.spket.as.internal.compiler.ast.Expression;
import com.spket.as.internal.compiler.ast.FieldLiteral;
import com.spket.as.internal.compiler.ast.IdentifierReference;
import com.spket.as.internal.compiler.ast.InvokeExpression;
import com.spket.as.internal.compiler.ast.ObjectInitializer;
import com.spket.as.internal.compiler.ast.StringLiteral;

/**
 * Parses JavaScript
 */
public class Parser
{
    /**
     * Parse a script
     * @param source the script
     * @param sourceName its name, for the errors
     * @return its parse tree
     */
    public Expression parse(String source, String sourceName)
    {
        CompilerEnvirons environment = new CompilerEnvirons();
        environment.setLanguageVersion(org.mozilla.javascript.Context.VERSION_ES6);
        environment.setRecordingComments(false);
        return _convert(new org.mozilla.javascript.Parser(environment).parse(source, sourceName, 1));
    }

    private Expression _convert(AstNode node)
    {
        if (node instanceof FunctionCall)
        {
            return new InvokeExpression(_convert(((FunctionCall) node).getTarget()), _convert(((FunctionCall) node).getArguments()));
        }
        if (node instanceof PropertyGet)
        {
            return new BinaryExpression(_convert(((PropertyGet) node).getTarget()), _convert(((PropertyGet) node).getProperty()));
        }
        if (node instanceof Name)
        {
            return new IdentifierReference(((Name) node).getIdentifier().toCharArray());
        }
        if (node instanceof org.mozilla.javascript.ast.StringLiteral)
        {
            return new StringLiteral(((org.mozilla.javascript.ast.StringLiteral) node).getValue().toCharArray());
        }
        if (node instanceof ObjectLiteral)
        {
            List<Expression> fields = new ArrayList<>();
            for (ObjectProperty property : ((ObjectLiteral) node).getElements())
            {
                fields.add(new FieldLiteral(_convert(property.getLeft()), _convert(property.getRight())));
            }
            return new ObjectInitializer(fields.toArray(new Expression[0]));
        }
        if (node instanceof ArrayLiteral)
        {
            return new ArrayInitializer(_convert(((ArrayLiteral) node).getElements()));
        }

        List<AstNode> children = new ArrayList<>();
        node.visit(child -> {
            if (child != node)
            {
                children.add(child);
            }
            return child == node;
        });
        List<Expression> expressions = new ArrayList<>();
        children.forEach(child -> expressions.add(_convert(child)));
        return new Expression(expressions);
    }

    private Expression[] _convert(List<AstNode> nodes)
    {
        return nodes.stream().map(this::_convert).toArray(Expression[]::new);
    }
}
