/*
 * Holds the documentation of one JavaScript method read from JSDoc JSON. The constructor takes
 * every attribute at once and rejects a blank name, and the getters hand the stored values back
 * unchanged. The one computed view is getSources, which turns raw "file,line,column" strings into
 * Source objects on its first call and caches them. It finds each file name through the owning
 * JSObjectDoc's JSRoot, so the owner must be a JSObjectDoc whose root already lists the files the
 * indexes refer to. Deprecation and removal are worked out from the flag together with the message
 * and version texts.
 */
package org.daltalia.tools.doc.jsdoc.classes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.MethodDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of MethodDoc for JSDoc json files
 */
public class JSMethodDoc implements MethodDoc
{
    private static final Pattern SRC_PARSE = Pattern.compile("(^[0-9]+),([0-9]+),(-?[0-9]+).*$");
    
    private ObjectDoc _owner;
    private String _name;
    private Root.VISIBILITY _visibility;
    private String _since;
    private String _text;
    private boolean _isStatic;
    private String _deprecatedVersion;
    private String _deprecatedMessage;
    private boolean _removed;
    private String _removedVersion;
    private String _removedMessage;
    private String _inheritDocFrom;
    private boolean _isInheritedDoc;
    /**
     * Raw source strings keyed by the caller's source key. Only getSources reads this map, and it
     * needs the map to be non-null.
     */
    private Map<String, String> _sources;
    /**
     * Lazily built cache of parsed sources. It stays null until getSources first runs and is never
     * rebuilt afterwards, even if the root's file list changes.
     */
    private Map<String, ObjectDoc.Source> _parsedSources;
    private boolean _hidden;
    private boolean _toIgnore;
    private boolean _isLocalDocText;
    private boolean _isChainable;
    private boolean _isTemplate;
    private Collection<String> _fires;
    private boolean _isInheritableStatic;
    private Map<String, FieldDoc> _paramFields;
    private FieldDoc _returnField;
    private boolean _isAbstract;
    private boolean _isConstructor;
    private boolean _deprecated;
    private boolean _isValueLocaleDependant;
    private boolean _undocumented;

    /**
     * Default constructor
     * @param name The method name
     * @param visibility The method visibility
     * @param since The version since the method exists
     * @param text The method description
     * @param isConstructor True if it is a constructor
     * @param isAbstract True if the method is abstract
     * @param isStatic True if it is an static method
     * @param isInheritableStatic True if it is inherited by subclasses
     * @param isChainable True if it is chainable
     * @param isTemplate True if it is a template method
     * @param deprecated True if it is deprecated
     * @param deprecatedMessage The message to indicate a deprecated method
     * @param deprecatedVersion The version since the method is deprecated
     * @param removed True if it will be removed
     * @param removedMessage The message to indicate a removed method
     * @param removedVersion The version when the method has been removed
     * @param isInheritedDoc True if it has the same documentation as the inherited method
     * @param inheritDocFrom The overridden method signature
     * @param sources The list of file sources
     * @param owner The {@link ObjectDoc} organizing the method in which it is inspected
     * @param toIgnore True if the method or an ancestor is hidden
     * @param hidden True if the method is natively hidden
     * @param isLocalDocText True if the text has the same documentation as the inherited method's one
     * @param fires The list of events fired by this method
     * @param paramFields The list of parameters
     * @param returnField The return value
     * @param isValueLocaleDependant True if the method returns value depends on the current locale
     * @param undocumented True if the method is annotated with `@undocumented`
     */
    public JSMethodDoc(String name, Root.VISIBILITY visibility, String since, String text, boolean isConstructor, boolean isAbstract, boolean isStatic, boolean isInheritableStatic, boolean isChainable, boolean isTemplate, boolean deprecated, String deprecatedMessage, String deprecatedVersion, boolean removed, String removedMessage, String removedVersion, boolean isInheritedDoc, String inheritDocFrom, Map<String, String> sources, ObjectDoc owner, boolean toIgnore, boolean hidden, boolean isLocalDocText, Collection<String> fires, Map<String, FieldDoc> paramFields, FieldDoc returnField, boolean isValueLocaleDependant, boolean undocumented)
    {
        // isBlank rejects null, empty and whitespace-only names. The text goes into the message
        // through defaultString, so a null text adds nothing rather than the word null.
        if (StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("A methoddoc cannot have a null name (" + StringUtils.defaultString(text) + ")");
        }
        
        _name = name;
        _hidden = hidden;
        _visibility = visibility;
        _since = since;
        _text = text;
        _isAbstract = isAbstract;
        _isStatic = isStatic;
        _isInheritableStatic = isInheritableStatic;
        _isConstructor = isConstructor;
        _isChainable = isChainable;
        _isTemplate = isTemplate;
        _deprecated = deprecated;
        _deprecatedMessage = deprecatedMessage;
        _deprecatedVersion = deprecatedVersion;
        _removed = removed;
        _removedMessage = removedMessage;
        _removedVersion = removedVersion;
        _inheritDocFrom = inheritDocFrom;
        _isInheritedDoc = isInheritedDoc;
        _sources = sources;
        _owner = owner;
        _fires = fires;
        _toIgnore = toIgnore;
        _isLocalDocText = isLocalDocText;
        _isChainable = isChainable;
        _paramFields = paramFields;
        _returnField = returnField;
        _isValueLocaleDependant = isValueLocaleDependant;
        _undocumented = undocumented;
    }

    @Override
    public Map<String, FieldDoc> getParamFields()
    {
        return _paramFields;
    }

    @Override
    public FieldDoc getReturnField()
    {
        return _returnField;
    }

    @Override
    public boolean isUndocumented()
    {
        return _undocumented;
    }

    @Override
    public boolean isValueLocaleDependant()
    {
        return _isValueLocaleDependant;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getText()
    {
        return _text;
    }

    @Override
    public boolean isConstructor()
    {
        return _isConstructor;
    }

    @Override
    public Root.VISIBILITY getVisibility()
    {
        return _visibility;
    }

    @Override
    public String getSince()
    {
        return _since;
    }

    @Override
    public Collection<String> getFiredEvents()
    {
        return _fires;
    }

    @Override
    public boolean isAbstract()
    {
        return _isAbstract;
    }

    @Override
    public boolean isStatic()
    {
        return _isStatic;
    }

    @Override
    public boolean isInheritableStatic()
    {
        return _isInheritableStatic;
    }

    @Override
    public boolean isFinal()
    {
        // Js doc does not relay this concept
        return false;
    }

    @Override
    public boolean isDeprecated()
    {
        // Deprecated when the flag is set or when either the message or the version is non-blank.
        // A method built with deprecated=false but a deprecation message therefore still reports
        // true.
        return _deprecated || StringUtils.isNotBlank(_deprecatedMessage) || StringUtils.isNotBlank(_deprecatedVersion);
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
    public boolean isRemoved()
    {
        // Same rule as isDeprecated: the removed flag, or a non-blank removal message or version,
        // is enough.
        return _removed || StringUtils.isNotBlank(_removedMessage) || StringUtils.isNotBlank(_removedVersion);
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
    public boolean isInheritedDoc()
    {
        return _isInheritedDoc;
    }

    @Override
    public String getInheritedDocFrom()
    {
        return _inheritDocFrom;
    }

    @Override
    public Map<String, ObjectDoc.Source> getSources()
    {
        // Parsing happens only once. The LinkedHashMap keeps the entries in the iteration order of
        // _sources.
        if (_parsedSources == null)
        {
            _parsedSources = new LinkedHashMap<>();
            
            for (Map.Entry<String, String> entry : _sources.entrySet())
            {
                Matcher matcher = SRC_PARSE.matcher(entry.getValue());
                // matches() requires the whole value to fit the pattern. A value that does not fit
                // is logged and skipped, so the result can hold fewer entries than _sources.
                if (matcher.matches())
                {
                    // Reaches the package-private _root of the owner, so an owner that is not a
                    // JSObjectDoc makes this cast throw ClassCastException. An index past the end
                    // of the root's file list fails in List.get, and digit runs too large for an
                    // int make parseInt throw instead of being logged.
                    String fileName = ((JSObjectDoc) _owner)._root.getFilenameAt(Integer.parseInt(matcher.group(1)));
                    int line = Integer.parseInt(matcher.group(2));
                    // The column keeps its sign. The Source then gets an anchor made of the
                    // owner's anchor id, a hyphen and this method's anchor id.
                    int column = Integer.parseInt(matcher.group(3));
                    
                                                                 //   :ClassName       -        JSMethodDoc
                    _parsedSources.put(entry.getKey(), new ObjectDoc.Source(fileName, line, column, owner().getAnchorId() + "-" + getAnchorId()));
                }
                else
                {
                    // The warning passes the owner, not this method, as its context.
                    Logger.doWARN("Ignoring unparsable source for method " + entry.getValue(), owner(), null);
                }
            }
        }
        
        // Returns the same map instance on every call, so changes a caller makes to it stay in the
        // cache.
        return _parsedSources;
    }

    @Override
    public ObjectDoc owner()
    {
        return _owner;
    }

    @Override
    public boolean toIgnore()
    {
        return _toIgnore;
    }

    @Override
    public boolean hidden()
    {
        return _hidden;
    }

    @Override
    public boolean isChainable()
    {
        return _isChainable;
    }

    @Override
    public boolean isLocalDocText()
    {
        return _isLocalDocText;
    }

    @Override
    public boolean isTemplate()
    {
        return _isTemplate;
    }
    
    @Override
    public String toString()
    {
        // Yields only the bare method name, without the owner's qualified name.
        return getName();
    }
}
