package org.daltalia.tools.fonts;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant Task used to prepare a directory to be used as Daltalia fonts
 */
public class PrepareDirectoryForFontTask extends Task 
{
    // The source directory containing all the fonts
    private File _fromDir;
    
    // The destination directory for daltalia
    private File _toDir;

    /**
     * Sets the source directory containing all the fonts.
     * @param fromDir The source directory containing all the fonts to transform into a single directory to use by Daltalia.
     */
    public void setFromDir(File fromDir)
    {
        _fromDir = fromDir;
    }

    /**
     * The destination directory for daltalia
     * @param toDir The destination directory for daltalia
     */
    public void setToDir(File toDir)
    {
        _toDir = toDir;
    }

    @Override
    public void execute() throws BuildException
    {
        // Created before the source is checked, so the destination exists even when the task then
        // fails.
        _toDir.mkdirs();
        if (!_fromDir.exists() || !_fromDir.isDirectory())
        {
            throw new BuildException("The directory '" + _fromDir + "' does not exist");
        }

        try
        {
            _copy("", _fromDir);
        }
        catch (Exception e)
        {
            throw new BuildException("Cannot copy '" + _fromDir + "' to '" + _toDir + "'", e);
        }
    }
    
    /**
     * Copies the content of the listFile to the destination directory, prefixing every file name
     * by the prefix
     * @param prefix The prefix to add to file names
     * @param listFile The directory to copy
     * @throws IOException if an error occurs
     */
    private void _copy(String prefix, File listFile) throws IOException
    {
        // Files directly in the source directory are copied with an empty prefix, keeping their
        // own names.
        for (File file : listFile.listFiles())
        {
            if (file.isDirectory())
            {
                // The prefix is only the immediate directory's name, not the full path, so
                // "a/b/x.ttf" lands as "b-x.ttf"; prefix from outer levels is dropped and
                // same-named files in different trees overwrite each other.
                _copy(file.getName() + "-", file);
            }
            else
            {
                // Every file is flattened into the single destination directory; an existing file
                // with the same name is overwritten.
                FileUtils.copyFile(file, new File(_toDir, prefix + file.getName()));
            }
        }
    }
}
