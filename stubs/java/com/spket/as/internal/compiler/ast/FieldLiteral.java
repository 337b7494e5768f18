/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.ast;

/**
 * A property of an object literal: field: value
 */
public class FieldLiteral extends Expression
{
    /** Its name */
    public Expression field;
    /** Its value */
    public Expression value;

    /**
     * Create the property
     * @param field its name
     * @param value its value
     */
    public FieldLiteral(Expression field, Expression value)
    {
        super(list(null, field, value));
        this.field = field;
        this.value = value;
    }
}
