package org.daltalia.tools.doc.doc.classes;

import java.util.Map;

/**
 * Document root
 */
public interface Root
{
    /**
     * Get all objects
     * @return the objects
     */
    public Map<String, ObjectDoc> getObjects();

    /**
     * Get an object by his qualified name
     * @param name the qualified name
     * @return the object if exists
     */
    public ObjectDoc getObject(String name);

    /**
     *  Visibility
     */
    public enum VISIBILITY
    {
        /** Public visibility */
        PUBLIC,
        /** Protected visibility */
        PROTECTED,
        /** Package private visibility */
        PACKAGE_PRIVATE,
        /** Private visibility */
        PRIVATE
    }
    
    /**
     *  Type of object
     */
    public enum TYPE
    {
        /** The object is an interface */
        INTERFACE,
        
        /** The object is a class */
        CLASS
    }
}
