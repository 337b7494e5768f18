package org.daltalia.tools.doc.javadoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Utility class for files Java operation.
 */
public final class FileUtils
{
    private FileUtils()
    {
        // nothing
    }

    /**
     * Read the content of a file and store it in a String.
     * @param f the file to read.
     * @return the String containing the content of the file.
     */
    public static String readStringFromFile(File f)
    {
        try (InputStream is = new FileInputStream(f))
        {
            return IOUtils.toString(is, "UTF-8");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Save the given String in the file f.
     * @param s the String to save
     * @param f the file in which the String will be saved.
     */
    public static void saveStringToFile(String s, File f)
    {
        // Missing parent directories are created first; any I/O failure is rethrown unchecked.
        f.getAbsoluteFile().getParentFile().mkdirs();

        try (OutputStream os = new FileOutputStream(f))
        {
            IOUtils.write(s, os, "UTF-8");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Replace a String by another in the content of a file.
     * @param stringToBeReplaced the string that has to be replaced
     * @param stringToReplaceWith the string to put instead of the replaced one
     * @param file the file that will be modified
     */
    public static void replaceInFile(String stringToBeReplaced, String stringToReplaceWith, File file)
    {
        String content = FileUtils.readStringFromFile(file);
        // The first argument is a regular expression and the second a replacement pattern, so $ or
        // \ in the replacement are interpreted; only the first match changes.
        content = content.replaceFirst(stringToBeReplaced, stringToReplaceWith);
        FileUtils.saveStringToFile(content, file);
    }
}
