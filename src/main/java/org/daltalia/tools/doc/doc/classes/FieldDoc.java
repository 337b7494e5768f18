/*
 * Declares what the documentation tool knows about one field or config entry: type, default value,
 * modifiers, required, optional and read-only status, accessor and change-event flags, and nested
 * sub-fields. Default methods build the anchor id, collect source files by recursing through
 * sub-fields, and produce the JSON entry for the member list. ObjectDoc uses this type for
 * configs, instance fields and static fields, and passes "cfg" or "property" as the JSON tag name.
 */
package org.daltalia.tools.doc.doc.classes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Document a field
 */
public interface FieldDoc
{
    /**
     * If the member should be hidden in doc
     * @return if it should be hidden
     */
    public boolean hidden();

    /**
     * If the member should be ignored in doc
     * @return if it should be ignored
     */
    public boolean toIgnore();

    /**
     * Compute anchor id. It basically the anchor type of the field then the name of the field, prefixed
     * by "static-" for static fields. dolla are replace by "S-"
     * @return The id computed.
     */
    public default String getAnchorId()
    {
        // The anchor type goes between the static prefix and the name. A static field "max$len"
        // with anchor type "property" gives "static-property-maxS-len".
        return (isStatic() ? "static-" : "") +  getAnchorType() + "-" + getName().replaceAll("\\$", "S-");
    }

    /**
     * Get type of anchor
     * @return The anchor type
     */
    public String getAnchorType();

    /**
     * If accessors should be generated on this field.
     * @return A boolean.
     */
    public boolean generateAccessors();

    /**
     * If a 'changeXXX" event should be created on this field.
     * @return a boolean.
     */
    public boolean generateChangeEvent();

    /**
     * The short name of the field.
     * @return The name of the field.
     */
    public String getName();

    /**
     * Get the type of the field
     * @return The type of the field.
     */
    public String getType();

    /**
     * If the member can't be re-declared in subclasses
     * @return A boolean.
     */
    public boolean isFinal();

    /**
     * If the member is natively declared as static.
     * @return A boolean.
     */
    public boolean isStatic();
    
    /**
     * If the member is a static inheritable field
     * @return A boolean.
     */
    public boolean isInheritableStatic();

    /**
     * If the member is required.
     * @return A boolean.
     */
    public boolean isRequired();

    /**
     * If the member is optional.
     * @return A boolean.
     */
    public boolean isOptional();

    /**
     * If the member is readOnly.
     * @return A boolean.
     */
    public boolean isReadonly();

    /**
     * If the member is not documented
     * @return a boolean
     */
    public boolean isUndocumented();

    /**
     * If the member is different per locale.
     * @return A boolean.
     */
    public boolean isValueLocaleDependant();

    /**
     * The visibility type : "public", "protected", "package-private" or "private".
     * @return The visibility.
     */
    public Root.VISIBILITY getVisibility();

    /**
     * Get the owner of the field
     * @return the owner of the field
     */
    public ObjectDoc owner();

    /**
     * The default value as a string.
     * @return The default value.
     */
    public String getValue();

    /**
     * Get the sources linked to this field.
     * @return the map
     */
    public Map<String, ObjectDoc.Source> getSources();

    /**
     * Get the raw value of the sources information.
     * 
     * @return the map of raw sources
     */
    public Map<String, String> getRawSources();
    
    /**
     * Get the files in which the field is defined
     * @return the collection of files
     */
    public default Collection<String> getSourceFiles()
    {
        // A fresh set is built on each call, so repeated file names collapse. getAllSourceFiles
        // and ObjectDoc add to it, so an override must return a modifiable collection.
        return getSources().values().stream().map(m -> m.getFilename()).collect(Collectors.toSet());
    }

    /**
     * Get all files in which the field is impacted and all sub elements too.
     * @return the collection of files
     */
    public default Collection<String> getAllSourceFiles()
    {
        // Starts from this field's own files; the sub-field files are then added to the same
        // collection.
        Collection<String> sources = getSourceFiles();
        Map<String, FieldDoc> subFields = getSubFields();

        // A null map ends the recursion at this field; an empty map ends it after the loop runs
        // zero times.
        if (subFields != null)
        {
            for (FieldDoc fieldDoc : subFields.values())
            {
                // The recursion goes depth-first through every level of sub-fields, so the
                // sub-field graph must never lead back to this field.
                sources.addAll(fieldDoc.getAllSourceFiles());
            }
        }

        return sources;
    }

    /**
     * The full text of this doc
     * @return The text
     */
    public String getText();

    /**
     * Is the text of this doc local (first para) or from doc ?
     * @return true if the test is local.
     */
    public boolean isLocalDocText();

    /**
     * API version since the field exist or change
     * @return The API version
     */
    public String getSince();

    /**
     * The inherited doc text is empty and is here for doc custom and cfg
     * @return A boolean. <code>true</code> if the text is inherited.
     */
    public boolean isInheritedDoc();

    /**
     * If the doc of this member is inherited, this is the qualified name of the object from which it comes from.
     * @return The object qualified name or <code>null</code>
     */
    public String getInheritedDocFrom();

    /**
     * Is this deprecated
     * 
     * @return A boolean.
     */
    public boolean isDeprecated();

    /**
     * Deprecated message
     * 
     * @return The message
     */
    public String getDeprecatedMessage();

    /**
     * API Version of deprecation.
     * 
     * @return the version
     */
    public String getDeprecatedVersion();

    /**
     * Is this existing anymore (removed)
     * 
     * @return A boolean.
     */
    public boolean isRemoved();

    /**
     * Removed message
     * 
     * @return The message
     */
    public String getRemovedMessage();

    /**
     * API Version of removal.
     * 
     * @return the version
     */
    public String getRemovedVersion();

    /**
     * The sub fields of this field, if any.
     * @return the subfields or null
     */
    public Map<String, FieldDoc> getSubFields();

    /**
     * Get a single field "return" containing information about the return value.
     * @return the field
     */
    public FieldDoc getReturnSubField();

    /**
     * Content to create json file
     * 
     * @param type the tag name of the member
     * @return content of Js to pass
     */
    public default Map<String, Object> asJSON(String type)
    {
        // CHECKSTYLE:OFF
        Map<String, Object> json = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        json.put("name", getName());
        // type is the caller's tag, such as "cfg" or "property" from ObjectDoc.getMembersAsJson.
        json.put("tagname", type);
        // owner() is called without a null check, so every exported field needs an owner.
        json.put("owner", owner().getQualifiedName());
        // The id comes from getAnchorId, so static fields carry the "static-" prefix here too.
        json.put("id", getAnchorId());

        // CHECKSTYLE:OFF
        Map<String, Object> meta = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        json.put("meta", meta);
        // Each test compares against a different constant, so at most one visibility flag is set,
        // and public sets none.
        if (getVisibility() == Root.VISIBILITY.PACKAGE_PRIVATE)
        {
            meta.put("packagePrivate", true);
        }
        if (getVisibility() == Root.VISIBILITY.PRIVATE)
        {
            meta.put("private", true);
        }
        if (getVisibility() == Root.VISIBILITY.PROTECTED)
        {
            meta.put("protected", true);
        }
        // Each flag is put only when true, so an absent key stands for false.
        if (isReadonly())
        {
            meta.put("readonly", true);
        }
        // Only the native static flag is used; isInheritableStatic does not change the JSON.
        if (isStatic())
        {
            meta.put("static", true);
        }
        if (isDeprecated())
        {
            meta.put("deprecated", true);
        }

        return json;
    }
}
