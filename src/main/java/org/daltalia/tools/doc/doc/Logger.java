/*
 * Stores warnings in static maps grouped by source file path with '/' separators, and prints them
 * to standard error in statistics(). doWARN drops warnings from files under the filter prefix,
 * tags the others with a padded line:column, and keeps each distinct text once per file.
 * statistics() sorts files and messages and trims the display prefix from each file name. Both
 * prefixes are read at call time, so set them before the calls they should affect.
 */
package org.daltalia.tools.doc.doc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.apache.commons.lang3.StringUtils;

/**
 * Simple class to store messages.
 */
public final class Logger
{
    /** The optionnal prefix path to remove in filename in warns. */
    private static String _prefixFromFilenamesToRemoveInWarns = "";

    /** The prefix path of the files whose warnings doWARN leaves out. */
    private static String _prefixOfFilenamesWithoutWarns = null;

    /**
     * Each key is the normalized file name, or "<unknown>" when no source was given. Each list
     * holds distinct messages, and statistics() sorts it in place.
     */
    private static Map<String, List<String>> _loggedMessages = new HashMap<>();

    private Logger()
    {
        // Not to be used
    }

    /**
     * Set the optional prefix path to remove in filename in warns
     * @param prefixFromFilenamesToRemoveInWarns the prefix to remove.
     */
    public static void setPrefixFromFilenamesToRemoveInWarns(String prefixFromFilenamesToRemoveInWarns)
    {
        // Only statistics() reads this. It prints the text that follows the first occurrence of
        // the prefix in each location.
        _prefixFromFilenamesToRemoveInWarns = prefixFromFilenamesToRemoveInWarns;
    }

    /**
     * The prefix path of the files whose warnings doWARN leaves out.
     * 
     * @param prefixOfFilenamesWithoutWarns the prefix of the files left out.
     */
    public static void setPrefixOfFilenamesWithoutWarns(String prefixOfFilenamesWithoutWarns)
    {
        // null turns the filter off. The prefix is matched against the name after
        // File.separatorChar has become '/', so it should use '/'.
        _prefixOfFilenamesWithoutWarns = prefixOfFilenamesWithoutWarns;
    }

    /**
     * Store a warning, to be printed by {@link #statistics()}.
     * @param text the warning text
     * @param currentObject the current object doc
     * @param source the source.
     */
    public static void doWARN(String text, ObjectDoc currentObject, ObjectDoc.Source source)
    {
        // A warning is skipped only when its source is known, the filter prefix is set and the
        // normalized file name starts with that prefix. A null source is always kept.
        if (source == null || _prefixOfFilenamesWithoutWarns == null
                || !StringUtils.startsWith(source.getFilename().replace(File.separatorChar, '/'), _prefixOfFilenamesWithoutWarns))
        {
            String message = "[" + _sourceToString(source) + "] " + text + (currentObject != null ? " in " + currentObject.getQualifiedName() : "");
            String location = source != null ? source.getFilename().replace(File.separatorChar, '/') : "<unknown>";
    
            List<String> messages = _loggedMessages.computeIfAbsent(location, s -> new ArrayList<>());
            // The whole text, position included, is compared, so the same warning at the same
            // place is stored once.
            if (!messages.contains(message))
            {
                messages.add(message);
            }
        }
    }

    /**
     * Log messages statistics.
     */
    public static void statistics()
    {
        List<String> locations = new ArrayList<>(_loggedMessages.keySet());
        Collections.sort(locations);
        for (String location : locations)
        {
            List<String> messages = _loggedMessages.get(location);
            // Lines are left-padded to six characters, so plain string order puts "     9" before
            // "    12".
            Collections.sort(messages);
            // A location without the prefix prints whole.
            String filename = StringUtils.contains(location, _prefixFromFilenamesToRemoveInWarns) ? StringUtils.substringAfter(location, _prefixFromFilenamesToRemoveInWarns) : location;
            System.err.println("At " + filename + " " + messages.size() + " errors");
            for (String message : messages)
            {
                System.err.println("    " + message);
            }
        }
        System.err.println(_loggedMessages.keySet().size() + " file(s) contains " + _loggedMessages.values().stream().flatMap(Collection::stream).count() + " warning(s)");
    }

    private static String _sourceToString(ObjectDoc.Source source)
    {
        if (source != null)
        {
            return StringUtils.leftPad("" + source.getLine(), 6) + ":" + StringUtils.rightPad("" + source.getColumn(), 6);
        }
        return "     ?:?     ";
    }
}
