/*
 * Shared registry for one JSDoc run. It keeps objects by qualified name in registration order and
 * maps the numeric file index found in source strings to a file name.
 */
package org.daltalia.tools.doc.jsdoc.classes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;

/**
 * Implementation of Root for JSDoc json files
 */
public class JSRoot implements Root
{
    /**
     * getObjects returns this map directly, so callers see and can change the live map.
     */
    private Map<String, ObjectDoc> _objects = new LinkedHashMap<>();
    private List<String> _files;

    /**
     * Default constructor
     * @param files The list of files
     */
    public JSRoot(List<String> files)
    {
        _files = files;
    }
    
    @Override
    public Map<String, ObjectDoc> getObjects()
    {
        return _objects;
    }

    @Override
    public ObjectDoc getObject(String qualifiedName)
    {
        return _objects.get(qualifiedName);
    }

    /**
     * Package-private. An index outside the list throws IndexOutOfBoundsException.
     */
    String getFilenameAt(int index)
    {
        return _files.get(index);
    }
}
