/*
 * Declares what the documentation tool knows about one event. From it, default methods derive an
 * anchor id, the set of source files and a JSON entry. getAllSourceFiles starts from the event's
 * own sources and recurses through FieldDoc.getAllSourceFiles for every param field, so nested
 * parameter descriptions are covered. asJSON reads getName, owner, getVisibility and isDeprecated,
 * so owner must be non-null when it is called.
 */
package org.daltalia.tools.doc.doc.classes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Document an event
 */
public interface EventDoc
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
     * The name of the event.
     * @return The name of the event.
     */
    public String getName();

    /**
     * Compute anchor id. It basically the name of the event prefixed by "event-". dolla are replace by "S-"
     * @return The id computed.
     */
    public default String getAnchorId()
    {
        // replaceAll takes a regex, so the dollar sign is escaped. "before$save" becomes
        // "event-beforeS-save".
        return "event-" + getName().replaceAll("\\$", "S-");
    }

    /**
     * The visibility type : "public", "protected", "package-private" or "private".
     * @return The visibility.
     */
    public Root.VISIBILITY getVisibility();

    /**
     * Get the owner of the event
     * @return the owner of the event
     */
    public ObjectDoc owner();

    /**
     * Get the sources linked to this event.
     * @return the map
     */
    public Map<String, ObjectDoc.Source> getSources();

    /**
     * Get the files in which the event is defined
     * @return the collection of files
     */
    default public Collection<String> getSourceFiles()
    {
        // A new set is built on each call, so a file named by several sources appears once.
        // getAllSourceFiles adds to the returned collection, so an override must return a
        // modifiable one.
        return getSources().values().stream().map(m -> m.getFilename()).collect(Collectors.toSet());
    }

    /**
     * Get all files in which the event is impacted and all sub elements too.
     * @return the collection of files
     */
    public default Collection<String> getAllSourceFiles()
    {
        Collection<String> sources = getSourceFiles();
        // A null map means no params, and the event's own files are returned unchanged.
        Map<String, FieldDoc> subFields = getParamFields();
        if (subFields != null)
        {
            for (FieldDoc fieldDoc : subFields.values())
            {
                // Each param field adds its own files and, recursively, those of its sub-fields.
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
     * @return true if the text is local.
     */
    public boolean isLocalDocText();

    /**
     * API version since the event exist or change
     * @return The API version
     */
    public String getSince();

    /**
     * The inherited doc text is empty and is here for doc custom and cfg
     * @return A boolean. <code>true</code> if the text is inherited.
     */
    public boolean getInheritedDoc();

    /**
     * If the doc of this member is inherited, this is the qualified name of the object from which it comes from.
     * @return The object qualified name or <code>null</code>
     */
    public String getInheritedDocFrom();

    /**
     * If the event can be prevent
     * @return Boolean True if the event can be prevented
     */
    public boolean isPreventable();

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
        // type is the tag chosen by the caller; ObjectDoc.getMembersAsJson passes "event".
        json.put("tagname", type);
        // owner() is called without a null check.
        json.put("owner", owner().getQualifiedName());
        // The id comes from getAnchorId, so it follows the same rule of '$' to "S-".
        json.put("id", getAnchorId());

        // CHECKSTYLE:OFF
        Map<String, Object> meta = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        json.put("meta", meta);
        // Only true flags are put, so a public event that is not deprecated gets an empty meta
        // map.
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
        // An absent "deprecated" key stands for false; this key is the only lifecycle data placed
        // in the JSON.
        if (isDeprecated())
        {
            meta.put("deprecated", true);
        }

        return json;
    }
}
