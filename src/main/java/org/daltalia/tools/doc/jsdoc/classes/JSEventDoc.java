package org.daltalia.tools.doc.jsdoc.classes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.EventDoc;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;
import org.apache.commons.lang3.StringUtils;

/**
 * Doc for an event
 */
public class JSEventDoc implements EventDoc
{
    private static final Pattern  SRC_PARSE = Pattern.compile("(^[0-9]+),([0-9]+),(-?[0-9]+).*$");
    
    private ObjectDoc _owner;
    private String _name;
    private String _since;
    private String _text;
    private String _deprecatedVersion;
    private String _deprecatedMessage;
    private boolean _removed;
    private String _removedVersion;
    private String _removedMessage;
    private String _inheritDocFrom;
    private boolean _isInheritedDoc;
    private Map<String, String> _sources;
    private Map<String, ObjectDoc.Source> _parsedSources;
    private boolean _hidden;
    private boolean _toIgnore;
    private boolean _isLocalDocText;
    private Map<String, FieldDoc> _paramFields;
    private boolean _deprecated;
    private boolean _isPreventable;
    private Root.VISIBILITY _visibility;

    /**
     * Constructor
     * @param name Event name
     * @param visibility the visibility of the event
     * @param since Event since
     * @param text Event text
     * @param isDeprecated Is the event deprecated
     * @param deprecatedMessage Event deprecated message - otherwise empty
     * @param deprecatedVersion Event deprecated version - otherwise empty
     * @param removed true if removed
     * @param removedMessage the removed message
     * @param removedVersion the removed version
     * @param isPreventable true if the "preventable" tag is present
     * @param isInheritedDoc Is the event doc inherited
     * @param inheritDocFrom Inherit of the event doc - otherwise empty
     * @param sources Map containing the events sources at line, char position and length "607,33,785,9,9"
     * @param owner Owner of this event
     * @param toIgnore true if this doc is to be ignored
     * @param hidden true if this doc is to be hidden but not ignore
     * @param isLocalDocText true if the text block has been defined locally (not inherited)
     * @param paramFields the additional parameter fields 
     */
    public JSEventDoc(String name, Root.VISIBILITY visibility, String since, String text, boolean isDeprecated, String deprecatedMessage, String deprecatedVersion, boolean removed, String removedMessage, String removedVersion, boolean isPreventable, boolean isInheritedDoc, String inheritDocFrom, Map<String, String> sources, ObjectDoc owner, boolean toIgnore, boolean hidden, boolean isLocalDocText, Map<String, FieldDoc> paramFields)
    {
        _name = name;
        _visibility = visibility;
        _hidden = hidden;
        _since = since;
        _text = text;
        _deprecated = isDeprecated;
        _deprecatedMessage = deprecatedMessage;
        _deprecatedVersion = deprecatedVersion;
        _removed = removed;
        _removedMessage = removedMessage;
        _removedVersion = removedVersion;        
        _inheritDocFrom = inheritDocFrom;
        _isInheritedDoc = isInheritedDoc;
        _sources = sources;
        _isPreventable = isPreventable;
        _owner = owner;
        _toIgnore = toIgnore;
        _isLocalDocText = isLocalDocText;
        _paramFields = paramFields;
        // Add a special field that is automatically added for all events
        _paramFields.put("eOpts", new JSFieldDoc("eOpts", "Object", "param", Root.VISIBILITY.PUBLIC, true, false, false, false, false, false, false, false, false, null, false, new HashMap<>(), "The options object passed to  {@link Ext.util.Observable#addListener Ext.util.Observable.addListener}.", null, false, false, null, false, null, null, false, null, null, null, owner, false));
    }

    @Override
    public boolean hidden()
    {
        return _hidden;
    }
    
    @Override
    public boolean toIgnore()
    {
        return _toIgnore;
    }
    
    @Override
    public String getName()
    {
        return _name;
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
                    Logger.doWARN("Ignoring unparsable source for method " + entry.getValue(), owner(), null);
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
    public boolean isLocalDocText()
    {
        return _isLocalDocText;
    }

    @Override
    public String getSince()
    {
        return _since;
    }

    @Override
    public boolean getInheritedDoc()
    {
        return _isInheritedDoc;
    }

    @Override
    public String getInheritedDocFrom()
    {
        return _inheritDocFrom;
    }

    @Override
    public boolean isDeprecated()
    {
        return _deprecated || StringUtils.isNotBlank(_deprecatedMessage) || StringUtils.isNotBlank(_deprecatedVersion);
    }
    
    @Override
    public boolean isPreventable()
    {
        return _isPreventable;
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
    public Map<String, FieldDoc> getParamFields()
    {
        return _paramFields;
    }
}
