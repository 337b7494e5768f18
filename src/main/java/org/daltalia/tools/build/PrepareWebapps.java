/*
 * Prepares every webapp listed by getWebapps for packaging and then records the results in the
 * install4j project file. For each webapp, _handleWebapp does these steps in order: copy the tree
 * into _toDir without the excluded paths, swap in the ".deliver" data and log4j variants,
 * substitute build placeholders, retrieve Ivy dependencies into WEB-INF/lib, compile plugin
 * sources, and write a Tomcat context descriptor. Each descriptor name is collected in
 * _filesToAddToAction, and execute writes that list into the install4j file once, after all
 * webapps are done. Optional extra directories and files from installer.properties are then
 * inserted into the same file.
 */
package org.daltalia.tools.build;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.apache.ivy.ant.IvyCachePath;
import org.apache.ivy.ant.IvyResolve;
import org.apache.ivy.ant.IvyRetrieve;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Javac;
import org.apache.tools.ant.types.Path;

/**
 * Ant task which handles webapps to deploy in the webapps directory.
 * This task copies the webapps directory, prepares data and files.
 */
@SuppressWarnings("javadoc")
public class PrepareWebapps extends Task 
{
    /**
     * Matched against the path relative to the webapp root, with '/' separators, e.g.
     * "WEB-INF/lib/a.jar" or "x/.git/HEAD". A directory such as "WEB-INF/lib" itself does not
     * match, so it is still created, only empty.
     */
    protected static final Pattern __WEBAPP_NOTTOCOPY = Pattern.compile("^.*/\\.git/.*$|^WEB-INF/classes/.*$|^WEB-INF/data/.*$|^WEB-INF/lib/.*$|^WEB-INF/log4j\\.xml$|^WEB-INF/param/external-locations.xml$"); 
    
    /**
     * _editInstall4JFile inserts each extra entry just before the first occurrence of this closing
     * tag.
     */
    private final static String __INSTALL4J_ENTRIES_MARKER = "</entries>";
    /**
     * _addFilesToActionInstall4JFile replaces the text from this marker up to the end marker, so
     * the start marker itself does not survive the rewrite.
     */
    private final static String __FILES_TO_ADD_START_MARKER = "<!-- FILES TO ADD START MARKER -->";
    /**
     * Kept in place after the rewrite, because the replacement text stops just before it.
     */
    private final static String __FILES_TO_ADD_END_MARKER = "<!-- FILES TO ADD END MARKER -->";
    
    /**
     * Root of the copies; each webapp lands in a subdirectory named after the last part of its
     * source path.
     */
    private File _toDir;
    /**
     * Read and rewritten in place as UTF-8 text, once per inserted entry and once for the action
     * file list.
     */
    private File _install4jFile;
    /**
     * File names of the context descriptors in creation order; filled by _createContextFile and
     * consumed by _addFilesToActionInstall4JFile.
     */
    private List<String> _filesToAddToAction;

    /**
     * Set the directory where files will be copied
     * @param directory The directory
     */
    public void setToDir(File directory)
    {
        this._toDir = directory;
    }
    
    /**
     * Set the path of the install4j file in which we will insert the path of the Apache Tomcat Context descriptor
     * @param install4jFile The path of the install4j file
     */
    public void setInstall4jFile(File install4jFile)
    {
        this._install4jFile = install4jFile;
    }

    /**
     * The order matters: every webapp must be handled before the action list is written, because
     * the list length comes from the descriptors created in the loop.
     */
    @Override
    public void execute() throws BuildException
    {
        try
        {
            // Reset on every run so descriptor names from an earlier execute are not written
            // again.
            _filesToAddToAction = new ArrayList<>();
            
            // Keys are paths relative to the project base directory; values are context paths.
            Map<String, String> webapps = getWebapps(getProject().getBaseDir());
            for (String webappName : webapps.keySet())
            {
                // A key such as "apps/front" gives a webapp named "front", so destination and
                // descriptor names use only the last path part.
                File webapp = new File(getProject().getBaseDir(), webappName);
                String context = webapps.get(webappName);
                
                _handleWebapp(webapp, context);
            }
            
            // Writes the array sized from the descriptors gathered in the loop above.
            _addFilesToActionInstall4JFile();
            
            // Some additional project or client files to handle
            File propertiesFile2 = new File(getProject().getBaseDir(), "installer-files/installer.properties");
            // The file is optional; without it, no extra entries are added.
            if (propertiesFile2.exists())
            {
                Properties properties = new Properties();

                try (InputStream is = Files.newInputStream(Paths.get(propertiesFile2.getAbsolutePath()), StandardOpenOption.READ))
                {
                    properties.load(is);
                    
                    // StringUtils.split returns null when the property is absent, hence the null
                    // check. Empty tokens are dropped, but surrounding spaces are kept in each
                    // name.
                    String[] directories = StringUtils.split(properties.getProperty("additional.directories") , ",");
                    if (directories != null)
                    {
                        for (String directory : directories)
                        {
                            // Each call inserts before the closing tag, so the entries end up in
                            // the order they are listed. The source path is resolved under the
                            // "tmp.dir" property.
                            _editInstall4JFile("<dirEntry mountPoint=\"51\" file=\"" + getProject().getProperty("tmp.dir") + File.separator + directory + "\" fileMode=\"744\" entryMode=\"subdir\" subDirectory=\"" + directory + "\" />");
                        }
                    }
                    
                    String[] files = StringUtils.split(properties.getProperty("additional.files") , ",");
                    if (files != null)
                    {
                        for (String file : files)
                        {
                            // Same as for directories, but one file entry per listed file.
                            _editInstall4JFile("<fileEntry mountPoint=\"51\" file=\"" + getProject().getProperty("tmp.dir") + File.separator + file + "\" fileMode=\"744\" />");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The trace is printed and the exception wrapped so Ant marks the build as failed.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    /**
     * Return a map of webapps name keys and context path for proxy path.
     * @param projectDir the project directory.
     * @return a map of webapps name keys and context path for proxy path.
     * @throws IOException if an I/O error occurs
     */
    public static Map<String, String> getWebapps(File projectDir) throws IOException
    {
        // A HashMap, so webapps, and therefore descriptors, are handled in no defined order.
        Map<String, String> webapps = new HashMap<>();
        
        // Defines the list of webapp to deploy
        File propertiesFile = new File(projectDir, "installer-files/webapps.properties");
        if (propertiesFile.exists())
        {
            Properties properties = new Properties();
            
            try (InputStream is = Files.newInputStream(Paths.get(propertiesFile.getAbsolutePath()), StandardOpenOption.READ))
            {
                properties.load(is);
                
                Enumeration<?> propertyNames = properties.propertyNames();
                while (propertyNames.hasMoreElements())
                {
                    String propertyName = (String) propertyNames.nextElement();
                    String value = properties.getProperty(propertyName);
                    
                    // Two keys that become equal after the replacement collapse into one; the
                    // later value read wins.
                    webapps.put(propertyName.replace('.', '/'), value);
                }
            }
        }
        else if (new File(projectDir, "webapp").exists())
        {
            // Default project webapp
            webapps.put("webapp", "/");
        }
        else if (new File(projectDir, "web").exists())
        {
            // Default client webapp
            webapps.put("web", "/");
        }
        
        return webapps;
    }

    /**
     * Precondition: every file given to _replaceInFile must exist, because Files.readAllBytes
     * throws otherwise and the build fails.
     */
    private void _handleWebapp(File webapp, String context) throws Exception
    {
        File webappDstDir = new File(_toDir, webapp.getName());
        log("Handling webapp '" + webappDstDir.getAbsolutePath() + "'");
        
        // Copy the webapp
        FileUtils.copyDirectory(webapp, webappDstDir, new FileFilter() {
            @Override
            public boolean accept(File file)
            {
                // The filter only sees descendants of the webapp, so cutting the root path plus
                // one separator leaves a relative path such as "WEB-INF/web.xml".
                String subPath = file.getAbsolutePath().substring(webapp.getAbsolutePath().length() + 1);
                
                // Separators are normalized so the '/'-based pattern also matches on Windows.
                boolean accept = !__WEBAPP_NOTTOCOPY.matcher(subPath.replace(File.separatorChar, '/')).matches();
                
                return accept;
            }
        });
        

        // Handle data
        File dataDirectory = new File(webappDstDir, "WEB-INF/data");
        // The copied WEB-INF/data directory is empty, because its contents are excluded, so
        // delete() can remove it and free the name for the rename.
        if (dataDirectory.exists())
        {
            dataDirectory.delete();
        }
        // The renameTo result is ignored; without a data.deliver directory, the webapp simply
        // ships with no WEB-INF/data.
        new File(webappDstDir, "WEB-INF/data.deliver").renameTo(dataDirectory);
        
        // The source log4j.xml was excluded from the copy, so only the deliver variant can become
        // WEB-INF/log4j.xml.
        new File(webappDstDir, "WEB-INF/log4j.deliver.xml").renameTo(new File(webappDstDir, "WEB-INF/log4j.xml"));
        
        // Placeholders are replaced in the copies only; the source webapp is never edited.
        _replaceInFile(new File(webappDstDir, "WEB-INF/param/runtime.xml"));
        _replaceInFile(new File(webappDstDir, "WEB-INF/i18n/application.xml"));
        _replaceInFile(new File(webappDstDir, "WEB-INF/i18n/application_en.xml"));

        // Download dependencies
        _ivyRetrieve(webappDstDir);
        
        // Compile plugins sources
        _compile(webappDstDir);
        
        // Create Tomcat context file pointing to the webapp
        _createContextFile(new File(getProject().getProperty("tmp.tomcat.dir"), "conf/Catalina/localhost/" + ("/".equals(context) ? "ROOT" : context) + ".xml"), webapp.getName());
        
    }

    /**
     * Compiles the src directories of all plugins in one javac run into WEB-INF/classes. The
     * classpath is the Ivy configuration "<webapp>_compile". When there are no plugins or no
     * sources, it returns before creating the classes directory.
     */
    private void _compile(File webappDstDir)
    {
        Set<File> srcDirs = new HashSet<>();
        File[] listFiles = new File(webappDstDir, "plugins").listFiles();
        // listFiles returns null when the plugins directory does not exist.
        if (listFiles == null)
        {
            return;
        }
        
        for (File plugins : listFiles)
        {
            if (plugins.isDirectory())
            {
                File src = new File(plugins, "src");
                if (src.exists() && src.isDirectory())
                {
                    srcDirs.add(src);
                }
            }
        }
        
        if (srcDirs.isEmpty())
        {
            return;
        }
        
        File classesDir = new File(webappDstDir, "WEB-INF/classes");
        classesDir.mkdirs();

        // The id is unique per webapp name, so paths from different webapps do not overwrite each
        // other in the project references.
        String classPathId = "webapps." + webappDstDir.getName() + ".classpath";
        // The cache path must be registered before the reference is looked up a few lines below.
        _ivyCachePath(webappDstDir.getName() + "_compile", "jar,bundle", classPathId);
        
        Javac javac = (Javac) getProject().createTask("javac");
        javac.setDebug(true);
        javac.setDestdir(classesDir);
        javac.setEncoding("UTF-8");
        // Source and target levels come from the same "class-vm-target" property.
        javac.setTarget(getProject().getProperty("class-vm-target"));
        javac.setSource(getProject().getProperty("class-vm-target"));
        javac.setIncludeantruntime(false);
        
        javac.setClasspath((Path) getProject().getReference(classPathId));
        
        for (File srcDir : srcDirs)
        {
            // Ant's Javac appends each path given to setSrcdir to the existing one, so all plugin
            // sources end up in the same compilation.
            javac.setSrcdir(new Path(getProject(), srcDir.getAbsolutePath()));
        }
        
        javac.execute();
    }

    /**
     * Re-reads the whole file on each call and puts content right before the first entries closing
     * tag. The marker must be present; otherwise indexOf yields -1 and substring throws.
     */
    private void _editInstall4JFile(String content) throws UnsupportedEncodingException, IOException 
    {
        java.nio.file.Path install4JXMLPath = Paths.get(_install4jFile.getAbsolutePath());

        String install4JContent = new String(Files.readAllBytes(install4JXMLPath), "UTF-8");
        
        int i = install4JContent.indexOf(__INSTALL4J_ENTRIES_MARKER);
        install4JContent = install4JContent.substring(0, i) + content + install4JContent.substring(i);

        Files.write(install4JXMLPath, install4JContent.getBytes("UTF-8"));
    }
    
    // FIXME Use XML library instead of String edition
    private void _addFilesToActionInstall4JFile() throws UnsupportedEncodingException, IOException 
    {
        // +2 for start.sh and start.bat scripts
        int numberOfFiles = _filesToAddToAction.size();

        // Rebuilds the "files" array property: start.sh and start.bat at indices 0 and 1, then one
        // element per context descriptor.
        java.nio.file.Path install4JXMLPath = Paths.get(_install4jFile.getAbsolutePath());

        String install4JContent = new String(Files.readAllBytes(install4JXMLPath), "UTF-8");
        int start = install4JContent.indexOf(__FILES_TO_ADD_START_MARKER);
        int end = install4JContent.indexOf(__FILES_TO_ADD_END_MARKER);

        // With two descriptors, the length is 4: indices 0 and 1 are the scripts, and 2 and 3 are
        // the descriptors.
        String content = "<property name=\"files\" type=\"array\" class=\"java.io.File\" length=\"" + (numberOfFiles + 2) + "\">";
        content += "<element index=\"0\"><object class=\"java.io.File\"><string>start.sh</string></object></element><element index=\"1\"><object class=\"java.io.File\"><string>start.bat</string></object></element>";
        for (int i = 0; i < numberOfFiles; i++)
        {
            String fileName = _filesToAddToAction.get(i);
            // The path points to where the installer places Tomcat's per-host descriptors, and the
            // installer variable is left for install4j to expand.
            content += "<element index=\"" + (i + 2) + "\"><object class=\"java.io.File\"><string>${installer:sys.contentDir}/tomcat/conf/Catalina/localhost/" + fileName + "</string></object></element>";
        }
        content += "</property>";

        // Both markers must be present. Everything from the start marker up to, but not including,
        // the end marker is replaced.
        install4JContent = install4JContent.substring(0, start) + content + install4JContent.substring(end);
        
        Files.write(install4JXMLPath, install4JContent.getBytes("UTF-8"));
    }
    
    /**
     * Writes a one-line Context whose docBase is the webapp directory under the installer content
     * dir, then records the file name for the action array.
     */
    private void _createContextFile(File file, String name) throws UnsupportedEncodingException, IOException
    {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>\n");
        sb.append("<Context docBase=\"${installer:sys.contentDir}/webapps/");
        sb.append(name);
        sb.append("\" antiResourceLocking=\"false\"/>\n");
        
        // Creates conf/Catalina/localhost under "tmp.tomcat.dir" when it does not exist yet.
        file.getParentFile().mkdirs();
        
        Files.write(Paths.get(file.getAbsolutePath()), sb.toString().getBytes("UTF-8"));
        
        // Only the bare name is kept; two webapps with the same context overwrite one file but add
        // its name twice.
        _filesToAddToAction.add(file.getName());
    }
    
    /**
     * Registers an Ant path reference named id that holds the cached artifacts of conf filtered by
     * type, for later lookup with getReference.
     */
    private void _ivyCachePath(String conf, String type, String id)
    {
        
        IvyCachePath ivyCachepath = (IvyCachePath) getProject().createTask("antlib:org.apache.ivy.ant:cachepath");
        ivyCachepath.setConf(conf);
        ivyCachepath.setType(type);
        ivyCachepath.setPathid(id);
        
        ivyCachepath.execute();
    }
    
    private void _ivyRetrieve(File webappDstDir)
    {
        // One Ivy file shared by all webapps; each webapp picks its own configuration by directory
        // name.
        File finalIvyFile = new File(getProject().getProperty("ivy-webapp.dep.file"));
        
        // Resolve
        IvyResolve ivyResolve = (IvyResolve) getProject().createTask("antlib:org.apache.ivy.ant:resolve");
        ivyResolve.setFile(finalIvyFile);
        ivyResolve.setConf(webappDstDir.getName());
        ivyResolve.setType("jar,bundle,lib");
        
        // perform runs the task through Ant's lifecycle; the retrieve below works on the resolve
        // done here.
        ivyResolve.perform();
        
        // Retrieve
        IvyRetrieve ivyRetrive = (IvyRetrieve) getProject().createTask("antlib:org.apache.ivy.ant:retrieve");
        // Artifacts are flattened into WEB-INF/lib, e.g. "[artifact]-[revision].[ext]" gives
        // "derby-10.jar".
        ivyRetrive.setPattern(webappDstDir.getAbsolutePath() + "/WEB-INF/lib/[artifact]-[revision].[ext]");
        
        ivyRetrive.perform();
        
        // Special treatment for Derby
        Iterator<File> derbyFiles = FileUtils.iterateFiles(new File(webappDstDir, "WEB-INF/lib"), new IOFileFilter() {
            @Override
            public boolean accept(File file)
            {
                return file.getName().matches("^derby-.*\\.jar$");
            }
            
            @Override
            public boolean accept(File dir, String name)
            {
                return false;
            }}, FalseFileFilter.INSTANCE);
        
        while (derbyFiles.hasNext())
        {
            File derbyFile = derbyFiles.next();
            
            // Renaming to ".jar.bak" keeps the file in WEB-INF/lib, but no longer as a .jar.
            derbyFile.renameTo(new File(derbyFile.getParentFile(), derbyFile.getName() + ".bak"));
        }
    }
    
    /**
     * Uses replaceAll, so the values are replacement strings: '$' or '\' in them would be
     * interpreted. All three properties must be set, since a null replacement throws.
     */
    private void _replaceInFile(File fileToEdit) throws UnsupportedEncodingException, IOException 
    {
        java.nio.file.Path runtimeXMLPath = Paths.get(fileToEdit.getAbsolutePath());

        String runtimeContent = new String(Files.readAllBytes(runtimeXMLPath), "UTF-8");
        runtimeContent = runtimeContent.replaceAll("@DATE@", getProject().getProperty("build-timestamp"));
        runtimeContent = runtimeContent.replaceAll("@VERSION@", getProject().getProperty("project.version"));
        runtimeContent = runtimeContent.replaceAll("@APPVERSION@", getProject().getProperty("app-version"));
        Files.write(runtimeXMLPath, runtimeContent.getBytes("UTF-8"));
    }
}
