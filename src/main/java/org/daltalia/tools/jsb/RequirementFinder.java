/*
 * An AST visitor that finds calls shaped as Ext.define(...) or Daltalia.define(...), where the
 * receiver is a two-identifier member access. The first argument, when a string literal, becomes
 * the class name. From a second argument that is an object literal, string values of "requires"
 * (single or array) and "extend" are collected. A value is kept only if it starts with "Ext." or
 * "Daltalia.", and duplicates are dropped. find(ASTNode) drives the traversal and returns a copy.
 * The class name and collected names persist across find calls until reset clears them.
 */
package org.daltalia.tools.jsb;

import com.spket.as.core.compiler.CharOperation;
import com.spket.as.internal.compiler.ASTVisitor;
import com.spket.as.internal.compiler.ast.ASTNode;
import com.spket.as.internal.compiler.ast.ArrayInitializer;
import com.spket.as.internal.compiler.ast.BinaryExpression;
import com.spket.as.internal.compiler.ast.Expression;
import com.spket.as.internal.compiler.ast.FieldLiteral;
import com.spket.as.internal.compiler.ast.IdentifierReference;
import com.spket.as.internal.compiler.ast.InvokeExpression;
import com.spket.as.internal.compiler.ast.ObjectInitializer;
import com.spket.as.internal.compiler.ast.StringLiteral;
import com.spket.as.internal.compiler.lookup.Frame;
import com.spket.as.internal.compiler.problem.AbortCompilation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Visitor {@code RequirementFinder} looks for {@code Ext.define} or {@code Daltalia.define}
 * calls and finds all the requirements.
 */
public class RequirementFinder extends ASTVisitor
{
    /**
     * These names serve twice: as the identifier left of ".define" and as the required prefixes of
     * accepted requirement names.
     */
    private static final String[] NAMESPACES = { "Ext", "Daltalia" };
    private static final char[] F_DEFINE = "define".toCharArray();
    private static final char[] F_EXTEND = "extend".toCharArray();
    private static final char[] P_REQUIRES = "requires".toCharArray();
    private String _className;
    private List<String> _requires;

    /**
     * The dot is part of the prefix. "Ext.panel.Panel" passes, while "ExtraLib.Foo" and a bare
     * "Ext" do not.
     */
    private boolean _startsWithANamespace(String classname)
    {
        for (String namespace : NAMESPACES)
        {
            if (classname.startsWith(namespace + "."))
                return true;
        }
        
        return false;
    }
    
    /**
     * Anything that is not a string literal, such as a variable inside a requires array, is
     * ignored. The list is created on the first accepted name, and contains() keeps it
     * duplicate-free in first-seen order.
     */
    private void add(Expression exp)
    {
        if (exp instanceof StringLiteral)
        {
            String req = new String(((StringLiteral) exp).source());
            
            if (_startsWithANamespace(req))
            {
                if (_requires == null)
                {
                    _requires = new ArrayList<String>();
                    _requires.add(req);
                }
                else if (!_requires.contains(req))
                {
                    _requires.add(req);
                }
            }
        }
    }

    /**
     * Only an object-literal argument is scanned. The result is true whenever the list exists,
     * which includes names left over from earlier define calls.
     */
    private boolean find(Expression exp)
    {
        if (!(exp instanceof ObjectInitializer))
        {
            return false;
        }

        Expression[] exps = ((ObjectInitializer) exp).expressions;

        if (exps != null)
        {
            for (int i = 0; i < exps.length; i++)
            {
                if (exps[i] instanceof FieldLiteral)
                {
                    FieldLiteral field = (FieldLiteral) exps[i];

                    Expression value = field.value;

                    // Only string or array values are considered, so a field like "requires:
                    // someVar" is skipped entirely.
                    if ((value instanceof StringLiteral) || (value instanceof ArrayInitializer))
                    {
                        char[] fieldName = _getFieldName(field);

                        if (fieldName == null)
                            continue;

                        // A requires value may be one string or an array. extend goes straight to
                        // add, so an array given to extend adds nothing.
                        if (CharOperation.equals(P_REQUIRES, fieldName))
                        {
                            if (value instanceof StringLiteral)
                            {
                                add(value);
                            }
                            else
                            {
                                // looking for an array initializer
                                ArrayInitializer ai = (ArrayInitializer) field.value;
                                // Each element is passed to add on its own, so non-string elements
                                // are dropped while string elements in the same array are still
                                // kept.
                                Expression[] reqs = ai.expressions;

                                if ((reqs != null) && (reqs.length > 0))
                                {
                                    for (int r = 0; r < reqs.length; r++)
                                    {
                                        add(reqs[r]);
                                    }
                                }
                            }
                        }
                        else if (CharOperation.equals(F_EXTEND, fieldName))
                        {
                            add(value);
                        }
                    }
                }
            }
        }

        return _requires != null;
    }

    /**
     * Both {requires: ...} and {"requires": ...} are recognised. Any other key form yields null,
     * and the caller skips that field.
     */
    private char[] _getFieldName(FieldLiteral field)
    {
        if (field.field instanceof IdentifierReference)
        {
            return ((IdentifierReference) field.field).token;
        }

        if (field.field instanceof StringLiteral)
        {
            return ((StringLiteral) field.field).source();
        }

        return null;
    }

    /**
     * The match is against the whole identifier token, not a prefix.
     */
    private boolean _isANameSpace(char[] token)
    {
        for (String namespace : NAMESPACES)
        {
            if (CharOperation.equals(namespace.toCharArray(), token))
                return true;
        }
        
        return false;
    }

    /**
     * Example: Daltalia.define('Daltalia.A', {extend: 'Ext.Panel', requires: ['Daltalia.B',
     * 'x.C']}) sets the class name to Daltalia.A and adds Ext.Panel, then Daltalia.B. Returning
     * false stops the visitor from descending into that call's arguments, while returning true
     * keeps searching everywhere else.
     */
    @Override
    public boolean visit(InvokeExpression expression, Frame frame)
    {
        if (expression.arguments == null)
        {
            // no arguments
            return true;
        }

        // Only receivers whose two sides are plain identifiers match. A bare define(...) or
        // a.Ext.define(...) is passed over.
        if ((expression.receiver instanceof BinaryExpression))
        {
            BinaryExpression be = (BinaryExpression) expression.receiver;

            if ((be.right instanceof IdentifierReference) && (be.left instanceof IdentifierReference))
            {
                if (_isANameSpace(((IdentifierReference) be.left).token))
                {
                    char[] names = ((IdentifierReference) be.right).token;

                    if (CharOperation.equals(F_DEFINE, names))
                    {
                        // get the function args
                        Expression[] args = expression.arguments;

                        if ((args != null) && (args.length > 0))
                        {
                            // With several define calls in one tree, the last string-named one
                            // wins for the class name, while requirements from all of them
                            // accumulate.
                            if (args[0] instanceof StringLiteral)
                            {
                                _className = new String(((StringLiteral) args[0]).source());
                            }

                            if (args.length > 1)
                            {
                                // now find the requires
                                find(args[1]);
                            }
                        }

                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reset the <code>RequirementFinder</code>.<br>
     * Clears the class name and the list of requires.
     */
    public void reset()
    {
        // The list is emptied but kept, so the next find reuses the same instance.
        _className = null;

        if (_requires != null)
            _requires.clear();
    }

    /**
     * Get the class name most recently parsed.
     *
     * @return the class name or null if the none has been found.
     */
    public String getClassName()
    {
        return _className;
    }

    /**
     * Look for requires from a parse tree.
     *
     * @param node <code>ASTNode</code> to search.
     * @return a List of requires.
     */
    public List<String> find(ASTNode node)
    {
        try
        {
            // An AbortCompilation thrown during traversal is swallowed, and whatever was collected
            // before it is still returned.
            node.traverse(this, null);
        }
        catch (AbortCompilation e)
        {
            // ignore
        }
        
        // An empty result is the shared immutable empty list. Otherwise a fresh copy is returned,
        // so callers cannot change the internal list.
        if ((_requires == null) || (_requires.size() == 0))
        {
            return Collections.emptyList();
        }
        
        List<String> rc = new ArrayList<String>(_requires.size());
        rc.addAll(_requires);
        
        return rc;
    }    
}
