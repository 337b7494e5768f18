/*
 * Builds Vue.js modules of plugins and workspaces with external npm and vue commands. For every
 * directory in the "main.path" DirSet, a plugin.xml or workspace.xml file decides the package path
 * under _classesDir. _compileVuecli then runs npm install and vue build for each module found
 * there, and finally deletes node_modules and package-lock.json. Output of each process is drained
 * by two ReadStream threads into one list, and either a non-zero exit code or an error keyword in
 * that output fails the build.
 */
package org.daltalia.tools.build;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant task which handles vue-cli compilation for plugins and workspaces. 
 */
public class VueCliTask extends Task
{
    /**
     * Holds both the copied "vuejs" sources and the built "resources/vuejs" output.
     */
    private File _classesDir;
    
    /**
     * Set the output classes directory
     * @param classesDir The classes directory
     */
    public void setClassesDir(File classesDir)
    {
        this._classesDir = classesDir;
    }

    @Override
    public void execute() throws BuildException
    {
        Project p = getProject();
        
        // The "main.path" reference must exist; a null value fails inside the try and is wrapped.
        DirSet mainDirSet = (DirSet) p.getReference("main.path");
        try
        {
            // A missing base directory means nothing to build, and no failure.
            if (mainDirSet.getDir().exists())
            {
                // Iterate on all main directory
                for (Resource resource : mainDirSet)
                {
                    FileResource fileResource = (FileResource) resource;
                    File dir = fileResource.getFile();
                    String name = dir.getName();
                    
                    if (new File(dir, "plugin.xml").exists())
                    {
                        String userDefinedName = p.getProperty(name + ".name");
                        // For directory "plugin-cms" with no "plugin-cms.name" property, the name
                        // is "cms", giving "/org/daltalia/plugins/cms".
                        String pluginName = userDefinedName != null ? userDefinedName : name.startsWith("plugin-") ? name.substring("plugin-".length()) : name;
                        
                        String userDefinedPath = p.getProperty(name + ".path");
                        // A "<dir>.path" property replaces the whole derived path.
                        String destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/plugins/" + pluginName;
                        
                        _compileVuecli(destPath);
                    }
                    else if (new File(dir, "workspace.xml").exists())
                    {
                        String userDefinedName = p.getProperty(name + ".name");
                        // For "workspace-admin", the name is "admin" unless "workspace-admin.name"
                        // is set.
                        String workspaceName = userDefinedName != null ? userDefinedName : name.startsWith("workspace-") ? name.substring("workspace-".length()) : name;
                        
                        String userDefinedPath = p.getProperty(name + ".path");
                        String destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/workspaces/" + workspaceName;
                        
                        _compileVuecli(destPath);
                    }
                    else
                    {
                        // Only logged; the build continues with the next directory.
                        p.log("Vuecli cannot compile something that is neither a plugin nor a workspace");
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            // Rethrown as-is so messages carrying the command output are not wrapped again.
            if (e instanceof BuildException)
            {
                throw (BuildException) e;
            }
            
            throw new BuildException(e);
        }
    }
    
    private void _compileVuecli(String loc) throws IOException
    {
        // For loc "/org/daltalia/plugins/cms", sources are under
        // classes/org/daltalia/plugins/cms/vuejs and output goes to
        // classes/org/daltalia/plugins/cms/resources/vuejs/<module>.
        File vueSourcesRoot = new File(this._classesDir, loc + File.separator + "vuejs");
        File resourcesRoot = new File(this._classesDir, loc + File.separator + "resources" + File.separator + "vuejs");
        
        if (!vueSourcesRoot.exists() || !vueSourcesRoot.isDirectory())
        {   // No vuejs dir, nothing to compile.
            return;
        }

        getProject().log("Found vuejs files to compile in " + vueSourcesRoot.getAbsolutePath());
        
        for (File moduleDirectory : vueSourcesRoot.listFiles())
        {
            // Directories starting with "_" or lacking package.json are not built.
            if (moduleDirectory.isDirectory() && !moduleDirectory.getName().startsWith("_") && (new File(moduleDirectory, "package.json").exists()))
            {   
                getProject().log("* Vuejs Module " + moduleDirectory.getName());
                
                File destinationDirectory = new File(resourcesRoot, moduleDirectory.getName());
                _complileVuecliModule(moduleDirectory, destinationDirectory);
                
                File mainCss = new File(destinationDirectory, "main.css");
                File minimizedMainCss = new File(destinationDirectory, "main.min.css");
                // When the build produced no minified stylesheet, a copy of main.css stands in so
                // both names exist.
                if (mainCss.exists() && !minimizedMainCss.exists())
                {
                    FileUtils.copyFile(mainCss, minimizedMainCss);
                }
            }
        }
    }
    
    private void _executeCommandeLine(String[] command, File directory, String successLog, String errorKeyword, String errorLog) throws BuildException
    {
        try
        {
            // On Windows, commands are run through "cmd /c" so npm and vue can be launched.
            String[] cmdPrefix = System.getProperty("os.name").toLowerCase().startsWith("windows") ? new String[]{ "cmd", "/c" } : new String[]{ };

            Process process = Runtime.getRuntime().exec(ArrayUtils.addAll(cmdPrefix, command), null, directory);
            
            // Synchronized because two reader threads append to it, so stdout and stderr lines
            // interleave.
            List<String> out = Collections.synchronizedList(new ArrayList<>());
            
            // Reading the output and error streams of the process.
            ReadStream inputStreamReader = new ReadStream(process.getInputStream(), out);
            ReadStream errorStreamReader = new ReadStream(process.getErrorStream(), out);
            Thread inputThread = new Thread(inputStreamReader);
            Thread errorThread = new Thread(errorStreamReader);
            inputThread.start();
            errorThread.start();
            
            // Both streams are drained in parallel while waiting, so the process cannot stall on a
            // full output pipe.
            int exitCode = process.waitFor();
            
            // Wait until the whole output has been read
            inputThread.join();
            errorThread.join();
            
            String outAsString = StringUtils.join(out, '\n');
            // If proces has failed throw exeception with console
            if (exitCode != 0 || outAsString.contains(errorKeyword))
            {
                throw new BuildException(errorLog + "\n" + outAsString);
            }
            
            getProject().log(successLog + "\n" + outAsString, Project.MSG_INFO);
        }
        catch (IOException | InterruptedException e)
        {
            throw new BuildException(e);
        }
        
    }
    
    private void _complileVuecliModule(File moduleDirectory, File destination) throws IOException
    {
        File srcDirectory = new File(moduleDirectory, "src");
        
        if (!srcDirectory.exists() || !srcDirectory.isDirectory())
        {
            getProject().log("The vuejs module at " + moduleDirectory.getAbsolutePath() + " has no 'src' subdirectory. Skiping.", Project.MSG_WARN);
            return;
        }
        
        destination.mkdirs();
        
        getProject().log("... getting dependencies ... ");
        // Dependencies are installed inside src, where package.json is expected by the build step.
        _executeCommandeLine(new String[] {"npm", "install"}, srcDirectory, "Dependencies installed correctly", "ERR!", "An error occurred while installing dependencies at " + srcDirectory.getAbsolutePath() + " due to:");
        
        getProject().log("... building ... ");
        
        // Built as a library directly into the destination created above.
        _executeCommandeLine(new String[] {"vue", "build", "--target", "lib", "--dest", destination.getAbsolutePath()}, srcDirectory, "Build finished correctly in " + srcDirectory.getAbsolutePath() + " with details:", "ERROR", "Could not compile " + srcDirectory.getAbsolutePath() + " due to:");        
        
        getProject().log("... removing compilation artefacts ... ");
        
        // Remove dependencies at root directory
        Delete delete = (Delete) getProject().createTask("delete");
        // Both node_modules directories are removed so they do not remain under the classes
        // directory.
        delete.setDir(new File(moduleDirectory, "node_modules"));
        delete.perform();
            
        // Remove dependencies at source path
        delete = (Delete) getProject().createTask("delete");
        delete.setDir(new File(srcDirectory, "node_modules"));
        delete.perform();
            
        // Remove the package-lock.json file
        FileUtils.forceDelete(new File(moduleDirectory, "package-lock.json"));
    }
    
    /**
     * Reads one process stream line by line into the shared list until end of stream.
     */
    static class ReadStream implements Runnable 
    {
        private final InputStream _inputStream;
        private final List<String> _lines;
        private boolean _isEmpty;
        
        ReadStream(InputStream inputStream, List<String> lines) 
        {
            this._inputStream = inputStream;
            this._lines = lines;
            this._isEmpty = true;
        }
        
        private BufferedReader getBufferedReader(InputStream is) 
        {
            // Uses the platform default charset to decode process output.
            return new BufferedReader(new InputStreamReader(is));
        }
        
        @Override
        public void run() 
        {
            
            String line = "";
            
            try (BufferedReader br = getBufferedReader(_inputStream))
            {   while ((line = br.readLine()) != null) 
                {
                    _lines.add(line);
                    // Set after the first line read.
                    this._isEmpty = false;
                }
            } 
            catch (IOException e) 
            {
                // A read error only prints a trace; the lines read so far stay in the list.
                e.printStackTrace();
            }
        }
        
        boolean isEmpty()
        {
            return this._isEmpty;
        }
    }
}
