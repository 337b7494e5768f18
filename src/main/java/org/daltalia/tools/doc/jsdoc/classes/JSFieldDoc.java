package org.daltalia.tools.doc.jsdoc.classes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;
import org.apache.commons.lang3.StringUtils;

/**
 * Field doc.
 */
public class JSFieldDoc implements FieldDoc
{
    private static final Pattern  SRC_PARSE = Pattern.compile("(^[0-9]+),([0-9]+),(-?[0-9]+).*$");
    
    private String _name;
    private Root.VISIBILITY _visibility;
    private ObjectDoc _owner;
    private String _anchorType;
    
    private Map<String, String> _sources;
    private Map<String, ObjectDoc.Source> _parsedSources;
    
    private String _value;
    private boolean _isInheritable;
    private boolean _isReadonly;
    private boolean _isStatic;
    private boolean _hide;
    private boolean _toIgnore;
    private boolean _generateAccessors;
    private boolean _generateChangeEvent;
    private boolean _isOptional;
    private String _text;
    private String _type;
    private String _since;
    private boolean _deprecated;
    private String _deprecatedVersion;
    private String _deprecatedMessage;
    private boolean _removed;
    private String _removedVersion;
    private String _removedMessage;
    
    private Map<String, FieldDoc> _subFields;
    
    private boolean _inheritedDoc;
    private String _inheritedDocFrom;
    private boolean _isLocalDocText;
    private boolean _isRequired;
    private boolean _isValueLocaleDependant;
    private boolean _undocumented;
    private FieldDoc _returnSubField;
    
    /**
     * Constructor
     * @param name Name of the field
     * @param type Type of the field
     * @param anchorType The anchor type, or null if default
     * @param visibility the field visibility
     * @param isInheritable true if the field is an inheritable static field
     * @param isStatic true if the field is static
     * @param isReadonly true if the field is tagged as readonly
     * @param hide Is the field hidden
     * @param toIgnore  true if this doc is to be ignored
     * @param generateAccessors  true if getter/setters should be generated
     * @param generateChangeEvent  true if events should be generated on writes
     * @param isOptional true if decorated as optional
     * @param isRequired true if decorated as required
     * @param value Value of the field
     * @param isValueLocaleDependant true if the value is locale dependant
     * @param sources Map containing the sources of the field at line, char position and length "607,33,785,9,9"
     * @param text Documentation for the field
     * @param since Field since
     * @param isLocalDocText true if the text block has been defined locally (not inherited)
     * @param inheritedDoc true if the doc has been inherited
     * @param inheritedDocFrom the inherited doc source if any
     * @param isDeprecated true if marked as deprecated
     * @param deprecatedMessage Field deprecated message - otherwise empty
     * @param deprecatedVersion Field deprecated version - otherwise empty
     * @param removed true if removed
     * @param removedMessage the removal message
     * @param removedVersion the removal version
     * @param subFields Sub fields of the field
     * @param owner Owner of this field
     * @param undocumented true if this field is not documented but used
     */
    public JSFieldDoc(String name, String type, String anchorType, Root.VISIBILITY visibility, boolean isInheritable, boolean isStatic, boolean isReadonly, boolean hide, boolean toIgnore, boolean generateAccessors, boolean generateChangeEvent, boolean isOptional, boolean isRequired, String value, boolean isValueLocaleDependant, Map<String, String> sources, String text, String since, boolean isLocalDocText, boolean inheritedDoc, String inheritedDocFrom, boolean isDeprecated, String deprecatedMessage, String deprecatedVersion, boolean removed, String removedMessage, String removedVersion, Map<String, FieldDoc> subFields, ObjectDoc owner, boolean undocumented)
    {
        if (StringUtils.isBlank(name))
        {
            throw new IllegalArgumentException("A fielddoc cannot have a null name (" + StringUtils.defaultString(text) + ")");
        }
        
        _name = name;
        _visibility = visibility;
        
        _isInheritable = isInheritable;
        _isOptional = isOptional;
        _isStatic = isStatic;
        _isReadonly = isReadonly;
        _isRequired = isRequired;
        _isValueLocaleDependant = isValueLocaleDependant;
        
        _owner = owner;
        
        _sources = sources;
        _value = value;
        _hide = hide;
        _toIgnore = toIgnore;
        _text = text;
        _isLocalDocText = isLocalDocText;
        _type = type;
        _inheritedDoc = inheritedDoc;
        _inheritedDocFrom = inheritedDocFrom;
        _since = since;
        _generateAccessors = generateAccessors;
        _generateChangeEvent = generateChangeEvent;
        _deprecated = isDeprecated;
        _deprecatedMessage = deprecatedMessage;
        _deprecatedVersion = deprecatedVersion;
        _removed = removed;
        _removedMessage = removedMessage;
        _removedVersion = removedVersion;
        _subFields = subFields;
        _anchorType = anchorType;
        _undocumented = undocumented;
        
        // Extract the return documentation of function
        if ("Function".equalsIgnoreCase(_type) && _subFields != null && _subFields.size() > 0)
        {
            int count = _subFields.size();
            for (String paramName : _subFields.keySet())
            {
                if (--count == 0)
                {
                    if ("return".equals(paramName))
                    {
                        _returnSubField = _subFields.remove(paramName);
                    }
                    
                    break;
                }
            }
        }
    }

    @Override
    public boolean isStatic()
    {
        return _isStatic;
    }
    
    @Override
    public boolean isFinal()
    {
        // Final has no sense on JS
        return false;
    }
    
    @Override
    public String getAnchorType()
    {
        return _anchorType;
    }
    
    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getType()
    {
        return _type;
    }
    
    @Override
    public boolean isUndocumented()
    {
        return _undocumented;
    }
    
    @Override
    public boolean isInheritableStatic()
    {
        return _isInheritable;
    }
    
    @Override
    public Root.VISIBILITY getVisibility()
    {
        return _visibility;
    }
    
    @Override
    public ObjectDoc owner()
    {
        return _owner;
    }

    @Override
    public String getValue()
    {
        return _value;
    }
    
    @Override
    public Map<String, String> getRawSources()
    {
        return _sources;
    }
    
    @Override
    public Map<String, ObjectDoc.Source> getSources()
    {
        if (_parsedSources == null)
        {
            _parsedSources = new LinkedHashMap<>();
            for (Map.Entry<String, String> entry : _sources.entrySet())
            {
                Matcher matcher = SRC_PARSE.matcher(entry.getValue());
                if (matcher.matches())
                {
                    String fileName = ((JSObjectDoc)_owner)._root.getFilenameAt(Integer.parseInt(matcher.group(1)));
                    int line = Integer.parseInt(matcher.group(2));
                    int column = Integer.parseInt(matcher.group(3));
                    _parsedSources.put(entry.getKey(), new ObjectDoc.Source(fileName, line, column, owner().getAnchorId() + "-" + getAnchorId()));
                }
                else
                {
                    Logger.doWARN("Ignoring unparsable source for field " + entry.getValue(), owner(), null);
                }
            }
        }
        
        return _parsedSources;
    }
    
    @Override
    public boolean generateAccessors()
    {
        return _generateAccessors;
    }
    
    @Override
    public boolean generateChangeEvent()
    {
        return _generateChangeEvent;
    }
    
    @Override
    public boolean isOptional()
    {
        return _isOptional;
    }
    
    @Override
    public boolean isRequired()
    {
        return _isRequired;
    }
    
    @Override
    public boolean isReadonly()
    {
        return _isReadonly;
    }
    
    @Override
    public boolean isValueLocaleDependant()
    {
        return _isValueLocaleDependant;
    }

    @Override
    public boolean hidden()
    {
        return _hide;
    }
    
    @Override
    public boolean toIgnore()
    {
        return _toIgnore;
    }
    
    @Override
    public String getText()
    {
        return _text;
    }
    
    @Override
    public boolean isLocalDocText()
    {
        return _isLocalDocText;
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
    
    @Override
    public String getSince()
    {
        return _since;
    }
    
    @Override
    public boolean isDeprecated()
    {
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
    public Map<String, FieldDoc> getSubFields()
    {
        return _subFields;
    }
    
    @Override
    public FieldDoc getReturnSubField()
    {
        return _returnSubField;
    }
}
