/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * What javadoc hands to the doclet: the options and the classes to document
 */
public interface RootDoc extends DocErrorReporter
{
    /**
     * @return the options, each the option name followed by its arguments
     */
    String[][] options();

    /**
     * @return the classes and interfaces to document, nested ones included
     */
    ClassDoc[] classes();
}
