/*
 * Runs nested migration steps over project files, gated by an optional required condition. Ant
 * builds the nested required, fileset and migration elements through the create methods before
 * execute runs. execute first asks the required element whether the task applies at all, then
 * walks each fileset and hands each file that also passes the per-file check to every migration in
 * declaration order; with no fileset the migrations run once with a null path.
 */
package org.daltalia.tools.project.migration;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.daltalia.tools.project.migration.migrate.Migration;
import org.daltalia.tools.project.migration.migrate.Required;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Migrate the sources of the project 
 */
public class MigrateTask extends Task
{
    private Required _required;
    private List<FileSet> _fileSets = new ArrayList<>();
    private List<Migration> _migrations = new ArrayList<>();
    
    /**
     * Create the required nested element
     * @return the required object
     */
    public Required createRequired ()
    {
        // A second required element replaces the first, so only the last one declared is checked.
        _required = new Required();
        return _required;
    }
    
    /**
     * Create the fileset nested element
     * @return the fileset object
     */
    public FileSet createFileSet ()
    {
        FileSet fileSet = new FileSet();
        _fileSets.add(fileSet);
        return fileSet;
    }
    
    /**
     * Create a migration nested element
     * @return the migration object
     */
    public Migration createMigration()
    {
        Migration migration = new Migration(this.getProject());
        _migrations.add(migration);
        return migration;
    }

    @Override
    public void execute() throws BuildException
    {
        try
        {
            // Check required conditions
            if (_required != null && !_required.check())
            {
                // Skip the task
                return;
            }
            
            if (_fileSets != null && _fileSets.size() > 0)
            {
                // Iterate over the fileSets
                for (FileSet fileSet : _fileSets)
                {
                    Iterator<Resource > iterator = fileSet.iterator();
                    while (iterator.hasNext())
                    {
                        // File sets yield file resources, so each is cast to FileResource to reach
                        // its path.
                        FileResource resource = (FileResource) iterator.next();
                        Path resourceAsFile = resource.getFile().toPath();
                        if (_required == null || _required.check(resourceAsFile))
                        {
                            _handle(resourceAsFile);
                        }
                    }
                }
            }
            else
            {
                _handle(null);
            }
        }
        catch (Throwable t) //NOSONAR
        {
            t.printStackTrace();
            // A BuildException is rethrown with its own message; any other throwable is wrapped.
            if (t instanceof BuildException) //NOSONAR this is a check
            {
                throw (BuildException) t;
            }
            throw new BuildException(t);
            
        }
    }

    private void _handle(Path file) throws Exception 
    {
        for (Migration migration : _migrations)
        {
            try
            {
                migration.migrate(file);
            }
            catch (Throwable t) //NOSONAR
            {
                // The first failing migration stops the run; the message names the file, or null
                // when no fileset was given.
                throw new BuildException("An error occurred on file " + String.valueOf(file), t);
            }
        }
    }
}
