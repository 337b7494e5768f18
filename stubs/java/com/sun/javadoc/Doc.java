/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A documented element
 */
public interface Doc
{
    /**
     * @return the text of the doc comment, without its block tags
     */
    String commentText();

    /**
     * @return the position of the declaration, or null when it has no source
     */
    SourcePosition position();
}
