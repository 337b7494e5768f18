/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A method
 */
public interface MethodDoc extends ExecutableMemberDoc
{
    /**
     * @return its return type
     */
    Type returnType();

    /**
     * The block tags of its doc comment
     * @param tagname the tag name, without @
     * @return the tags of that name
     */
    Tag[] tags(String tagname);
}
