/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A type as written in a declaration
 */
public interface Type
{
    /**
     * @return the qualified name, without type arguments nor array dimension (int for a primitive)
     */
    String qualifiedTypeName();

    /**
     * @return the array dimension, such as [][], or an empty string
     */
    String dimension();

    /**
     * @return the class of the type (of its elements for an array), or null for a primitive or a type variable
     */
    ClassDoc asClassDoc();

    /**
     * @return the type with its type arguments, or null when it has none; its toString is the qualified name followed by &lt;arguments&gt;
     */
    ParameterizedType asParameterizedType();
}
