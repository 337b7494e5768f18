/*
 * Describes one class or interface and derives its inherited view from the type graph.
 * getSuperObjects and getAllInterfaces walk getSuperObject and getInterfaces recursively, and
 * getSuperObjectsAndInterfaces joins their results. Each *WithInherit method merges members from
 * that ordered set with this object last, so nearer declarations win by name. getAllSourceFiles
 * gathers files from every member kind declared here, and getMembersAsJson turns the inherited
 * members into JSON entries grouped by kind. All these recursions require that the super and
 * interface graph has no cycles.
 */
package org.daltalia.tools.doc.doc.classes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Document a class or interface
 */
public interface ObjectDoc
{
    /**
     * The root object
     * @return The root object
     */
    public Root getRoot();

    /**
     * Get the short name of the object.
     * @return The short name of the object.
     */
    public String getName();

    /**
     * Get anchor to link in html doc.
     * @return The anchor
     */
    public default String getAnchorId()
    {
        // Dots become dashes, so "a.b.Foo" gives "a-b-Foo".
        return getQualifiedName().replace('.',  '-');
    }

    /**
     * Get the qualified name of the object
     * @return The qualified name of the object
     */
    public String getQualifiedName();

    /**
     * Get the aliases of this object.
     * @return The map of aliases. The value is the list of equivalents names.
     */
    public Map<String, Collection<String>> getAliases();

    /**
     * Get all the alternative names for this object.
     * @return The collection of alternative names
     */
    public Collection<String> getAlternativeNames();

    /**
     * To translate a name that is not the proper qualified name into it, if it indeed refers to this object
     * @param name the name
     * @return if so, the qualified name. null otherwise.
     */
    public String alternativeNameToName(String name);

    /**
     * The visibility type : "public", "protected", "package-private" or "private".
     * @return The visibility.
     */
    public Root.VISIBILITY getVisibility();

    /**
     * The type of object, either "class" or "interface".
     * @return The type of object.
     */
    public Root.TYPE getType();

    /**
     * If the object is abstract. Can't be instanciate directly.
     * @return A boolean.
     */
    public boolean isAbstract();

    /**
     * If the object is declared as final.
     * @return A boolean.
     */
    public boolean isFinal();

    /**
     * If the object is declared as static.
     * @return A boolean.
     */
    public boolean isStatic();

    /**
     * If the object is an error.
     * @return A boolean.
     */
    public boolean isError();

    /**
     * If the object is an exception.
     * @return A boolean.
     */
    public boolean isException();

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
     * The full text of this doc
     * @return The text
     */
    public String getText();

    /**
     * API version since the object exist or change
     * @return The API version
     */
    public String getSince();

    /**
     * If the object is inner of another object, get the outerObject, null elsewhere
     * @return The outer object
     */
    public ObjectDoc getOuterObject();

    /**
     * If this object contain inner object, list them
     * @return The inner objects
     */
    public Collection<ObjectDoc> getInnerObjects();

    /**
     * If the object extends another object, get it, null elsewhere.
     * Object must extends only one other.
     * @return The super object, null elsewhere.
     */
    public ObjectDoc getSuperObject();

    /**
     * If the object implements other objects, list them.
     * @return The implemented objects.
     */
    public Collection<ObjectDoc> getInterfaces();

    /**
     * List of the objects required by this object.
     * @return The required objects.
     */
    public Collection<ObjectDoc> getRequires();

    /**
     * List of the objects weakly required by this object.
     * @return The required objects.
     */
    public Collection<ObjectDoc> getWeakRequires();

    /**
     * List of the subclasses of this object (extends this object).
     * @return The subclasses objects
     */
    public Collection<ObjectDoc> getSubClasses();

    /**
     * List of the classes implementing this interface.
     * @return The implementing classes
     */
    public Collection<ObjectDoc> getImplementingClasses();

    /**
     * List of the super objects : if the object extends another one, get it and so on.
     * The direct super object is at the last of the list.
     * @return The super objects, empty elsewhere.
     */
    public default Collection<ObjectDoc> getSuperObjects()
    {
        // CHECKSTYLE:OFF
        Set<ObjectDoc> parents = new LinkedHashSet<>();
        // CHECKSTYLE:ON

        ObjectDoc superObject = getSuperObject();

        // Ancestors are added before the direct parent, so for C extends B extends A, C gives [A,
        // B]. The recursion ends at an object whose super object is null.
        if (superObject != null)
        {
            parents.addAll(superObject.getSuperObjects());
            parents.add(superObject);
        }

        return parents;
    }

    /**
     * List of the interfaces : all super and behind interfaces of this object.
     * @return The interface objects, empty if none.
     */
    public default Collection<ObjectDoc> getAllInterfaces()
    {
        // CHECKSTYLE:OFF
        Set<ObjectDoc> parents = new LinkedHashSet<>();
        // CHECKSTYLE:ON

        ObjectDoc superObject = getSuperObject();
        if (superObject != null)
        {
            parents.addAll(superObject.getAllInterfaces());
        }

        for (ObjectDoc interfaceObject : getInterfaces())
        {
            parents.addAll(interfaceObject.getAllInterfaces());
            // The linked set keeps the first position of an interface that is reached twice.
            parents.add(interfaceObject);
        }

        return parents;
    }

    /**
     * List of the super objects and implemented interface : all and behind super and interfaces of this object.
     * @return The super objects and interfaces, empty elsewhere.
     */
    public default Collection<ObjectDoc> getSuperObjectsAndInterfaces()
    {
        // CHECKSTYLE:OFF
        Set<ObjectDoc> parents = new LinkedHashSet<>();
        // CHECKSTYLE:ON
        parents.addAll(getSuperObjects());
        // Super objects come before interfaces. The result is a new LinkedHashSet, so the
        // *WithInherit methods may add this object to it.
        parents.addAll(getAllInterfaces());

        return parents;
    }

    /**
     * Get the list of constructors
     * @return The constructors
     */
    public Collection<MethodDoc> getConstructors();

    /**
     * Get the configs this object.
     * The keys are the configs names, the values the configs doc.
     * @return The configs.
     */
    public Map<String, FieldDoc> getConfigs();

    /**
     * Get the fields this object.
     * The keys are the fields names, the values the fields doc.
     * @return The fields.
     */
    public Map<String, FieldDoc> getFields();

    /**
     * Get the static fields this object.
     * The keys are the fields names, the values the fields doc.
     * @return The static fields.
     */
    public Map<String, FieldDoc> getStaticFields();

    /**
     * Get the methods this object.
     * The keys are the methods names, the values the method doc.
     * @return The methods.
     */
    public Map<String, Collection<MethodDoc>> getMethods();

    /**
     * Get the static methods this object.
     * The keys are the methods names, the values the method doc.
     * @return The static methods.
     */
    public Map<String, Collection<MethodDoc>> getStaticMethods();

    /**
     * Get the events this object.
     * The keys are the events names, the values the event doc.
     * @return The events.
     */
    public Map<String, EventDoc> getEvents();

    /**
     * Get the methods this object and parents.
     * The keys are the methods names, the values the method doc.
     * @return The methods.
     */
    public default Map<String, Collection<MethodDoc>> getMethodsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, Collection<MethodDoc>> methods = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();
        // This object is added last, and putAll replaces whole entries, so its own methods
        // override those of its parents by name. A parent with two "load" overloads and a child
        // with one gives only the child's single overload under "load".
        objects.add(this);

        for (ObjectDoc objectDoc : objects)
        {
            // Iteration follows the linked set: farthest super object first, then the interfaces,
            // then this object.
            methods.putAll(objectDoc.getMethods());
        }

        return methods;
    }

    /**
     * Get the static methods this object and parents.
     * The keys are the methods names, the values the method doc.
     * @return The methods.
     */
    public default Map<String, Collection<MethodDoc>> getStaticMethodsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, Collection<MethodDoc>> methods = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();
        // Same order as for instance methods: a later static method collection replaces an earlier
        // one with the same name.
        objects.add(this);

        for (ObjectDoc objectDoc : objects)
        {
            methods.putAll(objectDoc.getStaticMethods());
        }

        return methods;
    }

    /**
     * Get the configs this object and parents.
     * The keys are the configs names, the values the configs doc.
     * @return The configs.
     */
    default public Map<String, FieldDoc> getConfigsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, FieldDoc> fields = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();
        // Configs from nearer objects replace those with the same name from farther ones.
        objects.add(this);

        for (ObjectDoc objectDoc : objects)
        {
            fields.putAll(objectDoc.getConfigs());
        }

        return fields;
    }

    /**
     * Get the fields this object and parents.
     * The keys are the fields names, the values the fields doc.
     * @return The fields.
     */
    default public Map<String, FieldDoc> getFieldsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, FieldDoc> fields = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();
        // Same override order as for configs; a field declared here replaces a parent field of
        // that name.
        objects.add(this);

        for (ObjectDoc objectDoc : objects)
        {
            fields.putAll(objectDoc.getFields());
        }

        return fields;
    }

    /**
     * Get the events this object and parents.
     * The keys are the events names, the values the events doc.
     * @return The events.
     */
    public default Map<String, EventDoc> getEventsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, EventDoc> events = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();
        // Events merge by name in the same order, so a child event replaces a parent event with
        // that name.
        objects.add(this);

        for (ObjectDoc objectDoc : objects)
        {
            events.putAll(objectDoc.getEvents());
        }

        return events;
    }

    /**
     * Get the static fields this object and parents.
     * The keys are the fields names, the values the fields doc.
     * @return The fields.
     */
    default public Map<String, FieldDoc> getStaticFieldsWithInherit()
    {
        // CHECKSTYLE:OFF
        Map<String, FieldDoc> fields = new LinkedHashMap<>();
        // CHECKSTYLE:ON
        Collection<ObjectDoc> objects = getSuperObjectsAndInterfaces();

        // Only inheritable static fields of the parents are kept
        for (ObjectDoc objectDoc : objects)
        {
            // Parents contribute only static fields marked inheritable static. Each parent map
            // already has unique keys, so toMap meets no duplicate key.
            fields.putAll(objectDoc.getStaticFields().entrySet().stream().filter(e -> e.getValue().isInheritableStatic()).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
        }
        // All of this object's own static fields are added last, inheritable or not, and they
        // override parent entries by name.
        fields.putAll(getStaticFields());

        return fields;
    }

    /**
     * Get the sources linked to this object.
     * @return the map
     */
    public Map<String, Source> getSources();

    /**
     * Get the files in which the object is defined
     * @return the collection of files
     */
    default public Collection<String> getSourceFiles()
    {
        // A new set is built on each call; getAllSourceFiles adds to it.
        return getSources().values().stream().map(m -> m.getFilename()).collect(Collectors.toSet());
    }

    /**
     * Get all files in which the object is impacted and all sub elements too.
     * @return the collection of files
     */
    default public Collection<String> getAllSourceFiles()
    {
        // getFields, getStaticFields, getConfigs, getMethods, getStaticMethods, getConstructors
        // and getEvents are used without null checks, so none of them may return null.
        Collection<String> sources = getSourceFiles();

        for (FieldDoc fieldDoc : getFields().values())
        {
            sources.addAll(fieldDoc.getAllSourceFiles());
        }
        for (FieldDoc fieldDoc : getStaticFields().values())
        {
            sources.addAll(fieldDoc.getAllSourceFiles());
        }
        for (FieldDoc fieldDoc : getConfigs().values())
        {
            sources.addAll(fieldDoc.getAllSourceFiles());
        }

        // Only members declared in this object are walked, not inherited ones.
        for (Collection<MethodDoc> collection : getMethods().values())
        {
            for (MethodDoc methodDoc : collection)
            {
                sources.addAll(methodDoc.getAllSourceFiles());
            }
        }
        for (Collection<MethodDoc> collection : getStaticMethods().values())
        {
            for (MethodDoc methodDoc : collection)
            {
                sources.addAll(methodDoc.getAllSourceFiles());
            }
        }
        // Constructors go through MethodDoc.getAllSourceFiles, so their param fields count too.
        for (MethodDoc methodDoc : getConstructors())
        {
            sources.addAll(methodDoc.getAllSourceFiles());
        }

        // Each event also adds the files of its param fields.
        for (EventDoc eventDoc : getEvents().values())
        {
            sources.addAll(eventDoc.getAllSourceFiles());
        }

        return sources;
    }

    /**
     * Get all files in which the object is impacted and all sub elements too.
     * @return the collection of files
     */
    default public Collection<String> getAllSourcesFilenames()
    {
        // Copies into a new insertion-ordered set, so the caller gets its own modifiable
        // collection.
        Set<String> allSourcesFilenames = new LinkedHashSet<>();
        allSourcesFilenames.addAll(getAllSourceFiles());

        return allSourcesFilenames;
    }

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
     * Return the icon of the object
     * @return the icon
     */
    public String getIcon();

    /**
     * Check if the object is an instance of the param passed
     * @param objectQualifiedName qualified name of the object to test
     * @return <code>true</code> if the current object is instance of object param. <code>false</code> otherwise.
     */
    public default boolean isInstanceOf(String objectQualifiedName)
    {
        // StringUtils.equals is null-safe, so a null name matches only a null qualified name.
        if (StringUtils.equals(getQualifiedName(), objectQualifiedName))
        {
            return true;
        }

        ObjectDoc superObject = getSuperObject();
        // The search is depth-first: the whole super chain is searched before the direct
        // interfaces, and the first match returns at once.
        if (superObject != null && superObject.isInstanceOf(objectQualifiedName))
        {
            return true;
        }

        for (ObjectDoc interfaceObjectDoc : getInterfaces())
        {
            // Each interface is also searched through its own super object and interfaces.
            if (interfaceObjectDoc.isInstanceOf(objectQualifiedName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * If there is an additionnal json to add for the search tree
     * @return the additional json
     */
    public String additionnalJSON();

    /**
     * Content to create json file
     * 
     * @return content of Js to pass
     */
    public default Collection<Object> getMembersAsJson()
    {
        // CHECKSTYLE:OFF
        List<Object> members = new ArrayList<>();
        // CHECKSTYLE:ON
        for (FieldDoc configDoc : getConfigsWithInherit().values())
        {
            // Entries come in this order: configs as "cfg"; instance fields, then static fields,
            // as "property"; constructors, instance methods and static methods as "method"; then
            // events as "event". Members whose hidden() is true are left out at every step.
            if (configDoc.hidden() == false)
            {
                members.add(configDoc.asJSON("cfg"));
            }
        }

        for (FieldDoc fieldDoc : getFieldsWithInherit().values())
        {
            if (fieldDoc.hidden() == false)
            {
                members.add(fieldDoc.asJSON("property"));
            }
        }
        for (FieldDoc staticFieldDoc : getStaticFieldsWithInherit().values())
        {
            if (staticFieldDoc.hidden() == false)
            {
                members.add(staticFieldDoc.asJSON("property"));
            }
        }

        // Constructors come only from this object, not from its parents.
        for (MethodDoc constructorDoc : getConstructors())
        {
            if (constructorDoc.hidden() == false)
            {
                members.add(constructorDoc.asJSON("method"));
            }
        }

        // Every overload in each collection is exported, so one name can give several entries with
        // the same id.
        for (Collection<MethodDoc> methodDocs : getMethodsWithInherit().values())
        {
            for (MethodDoc methodDoc : methodDocs)
            {
                if (methodDoc.hidden() == false)
                {
                    members.add(methodDoc.asJSON("method"));
                }
            }
        }

        for (Collection<MethodDoc> staticMethodDocs : getStaticMethodsWithInherit().values())
        {
            for (MethodDoc methodDoc : staticMethodDocs)
            {
                if (methodDoc.hidden() == false)
                {
                    members.add(methodDoc.asJSON("method"));
                }
            }
        }

        // Events come from the merged map, so each event name appears once.
        for (EventDoc event : getEventsWithInherit().values())
        {
            if (event.hidden() == false)
            {
                members.add(event.asJSON("event"));
            }
        }

        return members;
    }

    /**
     * Information about a source.
     */
    public static class Source
    {
        /**
         * There are no setters, so a Source keeps the values given to its constructor.
         */
        private String _filename;
        /**
         * Line and column are stored as given. Logger left-pads the line and right-pads the column
         * to six characters when it prints them.
         */
        private long _line;
        private long _column;
        private String _anchor;

        /**
         * Constructor.
         * 
         * @param filename the source filename.
         * @param line the line
         * @param column the column
         * @param anchor the anchor in source code.
         */
        public Source(String filename, long line, long column, String anchor)
        {
            // Arguments are stored without checks. Logger.doWARN calls replace on the filename of
            // a non-null source, so a Source passed there needs a non-null filename.
            _anchor = anchor;
            _filename = filename;
            _line = line;
            _column = column;
        }

        /**
         * Get the anchor in source code
         * @return the anchor
         */
        public String getAnchor()
        {
            return _anchor;
        }

        /**
         * Get the filename
         * @return the filename
         */
        public String getFilename()
        {
            return _filename;
        }

        /**
         * Get the line in source code
         * @return the line
         */
        public long getLine()
        {
            return _line;
        }

        /**
         * Get the column
         * @return the column
         */
        public long getColumn()
        {
            return _column;
        }
    }
}
