/*
 * Holds the documentation of one JavaScript object read from JSDoc JSON and answers the ObjectDoc
 * queries about it. Relations to other objects (super object, subclasses, interfaces,
 * implementers, requires) are stored as qualified names. They are resolved on demand against the
 * shared JSRoot's object map, so they find only objects already registered there. Subclasses and
 * interfaces are cached on first request, while the other relations are rebuilt on each call.
 * Sources are parsed lazily from "file,line,column" strings using the root's file list, and
 * equality, hashCode and toString all rest on the qualified name.
 */
package org.daltalia.tools.doc.jsdoc.classes;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.EventDoc;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.MethodDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;
import org.apache.commons.lang3.StringUtils;

/**
 *  Implementation of ObjectDoc for JSDoc json files
 */
public class JSObjectDoc implements ObjectDoc
{
    /**
     * Separator between name segments. getName and alternativeNameToName keep only the text after
     * its last occurrence.
     */
    private static final String PACKAGE_SEPARATOR = ".";
    /**
     * Same shape as in JSMethodDoc: a file index, a line, a possibly negative column, then text
     * that is ignored.
     */
    private static final Pattern SRC_PARSE = Pattern.compile("(^[0-9]+),([0-9]+),(-?[0-9]+).*$");
    
    /**
     * Package-private so that JSMethodDoc.getSources can reach getFilenameAt through its owner.
     */
    JSRoot _root;
    private String _qualifiedName;
    private Map<String, Collection<String>> _aliases;
    private Root.TYPE _type;
    private Root.VISIBILITY _visibility;
    private Collection<String> _alternativeNames;
    private boolean _isAbstract;
    private boolean _isFinal;
    private boolean _isStatic;
    private boolean _isException;
    private boolean _isError;
    /**
     * Only the name is kept; getSuperObject looks it up in the root on every call.
     */
    private String _superObjectQualifiedName;
    private Collection<String> _interfacesQualifiedNames;
    private Collection<String> _requiresQualifiedNames;
    private Collection<String> _weakRequiresQualifiedNames;
    private Map<String, Collection<MethodDoc>> _methods;
    private Map<String, Collection<MethodDoc>> _staticMethods;
    private Collection<MethodDoc> _constructors;
    private Map<String, EventDoc> _events;
    private Map<String, FieldDoc> _fields;
    private Map<String, FieldDoc> _staticFields;
    private Map<String, FieldDoc> _configs;
    private Map<String, String> _sources;
    /**
     * Cache of parsed sources, built once by getSources.
     */
    private Map<String, Source> _parsedSources;
    private String _since;
    private String _text;
    private String _removedVersion;
    private String _removedMessage;
    private String _deprecatedVersion;
    private String _deprecatedMessage;
    private Collection<String> _implementingQualifiedNames;
    private Collection<String> _subClassesQualifiedNames;
    private boolean _inheritedDoc;
    private String _inheritedDocFrom;
    /**
     * Caches for getInterfaces and getSubClasses; they stay null until the first call of each.
     */
    private Collection<ObjectDoc> _interfaces;
    private Collection<ObjectDoc> _subclasses;
    
    /**
     * Default constructor
     * @param root The linked {@link Root}
     * @param qualifiedName The qualified name of the ObjectDoc
     * @param aliases The object aliases
     * @param alternativeNames The alternative names of the ObjectDoc
     * @param visibility The object visibility
     * @param type The object type
     * @param text The object description
     * @param since The version since when the object exists
     * @param isAbstract Indicates whether or not the object is an abstract object
     * @param isFinal Indicates whether or not the object is a final object
     * @param isStatic Indicates whether the object is static or not
     * @param isError Indicates whether the object is an error type
     * @param isException Indicates whether the object is an exception type
     * @param superObjectQualifiedName The parent object qualified name
     * @param subClassesQualifiedNames The children objects qualified names
     * @param interfacesQualifiedNames The interfaces qualified names
     * @param implementnigQualifiedNames The subclasses qualified names implementing this objectdoc
     * @param inheritedDoc True if the object inherits the parent documentation
     * @param inheritedDocFrom The parent object from which the documentation is inherited
     * @param requires The list of requires
     * @param weakRequires The list of weak requires
     * @param fields The list of fields
     * @param staticFields The list of static fields
     * @param configs The list of configs
     * @param constructors The list of constructors
     * @param methods The list of methods
     * @param staticMethods The list of static methods
     * @param events The list of events
     * @param sources The list of file sources
     * @param deprecatedMessage The message indicating that the object is deprecated
     * @param deprecatedVersion The version since when the object is deprecated
     * @param removedMessage The message indicating that the object has been removed
     * @param removedVersion The version since when the object has been removed
     */
    public JSObjectDoc(JSRoot root, String qualifiedName, Map<String, Collection<String>> aliases, Collection<String> alternativeNames, Root.VISIBILITY visibility, Root.TYPE type, String text, String since, boolean isAbstract, boolean isFinal, boolean isStatic, boolean isError, boolean isException, String superObjectQualifiedName, Collection<String> subClassesQualifiedNames, Collection<String> interfacesQualifiedNames, Collection<String> implementnigQualifiedNames, boolean inheritedDoc, String inheritedDocFrom, Collection<String> requires, Collection<String> weakRequires, Map<String, FieldDoc> fields, Map<String, FieldDoc> staticFields, Map<String, FieldDoc> configs, Collection<MethodDoc> constructors, Map<String, Collection<MethodDoc>> methods, Map<String, Collection<MethodDoc>> staticMethods, Map<String, EventDoc> events, Map<String, String> sources, String deprecatedMessage, String deprecatedVersion, String removedMessage, String removedVersion)
    {
        _root = root;
        _qualifiedName = qualifiedName;
        _aliases = aliases;
        _alternativeNames = alternativeNames;
        _visibility = visibility;
        _type = type;
        _isAbstract = isAbstract;
        _isFinal = isFinal;
        _isStatic = isStatic;
        _isError = isError;
        _isException = isException;
        _text = text;
        _since = since;
        _superObjectQualifiedName = superObjectQualifiedName;
        _subClassesQualifiedNames = subClassesQualifiedNames;
        _interfacesQualifiedNames = interfacesQualifiedNames;
        _implementingQualifiedNames = implementnigQualifiedNames;
        _requiresQualifiedNames = requires;
        _weakRequiresQualifiedNames = weakRequires;
        _configs = configs;
        _fields = fields;
        _staticFields = staticFields;
        _constructors = constructors;
        _methods = methods;
        _staticMethods = staticMethods;
        _events = events;
        _sources = sources;
        _deprecatedMessage = deprecatedMessage;
        _deprecatedVersion = deprecatedVersion;
        _removedMessage = removedMessage;
        _removedVersion = removedVersion;
        _inheritedDoc = inheritedDoc;
        _inheritedDocFrom = inheritedDocFrom;
    }

    @Override
    public String getName()
    {
        // Takes the text after the last "." so "a.b.Name" gives "Name". A qualified name without
        // any "." is the name itself, and a null one gives null.
        return StringUtils.contains(_qualifiedName, PACKAGE_SEPARATOR) ? StringUtils.substringAfterLast(_qualifiedName, PACKAGE_SEPARATOR) : _qualifiedName;
    }

    @Override
    public String getQualifiedName()
    {
        return _qualifiedName;
    }

    @Override
    public Map<String, Collection<String>> getAliases()
    {
        return _aliases;
    }

    @Override
    public Collection<String> getAlternativeNames()
    {
        return _alternativeNames;
    }
    
    @Override
    public String alternativeNameToName(String alternativeName)
    {
        // Applies the same last-segment rule to the given alternative name rather than to this
        // object's own qualified name.
        return StringUtils.substringAfterLast(alternativeName, PACKAGE_SEPARATOR);
    }

    @Override
    public Root.VISIBILITY getVisibility()
    {
        return _visibility;
    }

    @Override
    public Root.TYPE getType()
    {
        return _type;
    }

    @Override
    public boolean isAbstract()
    {
        return _isAbstract;
    }

    @Override
    public boolean isFinal()
    {
        return _isFinal;
    }

    @Override
    public boolean isStatic()
    {
        return _isStatic;
    }

    @Override
    public boolean isError()
    {
        return _isError;
    }

    @Override
    public boolean isException()
    {
        return _isException;
    }
    
    @Override
    public boolean isInheritedDoc()
    {
        return _inheritedDoc;
    }

    @Override
    public String getInheritedDocFrom()
    {
        return _inheritedDocFrom;
    }

    /**
     * Returns null rather than an empty collection, so callers must check for null.
     */
    @Override
    public Collection<ObjectDoc> getInnerObjects()
    {
        // Js doc does not relay this concept
        return null;
    }

    @Override
    public JSRoot getRoot()
    {
        return _root;
    }

    @Override
    public ObjectDoc getOuterObject()
    {
        // Js doc does not relay this concept
        return null;
    }

    @Override
    public ObjectDoc getSuperObject()
    {
        // Looks the stored name up in the root map on each call. It returns null when no super
        // name was given or the name is not registered in the root.
        return _root.getObject(_superObjectQualifiedName);
    }

    @Override
    public Collection<ObjectDoc> getSubClasses()
    {
        // Computed once, so objects registered in the root after the first call never appear in
        // the result.
        if (_subclasses == null)
        {
            // Copies the root map so that retainAll on the key set removes entries only from the
            // copy; removing a key through keySet also drops its value. Names with no matching
            // object in the root are left out without notice. The result follows HashMap order,
            // not the root's registration order.
            Map<String, ObjectDoc> subObjects = new HashMap<>(_root.getObjects());
            
            subObjects.keySet().retainAll(_subClassesQualifiedNames);
            _subclasses = subObjects.values();
        }
        
        return _subclasses;
    }

    @Override
    public Collection<ObjectDoc> getInterfaces()
    {
        if (_interfaces == null)
        {
            // Same copy-and-filter as getSubClasses, here keeping only the interface names.
            Map<String, ObjectDoc> subObjects = new HashMap<>(_root.getObjects());
            
            subObjects.keySet().retainAll(_interfacesQualifiedNames);
            _interfaces = subObjects.values();
        }
        
        return _interfaces;
    }

    @Override
    public Collection<ObjectDoc> getImplementingClasses()
    {
        // Not cached: each call copies the whole root map again, so the result reflects the root
        // as it is at that moment.
        Map<String, ObjectDoc> subObjects = new HashMap<>(_root.getObjects());

        subObjects.keySet().retainAll(_implementingQualifiedNames);
        return subObjects.values();
    }

    @Override
    public Collection<ObjectDoc> getRequires()
    {
        // Recomputed on every call like getImplementingClasses, filtered by the strong requires.
        Map<String, ObjectDoc> subObjects = new HashMap<>(_root.getObjects());

        subObjects.keySet().retainAll(_requiresQualifiedNames);
        return subObjects.values();
    }
    
    @Override
    public Collection<ObjectDoc> getWeakRequires()
    {
        // Same as getRequires, filtered by the weak requires instead.
        Map<String, ObjectDoc> subObjects = new HashMap<>(_root.getObjects());

        subObjects.keySet().retainAll(_weakRequiresQualifiedNames);
        return subObjects.values();
    }

    @Override
    public Collection<MethodDoc> getConstructors()
    {
        return _constructors;
    }

    @Override
    public Map<String, FieldDoc> getFields()
    {
        return _fields;
    }

    @Override
    public Map<String, FieldDoc> getStaticFields()
    {
        return _staticFields;
    }

    @Override
    public Map<String, FieldDoc> getConfigs()
    {
        return _configs;
    }

    @Override
    public Map<String, Collection<MethodDoc>> getMethods()
    {
        return _methods;
    }

    @Override
    public Map<String, Collection<MethodDoc>> getStaticMethods()
    {
        return _staticMethods;
    }

    @Override
    public Map<String, EventDoc> getEvents()
    {
        return _events;
    }

    @Override
    public Map<String, Source> getSources()
    {
        // Built once; entries keep the iteration order of _sources.
        if (_parsedSources == null)
        {
            _parsedSources = new LinkedHashMap<>();
            
            for (Map.Entry<String, String> entry : _sources.entrySet())
            {
                Matcher matcher = SRC_PARSE.matcher(entry.getValue());
                // Values that do not fully match are only logged and left out of the map. An index
                // outside the root's file list makes List.get throw.
                if (matcher.matches())
                {
                    String fileName = _root.getFilenameAt(Integer.parseInt(matcher.group(1)));
                    int line = Integer.parseInt(matcher.group(2));
                    int column = Integer.parseInt(matcher.group(3));
                    
                    // Unlike method sources, the anchor here is this object's own anchor id alone.
                    _parsedSources.put(entry.getKey(), new Source(fileName, line, column, getAnchorId()));
                }
                else
                {
                    Logger.doWARN("Ignoring unparsable source for method " + entry.getValue(), this, null);
                }
            }
        }
        
        return _parsedSources;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    @Override
    public String getSince()
    {
        return _since;
    }

    @Override
    public String getDeprecatedMessage()
    {
        return _deprecatedMessage;
    }

    @Override
    public String getDeprecatedVersion()
    {
        return _deprecatedVersion;
    }

    @Override
    public String getRemovedMessage()
    {
        return _removedMessage;
    }

    @Override
    public String getRemovedVersion()
    {
        return _removedVersion;
    }

    @Override
    public String getIcon()
    {
        // The Ext.Component check comes first, so a static object that is also an instance of
        // Ext.Component gets icon-component. Otherwise the static flag chooses between the
        // singleton and class icons.
        if (isInstanceOf("Ext.Component"))
        {
            return "icon-component";
        }
        
        if (isStatic())
        {
            return "icon-singleton";
        }
        else
        {
            return "icon-class";
        }
    }

    @Override
    public String additionnalJSON()
    {
        // Emits one tab-indented JSON member followed by a comma and a newline; a non-component
        // object, for example, gives "component": false. The text must be placed inside an object
        // literal ahead of further members.
        return "\t\"component\": " + isInstanceOf("Ext.Component") + ",\n";
    }
    
    @Override
    public boolean equals(Object obj)
    {
        // Equal to any ObjectDoc with the same qualified name, whatever its implementation.
        // hashCode uses the same name, so the two stay consistent in hash collections. A null
        // qualified name here throws NullPointerException.
        if (obj instanceof ObjectDoc)
        {
            return getQualifiedName().equals(((ObjectDoc) obj).getQualifiedName());
        }
        
        return false;
    }
    
    @Override
    public int hashCode()
    {
        return getQualifiedName().hashCode();
    }

    @Override
    public String toString()
    {
        return getQualifiedName();
    }
}
