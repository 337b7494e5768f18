/*
 * Turns a documentation model into JavaScript data and HTML fragments for a hash-routed
 * documentation browser. The model is a Root that holds ObjectDoc entries with their configs,
 * fields, methods and events. createIntroduction emits the global Docs object.
 * createCategoriesJSONTree and createSearchInfo then add the class list and search entries to it,
 * and createObjectContent builds one JSONP-style payload per object whose "html" property holds
 * the rendered page. Description text goes through Markdown rendering and then a link-rewriting
 * regex that resolves class and member references against the same Root. Subclasses supply routes,
 * CSS class names, labels and the map in which getUniqueOutterFilename records the page name given
 * to each source path.
 */
package org.daltalia.tools.doc.doc;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.daltalia.tools.doc.doc.classes.EventDoc;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.MethodDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc.Source;
import org.daltalia.tools.doc.doc.classes.Root;
import org.daltalia.tools.doc.doc.classes.Root.TYPE;
import org.daltalia.tools.doc.doc.classes.Root.VISIBILITY;
import org.daltalia.tools.doc.jsdoc.JSPrettyPrint;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.commonmark.Extension;
import org.commonmark.ext.autolink.AutolinkExtension;
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Abstract doc generator
 */
public abstract class AbstractGenerator
{
	private static final Pattern LINK = Pattern.compile("(?:\\{@link\\s([^ }]*)(?:\\s([^}]*))?\\})|((?:[A-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)*)?#[a-zA-Z0-9-_]+)|([A-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)*)");
	
	/**
	 * Parser and renderer are built from the same extension list, so tables, autolinks and
	 * strikethrough are both recognised when parsing and turned into HTML when rendering.
	 */
	private List<Extension> _mdextensions = Arrays.asList(TablesExtension.create(), AutolinkExtension.create(), StrikethroughExtension.create());
	private Parser _mdparser = Parser.builder().extensions(_mdextensions).build();
	private HtmlRenderer _mdrenderer = HtmlRenderer.builder().extensions(_mdextensions).build();

    /**
     * Create the javascript introduction
     * @return The javascript introduction
     */
	public String createIntroduction ()
	{
		// Emits a fixed script that keeps an existing window.Docs or else creates one. The new
		// object's data holds empty search, guide, video and example lists, a table of tag
		// signatures giving long and short labels per tag name, and the member-type sections for
		// configs, properties, methods, events and CSS items. The output of
		// createCategoriesJSONTree assigns to Docs.data and the output of createSearchInfo pushes
		// onto Docs.data.search, so this script has to run before theirs.
		return "Docs = window.Docs || { data: { search:[], guides:[], guideSearch: {}, videos:[], examples:[], tests: false, signatures: " +
		"[{\"long\":\"Ametys\",\"short\":\"Ame\",\"tagname\":\"ametys\"}," +
		"{\"long\":\"Automatic\",\"short\":\"auto\",\"tagname\":\"auto\"}," +
		"{\"long\":\"Callable\",\"short\":\"Call\",\"tagname\":\"callable\"}," +
		"{\"long\":\"Error\",\"short\":\"err\",\"tagname\":\"error\"}," +
		"{\"long\":\"Exception\",\"short\":\"exc\",\"tagname\":\"exception\"}," +
		"{\"long\":\"Locale\",\"short\":\"loc\",\"tagname\":\"locale\"}," +
		"{\"long\":\"Inner\",\"short\":\"inn\",\"tagname\":\"innerclass\"}," +
		"{\"long\":\"Interface\",\"short\":\"int\",\"tagname\":\"interface\"}," +
		"{\"long\":\"Package\",\"short\":\"pack\",\"tagname\":\"packagePrivate\"}," +
		"{\"long\":\"abstract\",\"short\":\"ABS\",\"tagname\":\"abstract\"}," +
		"{\"long\":\"chainable\",\"short\":\"&gt;\",\"tagname\":\"chainable\"}," +
		"{\"long\":\"deprecated\",\"short\":\"DEP\",\"tagname\":\"deprecated\"}," +
		"{\"long\":\"experimental\",\"short\":\"EXP\",\"tagname\":\"experimental\"}," +
		"{\"long\":\"&#9733;\",\"short\":\"&#9733;\",\"tagname\":\"new\"}," +
		"{\"long\":\"preventable\",\"short\":\"PREV\",\"tagname\":\"preventable\"}," +
		"{\"long\":\"private\",\"short\":\"PRI\",\"tagname\":\"private\"}," +
		"{\"long\":\"protected\",\"short\":\"PRO\",\"tagname\":\"protected\"}," +
		"{\"long\":\"readonly\",\"short\":\"R O\",\"tagname\":\"readonly\"}," +
		"{\"long\":\"removed\",\"short\":\"REM\",\"tagname\":\"removed\"}," +
		"{\"long\":\"required\",\"short\":\"REQ\",\"tagname\":\"required\"}," +
		"{\"long\":\"static\",\"short\":\"STA\",\"tagname\":\"static\"}," +
		"{\"long\":\"template\",\"short\":\"TMP\",\"tagname\":\"template\"}]," +
		" localStorageDb:\"docs\",showPrintButton:false,touchExamplesUi:false,source:true,commentsUrl:null,commentsDomain:null,message:\"\"," +
		"memberTypes: [" +
		"{\"title\":\"Config options\",\"toolbar_title\":\"Configs\",\"position\":1,\"icon\":\"tag/icons/cfg.png\",\"subsections\":[{\"title\":\"Required config options\",\"filter\":{\"required\":true}},{\"title\":\"Optional config options\",  \"filter\":{\"required\":false},\"default\":true}],\"name\":\"cfg\"}," +
		"{\"title\":\"Properties\",\"position\":2,\"icon\":\"tag/icons/property.png\",\"subsections\":[{\"title\":\"Instance properties\",\"filter\":{\"static\":false},\"default\":true},{\"title\":\"Static properties\",\"filter\":{\"static\":true}}],\"name\":\"property\"}," +
		"{\"title\":\"Methods\",\"position\":3,\"icon\":\"tag/icons/method.png\",\"subsections\":[{\"title\":\"Instance methods\",\"filter\":{\"static\":false},\"default\":true},{\"title\":\"Static methods\",\"filter\":{\"static\":true}}],\"name\":\"method\"}," +
		"{\"title\":\"Events\",\"position\":4,\"icon\":\"tag/icons/event.png\",\"name\":\"event\"}," +
		"{\"title\":\"CSS Variables\",\"toolbar_title\":\"CSS Vars\",\"position\":5,\"icon\":\"tag/icons/css_var.png\",\"name\":\"css_var\"}," +
		"{\"title\":\"CSS Mixins\",\"position\":6,\"icon\":\"tag/icons/css_mixin.png\",\"name\":\"css_mixin\"}]," +
		"}" +
		" };\n";
	}

    /**
     * Create the JSON tree for class elements
     * @param name And its name
     * @param root And its namespace
     * @return The JSON tree for class elements
     */
	public String createCategoriesJSONTree (String name, Root root)
	{
		// Three separator comment lines come before the assignment "Docs.data.<name> = [", so the
		// result is a standalone statement that replaces any earlier list stored under that name.
		StringBuffer sb = new StringBuffer("/* -------------------------------------------------------------- */\n" + 
				"/* -------------------------------------------------------------- */\n" + 
				"/* -------------------------------------------------------------- */\n" + 
				"Docs.data." + name + " = [");
		// The first flag puts ", " only between entries, so there is no leading or trailing comma;
		// an empty Root gives "Docs.data.<name> = [" followed by "\n];".
		boolean first = true;
		for (ObjectDoc object : root.getObjects().values())
		{
			if (!first)
			{
				sb.append(", ");
			}
			first = false;
			// Each entry is one JSON object with the qualified name, an "extends" key only when a
			// super object exists, the qualified names of the direct interfaces, the private
			// marker and the icon, in the iteration order of root.getObjects().
			sb.append("\n\t{\"name\":\"" + object.getQualifiedName() + "\",");
			if (object.getSuperObject() != null)
			{
				sb.append("\"extends\": \"" + object.getSuperObject().getQualifiedName() + "\",");
			}
			boolean firstInterface = true;
			sb.append("\"implements\": [");
			for (ObjectDoc interfaceDoc : object.getInterfaces())
			{
				if (!firstInterface)
				{
					sb.append(", ");
				}
				firstInterface = false;
				sb.append("\"" + interfaceDoc.getQualifiedName() + "\"");
			}
			sb.append("],");
			// "private" is true for private and package-private objects and null for any other
			// visibility; it is never false.
			sb.append("\"private\": " + ((object.getVisibility() != VISIBILITY.PRIVATE && object.getVisibility() != VISIBILITY.PACKAGE_PRIVATE) ? "null" : "true") + ",");
			sb.append("\"icon\": \"" + object.getIcon() + "\"}");
		}
		sb.append("\n];\n");
		return sb.toString();
	}
	
    /**
     * Create the search information
     * @param name The name
     * @param root The namespace
     * @return the search information
     */
	public String createSearchInfo (String name, Root root)
	{
		StringBuffer sb = new StringBuffer("/* -------------------------------------------------------------- */\n" + 
				"/* -------------------------------------------------------------- */\n" + 
				"/* -------------------------------------------------------------- */\n" +
				"");
		// Each object adds its own block from _createSearchInfo, in the iteration order of
		// root.getObjects(); an empty Root returns only the separator lines.
		for (ObjectDoc objectDoc : root.getObjects().values())
		{
			String info = _createSearchInfo(objectDoc);
			sb.append(info);
		}
		return sb.toString();
	}

	/**
	 * Builds every search entry for one object. The object's simple name gets sort 1, each
	 * alternative name sort 2, and each alias, written as "category: alias", sort 0; the
	 * alternative and alias entries use the "icon-class-redirect" icon. Then come configs,
	 * instance fields, static fields, constructors, methods, static methods and events, all with
	 * sort 3, each pointing at the "api" route plus its member anchor.
	 */
	private String _createSearchInfo(ObjectDoc objectDoc)
	{
		StringBuffer sb = new StringBuffer("");
		
		sb.append(__createSearchInfo(objectDoc, objectDoc.getName(), objectDoc.getQualifiedName(), 1, null));

		Collection<String> alternates = objectDoc.getAlternativeNames();
		// Alternative names may be null, so that loop is guarded. getAliases() is iterated without
		// a guard and must therefore return a map, possibly empty.
		if (alternates != null)
		{
			for (String alternate : alternates)
			{
				// The display name comes from alternativeNameToName(alternate) and the alternative
				// itself becomes fullName. The entry still links to the object's own qualified
				// name, because __createSearchInfo builds the url from objectDoc.
				sb.append(__createSearchInfo(objectDoc, objectDoc.alternativeNameToName(alternate), alternate, 2, "icon-class-redirect"));
			}
		}
		
		for (Entry<String, Collection<String>> aliasesByCategory: objectDoc.getAliases().entrySet())
		{
			for (String alias : aliasesByCategory.getValue())
			{
				// For example, category "widget" with alias "grid" gives the name "grid" and the
				// fullName "widget: grid".
				sb.append(__createSearchInfo(objectDoc, alias, aliasesByCategory.getKey() + ": " + alias, 0, "icon-class-redirect"));
			}
		}
		for (FieldDoc configDoc : objectDoc.getConfigs().values())
		{
			sb.append(__createSearchInfo(configDoc, objectDoc.getQualifiedName(), __getClassForConfig(), "api"));
		}
		
		for (FieldDoc fieldDoc : objectDoc.getFields().values())
		{
			sb.append(__createSearchInfo(fieldDoc, objectDoc.getQualifiedName(), __getClassForProperty(), "api"));
		}
		
		for (FieldDoc staticFieldDoc : objectDoc.getStaticFields().values())
		{
			sb.append(__createSearchInfo(staticFieldDoc, objectDoc.getQualifiedName(), __getClassForStaticProperty(), "api"));
		}
		
		// Constructors and both kinds of method share the method icon class. The method maps hold
		// a collection per name, so each overload gets its own entry, and all overloads share the
		// same name and fullName.
		for (MethodDoc constructorDoc : objectDoc.getConstructors())
		{
			sb.append(__createSearchInfo(constructorDoc, objectDoc.getQualifiedName(), __getClassForMethod(), "api"));
		}
		for (Collection<MethodDoc> methodDocs : objectDoc.getMethods().values())
		{
			for (MethodDoc methodDoc : methodDocs)
			{
				sb.append(__createSearchInfo(methodDoc, objectDoc.getQualifiedName(), __getClassForMethod(), "api"));
			}
		}
		for (Collection<MethodDoc> staticMethodDoc : objectDoc.getStaticMethods().values())
		{
			for (MethodDoc methodDoc : staticMethodDoc)
			{
				sb.append(__createSearchInfo(methodDoc, objectDoc.getQualifiedName(), __getClassForMethod(), "api"));
			}
		}
		for (EventDoc event : objectDoc.getEvents().values())
		{
			sb.append(__createSearchInfo(event, objectDoc.getQualifiedName(), __getClassForEvents(), "api"));
		}
		
		return sb.toString();
	}
	
	/**
	 * Writes one "Docs.data.search.push({...});" statement for an object-level entry. Exactly one
	 * of the four visibility flags is true when the visibility is one of those four constants.
	 * 'class' and 'interface' come straight from getType(). The name and fullName are set by the
	 * caller, while the url is always built from objectDoc.
	 */
	private String __createSearchInfo(ObjectDoc objectDoc, String name, String fullName, int sortOrder, String iconOverride)
	{
		StringBuffer sb = new StringBuffer("");
		
		sb.append("Docs.data.search.push({");
		sb.append("'name': '" + name + "',");
		sb.append("'fullName': '" + fullName + "',");
		sb.append("'icon': '" + (iconOverride != null ? iconOverride : objectDoc.getIcon()) + "',");
		sb.append("'meta': {");
			sb.append("'packagePrivate': " + (objectDoc.getVisibility() == VISIBILITY.PACKAGE_PRIVATE) + ",");
			sb.append("'private': " + (objectDoc.getVisibility() == VISIBILITY.PRIVATE) + ",");
			sb.append("'protected': " + (objectDoc.getVisibility() == VISIBILITY.PROTECTED) + ",");
			sb.append("'public': " + (objectDoc.getVisibility() == VISIBILITY.PUBLIC) + ",");
			sb.append("'final': " + objectDoc.isFinal() + ",");
			// 'abstract' is forced to false for interfaces even when isAbstract() reports true.
			sb.append("'abstract': " + (objectDoc.isAbstract() && objectDoc.getType() != TYPE.INTERFACE) + ",");
			sb.append("'class': " + (objectDoc.getType() == TYPE.CLASS) + ",");
			sb.append("'error': " + objectDoc.isError() + ",");
			sb.append("'exception': " + objectDoc.isException() + ",");
			sb.append("'interface': " + (objectDoc.getType() == TYPE.INTERFACE) + ",");
		sb.append("},");
		sb.append("'sort': " + sortOrder + ",");
		// For example, the qualified name "Foo.Bar" with __getAPIUrl() returning "api" gives the
		// url "#!/api/Foo.Bar".
		sb.append("'url': '#!/" + __getAPIUrl() + "/" + objectDoc.getQualifiedName() + "'");
		sb.append("});\n");
		
		return sb.toString();
	}
	
	/**
	 * Writes a field entry. Only the flags that apply are written, so a public, writable instance
	 * field gets an empty meta object. fullName is qualifier + "." + name, and the url joins the
	 * qualifier and getAnchorId() with '-', as in "#!/api/Foo.Bar-" followed by the anchor id.
	 */
	private String __createSearchInfo(FieldDoc fieldDoc, String qualifier, String icon, String url)
	{
		StringBuffer sb = new StringBuffer("");
		
		sb.append("Docs.data.search.push({");
		sb.append("'name': '" + fieldDoc.getName() + "',");
		sb.append("'fullName': '" + qualifier + "." + fieldDoc.getName() + "',");
		sb.append("'icon': '" + icon + "',");
		sb.append("'meta': {");
		if (fieldDoc.getVisibility() == VISIBILITY.PACKAGE_PRIVATE)
		{
			sb.append("'packagePrivate': true,"); 
		}
		if (fieldDoc.getVisibility() == VISIBILITY.PRIVATE)
		{
			sb.append("'private': true,"); 
		}
		if (fieldDoc.getVisibility() == VISIBILITY.PROTECTED)
		{
			sb.append("'protected': true,"); 
		}
		if (fieldDoc.isReadonly())
		{
			sb.append("'readonly': true,");
		}
		if (fieldDoc.isStatic())
		{
			sb.append("'static': true,");
		}			
		sb.append("},");
		sb.append("'sort': 3,");
		sb.append("'url': '#!/" + url + "/" + qualifier + "-" + fieldDoc.getAnchorId() + "'");
		sb.append("});\n");
		
		return sb.toString();
	}
	
	/**
	 * Has the same shape as the field entry but has no readonly flag; the static flag comes from
	 * isStatic().
	 */
	private String __createSearchInfo(MethodDoc methodDoc, String qualifier, String icon, String url)
	{
		StringBuffer sb = new StringBuffer("");
		
		sb.append("Docs.data.search.push({");
		sb.append("'name': '" + methodDoc.getName() + "',");
		sb.append("'fullName': '" + qualifier + "." + methodDoc.getName() + "',");
		sb.append("'icon': '" + icon + "',");
		sb.append("'meta': {");
		if (methodDoc.getVisibility() == VISIBILITY.PACKAGE_PRIVATE)
		{
			sb.append("'packagePrivate': true,"); 
		}
		if (methodDoc.getVisibility() == VISIBILITY.PRIVATE)
		{
			sb.append("'private': true,"); 
		}
		if (methodDoc.getVisibility() == VISIBILITY.PROTECTED)
		{
			sb.append("'protected': true,"); 
		}
		if (methodDoc.isStatic())
		{
			sb.append("'static': true,");
		}			
		sb.append("},");
		sb.append("'sort': 3,");
		sb.append("'url': '#!/" + url + "/" + qualifier + "-" + methodDoc.getAnchorId() + "'");
		sb.append("});\n");
		
		return sb.toString();
	}
	
	/**
	 * Events carry no meta flags at all; only the name, icon, sort and anchor url differ between
	 * event entries.
	 */
	private String __createSearchInfo(EventDoc eventDoc, String qualifier, String icon, String url)
	{
		StringBuffer sb = new StringBuffer("");
		
		sb.append("Docs.data.search.push({");
		sb.append("'name': '" + eventDoc.getName() + "',");
		sb.append("'fullName': '" + qualifier + "." + eventDoc.getName() + "',");
		sb.append("'icon': '" + icon + "',");
		sb.append("'meta': {");
		sb.append("},");
		sb.append("'sort': 3,");
		sb.append("'url': '#!/" + url + "/" + qualifier + "-" + eventDoc.getAnchorId() + "'");
		sb.append("});\n");
		
		return sb.toString();
	}
	
	/**
	 * Renders the Markdown text to HTML, then scans that HTML with LINK and replaces each match
	 * with the result of link(...). The scan runs on rendered HTML, so capitalised words in prose
	 * also match group 4. When no class of that name exists, link returns the word unchanged and
	 * logs nothing. Dollar signs are escaped because appendReplacement reads "$n" as a group
	 * reference.
	 */
	private String _transformText(ObjectDoc currentObject, String text, Source source)
	{
		StringBuffer sb = new StringBuffer();
		
		String out = _mdrenderer.render(_mdparser.parse(text));
		Matcher matcher = LINK.matcher(out);
		while (matcher.find())
		{
			matcher.appendReplacement(sb, link(currentObject, matcher, source).replace("$", "\\$"));
		}
		matcher.appendTail(sb);
		
		String mText = sb.toString();

		return mText;
	}
	
	/**
	 * Builds the plain-text summary. Each link is reduced to its label through linkLabel, with no
	 * Markdown rendering and no resolution. The text is then cut to 119 characters plus "..." when
	 * it is longer than 120, so a 150-character text becomes 122 characters and one of exactly 120
	 * is kept. Null input gives null.
	 */
	private String _shortText(String text)
	{
		if (text == null)
		{
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		
		Matcher matcher = LINK.matcher(text);
		while (matcher.find())
		{
			matcher.appendReplacement(sb, linkLabel(matcher).replace("$", "\\$"));
		}
		matcher.appendTail(sb);
		
		String mText = sb.toString();

		if (mText.length() > 120)
		{
			mText = mText.substring(0, 119) + "...";
		}
		
		// '&' and '<' are escaped after truncation, so the cut never splits an entity that the
		// escaping added.
		return mText.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
	}
	
	private String linkLabel(Matcher matchedLink)
	{
		if (matchedLink.group(1) != null)
		{
			return StringUtils.defaultString(StringUtils.removeStart(matchedLink.group(2), "#"), matchedLink.group(1));
		}
		else if (matchedLink.group(4) != null)
		{
			return matchedLink.group(4);
		}
		else
		{
			return matchedLink.group(3);
		}
	}
	
	/**
	 * Turns a member reference into an anchor suffix: '#' and '!' both become '-' and a leading
	 * '-' is added. So "method-run" becomes "-method-run" and "static!x" becomes "-static-x".
	 * Blank input gives "", so the link points at the class page itself.
	 */
	private String _memberToDestination(String member)
	{
		if (StringUtils.isNotBlank(member))
		{
			return "-" + member.replaceAll("#", "-").replaceAll("!", "-");
		}
		else
		{
			return "";
		}
	}
	
	/**
	 * Keeps the silent rule of link in one place, so a non-silent unresolved reference is reported
	 * through Logger with the current object and its source.
	 */
	private void _warnUnlessSilent(boolean silent, String text, ObjectDoc currentObject, Source source)
	{
		if (!silent)
		{
			Logger.doWARN(text, currentObject, source);
		}
	}
	
	/**
	 * Computes the linked text for the given {@link Matcher}.
	 * @param currentObject The current {@link ObjectDoc} that is evaluated
	 * @param matchedLink The current link previously matched by the regular expression
	 * @return A string replacing the current matched link with the formalized version of the link.
     * @param source The source file that contains the link
	 */	
	private String link(ObjectDoc currentObject, Matcher matchedLink, Source source)
	{
		String classDestination = "";
		String memberDestination = "";
		// silent starts true and is cleared only for explicit references: any {@link} tag and any
		// Class#member match. Bare class-like words stay silent because ordinary capitalised prose
		// matches them too.
		boolean silent = true;
		
		if (matchedLink.group(1) != null) // JSDuck style links
		{
			silent = false;
			String dest = matchedLink.group(1);
			// The target is split at its first '#'. A target with no class part, such as "#run",
			// resolves against the current object's qualified name.
			classDestination = StringUtils.defaultIfBlank(StringUtils.substringBefore(dest, "#"), currentObject.getQualifiedName());
			
			String member = StringUtils.substringAfter(dest, "#");
			memberDestination = _memberToDestination(member);
		}
		else if (matchedLink.group(4) != null) // class only name
		{
			classDestination = matchedLink.group(4);
		}
		else
		{
			String dest = matchedLink.group(3);
			classDestination = StringUtils.defaultIfBlank(StringUtils.substringBefore(dest, "#"), currentObject.getQualifiedName());
			
			String member = StringUtils.substringAfter(dest, "#");
			memberDestination = _memberToDestination(member);
			// The regex needs at least one character after '#' in group 3, so member is never
			// blank here and silent ends up false.
			silent = StringUtils.isBlank(member);
		}

		
		// When the class is unknown, only the label text is returned, with a warning unless
		// silent.
		ObjectDoc linkedObject = currentObject.getRoot().getObject(classDestination);
		if (linkedObject == null)
		{
            _warnUnlessSilent(silent, "Cannot link to unknown class " + classDestination, currentObject, source);
			return linkLabel(matchedLink);
		}

		if (StringUtils.isNotBlank(memberDestination))
		{
			boolean failed = false;
			
			// An explicit kind prefix is checked against that kind's inherited map only; for
			// example "-cfg-width" looks up "width" in getConfigsWithInherit(). startsWith
			// compares from the first character, so "-static-method-run" is not caught by the
			// "-method-" test.
			if (StringUtils.startsWith(memberDestination, "-cfg-"))
			{
				failed = linkedObject.getConfigsWithInherit().get(StringUtils.substringAfter(memberDestination, "-cfg-")) == null;
			}
			else if (StringUtils.startsWith(memberDestination, "-property-"))
			{
				failed = linkedObject.getFieldsWithInherit().get(StringUtils.substringAfter(memberDestination, "-property-")) == null;
			}
			else if (StringUtils.startsWith(memberDestination, "-static-property-"))
			{
				failed = linkedObject.getStaticFieldsWithInherit().get(StringUtils.substringAfter(memberDestination, "-static-property-")) == null;
			}
			else if (StringUtils.startsWith(memberDestination, "-event-"))
			{
				failed = linkedObject.getEventsWithInherit().get(StringUtils.substringAfter(memberDestination, "-event-")) == null;
			}
			else if (StringUtils.startsWith(memberDestination, "-method-"))
			{
				failed = linkedObject.getMethodsWithInherit().get(StringUtils.substringAfter(memberDestination, "-method-")) == null;
			}
			else if (StringUtils.startsWith(memberDestination, "-static-method-"))
			{
				failed = linkedObject.getStaticMethodsWithInherit().get(StringUtils.substringAfter(memberDestination, "-static-method-")) == null;
			}
			else
			{
				// Without a known prefix, the name after the leading '-' is looked up in every
				// inherited map. Each hit adds its prefix and each miss adds "", which the set
				// keeps once and then removes. The LinkedHashSet keeps the order method, static
				// method, property, static property, config, event, and _autoLink relies on that
				// order. For example, "#run" found only among methods gives {"-method"} and the
				// destination "-method-run".
				String endOfMemberDestination = StringUtils.substringAfter(memberDestination, "-");
				// if no prefix found on the link, try to infer it
				Set<String> prefix = new LinkedHashSet<>();
				
				prefix.add(linkedObject.getMethodsWithInherit().get(endOfMemberDestination) != null ? "-method" : "");
				prefix.add(linkedObject.getStaticMethodsWithInherit().get(endOfMemberDestination) != null ? "-static-method" : "");
				prefix.add(linkedObject.getFieldsWithInherit().get(endOfMemberDestination) != null ? "-property" : "");
				prefix.add(linkedObject.getStaticFieldsWithInherit().get(endOfMemberDestination) != null ? "-static-property" : "");
				prefix.add(linkedObject.getConfigsWithInherit().get(endOfMemberDestination) != null ? "-cfg" : "");
				prefix.add(linkedObject.getEventsWithInherit().get(endOfMemberDestination) != null ? "-event" : "");
				prefix.remove("");
				
				// The name exists in no kind, so the link counts as failed.
				if (prefix.size() < 1)
				{
					failed = true;
				}
				else
				{
				
					memberDestination = _autoLink (currentObject, source, classDestination, memberDestination, prefix);
				}
			}
			
			// A failed member link returns only the label text, like an unknown class does.
			if (failed)
			{
                _warnUnlessSilent(silent, "Cannot link to unknown member " + classDestination + memberDestination, currentObject, source);
				return linkLabel(matchedLink);
			}
		}
		// For example, class "Foo.Bar", member "-method-run" and the route "api" give the href
		// "#!/api/Foo.Bar-method-run"; the label comes from linkLabel.
		return "<a href='#!/" + __getAPIUrl() + "/" + classDestination + memberDestination + "'>" + linkLabel(matchedLink) + "</a>";
	}

	/**
	 * Takes the first prefix in the insertion order set by link, so methods win over static
	 * methods, properties, static properties, configs and events. When more than one kind matches,
	 * a warning lists every candidate, whatever the link's silent flag. The result is that prefix
	 * followed by the original suffix, for example "-method" + "-run".
	 */
	private String _autoLink(ObjectDoc currentObject, Source source, String classDestination, String memberDestination, Set<String> prefix)
	{
		if (prefix.size() > 1)
		{
			Logger.doWARN("Ambiguous link to " + classDestination + memberDestination + " could be one of {" + StringUtils.join(prefix, ", ") + "}", currentObject, source);
		}
		return prefix.iterator().next() + memberDestination;
	}
	
    /**
     * Create the full JSON tree
     * @param objectDoc The class
     * @return The JavaScript content for the class
     */
	public String createObjectContent (ObjectDoc objectDoc) throws Exception
	{
		// The output is a single call whose function name is the qualified name with every dot
		// turned into an underscore, so "Foo.Bar" gives "Foo_Bar", wrapping one JSON-like object
		// with the class data. Jackson's writeValueAsString can throw, which is why the method
		// declares Exception.
		StringBuffer sb = new StringBuffer("");
		
		sb.append("Ext.data.JsonP.");
		
		sb.append(objectDoc.getQualifiedName().replaceAll("\\.", "_"));
		sb.append("({\n");
			sb.append("	\"tagname\":\"class\",\n");
			sb.append("	\"name\":\"" + objectDoc.getQualifiedName() + "\",\n");
			sb.append("	\"id\":\"class-" + objectDoc.getQualifiedName() + "\",\n");
			if (objectDoc.getSuperObject() != null)
			{
				sb.append("	\"extends\":\"" + objectDoc.getSuperObject().getQualifiedName() + "\",\n");
			}
			
			sb.append("	\"packagePrivate\": " + (objectDoc.getVisibility() == VISIBILITY.PACKAGE_PRIVATE) + ",\n");
			sb.append("	\"private\": " + (objectDoc.getVisibility() == VISIBILITY.PRIVATE) + ",\n");
			sb.append("	\"protected\": " + (objectDoc.getVisibility() == VISIBILITY.PROTECTED) + ",\n");	
			sb.append("	\"public\": " + (objectDoc.getVisibility() == VISIBILITY.PUBLIC) + ",\n");	
			sb.append("	\"final\": " + objectDoc.isFinal() + ",\n");
			sb.append("	\"abstract\": " + (objectDoc.isAbstract() && objectDoc.getType() != TYPE.INTERFACE) + ",\n");
			sb.append("	\"class\": " + (objectDoc.getType() == TYPE.CLASS) + ",\n");
			sb.append("	\"error\": " + objectDoc.isError() + ",\n");
			sb.append("	\"exception\": " + objectDoc.isException() + ",\n");
			sb.append("	\"interface\": " + (objectDoc.getType() == TYPE.INTERFACE) + ",\n");
			
			// Collections are serialised with Jackson, so names are quoted and escaped as JSON.
			// Each one is gathered through Collectors.toSet(), so no order is kept and duplicates
			// collapse. "mixins" holds the direct interfaces and "parentMixins" holds all of them.
			sb.append(_addFiles(objectDoc));
			
			sb.append(_addJSONProperty("aliases", new ObjectMapper().writeValueAsString(objectDoc.getAliases())));
			sb.append(_addJSONProperty("alternateClassNames", new ObjectMapper().writeValueAsString(objectDoc.getAlternativeNames())));
			sb.append(_addJSONProperty("mixins", new ObjectMapper().writeValueAsString(objectDoc.getInterfaces().stream().map(od -> od.getQualifiedName()).collect(Collectors.toSet()))));
			sb.append(_addJSONProperty("requires", new ObjectMapper().writeValueAsString(objectDoc.getRequires().stream().map(od -> od.getQualifiedName()).collect(Collectors.toSet()))));
			sb.append(_addJSONProperty("uses", new ObjectMapper().writeValueAsString(objectDoc.getWeakRequires().stream().map(od -> od.getQualifiedName()).collect(Collectors.toSet()))));
			
			sb.append("	\"id\": \"class-" + objectDoc.getQualifiedName() + "\",\n");
			// short_doc is escaped by hand: backslashes first, then quotes, then newlines. Doing
			// backslashes later would double the backslashes just added before quotes. For
			// example, a"b becomes a\"b.
			String text = _shortText(objectDoc.getText());
			if (text != null)
			{
				sb.append("	\"short_doc\": \"" + text.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n") + "\",\n");
			}
			// The text from additionnalJSON() is inserted verbatim between two comma-terminated
			// properties, so it must be either empty or a list of properties that ends with a
			// comma.
			sb.append(_addJSONProperty("members", new ObjectMapper().writeValueAsString(objectDoc.getMembersAsJson())));
			
			sb.append(objectDoc.additionnalJSON());
			
			sb.append(_addJSONProperty("superClasses", new ObjectMapper().writeValueAsString(objectDoc.getSuperObjects().stream().map(ObjectDoc::getQualifiedName).collect(Collectors.toSet()))));
			sb.append(_addJSONProperty("subclasses", new ObjectMapper().writeValueAsString(objectDoc.getSubClasses().stream().map(od -> od.getQualifiedName()).collect(Collectors.toSet()))));
			sb.append(_addJSONProperty("parentMixins", new ObjectMapper().writeValueAsString(objectDoc.getAllInterfaces().stream().map(ObjectDoc::getQualifiedName).collect(Collectors.toSet()))));
			sb.append(_addJSONProperty("mixedInto", new ObjectMapper().writeValueAsString(objectDoc.getImplementingClasses().stream().map(od -> od.getQualifiedName()).collect(Collectors.toSet()))));
			
			// meta repeats the visibility and kind flags. Its last flag has no trailing comma, and
			// the closing "}," leaves room for the "html" property that follows.
			sb.append("	\"meta\": {\n");
            sb.append("		\"packagePrivate\": " + (objectDoc.getVisibility() == VISIBILITY.PACKAGE_PRIVATE) + ",\n");
            sb.append("		\"private\": " + (objectDoc.getVisibility() == VISIBILITY.PRIVATE) + ",\n");
            sb.append("		\"protected\": " + (objectDoc.getVisibility() == VISIBILITY.PROTECTED) + ",\n");  
            sb.append("		\"public\": " + (objectDoc.getVisibility() == VISIBILITY.PUBLIC) + ",\n");   
			sb.append("		\"final\": " + objectDoc.isFinal() + ",\n");
			sb.append("		\"abstract\": " + (objectDoc.isAbstract() && objectDoc.getType() != TYPE.INTERFACE) + ",\n");
			sb.append("		\"class\": " + (objectDoc.getType() == TYPE.CLASS) + ",\n");
			sb.append("		\"error\": " + objectDoc.isError() + ",\n");
			sb.append("		\"exception\": " + objectDoc.isException() + ",\n");
			sb.append("		\"interface\": " + (objectDoc.getType() == TYPE.INTERFACE) + "\n");
	        sb.append("	},\n");
			// _addHTML writes no trailing comma, so "html" has to stay the last property before
			// the closing "});".
			sb.append(_addHTML(objectDoc));
		sb.append("});");
		
		return sb.toString();
	}

	/**
	 * Builds the "files" array. Each source path becomes a filename, the text after its last '/',
	 * which is empty when the path has no '/', and an href from _getURL. The first flag puts ", "
	 * only between entries.
	 */
	private String _addFiles (ObjectDoc objectDoc)
	{
		StringBuffer sb = new StringBuffer("");
		sb.append("	\"files\": [");
		boolean first = true;
		for (String sourceFile : objectDoc.getSourceFiles())
		{
			if (!first)
			{
				sb.append(", ");
			}
			sb.append("{\n");
			sb.append("			\"filename\": \"" + StringUtils.substringAfterLast(sourceFile, "/") + "\",\n");
			sb.append("			\"href\": \"" + _getURL(objectDoc, sourceFile) + "\"\n");
			sb.append("		}");
			first = false;
		}
		sb.append("\n	],\n");
		return sb.toString();
	}
	
	/**
	 * Writes one indented line of the form "name": json followed by a comma; the trailing comma
	 * means a property written this way cannot be the last one in an object.
	 */
	private String _addJSONProperty(String name, String json)
	{
		StringBuffer sb = new StringBuffer("");
		sb.append("	\"" + name + "\": ");
		sb.append(json);
		sb.append(",\n");
		return sb.toString();
	}
	
	/**
	 * Get a unique filename relative to a given filename. 
	 * @param filename A name to differentiate
	 * @param generator The generator holding the already attributed file names
	 * @return The resulting unique filename (might be the same as filename)
	 */
	public static String getUniqueOutterFilename(String filename, AbstractGenerator generator)
	{
		// Derives a page name from the path by taking the text after the last '/', dropping the
		// last extension and adding ".html". When another path already holds that name, "-2", "-3"
		// and so on are tried until a free name is found. For example, "src/a/Grid.js" gives
		// "Grid.html", and if that name is taken, "src/b/Grid.js" gives "Grid-2.html".
		Function<String, String> computeName = new Function<String, String>() {

			@Override
			public String apply(String fname)
			{
				String shortName = StringUtils.substringAfterLast(fname, "/");
				shortName = StringUtils.substringBeforeLast(shortName, ".");
				
				int index = 0;
				String proposedFileName;
				do
				{
					index++;
					proposedFileName = shortName + (index == 1 ? "" : ("-" + index)) + ".html";
				}
				while (generator.getAttributedFileNames().values().contains(proposedFileName));
				
				return proposedFileName;
			}
			
		};
		
		// computeIfAbsent stores the result under the full path, so a later call for the same path
		// returns the same name without searching again. For that to work,
		// getAttributedFileNames() must return one mutable map, the same instance on every call.
		return generator.getAttributedFileNames().computeIfAbsent(filename, computeName);
	}
	
	/**
	 * Get the map of file_names -> link to instance
     * @return The map of file_names to link to instance
	 */
	protected abstract Map<String, String> getAttributedFileNames();

	/**
	 * Generate the HTML source files of all the documented objects
	 * @param root The namespace
	 * @param destFolder The destination folder
	 * @throws IOException If an error occurs while writing the files
	 */
	public void generateSourceFiles(Root root, File destFolder) throws IOException
	{
		// Inverts the model into a map from source path to the objects found in it, using
		// getAllSourceFiles(). An object listed under several paths appears in each of their sets,
		// and the HashSet drops duplicates within one set.
		Map<String, Set<ObjectDoc>> filesAndObjects = new HashMap<>();
		for (ObjectDoc objectDoc : root.getObjects().values())
		{
			for (String file : objectDoc.getAllSourceFiles())
			{
				filesAndObjects.computeIfAbsent(file, f -> new HashSet<>()).add(objectDoc);
			}
		}
		
		// JSPrettyPrint is called once for each distinct path, in HashMap order, with that path's
		// objects, the destination folder and this generator.
		for (Entry<String, Set<ObjectDoc>> entry : filesAndObjects.entrySet())
		{
			JSPrettyPrint.objectDocToHTMLFiles(entry.getKey(), entry.getValue(), destFolder, this);
		}
	}

	/**
	 * The href target is the unique page name, then '#', then the object's anchor id, for example
	 * "Grid.html#" followed by getAnchorId().
	 */
	private String _getURL(ObjectDoc objectDoc, String sourceFile)
	{
		return getUniqueOutterFilename(sourceFile, this) + "#" + objectDoc.getAnchorId();
	}
	
	/**
	 * Wraps the hierarchy, description and member HTML in one div and stores it as a JSON string
	 * value. Each part is escaped in the same order as short_doc. The wrapping div tags contain
	 * none of those characters, so they are appended as they are.
	 */
	private String _addHTML(ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();

		sb.append ("	\"html\": \"<div>");
		sb.append(_addHTMLHierarchy (object).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n"));
		sb.append(_addHTMLDocContents (object).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n"));
		sb.append(_addHTMLMembers (object).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"").replaceAll("\n", "\\\\n"));
		sb.append("</div>\"\n");
	
		return sb.toString();
	}

	/**
	 * Sections come in a fixed order: configs and properties, then methods, then events. Each
	 * helper returns "" when it has nothing to show.
	 */
	private String _addHTMLMembers (ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<div class='members'>");
		sb.append(_addHTMLMembersFields (object));
		sb.append(_addHTMLMembersMethods (object));
		sb.append(_addHTMLMembersEvents (object));

		sb.append("</div>");
	
		return sb.toString();
	}

	private String _addHTMLMembersEvents (ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();

		// Inherited events are listed in the map's own order; unlike fields and methods, they are
		// not sorted.
		Collection<EventDoc> events = object.getEventsWithInherit().values();

		if (events.size() > 0)
		{
			sb.append("<div class='members-section'>");
			sb.append("<div class='definedBy'>Defined By</div>");
			sb.append("<h3 class='members-title " + __getClassForEvents() + "'>" + __getLabelEvents() + "</h3>");
			sb.append("<div class='subsection'>");
			sb.append(_handleEvents(object, events, "event-"));
			sb.append("</div>");
			sb.append("</div>");
		}
		
		return sb.toString();
	}

	/**
	 * Writes one member block per event. The id is idPrefix + name with every '$' replaced by
	 * "S-", so "$change" gives "event-S-change". The "defined in" link points at the event's
	 * owner, which may be an ancestor of the page's object.
	 */
	private String _handleEvents (ObjectDoc object,	Collection<EventDoc> events, String idPrefix)
	{
		StringBuffer sb = new StringBuffer();

		for (EventDoc event : events)
		{
			ObjectDoc fClass = event.owner();
			sb.append  ("<div id='" + idPrefix + event.getName().replaceAll("\\$", "S-") + "' class='member'>");
			sb.append 	("<a href='#' class='side expandable'>");
			sb.append 		("<span>&nbsp;</span>");
			sb.append 	("</a>");
			sb.append 	("<div class='title'>");
			sb.append 		("<div class='meta'>");
			sb.append 			(_link2Class(fClass, "defined-in"));
			sb.append 			("<br/>");
			// __getSourceUrl returns "#" when the owner is undocumented or has no source, and in
			// that case the view-source link is left out.
			String src = __getSourceUrl (event.getSources(), fClass);
			if (! "#".equals(src))
			{
				sb.append 		("<a href='" + src + "-" + event.getAnchorId() + "' target='_blank' class='view-source'>view source</a>");
			}
			sb.append 		("</div>");
			sb.append 		(_link2Class(object, event, "name expandable"));
			sb.append ("&#160;(");
			boolean fParam = true;
			// A null parameter map gives "()" with no span, while an empty map gives an empty span
			// inside the parentheses.
			if (event.getParamFields() != null)
			{
				sb.append ("<span class='pre'>");
				for (FieldDoc param : event.getParamFields().values())
				{
					if (!fParam)
					{
						sb.append (",&#160;");
					}
					sb.append(param.getName());
					fParam = false;
				}
				sb.append ("</span>");
			}
			sb.append (")");
			// Events show only visibility in their signature; static, final, readonly and required
			// are passed as false.
			sb.append (_signature(event.getVisibility(), false, false, false, false));
			sb.append 		("</div>");
			sb.append 		("<div class='description'>");
			String text = event.getText();
			if (StringUtils.isNotBlank(text))
			{
				sb.append ("<div class='short'>" + _shortText(text) + "</div>");
			}
			sb.append ("<div class='long'>");
			if (StringUtils.isNotBlank(text))
			{
				// The long text is transformed with the event's owner as context, so a "#member"
				// reference resolves against the class that declares the event.
				sb.append ("<p>" + _transformText(event.owner(), text, event.getSources().get("text")) + "</p>");
			}
			// Events have no return field, so only the parameter list is rendered, and only when
			// parameters exist.
			sb.append (_addParams (event.getParamFields(), null, __getLabelMethodParams(), event.getSources().get("text")));
			sb.append (			"</div>");
			sb.append 		("</div>");
			sb.append 	("</div>");
		}
		
		return sb.toString();
	}

	/**
	 * Renders a parameter list followed by an optional return block. Parameters with sub-fields
	 * call this method again, so nested objects become nested lists, each level headed by
	 * __getLabelMethodParams(). A null or empty map skips the list. The return block is skipped
	 * when the return field is null or its type is "void".
	 */
	private String _addParams(Map<String, FieldDoc> fields, FieldDoc returnField, String label, Source source)
	{
		StringBuffer sb = new StringBuffer();
		
		if (fields != null && fields.size() > 0)
		{
			sb.append ("<h3 class='pa'>" + label + "</h3>");
			sb.append ("<ul>");
			
			for (FieldDoc param : fields.values())
			{
				sb.append    ("<li>");
				sb.append        ("<span class='pre'>" + param.getName() + "</span>");
				sb.append ("&#160;:&#160;");
				// Types are resolved against the parameter owner's Root, so known class names
				// become links.
				sb.append        (_typeToString(param.getType(), param.owner().getRoot()));
				if (param.isOptional())
				{
					sb.append        ("&#160;(optional)");
				}
				String ptext = param.getText();
				// The sub-desc div appears only when there is text or at least one sub-field,
				// which keeps simple parameters on one line.
				if (StringUtils.isNotBlank(ptext) || (param.getSubFields() != null && param.getSubFields().size() > 0))
				{
					sb.append        ("<div class='sub-desc'>");
					if (StringUtils.isNotBlank(ptext))
					{
						sb.append            ("<p>" + _transformText(param.owner(), ptext, source) + "</p>");
					}
					sb.append (_addParams(param.getSubFields(), param.getReturnSubField(), __getLabelMethodParams(), source));
					sb.append        ("</div>");
				}
				
				sb.append    ("</li>");
			}
			
			sb.append ("</ul>");
		}
		if (returnField != null && !"void".equals(returnField.getType()))
		{
			sb.append    ("<h3 class='pa'>" + __getLabelMethodReturns() + "</h3>");
			sb.append        ("<ul>");
			sb.append    ("<li>");
			sb.append        ("<span class='pre'>");
			sb.append (_typeToString(returnField.getType(), returnField.owner().getRoot()));
			sb.append        ("</span>");
			String ptext = returnField.getText();
			if (StringUtils.isNotBlank(ptext) || (returnField.getSubFields() != null && returnField.getSubFields().size() > 0))
			{
				sb.append         ("<div class='sub-desc'>");
				if (StringUtils.isNotBlank(ptext))
				{
					sb.append            ("<p>" + _transformText(returnField.owner(), ptext, returnField.getSources().get("text")) + "</p>");
				}
				sb.append (_addParams(returnField.getSubFields(), returnField.getReturnSubField(), __getLabelMethodParams(), returnField.getSources().get("text")));
				sb.append        ("</div>");
			}
			
			sb.append    ("</li>");	
			sb.append        ("</ul>");
		}
		
		return sb.toString();
	}
	
	private String _addHTMLMembersMethods (ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();

		Collection<MethodDoc> constructors = object.getConstructors();
		// The method maps hold a collection per name (overloads), which is flattened and then
		// sorted by name. Collections.sort is stable, so overloads keep their relative order.
		// Constructors keep the order of getConstructors().
		Collection<MethodDoc> methods = _sortMethods(object.getMethodsWithInherit().values().stream().flatMap(Collection::stream).collect(Collectors.toList()));
		Collection<MethodDoc> staticMethods = _sortMethods(object.getStaticMethodsWithInherit().values().stream().flatMap(Collection::stream).collect(Collectors.toList()));

		// The whole methods section, heading included, is left out when there are no constructors,
		// methods or static methods.
		if (constructors.size() + methods.size() + staticMethods.size() > 0)
		{
			sb.append("<div class='members-section'>");
			sb.append("<h3 class='members-title " + __getClassForMethod() + "'>" + __getLabelMethods() + "</h3>");
			sb.append("<div class='subsection'>");
			sb.append("<div class='definedBy'>Defined By</div>");
			
			if (constructors.size() > 0)
			{
				sb.append("<h4 class='members-subtitle'>" + __getLabelConstructors() + "</h3>");
				sb.append(_handleMethods (object, constructors));
			}
			
			if (methods.size() > 0)
			{
				sb.append("<h4 class='members-subtitle'>" + __getLabelNonStaticMethods() + "</h3>");
				sb.append(_handleMethods (object, methods));
			}

			if (staticMethods.size() > 0)
			{
				sb.append("<h4 class='members-subtitle'>" + __getLabelStaticMethods() + "</h3>");
				sb.append(_handleMethods (object, staticMethods));
			}
			
			sb.append("</div>");
			sb.append("</div>");
		}
		
		return sb.toString();
	}

	private String _handleMethods (ObjectDoc object, Collection<MethodDoc> methods)
	{
		StringBuffer sb = new StringBuffer();
	
		for (MethodDoc method : methods)
		{
			ObjectDoc fClass = method.owner();
			// Method anchors come straight from getAnchorId(), whereas field and event ids are
			// built from a prefix and the name.
			sb.append("<div id='" + method.getAnchorId() + "' class='member'>");
			sb.append("<a href='#' class='side expandable'>");
			sb.append("<span>&nbsp;</span>");
			sb.append("</a>");
			sb.append("<div class='title'>");
			sb.append("<div class='meta'>");
			sb.append(_link2Class(fClass, "defined-in"));
			sb.append("<br/>");
			String src = __getSourceUrl (method.getSources(), fClass);
			if (! "#".equals(src))
			{
				sb.append("<a href='" + src + "-" + method.getAnchorId() + "' target='_blank' class='view-source'>view source</a>");
			}
			sb.append("</div>");
			sb.append(_link2Class(object, method, "name expandable"));
			sb.append(_addParamsNames (object, method.getParamFields(), method.getReturnField()));
			
			sb.append(_signature(method.getVisibility(), method.isStatic(), method.isFinal(), false, false));
			
			sb.append("</div>");
			sb.append("<div class='description'>");
			String text = method.getText();
			if (StringUtils.isNotBlank(text))
			{
				sb.append("<div class='short'>" + _shortText(text) + "</div>");
			}
			else
			{
				// A blank text logs "Text is empty" unless the method is marked undocumented; the
				// source given to the logger is the "undocumented" entry of getSources().
				if (! method.isUndocumented())
				{
					Logger.doWARN("Text is empty", method.owner(), method.getSources().get("undocumented"));
				}
			}
			sb.append("<div class='long'>");
			if (StringUtils.isNotBlank(text))
			{
				sb.append("<p>" + _transformText(method.owner(), text, method.getSources().get("text")) + "</p>");
			}
			sb.append(_addParams (method.getParamFields(), method.getReturnField(), __getLabelMethodParams(), method.getSources().get("text")));
			sb.append(			"</div>");
			sb.append("</div>");
			sb.append("</div>");
		}
		return sb.toString();
	}

	/**
	 * Builds the parameter summary, such as "(a, [b])" with &#160; spacing, where optional
	 * parameters are shown in brackets. When the return type is not void, it is followed by " :
	 * Type".
	 */
	private Object _addParamsNames(ObjectDoc owner, Map<String, FieldDoc> paramFields, FieldDoc returnField)
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append     ("&#160;(");
					
		boolean fParam = true;
		if (paramFields != null)
		{
			sb.append ("<span class='pre'>");
			for (FieldDoc param : paramFields.values())
			{
				if (!fParam)
				{
					sb.append (",&#160;");
				}
				if (param.isOptional())
				{
					sb.append("[");
				}
				sb.append(param.getName());
				if (param.isOptional())
				{
					sb.append("]");
				}
				fParam = false;
			}
			sb.append ("</span>");
		}
		
		sb.append     (")");
		sb.append (_appendReturnType(owner, returnField));
		
		return sb.toString();
	}

	/**
	 * Splits the type on every '/' and '|', with adjacent separators collapsing. A trailing "..."
	 * or "[]" is stripped, and the base name becomes a link when the Root knows it. The
	 * alternatives are then joined back with '/'. For example, "Foo|String" with only Foo
	 * documented gives a link to Foo, then "/String". A blank type is shown as "Object".
	 */
	private String _typeToString (String type, Root root)
	{
		if (StringUtils.isNotBlank(type))
		{
			List<String> out = new ArrayList<>();

			String[] split = StringUtils.split(type, "/|");
			for (String s : split)
			{
				StringBuffer sb = new StringBuffer();
				String rawS = s;
				String suffix = "";
				if (StringUtils.endsWith(s, "..."))
				{
					rawS = s.substring(0, s.length() - 3);
					suffix = "...";
				}
				else if (StringUtils.endsWith(s, "[]"))
				{
					rawS = s.substring(0, s.length() - 2);
					suffix = "[]";
				}

				ObjectDoc returnType = root.getObject(rawS);
				if (returnType != null)
				{
					sb.append(_link2Class(returnType));
					sb.append(_end (returnType));
				}
				else
				{
					sb.append (s);
				}
				sb.append (suffix);
				out.add(sb.toString());
			}
			return StringUtils.join(out, '/');
		}
		else
		{
			return "Object";
		}
	}

	private String _appendReturnType(ObjectDoc object, FieldDoc returnField)
	{
		StringBuffer sb = new StringBuffer();
		
    	// The return type is shown only when a return field exists and its type is not "void".
    	if (returnField != null && ! "void".equals(returnField.getType()))
    	{
    		sb.append("&#160;:&#160;");
    		sb.append(_typeToString (returnField.getType(), object.getRoot()));
    		sb.append(_end (object));
    	}
    	
		return sb.toString();
	}
	
	private String _end (ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}

	/**
	 * Emits at most one visibility span, and public visibility produces none. The static, final,
	 * required and readonly spans follow in that fixed order inside one signature span.
	 */
	private String _signature(VISIBILITY visibility, boolean isStatic, boolean isFinal, boolean isReadOnly, boolean isRequired)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<span class='signature'>");

        if (visibility == VISIBILITY.PACKAGE_PRIVATE)
        {
            sb.append("<span class='package'>package</span>");
        }
		else if (visibility == VISIBILITY.PRIVATE)
		{
			sb.append("<span class='private'>private</span>");
		}
		else if (visibility == VISIBILITY.PROTECTED)
		{
			sb.append("<span class='protected'>protected</span>");
		}
		if (isStatic)
		{
			sb.append("<span class='static'>static</span>");
		}
		if (isFinal)
		{
			sb.append("<span class='final'>final</span>");
		}
		if (isRequired)
		{
			sb.append("<span class='required'>required</span>");
		}
		if (isReadOnly)
		{
			sb.append("<span class='readonly'>readonly</span>");
		}
		
		sb.append("</span>");
		
		return sb.toString();
	}

	private String _addHTMLMembersFields(ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();
	
		// The configs section comes first and has a single subsection. It is built from the
		// inherited configs sorted by name.
		Collection<FieldDoc> configFields = _sortFields(object.getConfigsWithInherit().values());
		if (configFields.size() > 0)
		{
	        sb.append("<div class='members-section'>");
	        sb.append("<h3 class='members-title " + __getClassForConfig() + "'>" + __getLabelConfig() + "</h3>");
	        sb.append("<div class='subsection'>");
	        sb.append("<div class='definedBy'>Defined By</div>");
	        sb.append(_addHTMLMembersFields (object, configFields, false, "cfg-"));
	        sb.append("</div>");
	        sb.append("</div>");
		}
		
		Collection<FieldDoc> normalFields = _sortFields(object.getFieldsWithInherit().values());
		Collection<FieldDoc> staticFields = _sortFields(object.getStaticFieldsWithInherit().values());
		
		// Properties get one section, with the static subsection before the instance one. A side
		// with no entries keeps its "Defined By" wrapper but gets no content from the
		// four-argument overload.
		if ((normalFields.size() + staticFields.size()) > 0)
		{
	        sb.append("<div class='members-section'>");
	        sb.append("<h3 class='members-title " + __getClassForProperty() + "'>" + __getLabelFields() + "</h3>");
	        
	        sb.append("<div class='subsection'>");
	        sb.append("<div class='definedBy'>Defined By</div>");
	        sb.append(_addHTMLMembersFields (object, staticFields, true, "static-property-"));
	        sb.append("</div>");
	        sb.append("<div class='subsection'>");
	        sb.append("<div class='definedBy'>Defined By</div>");
	        sb.append(_addHTMLMembersFields (object, normalFields, false, "property-"));
	        sb.append("</div>");
	        sb.append("</div>");
		}
		
        return sb.toString();
	}


	/**
	 * Copies the values into a new list and sorts it by name using String.compareTo, which is
	 * case-sensitive and puts uppercase before lowercase; the input collection is not changed.
	 */
	private Collection<FieldDoc> _sortFields(Collection<FieldDoc> values)
	{
		List<FieldDoc> sortable = new ArrayList<>(values);
		Collections.sort(sortable, new Comparator<FieldDoc>() {

			@Override
			public int compare(FieldDoc arg0, FieldDoc arg1)
			{
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		return sortable;
	}

	/**
	 * Uses the same case-sensitive name ordering as _sortFields; the copy leaves the map-backed
	 * input untouched.
	 */
	private Collection<MethodDoc> _sortMethods(Collection<MethodDoc> values)
	{
		List<MethodDoc> sortable = new ArrayList<>(values);
		Collections.sort(sortable, new Comparator<MethodDoc>() {

			@Override
			public int compare(MethodDoc arg0, MethodDoc arg1)
			{
				return arg0.getName().compareTo(arg1.getName());
			}
		});
		return sortable;
	}
	
	/**
	 * Writes one block per field. The id is idPrefix + name with '$' replaced by "S-", so config
	 * "$store" gives "cfg-S-store". handlingStatics decides both the subtitle and the static
	 * badge; the field's own isStatic() is not consulted. Types resolve against the page object's
	 * Root.
	 */
	private String _addHTMLMembersFields(ObjectDoc object, Collection<FieldDoc> fields, boolean handlingStatics, String idPrefix)
	{
		StringBuffer sb = new StringBuffer();
        if (fields.size() > 0)
        {
            if (handlingStatics)
            {
            	sb.append ("<h4 class='members-subtitle'>" + __getLabelStaticFields() + "</h3>");
            }
            else
            {
            	sb.append ("<h4 class='members-subtitle'>" + __getLabelNonStaticFields() + "</h3>");
            }
            	
            for (FieldDoc field : fields)
            {
				ObjectDoc fClass = field.owner();
				sb.append	("<div id='" + idPrefix + field.getName().replaceAll("\\$", "S-") + "' class='member'>");
				sb.append 	("<a href='#' class='side expandable'>");
				sb.append 		("<span>&nbsp;</span>");
				sb.append 	("</a>");
				sb.append 	("<div class='title'>");
				sb.append 		("<div class='meta'>");
				sb.append (_link2Class(fClass, "defined-in"));
				sb.append 			("<br/>");
				String src = __getSourceUrl (field.getSources(), fClass);
				if (! "#".equals(src))
				{
					sb.append 		("<a href='" + src + "-" + field.getAnchorId() + "' target='_blank' class='view-source'>view source</a>");
				}
				sb.append 		("</div>");
				sb.append 		(_link2Class(object, field, "name expandable"));
				sb.append 		("&#160;:&#160;");
				sb.append       (_typeToString (field.getType(), object.getRoot()));
				sb.append (_signature(field.getVisibility(), handlingStatics, field.isFinal(), field.isReadonly(), field.isRequired()));
				sb.append 		("</div>");
				String text = field.getText();
				sb.append 		("<div class='description'>");
				if (StringUtils.isNotBlank(text))
				{
					sb.append ("<div class='short'>" + _shortText(text) + "</div>");
				}
				sb.append 			("<div class='long'>");
				if (StringUtils.isNotBlank(text))
				{
					sb.append ("<p>" + _transformText(field.owner(), text, field.getSources().get("text")) + "</p>");
				}
				sb.append (_addParams (field.getSubFields(), field.getReturnSubField(), __getLabelMethodParams(), field.getSources().get("text")));
				// A non-blank default value is shown after '&' and '<' are escaped, so it displays
				// literally inside the code element.
				String defaultValue = field.getValue();
				if (StringUtils.isNotBlank(defaultValue))
				{
					sb.append 		("<p>Defaults to: <code>" + defaultValue.replaceAll("&", "&amp;").replaceAll("<", "&lt;") + "</code></p>");
				}
				sb.append 			("</div>");
				sb.append 		("</div>");
				sb.append 	("</div>");
            }
        }
		
		return sb.toString();
	}
	
	/**
	 * Private and package-private classes get a fixed notice box before their description. The
	 * description is transformed with the class itself as link context.
	 */
	private String _addHTMLDocContents (ObjectDoc classe)
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<div class='doc-contents'>");
		if (classe.getVisibility() == VISIBILITY.PACKAGE_PRIVATE || classe.getVisibility() == VISIBILITY.PRIVATE)
		{
			sb.append("<div class='rounded-box private-box'>");
			sb.append       ("<p>");
			sb.append           ("<strong>NOTE:</strong>This is a private utility class for internal use by the framework. Don't rely on its existence.");
			sb.append       ("</p>");
			sb.append   ("</div>");
		}
		String text = classe.getText();
		if (StringUtils.isNotBlank(text))
		{
			sb.append   ("<p>");
			sb.append (_transformText(classe, text, classe.getSources().get("text")));
			sb.append   ("</p>");
		}
		sb.append   	("</div>");
		
		return sb.toString();
	}
	
	/**
	 * Hierarchy sections are written in a fixed order: inheritance chain, inner classes, outer
	 * class, direct interfaces, inherited interfaces, requires, subclasses, implementations, then
	 * files. Each one is left out when its collection is null or empty.
	 */
	private String _addHTMLHierarchy (ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<pre class='hierarchy'>");

		sb.append(_addHTMLHierarchyHierarchy (object));
		sb.append(_addHTMLHierarchy (__getLabelInnerClasses(), object.getInnerObjects()));
		// The outer object is wrapped in a one-element set so it can go through the same list
		// renderer; when there is none, null makes the section disappear.
		sb.append(_addHTMLHierarchy (__getLabelOutterClass(), (object.getOuterObject() != null ? Collections.singleton(object.getOuterObject()) : null)));
		sb.append(_addHTMLHierarchy (__getLabelImplements(), object.getInterfaces()));
		// Inherited interfaces are all interfaces minus the direct ones; CollectionUtils.removeAll
		// returns a new collection and leaves its inputs as they are.
		sb.append(_addHTMLHierarchy (__getLabelParentImplements(), CollectionUtils.removeAll(object.getAllInterfaces(), object.getInterfaces())));
		sb.append(_addHTMLHierarchy (__getLabelRequires(), object.getRequires()));
		sb.append(_addHTMLHierarchy (__getLabelSubClasses(), object.getSubClasses()));
		sb.append(_addHTMLHierarchy (__getLabelImplementations(), object.getImplementingClasses()));
		sb.append(_addHTMLHierarchyFiles (object));
		
		sb.append("</pre>");
	
		return sb.toString();
	}

	/**
	 * Lists each source file as a link to its generated page, using the subclass prefix and the
	 * same unique name and anchor as _getURL.
	 */
	private String _addHTMLHierarchyFiles(ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();
	
		Collection<String> sources = object.getSourceFiles();
		if (sources.size() > 0)
		{
			sb.append("<h4>Files</h4>");
			
			for (String s : sources)
			{
				sb.append("<div class='dependency'>");
				sb.append("<a href='" + __getSourceUrlPrefix() + _getURL(object, s)  + "' target='_blank'>" + StringUtils.substringAfterLast(s, "/") + "</a>");
				sb.append("</div>");
			}
		}
		
        return sb.toString();
	}

	/**
	 * Renders one labelled list of class links; each entry becomes a link only when _isDocumented
	 * accepts that class.
	 */
	private String _addHTMLHierarchy(String label, Collection<ObjectDoc> linkedObjects)
	{
		StringBuffer sb = new StringBuffer();
		if (linkedObjects != null && linkedObjects.size() > 0)
		{
			sb.append("<h4>" + label + "</h4>");
			
			for (ObjectDoc c : linkedObjects)
			{
				sb.append("<div class='dependency'>");
				sb.append(_link2Class(c));
				sb.append("</div>");
			}
		}
	
		return sb.toString();
	}

	/**
	 * Shows the chain of super objects followed by the object itself, which is appended here. The
	 * first div gets "first-child". Every entry but the last is a link, and the last one, the
	 * object itself, is bold. Nothing is emitted when there is no super object. All divs are
	 * closed after the loop, so each level nests inside the one before it.
	 */
	private String _addHTMLHierarchyHierarchy(ObjectDoc object)
	{
		StringBuffer sb = new StringBuffer();
	
		int count = 0;
		Collection<ObjectDoc> superObjects = object.getSuperObjects();
		superObjects.add(object);
		if (superObjects.size() > 1)
		{
			sb.append("<h4>Hierarchy</h4>");
			for (ObjectDoc c : superObjects)
			{
				if (count == 0)
				{
					sb.append("<div class='subclass first-child'>");
				}
				else
				{
					sb.append("<div class='subclass'>");
				}
				if (count == superObjects.size() - 1)
				{
					sb.append("<strong>" + c.getQualifiedName() + "</strong>");
				}
				else
				{
					sb.append(_link2Class(c));
				}
				count++;
			}
			for (int i = 0; i < count; i++)
			{
				sb.append("</div>");
			}
		}
		return sb.toString();
	}

	private String _link2Class(ObjectDoc object)
	{
		return _link2Class(object, "");
	}

	/**
	 * Returns a link only when the Root resolves the qualified name, and plain text otherwise. The
	 * class attribute is cssClass followed directly by __getClassForLinks(); a null cssClass is
	 * replaced by a space.
	 */
	private String _link2Class(ObjectDoc object, String cssClass)
	{
		if (_isDocumented(object))
		{
    		return "<a href='#!/" + __getAPIUrl() + "/" + object.getQualifiedName() + "' rel='" + object.getQualifiedName() + "' class='" + (cssClass != null ? cssClass : " ") + __getClassForLinks() + "'>" + object.getQualifiedName() + "</a>";
		}
		else
		{
			return object.getQualifiedName();
		}
	}

	/**
	 * The href uses classe, the page being rendered, rather than the field's owner, so inherited
	 * fields link to their anchor on the current page.
	 */
	private String _link2Class(ObjectDoc classe, FieldDoc field, String cssClass)
	{
		if (_isDocumented(classe))
		{
    		return "<a href='#!/" + __getAPIUrl() + "/" + classe.getQualifiedName() + "-" + field.getAnchorId() + "' rel='" + classe.getQualifiedName() + "' class='" + (cssClass != null ? ("" + cssClass) : "") + "'>" + field.getName() + "</a>";
		}
		else
		{
			return field.getName();
		}
	}

	private String _link2Class(ObjectDoc classe, MethodDoc method, String cssClass)
	{
		// Constructors are labelled "new " + the owner's qualified name, and other methods by
		// their name; the href still uses classe and the method anchor.
		String label = method.isConstructor() ? ("new " + method.owner().getQualifiedName()) : method.getName(); 
		
		if (_isDocumented(classe))
		{
    		return "<a href='#!/" + __getAPIUrl() + "/" + classe.getQualifiedName() + "-" + method.getAnchorId() + "' rel='" + classe.getQualifiedName() + "' class='" + (cssClass != null ? ("" + cssClass) : "") + "'>" + label + "</a>";
		}
		else
		{
			return label;
		}
	}

	private String _link2Class(ObjectDoc classe, EventDoc event, String cssClass)
	{
		if (_isDocumented(classe))
		{
    		return "<a href='#!/" + __getAPIUrl() + "/" + classe.getQualifiedName() + "-" + event.getAnchorId() + "' rel='" + classe.getQualifiedName() + "' class='" + (cssClass != null ? ("" + cssClass) : "") + "'>" + event.getName() + "</a>";
		}
		else
		{
			return event.getName();
		}
	}
	
	/**
	 * An object counts as documented only when its Root maps its qualified name to an entry. Types
	 * that are only referenced, and not registered, therefore render as plain text.
	 */
	private boolean _isDocumented(ObjectDoc object)
	{
		return object.getRoot().getObject(object.getQualifiedName()) != null;
	}
	
	/**
	 * Get the api URL (suffix for JS)
	 * @return The api URL (suffix for JS)
	 */
	protected abstract String __getAPIUrl();
	
    /**
     * Prefers the "text" source and falls back to "name". It returns the prefix, the unique page
     * name for that source file, '#' and the owner's anchor id, and callers append "-" plus the
     * member anchor. It returns "#" when the owner is undocumented or neither source exists.
     */
    private String __getSourceUrl (Map<String, Source> sources, ObjectDoc owner)
    {
    	if (_isDocumented(owner))
    	{
    		Source source = sources.get("text");
    		
    		if (source == null)
    		{
    			source = sources.get("name");
    		}
    		
    		if (source != null)
    		{
		    	return __getSourceUrlPrefix() + getUniqueOutterFilename(source.getFilename(), this) + "#" + owner.getAnchorId();
    		}
    	}
    	
    	return "#";
    }
    
    /**
     * Get the source URL prefix 
     * @return the source URL prefix
     */
	protected abstract String __getSourceUrlPrefix();

	/**
	 * Get the label for configurations
	 * @return the label for configurations
	 */
	protected abstract String __getLabelConfig();

	/**
	 * Get the label for fields
	 * @return the label for fields
	 */
	protected abstract String __getLabelFields();

	/**
	 * Get the label for non-static fields
	 * @return the label for non-static fields
	 */
	protected abstract String __getLabelNonStaticFields();

	/**
	 * Get the label for inner classes
	 * @return the label for inner classes
	 */
	protected abstract String __getLabelInnerClasses();

	/**
	 * Get the label for outer classes
	 * @return the label for outer classes
	 */
	protected abstract String __getLabelOutterClass();

	/**
	 * Get the label for implemented interfaces
	 * @return the label for implemented interfaces
	 */
	protected abstract String __getLabelImplements();

	/**
	 * Get the label for parent (upper classes) inherited classes
	 * @return the label for parent (upper classes) inherited classes
	 */
	protected abstract String __getLabelParentImplements();

	/**
	 * get the label for required classes
	 * @return The label for required classes
	 */
	protected abstract String __getLabelRequires();

	/**
	 * get the label for sub classes
	 * @return The label for sub classes
	 */
	protected abstract String __getLabelSubClasses();

	/**
	 * get the label for implementations
	 * @return The label for implementations
	 */
	protected abstract String __getLabelImplementations();

	/**
	 * get the class name for links
	 * @return The class name for links
	 */
	protected abstract String __getClassForLinks();
	
	/**
	 * get the class name for external links
	 * @return The class name for external links
	 */
	protected abstract String __getClassForExternalLinks();
	
	/**
	 * get the class name for configurations
	 * @return The class name for configurations
	 */
	protected abstract String __getClassForConfig();

	/**
	 * get the class name for properties
	 * @return The class name for properties
	 */
	protected abstract String __getClassForProperty();

	/**
	 * get the class name for static properties
	 * @return The class name for static properties
	 */
	protected abstract String __getClassForStaticProperty();

	/**
	 * get the class name for methods
	 * @return The class name for methods
	 */
	protected abstract String __getClassForMethod();

	/**
	 * get the class name for events
	 * @return The class name for events
	 */
	protected abstract String __getClassForEvents();

	/**
	 * get the label for events
	 * @return The label for events
	 */
	protected abstract String __getLabelEvents();

	/**
	 * get the label for parameters of methods
	 * @return The label for parameters of methods
	 */
	protected abstract String __getLabelMethodParams();

	/**
	 * get the label for return type of methods
	 * @return The label for return type of methods
	 */
	protected abstract String __getLabelMethodReturns();

	/**
	 * get the label for static methods
	 * @return The label for static methods
	 */
	protected abstract String __getLabelStaticMethods();
	
	/**
	 * get the label for non-static methods
	 * @return The label for non-static methods 
	 */
	protected abstract String __getLabelNonStaticMethods();
	
	/**
	 * get the label for methods
	 * @return The label for methods
	 */
	protected abstract String __getLabelMethods();

	/**
	 * get the label for static fields
	 * @return The label for static fields
	 */
	protected abstract String __getLabelStaticFields();

	/**
	 * get the label for constructors
	 * @return The label for constructors
	 */
	protected abstract String __getLabelConstructors();
}
