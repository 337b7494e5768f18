/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A class or a member of a class
 */
public interface ProgramElementDoc extends Doc
{
    /**
     * @return the qualified name: package, enclosing classes and name, dot separated
     */
    String qualifiedName();

    /**
     * @return the class that holds it, or null for a top-level class
     */
    ClassDoc containingClass();

    /**
     * @return is it public
     */
    boolean isPublic();

    /**
     * @return is it protected
     */
    boolean isProtected();

    /**
     * @return is it private
     */
    boolean isPrivate();

    /**
     * @return has it no access modifier
     */
    boolean isPackagePrivate();

    /**
     * @return is it static
     */
    boolean isStatic();

    /**
     * @return is it final
     */
    boolean isFinal();
}
