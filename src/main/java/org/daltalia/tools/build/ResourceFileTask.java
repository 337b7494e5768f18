package org.daltalia.tools.build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task for writing resource files.
 */
public class ResourceFileTask extends Task
{
    private String _name;
    private String _uri;
    private File _destFile;
    
    @Override
    public void execute() throws BuildException
    {
        // The parent directory is created first because FileWriter does not create missing
        // directories; a destination without a parent directory makes getParentFile return null
        // here.
        _destFile.getParentFile().mkdirs();

        // The file holds exactly two lines, the name then the URI; an unset value is written as
        // the text "null".
        try (PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(_destFile))))
        {
            pw.println(_name);
            pw.println(_uri);
        }
        catch (IOException ex)
        {
            throw new BuildException(ex);
        }
    }
    
    /**
     * Set resource name.
     * @param name Resource name.
     */
    public void setName(String name)
    {
        _name = name;
    }
    
    /**
     * Set resource URI.
     * @param uri Resource URI.
     */
    public void setURI(String uri)
    {
        _uri = uri;
    }

    /**
     * Set file location.
     * @param destFile File location.
     */
    public void setDestFile(File destFile)
    {
        _destFile = destFile;
    }
}
