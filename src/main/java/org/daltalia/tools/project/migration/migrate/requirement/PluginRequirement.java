/*
 * Decides whether the current project uses a named plugin by checking ivy.xml, then
 * ivy-webapp.xml, then jar names in web/WEB-INF/lib, all relative to the working directory.
 * addText must run first, since it stores the name and builds both patterns. check throws a
 * BuildException while the name is blank, and the per-path check accepts every path.
 */
package org.daltalia.tools.project.migration.migrate.requirement;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;

/**
 * This task set if the current plugin contains another plugin
 */
public class PluginRequirement implements Requirement
{
    private String _pluginName;
    private Pattern _ivySearch;
    private Pattern _libSearch;

    /**
     * Define the plugin name to search
     * @param pluginName the plugin name
     */
    public void addText (String pluginName)
    {
        _pluginName = pluginName;
        // DOTALL lets the outer wildcards span the whole file, so matches succeeds when the org
        // and name attributes appear together anywhere in it.
        _ivySearch = Pattern.compile("^.*org=\"org.daltalia.plugins\" name=\"" + _pluginName + "\".*.*", Pattern.MULTILINE | Pattern.DOTALL);
        _libSearch = Pattern.compile("^daltalia-plugins-" + _pluginName + "-[0-9]+\\.[0-9]+\\.[0-9]+.*\\.jar$");
    }

    @Override
    public boolean check() throws Exception
    {
        if (StringUtils.isBlank(_pluginName))
        {
            throw new BuildException("Plugin required must contains the plugin name");
        }

        // An existing ivy.xml decides alone, even when its answer is false; later sources count
        // only when a file is absent.
        Boolean fromIvyFile = _check(new File("ivy.xml"));
        if (fromIvyFile != null)
        {
            return fromIvyFile;
        }
        Boolean fromWebappIvyFile = _check(new File("ivy-webapp.xml"));
        if (fromWebappIvyFile != null)
        {
            return fromWebappIvyFile;
        }
        File[] matchingJars = new File("web/WEB-INF/lib").listFiles(f -> _libSearch.matcher(f.getName()).matches());
        return matchingJars != null && matchingJars.length > 0;
    }

    private Boolean _check(File ivyFile) throws Exception
    {
        if (!ivyFile.isFile())
        {
            return null;
        }

        String content = Files.readString(ivyFile.toPath());
        return _ivySearch.matcher(content).matches();
    }

    @Override
    public boolean check(Path file) throws Exception
    {
        return true;
    }
}
