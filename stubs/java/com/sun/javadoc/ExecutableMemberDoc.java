/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A method or a constructor
 */
public interface ExecutableMemberDoc extends MemberDoc
{
    /**
     * @return its parameters
     */
    Parameter[] parameters();

    /**
     * @return the @param tags of its doc comment
     */
    ParamTag[] paramTags();
}
