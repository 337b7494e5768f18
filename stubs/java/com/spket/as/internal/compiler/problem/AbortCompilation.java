/*
 * Stand-in for the JS parser of Spket (com.spket.as, not served by any registry): only the types
 * and members that RequirementFinder uses, with a parse entry that hands the parsing on to Rhino
 * (org.mozilla:rhino) and turns its AST into these nodes.
 */
package com.spket.as.internal.compiler.problem;

/**
 * Thrown by a visitor to stop the traversal
 */
public class AbortCompilation extends RuntimeException
{
    private static final long serialVersionUID = 1L;
}
