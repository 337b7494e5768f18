/*
 * Stand-in for javadoc's old doclet API (com.sun.javadoc, gone since JDK 13): only the types and
 * members that DaltaliaDoclet calls. org.daltalia.stubs.javadoc.DocletAdapter builds them over the
 * javax.lang.model elements that JDK 17's javadoc parsed.
 */
package com.sun.javadoc;

/**
 * A class or an interface; its toString is its qualified name
 */
public interface ClassDoc extends ProgramElementDoc
{
    /**
     * @return the simple name (of the innermost class for a nested one)
     */
    String simpleTypeName();

    /**
     * @return is it an interface
     */
    boolean isInterface();

    /**
     * @return is it a class or an enum
     */
    boolean isClass();

    /**
     * @return does it extend java.lang.Error
     */
    boolean isError();

    /**
     * @return does it extend java.lang.Exception
     */
    boolean isException();

    /**
     * @return is it abstract (interfaces are)
     */
    boolean isAbstract();

    /**
     * @return the superclass, or null for an interface or java.lang.Object
     */
    ClassDoc superclass();

    /**
     * @return the interfaces it directly implements or extends
     */
    ClassDoc[] interfaces();

    /**
     * @return the nested classes to document
     */
    ClassDoc[] innerClasses();

    /**
     * @param filter true for the documented ones only
     * @return the nested classes
     */
    ClassDoc[] innerClasses(boolean filter);

    /**
     * @param filter true for the documented ones only
     * @return the fields it declares
     */
    FieldDoc[] fields(boolean filter);

    /**
     * @param filter true for the documented ones only
     * @return the methods it declares
     */
    MethodDoc[] methods(boolean filter);

    /**
     * @param filter true for the documented ones only
     * @return the constructors it declares
     */
    ConstructorDoc[] constructors(boolean filter);
}
