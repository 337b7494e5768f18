/*
 * Reads a JSON index file with Jackson and turns its "global" class entries into a JSRoot of
 * ObjectDoc instances, all of it inside the constructor. Each listed source path is first resolved
 * against the index file's directory. Each class entry is consumed key by key from a copy:
 * _createObject reads class-level keys, then _createObjectParts dispatches each member group on
 * "$type" to the property, method and event builders, and adds get/set methods for configs that
 * ask for accessors. A key left unread raises IllegalArgumentException, wrapped with the failing
 * object's or member's name. Only after every object is in the root does a second pass prune
 * duplicate instance methods by name.
 */
package org.daltalia.tools.doc.jsdoc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;

import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.EventDoc;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.MethodDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc.Source;
import org.daltalia.tools.doc.doc.classes.Root;
import org.daltalia.tools.doc.doc.classes.Root.TYPE;
import org.daltalia.tools.doc.doc.classes.Root.VISIBILITY;
import org.daltalia.tools.doc.jsdoc.classes.JSEventDoc;
import org.daltalia.tools.doc.jsdoc.classes.JSFieldDoc;
import org.daltalia.tools.doc.jsdoc.classes.JSMethodDoc;
import org.daltalia.tools.doc.jsdoc.classes.JSObjectDoc;
import org.daltalia.tools.doc.jsdoc.classes.JSRoot;
import org.apache.commons.lang3.StringUtils;

/**
 * Parse the JSDOC
 *
 */
public class JSParser
{
    /**
     * Created in the constructor with the resolved file list; its objects map is then filled with
     * one ObjectDoc per accepted class entry, keyed by qualified name.
     */
    private JSRoot _root;
    
    /**
     * Constructor
     * @param doxiFile The doxi file
     * @throws IOException When.. well an IOException !
     */
    public JSParser(Path doxiFile) throws IOException
    {
        System.out.println("Parsing the doxi file...");
        
        // The whole file is read into memory and parsed as one JSON object into an untyped map, so
        // nested objects arrive as maps and arrays as lists.
        byte[] doxyFile = Files.readAllBytes(doxiFile);
        ObjectMapper objectMapper = new ObjectMapper();
        @SuppressWarnings("unchecked")
        Map<String, Object> classesMap = objectMapper.readValue(doxyFile, Map.class);
        
        System.out.println("Reading files...");
        // "files" must be a list of strings; if the key is absent the loop below throws a
        // NullPointerException.
        List<String> files = (List<String>) classesMap.get("files");
        List<String> fixedFiles = new ArrayList<>();
        for(String file : files)
        {
            // Each entry is resolved against the directory holding the index file, canonicalised
            // and given forward slashes. For example, index /a/b/doc.json with entry "../src/x.js"
            // gives "/a/src/x.js", in the same form on every platform.
            fixedFiles.add(new File(doxiFile.toAbsolutePath().getParent().toFile(), file).getCanonicalPath().replace('\\', '/'));
        }
        // The root must exist before any object is built, because _createObject passes getRoot()
        // to every JSObjectDoc.
        _root = new JSRoot(fixedFiles);
        
        System.out.println("Creating classes...");
        @SuppressWarnings("unchecked")
        Map<String, Object> global = (Map<String, Object>) classesMap.get("global");
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> globalItems = (List<Map<String, Object>>) global.get("items");
        for (Map<String, Object> globalItem : globalItems)
        {
            ObjectDoc classDoc = _createObject(globalItem);
            
            // A null result means the entry was skipped, either because its "$type" is not "class"
            // or because it carries a non-blank "override".
            if (classDoc != null)
            {
                // Entries are keyed by qualified name, so a later entry with the same qualified
                // name replaces the earlier one in the map.
                _root.getObjects().put(classDoc.getQualifiedName(), classDoc);
            }
        }
        
        // This pass runs only after the loop above has put every object in the root, so pruning
        // sees the full set of parsed objects.
        for (ObjectDoc object : _root.getObjects().values())
        {
            _computeInheritance(object);
        }
    }
    
    /**
     * Only the instance method map is pruned here; static methods, constructors, fields and events
     * are left as parsed.
     */
    private void _computeInheritance(ObjectDoc object)
    {
        _removeUndocumentedAndInheritedMethods(object, o -> o.getMethods());
    }

	/**
	 * For each name group, undocumented methods whose name also exists in any super object or
	 * interface are dropped. The group is then cut to one method, the first documented one if
	 * there is one. Example: "foo" holds {A undocumented, B documented} and a parent has "foo", so
	 * A is dropped and B stays. If no parent has "foo" and both are undocumented, neither is
	 * dropped, one of them is kept and a warning is logged.
	 */
	private void _removeUndocumentedAndInheritedMethods(ObjectDoc object, Function<ObjectDoc, Map<String, Collection<MethodDoc>>> methodsAccessor)
	{
		// Remove undocumented methods when a method with the same name is found in parents
        for (Collection<MethodDoc> methods : methodsAccessor.apply(object).values())
        {
            // Removals are collected and applied after the loop, because removing from the
            // collection while iterating it would fail on the next step.
            List<MethodDoc> undocumentedMethods = new ArrayList<>();
            // Holds the first documented method met in iteration order, used as the survivor when
            // the group still holds more than one method.
            MethodDoc documentedMethod = null;
            for (MethodDoc methodDoc : methods)
            {
                if (methodDoc.isUndocumented())
                {
                    // Searches if this method has an equivalent in parent
                    for (ObjectDoc parentObject : object.getSuperObjectsAndInterfaces())
                    {
                        // The test is by name only. Parameters are not compared, so any method of
                        // that name in a parent makes the undocumented one removable.
                        if (_hasComparableMethod(methodDoc, parentObject, methodsAccessor))
                        {
                            // The method has an equivalent
                            undocumentedMethods.add(methodDoc);
                            // One matching parent is enough, and further parents are not checked.
                            break;
                        }
                    }
                }
                else if (documentedMethod == null)
                {
                    documentedMethod = methodDoc;
                }
            }
            
            // After this, the group keeps its documented methods and any undocumented ones with no
            // same-named method in a parent.
            methods.removeAll(undocumentedMethods);
            
            // Keep only one method, the documented one if any
            if (methods.size() > 1)
            {
                // With no documented method left, the first one returned by the iterator is kept.
                // Groups built in this file are HashSets, so which method that is is not defined
                // by insertion order.
                if (documentedMethod == null)
                {
                    documentedMethod = methods.iterator().next();
                }
                // The collection is changed in place inside the object's method map, so it must be
                // mutable, as the HashSets created by this parser are.
                methods.clear();
                methods.add(documentedMethod);
            }
            if (methods.size() == 1)
            {
                MethodDoc singleMethod = methods.iterator().next();
                if (singleMethod.isUndocumented())
                {
                    // The "undocumented" entry of the sources map gives the location for the
                    // warning; if that key is missing, null is passed on.
                    Source source = singleMethod.getSources().get("undocumented");
                    Logger.doWARN("Undocumented method #" + singleMethod.getName(), singleMethod.owner(), source);
                }
            }
        }
	}
    
    /**
     * Returns true when the object's map, taken through the same accessor, has a non-null
     * collection under the method's name; even an empty collection counts.
     */
    private boolean _hasComparableMethod(MethodDoc methodDoc, ObjectDoc object, Function<ObjectDoc, Map<String, Collection<MethodDoc>>> methodsAccessor)
    {
        Map<String, Collection<MethodDoc>> objectMethods = methodsAccessor.apply(object);
        Collection<MethodDoc> methods = objectMethods.get(methodDoc.getName());
        if (methods != null)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Get the root
     * @return the root
     */
    public JSRoot getRoot()
    {
        return _root;
    }
    
    private ObjectDoc _createObject(Map<String, Object> objectConf)
    {
        // Each key is removed from this copy as it is read, so any keys left at the end are ones
        // this method does not handle. Working on a copy leaves the parsed JSON map unchanged.
        Map<String, Object> objectConfCopy = new LinkedHashMap<>(objectConf);
    	
        // The name is read outside the try so that the catch can put it in the wrapped error
        // message.
        String name = (String) _readAndRemove(objectConfCopy, "name");
        try
        {
        	String type = (String) _readAndRemove(objectConfCopy, "$type");
        	// Any other type, including a missing one, is logged and the entry is skipped by
        	// returning null.
        	if (!"class".equals(type))
        	{
        		Logger.doWARN("type " + type + " is not a class for '" + name + "'", null, null);
        		return null;
        	}
        	
        	Map<String, Collection<String>> aliases = new HashMap<>();
        	// "alias" is a comma list of category.value pairs; "widget.a,widget.b" gives category
        	// "widget" with values {a, b}. A missing key becomes "", which splits to no tokens.
        	// Empty tokens are skipped, spaces are not trimmed, and a token with no '.' makes
        	// substring(0, -1) throw, which the catch below wraps.
        	for (String alias : Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "alias")), ',')))
        	{
        		int i = alias.indexOf('.');
        		String category = alias.substring(0, i);
        		String value = alias.substring(i + 1);
        		Collection<String> aliasesForCategory = aliases.get(category);
        		if (aliasesForCategory == null)
        		{
        			aliasesForCategory = new LinkedHashSet<>();
        			aliases.put(category, aliasesForCategory);
        		}
        		aliasesForCategory.add(value);
        	}
        	
            // The same null-safe comma split is used for every list-valued key. A missing key
            // yields an empty list, never null.
            Collection<String> alternateClassNames = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "alternateClassNames")), ','));
            
            VISIBILITY visibility = _createVisibility((String) _readAndRemove(objectConfCopy, "access"));
            // A flag counts only when the JSON value is the boolean true; an absent key or a
            // string "true" gives false.
            boolean isAbstract = (_readAndRemove(objectConfCopy, "abstract") == Boolean.TRUE);
            boolean isFinal = false;
            // A "singleton" class is recorded as static.
            boolean isStatic = (_readAndRemove(objectConfCopy, "singleton") == Boolean.TRUE);
            boolean isError = false;
            boolean isException = false;
            String text = (String) _readAndRemove(objectConfCopy, "text");
            String since = (String) _readAndRemove(objectConfCopy, "since");
	        String deprecatedMessage = (String) _readAndRemove(objectConfCopy, "deprecatedMessage");
	        String deprecatedVersion = (String) _readAndRemove(objectConfCopy, "deprecatedVersion");
	        String removedMessage = (String) _readAndRemove(objectConfCopy, "removedMessage");
	        String removedVersion = (String) _readAndRemove(objectConfCopy, "removedVersion");
            
            Collection<String> requires = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "requires")), ','));
            Collection<String> weakRequires = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "uses")), ','));
            
            String superObject = (String) _readAndRemove(objectConfCopy, "extends");
            Collection<String> interfaces = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "mixins")), ','));
            Collection<String> mixedInto = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "mixers")), ','));
            
            Collection<String> subclasses = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectConfCopy, "extenders")), ','));
            
            // "src" maps a label to a source reference string. The "undocumented" label is looked
            // up later for warning locations.
            Map<String, String> sources = _createSources((Map<String, Object>) _readAndRemove(objectConfCopy, "src"));

            // These collections start empty and are passed both to the JSObjectDoc constructor and
            // to _createObjectParts, which fills them after the object exists.
            Map<String, FieldDoc> configs = new HashMap<>();
            Map<String, FieldDoc> fields = new HashMap<>();
            Map<String, FieldDoc> staticFields = new HashMap<>();
            Set<MethodDoc> constructors = new LinkedHashSet<>();
            Map<String, Collection<MethodDoc>> methods = new HashMap<>();
            Map<String, Collection<MethodDoc>> staticMethods = new HashMap<>();
            Map<String, EventDoc> events = new HashMap<>();
            
            boolean inheritDoc = false;
            String inheritDocFrom = null;
            // "inheritdoc" may be a boolean or a string; a string turns inheritance on and names
            // the member to take the doc from.
            Object inheritdocraw = _readAndRemove(objectConfCopy, "inheritdoc");
            if (inheritdocraw instanceof Boolean)
            {
	            inheritDoc = inheritdocraw == Boolean.TRUE;
            }
            else if (inheritdocraw != null)
            {
            	// The name of the member to inherit the doc from
            	inheritDoc = true;
            	inheritDocFrom = (String) inheritdocraw;
            }
        
        	// The type is INTERFACE when "mixers" lists at least one class and CLASS otherwise;
        	// mixedInto comes from Arrays.asList and is never null.
        	ObjectDoc objectDoc = new JSObjectDoc(getRoot(), name, aliases, alternateClassNames, visibility, mixedInto != null && mixedInto.size() > 0 ? TYPE.INTERFACE : TYPE.CLASS, text, since, isAbstract, isFinal, isStatic, isError, isException, 
                superObject, subclasses, interfaces, mixedInto, inheritDoc, inheritDocFrom, requires, weakRequires, fields, staticFields, configs, constructors, methods, staticMethods, events, sources, deprecatedMessage, deprecatedVersion, removedMessage, removedVersion);
        	
        	// Members are parsed after the object is built because every member receives it as
        	// owner. "items" may be missing, in which case nothing is added.
        	_createObjectParts(objectDoc, (List<Map<String, Object>>) _readAndRemove(objectConfCopy, "items"), configs, fields, staticFields, constructors, methods, staticMethods, events);
        	
        	// Override entries are dropped only after their members have been parsed, so an error
        	// in a member of an override entry still aborts parsing.
        	String overridenClass = (String) _readAndRemove(objectConfCopy, "override");
        	if (StringUtils.isNotBlank(overridenClass))
        	{
        		// A override, we ignore it                
        		return null;
        	}
        	
        	// These keys are read and discarded so that they do not trigger the unhandled-keys
        	// error below.
        	_readAndRemove(objectConfCopy, "extended");
        	_readAndRemove(objectConfCopy, "mixed");

        	_readAndRemove(objectConfCopy, "package");
        	_readAndRemove(objectConfCopy, "disable");
        	_readAndRemove(objectConfCopy, "Classic");
        	
        	// An undocumented class is still returned; it is only reported, with its
        	// "undocumented" source as location.
        	if (_readAndRemove(objectConfCopy, "undocumented") == Boolean.TRUE)
        	{
        	    Source source = objectDoc.getSources().get("undocumented");
        	    
        	    Logger.doWARN("Undocumented object " + name, null, source);
        	}
        	
            // Every key in the input must be consumed above, so a new key in the index file needs
            // handling here or parsing fails.
            if (objectConfCopy.size() > 0)
            {
                throw new IllegalArgumentException("Unhandled keys: " + objectConfCopy.keySet());
            }
        
            return objectDoc;
        }
        catch (Exception e)
        {
            // All failures, including nested member failures, are wrapped with the object name,
            // giving a chain such as "Fail on object 'X'" caused by "Fail on method 'y'".
            throw new IllegalArgumentException("Fail on object '" + name + "'", e);
        }
    }

	private VISIBILITY _createVisibility(String visibility)
	{
		// A missing access value means PUBLIC; the text is uppercased to match the enum constant,
		// so "private" gives PRIVATE, and an unknown value makes valueOf throw
		// IllegalArgumentException.
		return Root.VISIBILITY.valueOf(StringUtils.defaultString(visibility, "PUBLIC").toUpperCase());
	}

	private Map<String, String> _createSources(Map<String, Object> sourcesObject)
	{
		// A LinkedHashMap keeps the input order. A null input gives an empty map, and every value
		// must be a string or the cast fails.
		Map<String, String> sources = new LinkedHashMap<>();
        if (sourcesObject != null)
        {
            for (Entry<String, Object> entry : sourcesObject.entrySet())
            {
                sources.put(entry.getKey(), (String) entry.getValue());
            }
        }
        return sources;
	}
    
    @SuppressWarnings("unchecked")
    private void _createObjectParts(ObjectDoc objectDoc, List<Map<String, Object>> objectItems, Map<String, FieldDoc> configs, Map<String, FieldDoc> fields, Map<String, FieldDoc> staticFields, Set<MethodDoc> constructors, Map<String, Collection<MethodDoc>> methods, Map<String, Collection<MethodDoc>> staticMethods, Map<String, EventDoc> events)
    {
        // With no "items", no members are added and no accessors are generated.
        if (objectItems != null)
        {
            for (Map<String, Object> objectItem : objectItems)
            {
            	String type = (String) objectItem.get("$type");
            	// Each group has a "$type" naming its kind; a missing type makes the string switch
            	// throw a NullPointerException.
            	switch (type)
            	{
					case "configs":
					{
		                _createObjectConfig(objectDoc, configs, objectItem);
		                break;
					}
					case "properties":
					{
						_createObjectProperties(objectDoc, fields, objectItem);
		                break;
					}
					case "static-properties":
					{
						_createObjectStaticProperties(objectDoc, staticFields, objectItem);
		                break;
					}
					case "methods":
					{
						_createObjectMethods(objectDoc, constructors, methods, objectItem);
		                break;
					}
					case "static-methods":
					{
						_createObjectStaticMethods(objectDoc, staticMethods, objectItem);
		                break;
					}
					case "events":
					{
						_createObjectEvents(objectDoc, events, objectItem);
		                break;
					}
					case "vars":
					// These groups are read but produce no members.
					case "sass-mixins":
					{
						// Ignore SASS
						break;
					}
					default:
						// Any unknown group type aborts the whole object through the caller's
						// catch.
						throw new IllegalArgumentException("Unknown first level item of type '" + type + "'");
            	}
            }
            
            // Accessors are generated only after every group is parsed, so a method declared
            // explicitly under the same name wins whatever the group order was.
            _generateConfigAccessors(configs, methods, staticMethods);
        }
    }

	/**
	 * For each config with accessors, a getter "get" + capitalised name is added, plus a setter
	 * unless the config is read-only; config "title" gives getTitle and setTitle. A generated
	 * method is added only when its target map, static or instance per the config, has no entry of
	 * that name.
	 */
	private void _generateConfigAccessors(Map<String, FieldDoc> configs, Map<String, Collection<MethodDoc>> methods, Map<String, Collection<MethodDoc>> staticMethods)
	{
		for (FieldDoc config : configs.values())
    	{
    		if (config.generateAccessors())
    		{
    			MethodDoc getmethod = _generateGetItem(config);
    			Map<String, Collection<MethodDoc>> map = config.isStatic() ? staticMethods : methods;
    			if (!map.containsKey(getmethod.getName()))
    			{
    				// The containsKey check has just made sure no entry exists, so this always
    				// creates a new HashSet holding the one method.
    				map.computeIfAbsent(getmethod.getName(), n -> new HashSet<>()).add(getmethod);
    			}
    			
        		if (!config.isReadonly())
        		{
        		    MethodDoc setmethod = _generateSetItem(config);
        			if (!map.containsKey(setmethod.getName()))
        			{
        				map.computeIfAbsent(setmethod.getName(), n -> new HashSet<>()).add(setmethod);
        			}
        		}
    		}
    	}
	}

	private void _createObjectStaticProperties(ObjectDoc objectDoc, Map<String, FieldDoc> staticFields, Map<String, Object> objectItem)
	{
		// Every entry of the group passes staticOnly = true, so an entry without "static": true is
		// rejected with an exception.
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			FieldDoc staticProperty = _createProperty(objectDoc, oneObjectItem, true, "property");
			staticFields.put(staticProperty.getName(), staticProperty);
        }
	}

	private void _createObjectProperties(ObjectDoc objectDoc, Map<String, FieldDoc> fields, Map<String, Object> objectItem)
	{
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			// Instance properties use anchor type "property"; an entry marked static in this group
			// throws.
			FieldDoc property = _createProperty(objectDoc, oneObjectItem, false, "property");
			fields.put(property.getName(), property);
        }
	}

	private void _createObjectConfig(ObjectDoc objectDoc, Map<String, FieldDoc> configs, Map<String, Object> objectItem)
	{
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			// Configs are parsed like properties with anchor "cfg", which the generated accessor
			// texts point at through "#cfg-" links.
			FieldDoc config = _createProperty(objectDoc, oneObjectItem, false, "cfg");
			configs.put(config.getName(), config);
        }
	}

	private void _createObjectStaticMethods(ObjectDoc objectDoc, Map<String, Collection<MethodDoc>> staticMethods, Map<String, Object> objectItem)
	{
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			MethodDoc method = _createMethod(objectDoc, oneObjectItem, true);

			// Methods are grouped by name so overloads share one collection; the HashSet relies on
			// the method class's equality to merge duplicates.
			staticMethods.computeIfAbsent(method.getName(), n -> new HashSet<>()).add(method);
        }
	}

	private void _createObjectMethods(ObjectDoc objectDoc, Set<MethodDoc> constructors, Map<String, Collection<MethodDoc>> methods, Map<String, Object> objectItem)
	{
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			MethodDoc method = _createMethod(objectDoc, oneObjectItem, false);
			
			// Constructors go to their own set and never enter the name map, so the later pruning
			// pass never touches them.
			if (method.isConstructor())
			{
				constructors.add(method);
			}
			else
			{
				methods.computeIfAbsent(method.getName(), n -> new HashSet<>()).add(method);
			}
        }
	}

	private void _createObjectEvents(ObjectDoc objectDoc, Map<String, EventDoc> events, Map<String, Object> objectItem)
	{
		for (Map<String, Object> oneObjectItem : (List<Map<String, Object>>) objectItem.get("items"))
        {
			EventDoc event = _createEvent(objectDoc, oneObjectItem);
			// Events are keyed by name, so a later event with the same name replaces the earlier
			// one.
			events.put(event.getName(), event);
        }
	}
    
    private MethodDoc _generateSetItem (FieldDoc config)
    {
    	Map<String, FieldDoc> params = new LinkedHashMap<>();
    	FieldDoc param = new JSFieldDoc(config.getName(), config.getType(), "param", config.getVisibility(), 
				config.isInheritableStatic(), config.isStatic(), config.isReadonly(), config.hidden(), 
				config.toIgnore(), false, false, 
				config.isOptional(), config.isRequired(), config.getValue(), config.isValueLocaleDependant(), config.getRawSources(), 
				"The new value", config.getSince(), config.isLocalDocText(),  
				config.isInheritedDoc(), config.getInheritedDocFrom(), config.isDeprecated(), config.getDeprecatedMessage(), config.getDeprecatedVersion(), 
				config.isRemoved(), config.getRemovedMessage(), config.getRemovedVersion(),
				config.getSubFields(), config.owner(), false);
    	params.put(param.getName(), param);
        return new JSMethodDoc("set" + StringUtils.capitalize(config.getName()), config.getVisibility(), config.getSince(), "Set the value of {@link #cfg-" + config.getName() + " " + config.getName() + "}", 
				false, false, 
				config.isStatic(), config.isInheritableStatic(), false, false,  
				config.isDeprecated(), config.getDeprecatedMessage(), config.getDeprecatedVersion(), 
				config.isRemoved(), config.getRemovedMessage(), config.getRemovedVersion(), 
				config.isInheritedDoc(), config.getInheritedDocFrom(), config.getRawSources(), config.owner(), config.toIgnore(), config.hidden(), config.isLocalDocText(), null,  
				params, null, config.isValueLocaleDependant(), false);
    }


    /**
     * Builds a getter with no parameters and a return field named "return" that copies the
     * config's type and flags, has empty text and is flagged undocumented. The method text links
     * to the config through "#cfg-" plus its name.
     */
    private MethodDoc _generateGetItem(FieldDoc config)
    {
        FieldDoc returnType = new JSFieldDoc("return", config.getType(), "param", config.getVisibility(), 
                config.isInheritableStatic(), config.isStatic(), config.isReadonly(), config.hidden(), 
                config.toIgnore(), false, false, 
                config.isOptional(), config.isRequired(), config.getValue(), config.isValueLocaleDependant(), config.getRawSources(), 
                "", config.getSince(), config.isLocalDocText(),  
                config.isInheritedDoc(), config.getInheritedDocFrom(), config.isDeprecated(), config.getDeprecatedMessage(), config.getDeprecatedVersion(), 
                config.isRemoved(), config.getRemovedMessage(), config.getRemovedVersion(),
                config.getSubFields(), config.owner(), true);
        return new JSMethodDoc("get" + StringUtils.capitalize(config.getName()), config.getVisibility(), config.getSince(), "Returns the value of {@link #cfg-" + config.getName() + " " + config.getName() + "}", 
                false, false, 
                config.isStatic(), config.isInheritableStatic(), false, false,  
                config.isDeprecated(), config.getDeprecatedMessage(), config.getDeprecatedVersion(), 
                config.isRemoved(), config.getRemovedMessage(), config.getRemovedVersion(), 
                config.isInheritedDoc(), config.getInheritedDocFrom(), config.getRawSources(), config.owner(), config.toIgnore(), config.hidden(), config.isLocalDocText(), null,  
                null, returnType, config.isValueLocaleDependant(), false);
    }
    
    /**
     * Equivalent to reading then removing: an absent key yields null and leaves the map as it was.
     */
    private Object _readAndRemove(Map<String, Object> map, String key)
    {
    	Object value = map.get(key);
    	map.remove(key);
    	return value;
    }
    
@SuppressWarnings("unchecked")
    private FieldDoc _createProperty(ObjectDoc owner, Map<String, Object> objectItem, boolean staticOnly, String anchorType)
    {
		Map<String, Object> objectItemCopy = new LinkedHashMap<>(objectItem);
				
    	String name = (String) _readAndRemove(objectItemCopy, "name");
    	try
    	{
	    	String dollarType = (String) _readAndRemove(objectItemCopy, "$type");
	    	// Only property, param and return items are accepted; any other type is logged and
	    	// null is returned.
	    	if (!"property".equals(dollarType) && !"param".equals(dollarType) && !"return".equals(dollarType))
	    	{
	    		Logger.doWARN("type " + dollarType + " is not a property for '" + name + "'", owner, null);
	        	return null;
	    	}

	    	// Unnamed return items are named "return"; other items keep a null name when none is
	    	// given.
	    	name = StringUtils.defaultString(name, "return".equals(dollarType) ? "return" : null);
	    	
	    	boolean isStatic = _readAndRemove(objectItemCopy, "static") == Boolean.TRUE;
	        // A mismatch between the item's flag and the group it sits in is an error, in both
	        // directions.
	        if (isStatic != staticOnly)
	        {
	            if (isStatic)
	            {
	                throw new IllegalArgumentException("Static field in non static part");
	            }
	            throw new IllegalArgumentException("Non static field in static part");
	        }
	        
	        String type = (String) _readAndRemove(objectItemCopy, "type");
	        String text = (String) _readAndRemove(objectItemCopy, "text");
	    	String since = (String) _readAndRemove(objectItemCopy, "since");
	    	boolean inheritDoc = false;
	        String inheritDocFrom = null;
	        Object inheritdocraw = _readAndRemove(objectItemCopy, "inheritdoc");
	        if (inheritdocraw instanceof Boolean)
	        {
	            inheritDoc = inheritdocraw == Boolean.TRUE;
	        }
	        else if (inheritdocraw != null)
	        {
	        	// The name of the member to inherit the doc from
	        	inheritDoc = true;
	            
	            inheritDocFrom = (String) inheritdocraw;
	        }
	        String deprecatedMessage = (String) _readAndRemove(objectItemCopy, "deprecatedMessage");
	        String deprecatedVersion = (String) _readAndRemove(objectItemCopy, "deprecatedVersion");
	        boolean deprecated = _readAndRemove(objectItemCopy, "deprecated") == Boolean.TRUE;
	        String removedMessage = (String) _readAndRemove(objectItemCopy, "removedMessage");
	        String removedVersion = (String) _readAndRemove(objectItemCopy, "removedVersion");
	        boolean removed = _readAndRemove(objectItemCopy, "removed") == Boolean.TRUE;
	        boolean isLocalDocText = _readAndRemove(objectItemCopy, "localdoc") == Boolean.TRUE;
	        
	        VISIBILITY visibility = _createVisibility((String) _readAndRemove(objectItemCopy, "access"));
	        boolean isInheritableStatic = _readAndRemove(objectItemCopy, "inheritable") == Boolean.TRUE;
	        boolean hide = _readAndRemove(objectItemCopy, "hide") == Boolean.TRUE;
	        boolean toIgnore = _readAndRemove(objectItemCopy, "ignore") == Boolean.TRUE;
            boolean accessor = _readAndRemove(objectItemCopy, "accessor") == Boolean.TRUE;
            boolean changeEvent = _readAndRemove(objectItemCopy, "evented") == Boolean.TRUE;
            // Both spellings "optional" and "Optional" are accepted as the optional flag.
            boolean isOptional = _readAndRemove(objectItemCopy, "optional") == Boolean.TRUE || _readAndRemove(objectItemCopy, "Optional") == Boolean.TRUE;
	        boolean isRequired = _readAndRemove(objectItemCopy, "required") == Boolean.TRUE;
	        boolean isReadonly = _readAndRemove(objectItemCopy, "readonly") == Boolean.TRUE;
	        boolean isValueLocaleDependant = _readAndRemove(objectItemCopy, "locale") == Boolean.TRUE;
	        Map<String, String> sources = _createSources((Map<String, Object>) _readAndRemove(objectItemCopy, "src"));
            String value = (String) _readAndRemove(objectItemCopy, "value");
	        	        
	        // Nested items become sub-fields in input order, keyed by name; items of another type
	        // come back null and are skipped.
	        Map<String, FieldDoc> subFields = new LinkedHashMap<>();
	        List<Map<String, Object>> subItems = (List<Map<String, Object>>) _readAndRemove(objectItemCopy, "items");
	        if (subItems != null)
	        {
	            for (Map<String, Object> oneObjectItem : subItems)
	            {
	                FieldDoc subField = _createProperty(owner, oneObjectItem, false, "param");
	                if (subField != null)
	                {
	                    subFields.put(subField.getName(), subField);
	                }
	            }
	        }
	        
	        boolean undocumented = _readAndRemove(objectItemCopy, "undocumented") == Boolean.TRUE;
	        
	        // These keys are discarded only so that they don't count as unhandled.
	        _readAndRemove(objectItemCopy, "controllable");
	        _readAndRemove(objectItemCopy, "disable");
	        _readAndRemove(objectItemCopy, "bindable");
	        
	        // The field is built before the leftover-key check, so the undocumented warning below
	        // can be logged even for an item that then fails.
	        JSFieldDoc jsfielddoc = new JSFieldDoc(name, type, anchorType, visibility, 
	                isInheritableStatic, isStatic, isReadonly, hide, 
	                toIgnore, accessor, changeEvent, 
	                isOptional, isRequired, value, isValueLocaleDependant, sources, 
	                text, since, isLocalDocText,  
	                inheritDoc, inheritDocFrom, deprecated, deprecatedMessage, deprecatedVersion, 
	                removed, removedMessage, removedVersion,
	                subFields, owner, undocumented);
	        
	        if (undocumented)
	        {
	            Source source = jsfielddoc.getSources().get("undocumented");
                Logger.doWARN("Undocumented property #" + name, owner, source);
	        }
	        
	        // Any key not consumed above makes the item fail, and that failure is then wrapped by
	        // the catch below.
	        if (objectItemCopy.size() > 0)
	        {
	            throw new IllegalArgumentException("Unhandled keys: " + objectItemCopy.keySet());
	        }

	        return jsfielddoc;
    	}
    	catch (Exception e)
    	{
    		// The property name is added to the error so nested failures can be traced back
    		// through the chain.
    		throw new IllegalArgumentException("Fail on property '" + name + "'", e);
    	}
    }
    
@SuppressWarnings("unchecked")
    private EventDoc _createEvent(ObjectDoc owner, Map<String, Object> objectItem)
    {
		Map<String, Object> objectItemCopy = new LinkedHashMap<>(objectItem);
		
    	String name = (String) _readAndRemove(objectItemCopy, "name");
        try
        {
        	String dollarType = (String) _readAndRemove(objectItemCopy, "$type");
        	// Non-event items are logged and skipped by returning null.
        	if (!"event".equals(dollarType))
        	{
        		Logger.doWARN("Type " + dollarType + " is not an event for '" + name + "'", owner, null);
        		return null;
        	}
	        
	        String text = (String) _readAndRemove(objectItemCopy, "text");
	    	String since = (String) _readAndRemove(objectItemCopy, "since");
            boolean inheritDoc = false;
            String inheritDocFrom = null;
            Object inheritdocraw = _readAndRemove(objectItemCopy, "inheritdoc");
            if (inheritdocraw instanceof Boolean)
            {
	            inheritDoc = inheritdocraw == Boolean.TRUE;
            }
            else if (inheritdocraw != null)
            {
            	// The name of the member to inherit the doc from
            	inheritDoc = true;
                
	            inheritDocFrom = (String) inheritdocraw;
            }
	        String deprecatedMessage = (String) _readAndRemove(objectItemCopy, "deprecatedMessage");
	        String deprecatedVersion = (String) _readAndRemove(objectItemCopy, "deprecatedVersion");
	        boolean deprecated = _readAndRemove(objectItemCopy, "deprecated") == Boolean.TRUE;
	        String removedMessage = (String) _readAndRemove(objectItemCopy, "removedMessage");
	        String removedVersion = (String) _readAndRemove(objectItemCopy, "removedVersion");
	        boolean removed = _readAndRemove(objectItemCopy, "removed") == Boolean.TRUE;
	        
	        VISIBILITY visibility = _createVisibility((String) _readAndRemove(objectItemCopy, "access"));
	        boolean isLocalDocText = _readAndRemove(objectItemCopy, "localdoc") == Boolean.TRUE;
	        boolean isPreventable = _readAndRemove(objectItemCopy, "preventable") == Boolean.TRUE;
	        boolean hide = _readAndRemove(objectItemCopy, "hide") == Boolean.TRUE;
	        boolean toIgnore = _readAndRemove(objectItemCopy, "ignore") == Boolean.TRUE;
	        Map<String, String> sources = _createSources((Map<String, Object>) _readAndRemove(objectItemCopy, "src"));
	            
	        Map<String, FieldDoc> subFields = new LinkedHashMap<>();
	        List<Map<String, Object>> subItems = (List<Map<String, Object>>) _readAndRemove(objectItemCopy, "items");
	        if (subItems != null)
	        {
	            for (Map<String, Object> oneObjectItem : subItems)
	            {
	                FieldDoc subField = _createProperty(owner, oneObjectItem, false, "param");
	                if (subField != null)
	                {
	                    subFields.put(subField.getName(), subField);
	                }
	            }
	        }
	        
	        JSEventDoc jseventdoc = new JSEventDoc(name, visibility, since, text,
	                deprecated, deprecatedMessage, deprecatedVersion, 
	                removed, removedMessage, removedVersion,
	                isPreventable, inheritDoc, inheritDocFrom, sources, 
	                owner, toIgnore, hide, isLocalDocText,
	                subFields);
        	
        	// "undocumented" is read after construction because the warning takes its location
        	// from the event's own sources.
        	if (_readAndRemove(objectItemCopy, "undocumented") == Boolean.TRUE)
        	{
        		Source source = jseventdoc.getSources().get("undocumented");
        		Logger.doWARN("Undocumented event #" + name, owner, source);
        	}
	        
	        // Leftover keys fail here as well, after any warning has already been logged.
	        if (objectItemCopy.size() > 0)
	        {
	            throw new IllegalArgumentException("Unhandled keys: " + objectItemCopy.keySet());
	        }

	        return jseventdoc;
    	}
        catch (Exception e)
        {
            throw new IllegalArgumentException("Fail on event '" + name + "'", e);
        }
    }
    
@SuppressWarnings("unchecked")
    private MethodDoc _createMethod(ObjectDoc owner, Map<String, Object> objectItem, boolean staticOnly)
    {
		Map<String, Object> objectItemCopy = new LinkedHashMap<>(objectItem);
		
    	String name = (String) _readAndRemove(objectItemCopy, "name");
        try
        {
        	String dollarType = (String) _readAndRemove(objectItemCopy, "$type");
        	if (!"method".equals(dollarType))
        	{
        		Logger.doWARN("Type " + dollarType + " is not a method for '" + name + "'", owner, null);
        		return null;
        	}
	        
	        boolean isStatic = _readAndRemove(objectItemCopy, "static") == Boolean.TRUE;
	        if (isStatic != staticOnly)
	        {
	            if (isStatic)
	            {
	                throw new IllegalArgumentException("Static method in non static part");
	            }
	            throw new IllegalArgumentException("Non static method in static part");
	        }
	        
	        String text = (String) _readAndRemove(objectItemCopy, "text");
	    	String since = (String) _readAndRemove(objectItemCopy, "since");
	        boolean isAbstract = _readAndRemove(objectItemCopy, "abstract") == Boolean.TRUE;
	        boolean inheritDoc = false;
	        String inheritDocFrom = null;
	        Object inheritdocraw = _readAndRemove(objectItemCopy, "inheritdoc");
	        if (inheritdocraw instanceof Boolean)
	        {
	            inheritDoc = inheritdocraw == Boolean.TRUE;
	        }
	        else if (inheritdocraw != null)
	        {
	        	// The name of the member to inherit the doc from
	        	inheritDoc = true;
	            
	            inheritDocFrom = (String) inheritdocraw;
	        }
	        String deprecatedMessage = (String) _readAndRemove(objectItemCopy, "deprecatedMessage");
	        String deprecatedVersion = (String) _readAndRemove(objectItemCopy, "deprecatedVersion");
	        boolean deprecated = _readAndRemove(objectItemCopy, "deprecated") == Boolean.TRUE;
	        String removedMessage = (String) _readAndRemove(objectItemCopy, "removedMessage");
	        String removedVersion = (String) _readAndRemove(objectItemCopy, "removedVersion");
	        boolean removed = _readAndRemove(objectItemCopy, "removed") == Boolean.TRUE;
	        boolean isLocalDocText = _readAndRemove(objectItemCopy, "localdoc") == Boolean.TRUE;
	        
	        // An item counts as a constructor either by its flag or by being named "constructor".
	        boolean isConstructor = _readAndRemove(objectItemCopy, "constructor") == Boolean.TRUE || "constructor".equals(name);
	        VISIBILITY visibility = _createVisibility((String) _readAndRemove(objectItemCopy, "access"));
	        // "fires" is a comma list of event names, empty when the key is missing.
	        Collection<String> firedEvents = Arrays.asList(StringUtils.split(StringUtils.defaultString((String) _readAndRemove(objectItemCopy, "fires")), ','));
	        boolean isInheritableStatic = _readAndRemove(objectItemCopy, "inheritable") == Boolean.TRUE;
	        boolean hide = _readAndRemove(objectItemCopy, "hide") == Boolean.TRUE;
	        boolean toIgnore = _readAndRemove(objectItemCopy, "ignore") == Boolean.TRUE;
	        boolean isChainable = _readAndRemove(objectItemCopy, "chainable") == Boolean.TRUE;
	        boolean isTemplate = _readAndRemove(objectItemCopy, "template") == Boolean.TRUE;
	        boolean isValueLocaleDependant = _readAndRemove(objectItemCopy, "locale") == Boolean.TRUE;
	        Map<String, String> sources = _createSources((Map<String, Object>) _readAndRemove(objectItemCopy, "src"));
	        
	        FieldDoc returnField = null;
	        Map<String, FieldDoc> subFields = new LinkedHashMap<>();
	        List<Map<String, Object>> subItems = (List<Map<String, Object>>) _readAndRemove(objectItemCopy, "items");
	        if (subItems != null)
	        {
	            for (Map<String, Object> oneObjectItem : subItems)
	            {
	                // The type is checked on the raw item, before _createProperty consumes it, to
	                // tell the return value apart from parameters.
	                if ("return".equals(oneObjectItem.get("$type")))
	                {
	                    if (returnField != null)
	                    {
	                        // A second return item fails the method, and the catch below wraps it
	                        // with the method name.
	                        throw new Exception("Multiple return type!");
	                    }
	                    // Built through _createProperty with $type "return", so an unnamed return
	                    // field gets the name "return".
	                    returnField = _createProperty(owner, oneObjectItem, false, "param");
	                }
	                else
	                {
	                    FieldDoc subField = _createProperty(owner, oneObjectItem, false, "param");
	                    if (subField != null)
	                    {
	                        subFields.put(subField.getName(), subField);
	                    }
	                }
	            }
	        }
	        
	        boolean undocumented = _readAndRemove(objectItemCopy, "undocumented") == Boolean.TRUE;
            // Discarded only so the key isn't reported as unhandled.
            _readAndRemove(objectItemCopy, "disable");
	        
	        JSMethodDoc jsmethoddoc = new JSMethodDoc(name, visibility, since, text, 
	                isConstructor, isAbstract, 
	                isStatic, isInheritableStatic, isChainable, isTemplate,  
	                deprecated, deprecatedMessage, deprecatedVersion, 
	                removed, removedMessage, removedVersion, 
	                inheritDoc, inheritDocFrom, sources, 
	                owner, toIgnore, hide, isLocalDocText,
	                firedEvents, subFields, returnField, isValueLocaleDependant, undocumented);

	        // Leftover keys fail the method even after its sub-fields were parsed without error.
	        if (objectItemCopy.size() > 0)
	        {
	            throw new IllegalArgumentException("Unhandled keys: " + objectItemCopy.keySet());
	        }
	        
	        return jsmethoddoc;
        }
        catch (Exception e)
        {
            // Wraps every failure, including checked ones such as the duplicate-return error, as
            // an IllegalArgumentException naming the method.
            throw new IllegalArgumentException("Fail on method '" + name + "'", e);
        }
    }
}
