/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A constructor; its name is the simple name of its class
 */
public interface ConstructorDoc extends ExecutableMemberDoc
{
    // Nothing more
}
