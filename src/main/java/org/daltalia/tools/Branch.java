/*
 * Holds one branch entry of a component as bound from XML through JAXB field annotations, and
 * turns absent attributes into defaults when read: the path falls back to the name and then
 * 'master', the output to 'bin', the ivy file to 'ivy.xml', and the ivy configuration to a fixed
 * string. Flags stored as strings are read by comparing them to literal text, so gitBranch counts
 * as on unless it is exactly 'false', and outOfOrder counts only when it is exactly 'true'. The
 * compute methods do not read the bound lists. They scan a component directory on disk for module
 * folders under 'main' and return paths relative to that directory.
 */
package org.daltalia.tools;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a git branch.
 */
public class Branch
{
    /** The name of the branch */
    @XmlAttribute(name = "name")
    private String _name;
    /** The path of the branch. If not provided, will contains the name (default value 'master' if there is no name) */
    @XmlAttribute(name = "path")
    private String _path;
    /** Is this branch obsolete */
    @XmlAttribute(name = "obsolete")
    private boolean _obsolete;
    /** The branch base this branch has been created from (i.e. the last shared commit, is rarely the last integrated version). */
    @XmlAttribute(name = "mergeFrom")
    private String _mergeFrom;
    /** Should a notification be sent for a merge */
    @XmlAttribute(name = "mergeEmail")
    private boolean _mergeEmail = true;
    /** The output directory. Default value is 'bin'. */
    @XmlAttribute(name = "output")
    private String _output;
    
    /** 
     *  Determines if this git branch matches a VCS branch. <code>true</code> by default.
     */
    @XmlAttribute(name = "gitBranch")
    private String _gitBranch;
    
    /**
     * Determine out of order branch from other branch
     */
    @XmlAttribute (name = "outOfOrder")
    private String _outOfOrder;
    
    /** The java sources folders **/
    @XmlElementWrapper (name = "java")
    @XmlElement (name = "source")
    private List<String> _javaSources;
    
    /** The js sources folders **/
    @XmlElementWrapper (name = "js")
    @XmlElement (name = "source")
    private List<String> _jsSources;
    
    /** The ivy file path. */
    @XmlElement (name = "ivy-file")
    private String _ivyFile;
    
    /** The ivy configurations for vendor library generation. */
    @XmlElementWrapper(name = "ivy")
    @XmlElement (name = "conf")
    private List<String> _ivyConf;
    
    /** The dependencies */
    @XmlElementWrapper (name = "dependencies")
    @XmlElement (name = "dependency")
    private List<Dependency> _dependencies;
    

    /**
     * @return the name of the branch
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the path of the branch
     */
    public String getPath()
    {
        // The fallback is nested: an explicit path wins, then the name, then 'master'. A Branch
        // created with no attributes, as Component uses for its default list, therefore reports
        // 'master'.
        return _path != null ? _path : _name != null ? _name : "master";
    }
    
    /**
     * @return The output directory ('bin' by default)
     */
    public String getOutput()
    {
        return _output != null ? _output : "bin";
    }

    /**
     * @return True if this branch is obsolete
     */
    public boolean isObsolete()
    {
        return _obsolete;
    }

    /**
     * @return the branch base this branch has been created from (i.e. the last shared commit, is rarely the last integrated version).
     */
    public String getMergeFrom()
    {
        return _mergeFrom;
    }
    
    /**
     * @return should notification should be sent for a merge. <code>true</code> by default.
     */
    public boolean isMergeEmail()
    {
        return _mergeEmail;
    }
    
    /**
     * Get the java sources folders as relative path from component root directory.
     * @return the java sources folders
     */
    public List<String> getJavaSources()
    {
        // Returns the bound list as it is, which stays null when the XML has no java wrapper
        // element, unlike getDependencies, which substitutes an empty list.
        return _javaSources;
    }
    
    
    /**
     * Compute java sources of the branch:<ul>
     * <li> all existing '{componentBaseDir}/main/{module}/src'</li>
     * <li> if exists '{componentBaseDir}/test/src'</li>
     * <li> if exists '{componentBaseDir}/test-env/src'</li>
     * </ul>
     * @param componentBaseDir the component base directory
     * @return the java sources folders
     */
    public List<String> computeJavaSources(File componentBaseDir)
    {
        // Keeps only entries of 'main' that contain something named 'src'; exists() also accepts a
        // plain file with that name.
        FileFilter srcFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return new File(pathname, "src").exists();
            }
        };
        
        List<String> files = new ArrayList<>();
        
        File main = new File(componentBaseDir, "main");
        if (main.exists())
        {
            // listFiles returns null when 'main' exists but is not a readable directory, so the
            // stream below requires 'main' to be a readable directory.
            File[] names = main.listFiles(srcFilter);
            // Order follows listFiles, which does not sort; for example, with main/core/src and
            // main/web/src present the result holds 'main/core/src' and 'main/web/src' in listing
            // order, and the test folders are appended after them.
            files.addAll(Arrays.stream(names)
                        .map(file -> "main/" + file.getName() + "/src")
                        .collect(Collectors.toList()));
        }
        
        // Test folders are checked once at the component root rather than per module, and they
        // always come after the main modules in the result.
        File test = new File(componentBaseDir, "test/src");
        if (test.exists())
        {
            files.add("test/src");
        }
        
        File testEnv = new File(componentBaseDir, "test-env/src");
        if (testEnv.exists())
        {
            files.add("test-env/src");
        }
        
        return files;
    }
    
    /**
     * Get the js sources folders
     * @return the js sources folders
     */
    public List<String> getJSSources()
    {
        return _jsSources;
    }
    
    /**
     * Compute the js sources of the branch:<ul>
     * <li> all existing '{componentBaseDir}/main/{module}/resources/js'</li>
     * </ul>
     * @param componentBaseDir the component base directory
     * @return the js sources folders
     */
    public List<String> computeJSSources(File componentBaseDir)
    {
        FileFilter srcFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                // File resolves the child against the parent, so the leading slash still yields
                // core/resources/js for a module folder 'core'.
                return new File(pathname, "/resources/js").exists();
            }
        };
        
        List<String> files = new ArrayList<>();
        
        File main = new File(componentBaseDir, "main");
        if (main.exists())
        {
            File[] names = main.listFiles(srcFilter);
            files.addAll(Arrays.stream(names)
                        .map(file -> "main/" + file.getName() + "/resources/js")
                        .collect(Collectors.toList()));
        }
        
        return files;
    }

    /**
     * Get the plugins
     * @return always <code>null</code>
     */
    public Map<String, String> getPlugins()
    {
        return null;
    }
    
    /**
     * Compute the plugins of the branch:<ul>
     * <li> all existing '{componentBaseDir}/main/{module}/plugin.xml'</li>
     * </ul>
     * @param componentBaseDir the component base directory
     * @return the plugins
     */
    public Map<String, String> computePlugins(File componentBaseDir)
    {
        FileFilter srcFilter = new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return new File(pathname, "plugin.xml").exists();
            }
        };
        
        Map<String, String> files = new LinkedHashMap<String, String>();
        
        File main = new File(componentBaseDir, "main");
        if (main.exists())
        {
            File[] names = main.listFiles(srcFilter);
            // Keys are the folder name without any 'plugin-' prefix, and values are the relative
            // folder path: main/plugin-cms gives key 'cms' and value 'main/plugin-cms', while
            // main/core gives key 'core'. Collectors.toMap throws IllegalStateException if two
            // folders yield the same key, such as 'plugin-cms' and 'cms'. It builds a HashMap, so
            // the LinkedHashMap receives entries in that map's order, not in listing order.
            files.putAll(Arrays.stream(names).collect(Collectors.toMap(file -> file.getName().startsWith("plugin-") ? file.getName().substring("plugin-".length()) : file.getName(), file -> "main/" + file.getName())));
        }
        
        return files;
    }
    

    /** 
     * The ivy file path.
     * @return The ivy file path.
     */
    public String getIVYFile()
    {
        // defaultString substitutes 'ivy.xml' only for null; an empty value is returned unchanged.
        return StringUtils.defaultString(_ivyFile, "ivy.xml");
    }
    
    /** 
     * The ivy configurations for vendor library generation.
     * @param hasTests whether the test configuration is included
     * @param hasTestEnv whether the test-env configuration is included
     * @return The configurations
     */
    public List<String> getIvyConf(boolean hasTests, boolean hasTestEnv)
    {
        // A configured list always wins, and the flags are then ignored. Otherwise a single string
        // is built whose first part lists configurations joined by the encoded comma %2C. For
        // example, hasTests=true and hasTestEnv=false gives 'compile%2Ctest' followed by the fixed
        // options. The '&amp;' separators are XML-escaped ampersands and are kept as written.
        return _ivyConf != null ? _ivyConf : Collections.singletonList("compile" + (hasTests ? "%2Ctest" : "") + (hasTestEnv ? "%2Ctest-env" : "") + "&amp;acceptedTypes=jar%2Cbundle%2Cejb%2Cmaven-plugin&amp;alphaOrder=true&amp;resolveInWorkspace=false&amp;transitiveResolve=true&amp;readOSGiMetadata=false&amp;retrievedClasspath=false");
    }
    
    /**
     * Get the dependencies
     * @return the dependencies
     */
    public List<Dependency> getDependencies()
    {
        return _dependencies != null ? _dependencies : Collections.emptyList(); 
    }
    
    /**
     * Returns <code>true</code> if this git branch matches a VCS branch. As a standard, a composent branch is a VCS branch 
     * <code>true</code>.
     * @return the gitBranch
     */
    public boolean isGITBranch()
    {
        // Null, or any text other than exactly 'false', counts as true, which makes true the
        // result when the attribute is absent.
        return !"false".equals(_gitBranch);
    }
    
    /**
     * @return The outOfOrder boolean
     */
    public boolean isOutOfOrder()
    {
        // The default is the opposite of isGITBranch: only the exact text 'true' enables it, so
        // null, 'TRUE' or 'yes' all read as false.
        return "true".equals(_outOfOrder);
    }
    
    @Override
    public String toString()
    {
        // Prints the raw fields rather than getPath, so an unset path or merge source shows as
        // 'null'; the leading indent aligns branches under Component.toString.
        return "    Branch " + _name + ", path : " + _path + ", merge from " + _mergeFrom;
    }
}
