/*
 * Declares what the documentation tool knows about one method or constructor: modifiers, chaining,
 * fired events, parameters, return value, and deprecation and removal data. Default methods derive
 * an anchor id from the name and static flag, gather source files through the parameter fields,
 * and build the JSON entry that ObjectDoc.getMembersAsJson lists under the "method" tag.
 */
package org.daltalia.tools.doc.doc.classes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Document a method
 */
public interface MethodDoc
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
     * Get anchor to link in html doc.
     * @return The anchor
     */
    public default String getAnchorId()
    {
        // Only the name and the static flag are used, so all overloads of one name share an
        // anchor. A static "get$x" gives "static-method-getS-x".
        return (isStatic() ? "static-" : "") + "method-" + getName().replaceAll("\\$", "S-");
    }

    /**
     * The name of the method.
     * @return The name of the method.
     */
    public String getName();

    /**
     * If the method is the constructor of the class.
     * @return A boolean.
     */
    public boolean isConstructor();

    /**
     * If this method always returns "this" at the end (can the methods be chained?).
     * @return A boolean of false if it is not chainable.
     */
    public boolean isChainable();

    /**
     * If the method is final.
     * @return A boolean.
     */
    public boolean isFinal();

    /**
     * If the method is natively abstract.
     * @return A boolean.
     */
    public boolean isAbstract();

    /**
     * If the method is a template one (must be extended).
     * @return A boolean.
     */
    public boolean isTemplate();

    /**
     * If the method is static.
     * @return A boolean.
     */
    public boolean isStatic();

    /**
     * If the method is a static and inheritable one.
     * @return A boolean.
     */
    public boolean isInheritableStatic();

    /**
     * The visibility type : "public", "protected", "package-private" or "private".
     * @return The visibility.
     */
    public Root.VISIBILITY getVisibility();

    /**
     * If the method is different per locale.
     * @return <code>true</code> if the method depends on a locale.
     */
    public boolean isValueLocaleDependant();

    /**
     * The events fired by this method.
     * @return The listed events
     */
    public Collection<String> getFiredEvents();

    /**
     * Get the owner of the method
     * @return the owner of the method
     */
    public ObjectDoc owner();

    /**
     * Get the sources linked to this method.
     * @return the map
     */
    public Map<String, ObjectDoc.Source> getSources();

    /**
     * Get the files in which the method is defined
     * @return the collection of files
     */
    default public Collection<String> getSourceFiles()
    {
        // A new set is built on each call; getAllSourceFiles adds to it, so an override must keep
        // it modifiable.
        return getSources().values().stream().map(m -> m.getFilename()).collect(Collectors.toSet());
    }

    /**
     * Get all files in which the method is impacted and all sub elements too.
     * @return the collection of files
     */
    public default Collection<String> getAllSourceFiles()
    {
        Collection<String> sources = getSourceFiles();

        // Param fields are keyed by their raw dot path. Each is walked with
        // FieldDoc.getAllSourceFiles, so nested sub-fields count too.
        Map<String, FieldDoc> subFields = getParamFields();

        // A null map leaves only the method's own files.
        if (subFields != null)
        {
            for (FieldDoc fieldDoc : subFields.values())
            {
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
     * API version since the method exist or change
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
     * Get the "param" fields. The keys are the params raw name (object dot path)
     * @return the fields map. Key is the raw name
     */
    public Map<String, FieldDoc> getParamFields();

    /**
     * Get a single field "return" containing informations about the return value of the method.
     * @return the field
     */
    public FieldDoc getReturnField();

    /**
     * If the member is not documented
     * @return a boolean
     */
    public boolean isUndocumented();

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
        // type is the caller's tag; ObjectDoc passes "method" for constructors and for both
        // instance and static methods.
        json.put("tagname", type);
        // owner() must be non-null here; it is called without a check.
        json.put("owner", owner().getQualifiedName());
        // The id comes from getAnchorId, so overloads of one name get the same id.
        json.put("id", getAnchorId());

        // CHECKSTYLE:OFF
        Map<String, Object> meta = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        json.put("meta", meta);
        // At most one visibility flag is set, and public sets none.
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
        // The LinkedHashMap keeps the flags in a fixed order: template, chainable, abstract,
        // static, deprecated. Each is present only when true.
        if (isTemplate())
        {
            meta.put("template", true);
        }
        if (isChainable())
        {
            meta.put("chainable", true);
        }
        if (isAbstract())
        {
            meta.put("abstract", true);
        }
        // This is the same isStatic flag that adds "static-" to the id.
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
