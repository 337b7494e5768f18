/*
 * Turns one JavaScript source file into a highlighted HTML page with an anchor at each line where
 * a documented object or member of that file starts. objectDocToHTMLFiles reads and escapes the
 * file and splits it into lines. _getSources then walks every related ObjectDoc and its configs,
 * fields, methods and events, and _addSourceIf keeps one source per item: the "text" source, or
 * else the "name" source, and only if it points at this same file. _addMarker prefixes each kept
 * line with an empty span, and toHTMLPage wraps the lines in a prettify page that is written under
 * the generator's unique file name.
 */
package org.daltalia.tools.doc.jsdoc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.daltalia.tools.doc.doc.AbstractGenerator;
import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.EventDoc;
import org.daltalia.tools.doc.doc.classes.FieldDoc;
import org.daltalia.tools.doc.doc.classes.MethodDoc;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.apache.commons.io.FileUtils;

/**
 * Utility class to highlight the source of a javascript file.
 */
public final class JSPrettyPrint 
{
    private JSPrettyPrint() { }
    
    /**
     * Transform an input file into an output file with an applied pretty print markup to be viewed in a navigator.
     * @param filenameToConvert the source of the input file to convert in HTML
     * @param relatedObjectDocs a set of objects to document that are found in this file
     * @param destFolder the destination folder
     * @param generator the generator
     * @throws IOException if IO exceptions
     */
    public static void objectDocToHTMLFiles(String filenameToConvert, Set<ObjectDoc> relatedObjectDocs, File destFolder, AbstractGenerator generator) throws IOException
    {
        // The ampersand must be escaped first: escaping "<" first would produce "&lt;", which the
        // ampersand pass would then turn into "&amp;lt;".
        String content = FileUtils.readFileToString(new File(filenameToConvert), StandardCharsets.UTF_8)
                .replaceAll("&", "&amp;")
                .replaceAll("<", "&lt;");
        // split drops trailing empty strings, so a file ending in blank lines yields fewer array
        // entries than it has lines, and a source pointing at one of those lines fails the bounds
        // check in _addMarker.
        String[] contentLines = content.split("\n");
        // Markers are applied in place and add up. When two sources share a line, each one
        // prepends its own span, so the one applied last ends up leftmost.
        for (ObjectDoc.Source source : _getSources(relatedObjectDocs, filenameToConvert))
        {
            _addMarker(contentLines, source);
        }
        StringBuffer sb = toHTMLPage(contentLines, "js");

        // Write the file
        String outputContent = sb.toString();
        // The output name comes from the generator, so the link targets that it builds must use
        // the same AbstractGenerator.getUniqueOutterFilename result.
        File outputFile = new File(destFolder, AbstractGenerator.getUniqueOutterFilename(filenameToConvert, generator));
        FileUtils.write(outputFile, outputContent, StandardCharsets.UTF_8);
    }
    
    /**
     * The HTML page showing source lines, already escaped, highlighting the line whose anchor the URL names.
     * @param contentLines the lines
     * @param language the language of the lines for the highlighter: "js" or "java"
     * @return the page
     */
    public static StringBuffer toHTMLPage(String[] contentLines, String language)
    {
        StringBuffer sb = new StringBuffer();
        
        sb.append("<!DOCTYPE html>\n");
        sb.append("<html>\n");
        sb.append("<head>\n");
            sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n");
            sb.append("<title>The source code</title>\n");
            // These stylesheet and script paths are relative and go up one level, so the page only
            // finds prettify when it sits in a folder next to resources.
            sb.append("<link href=\"../resources/prettify/prettify.css\" type=\"text/css\" rel=\"stylesheet\" />\n");
            sb.append("<script type=\"text/javascript\" src=\"../resources/prettify/prettify.js\"></script>\n");
            sb.append("<style type=\"text/css\">\n");
            sb.append(".highlight { display: block; background-color: #ddd; }\n");
            sb.append("</style>\n");
            sb.append("<script type=\"text/javascript\">\n");
            sb.append("function highlight() {\n");
            // Takes the URL fragment without its "#" as an element id, which matches the span ids
            // that _addMarker writes. For example, "#Foo-bar" marks the span with id Foo-bar.
            sb.append("document.getElementById(location.hash.replace(/#/, \"\")).className = \"highlight\";\n");
            sb.append("}\n");
            sb.append("</script>\n");
        sb.append("</head>\n");
        // prettyPrint runs before highlight, so the highlight class is set after prettify has
        // rewritten the markup inside the pre block.
        sb.append("<body onload=\"prettyPrint(); highlight();\">\n");
            sb.append("<pre class=\"prettyprint lang-" + language + "\">\n");
                // Lines are joined without any escaping, so callers must pass text that is already
                // HTML-escaped.
                sb.append(String.join("\n", contentLines));
            sb.append("</pre>\n");
        sb.append("</body>\n");
        sb.append("</html>\n");
        return sb;
    }
    
    private static void _addMarker(String[] contentLines, ObjectDoc.Source source)
    {
        if (source.getLine() > contentLines.length)
        {
            throw new IllegalArgumentException("Cannot find line " + source.getLine() + " in " + source.getFilename());
        }
        
        int index = (int) source.getLine() - 1;
        // The span is empty and placed before the line's text, so the visible code is unchanged
        // and the anchor sits at the start of the line.
        contentLines[index] = "<span id=\"" + source.getAnchor() + "\"></span>" + contentLines[index];
    }
    
    private static List<ObjectDoc.Source> _getSources(Set<ObjectDoc> relatedObjectDocs, String filterOn)
    {
        List<ObjectDoc.Source> sources = new ArrayList<>();
        
        for (ObjectDoc objectDoc : relatedObjectDocs)
        {
            // The object's own source gets no "#" suffix; its members get qualifiedName#anchorId.
            // That label is only used in the warning for a member with no usable source.
            _addSourceIf(sources, filterOn, objectDoc.getSources(), objectDoc.getQualifiedName());
            
            for (FieldDoc fieldDoc : objectDoc.getConfigs().values())
            {
                _addSourceIf(sources, filterOn, fieldDoc.getSources(), objectDoc.getQualifiedName() + "#" + fieldDoc.getAnchorId());
            }
            
            for (FieldDoc fieldDoc : objectDoc.getFields().values())
            {
                _addSourceIf(sources, filterOn, fieldDoc.getSources(), objectDoc.getQualifiedName() + "#" + fieldDoc.getAnchorId());
            }
            
            for (FieldDoc fieldDoc : objectDoc.getStaticFields().values())
            {
                _addSourceIf(sources, filterOn, fieldDoc.getSources(), objectDoc.getQualifiedName() + "#" + fieldDoc.getAnchorId());
            }
            
            // Each map value is a collection of MethodDoc rather than a single one, so a nested
            // loop is needed to reach every method.
            for (Collection<MethodDoc> methods : objectDoc.getMethods().values())
            {
                for (MethodDoc methodDoc : methods)
                {
                    _addSourceIf(sources, filterOn, methodDoc.getSources(), objectDoc.getQualifiedName() + "#" + methodDoc.getAnchorId());
                }
            }
            
            for (Collection<MethodDoc> methods : objectDoc.getStaticMethods().values())
            {
                for (MethodDoc methodDoc : methods)
                {
                    _addSourceIf(sources, filterOn, methodDoc.getSources(), objectDoc.getQualifiedName() + "#" + methodDoc.getAnchorId());
                }
            }
            
            for (EventDoc eventDoc : objectDoc.getEvents().values())
            {
                _addSourceIf(sources, filterOn, eventDoc.getSources(), objectDoc.getQualifiedName() + "#" + eventDoc.getAnchorId());
            }
        }
        
        return sources;
    }
    
    private static void _addSourceIf(List<ObjectDoc.Source> sources, String filterOn, Map<String, ObjectDoc.Source> sourcesToAdd, String sourceLabel)
    {
        // The "text" source wins over the "name" source. If neither key is present, a warning is
        // logged and the item gets no anchor.
        ObjectDoc.Source sourceToAdd = sourcesToAdd.get("text");
        if (sourceToAdd == null)
        {
            sourceToAdd = sourcesToAdd.get("name");
        }
        if (sourceToAdd == null)
        {
            Logger.doWARN("Undocumented object " + sourceLabel, null, null);
            return;
        }
        
        // The match is an exact string comparison, so the path passed in must be written the same
        // way as the file name stored in the Source.
        if (filterOn.equals(sourceToAdd.getFilename()))
        {
            sources.add(sourceToAdd);
        }
    }
}
