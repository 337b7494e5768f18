/*
 * Accepts a path only when it lies inside a directory just below models or skins. Once setExtends
 * has named a parent, the path also needs that directory's conf/skin.xml to list the parent in its
 * extends attribute. Each skin.xml answer is cached for the life of the instance, and the global
 * check always passes.
 */
package org.daltalia.tools.project.migration.migrate.requirement;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This task set if the current path is contained by a skin or !
 */
public class SkinRequirement implements Requirement
{
    /**
     * Group 1 ends at the directory under the last models or skins segment, so
     * /p/skins/blue/css/a.css gives /p/skins/blue.
     */
    private static final Pattern _CHECK_LOCATION = Pattern.compile("(.*/(?:models|skins)/[^/]+)/.*");
    private Pattern _checkExtendsInConf;

    private String _parentSkin;
    private Map<String, Boolean> _extendsCache = new HashMap<>();

    /**
     * Define the parent skin to search
     * @param parentSkin the skin parent
     */
    public void setExtends(String parentSkin)
    {
        _parentSkin = parentSkin;
        // The name must be bounded by the quote, a comma or whitespace; for example,
        // extends="base,dark" matches dark.
        _checkExtendsInConf = Pattern.compile(".*extends=\".*(?:(?<=\")|,|\\s)" + _parentSkin + "(?:(?=\")|,|\\s).*\".*", Pattern.MULTILINE | Pattern.DOTALL);
    }

    @Override
    public boolean check() throws Exception
    {
        return true;
    }

    @Override
    public boolean check(Path file) throws Exception
    {
        Matcher fileNameMatcher = _CHECK_LOCATION.matcher(file.toAbsolutePath().toString().replace('\\', '/'));
        if (!fileNameMatcher.matches())
        {
            return false;
        }

        if (_parentSkin == null)
        {
            // no parent defined
            return true;
        }

        String skinConfFilePath = fileNameMatcher.group(1) + "/conf/skin.xml";

        Boolean cacheResponse = _extendsCache.get(skinConfFilePath);
        if (cacheResponse != null)
        {
            return cacheResponse;
        }

        Path skinConfFile = file.resolve(skinConfFilePath);

        boolean response;
        if (!Files.isRegularFile(skinConfFile))
        {
            // the skin conf was not found
            response = false;
        }
        else
        {
            String skinConf = Files.readString(skinConfFile);

            Matcher skinConfMatcher = _checkExtendsInConf.matcher(skinConf);
            response = skinConfMatcher.matches();
        }

        // Missing confs are cached as false too, so a skin.xml created later is not seen by this
        // instance.
        _extendsCache.put(skinConfFilePath, response);

        return response;
    }
}
