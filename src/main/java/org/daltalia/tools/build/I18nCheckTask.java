/*
 * Validates the message catalogues that share one catalogue name. execute runs three passes over a
 * shared map from language name to key set. The first parses each catalogue file, fills the map
 * and counts duplicate keys; the second counts keys missing from other languages; the third
 * searches the file sets for keys that never appear. Errors from all passes are summed, and a
 * non-zero total fails the build.
 */
package org.daltalia.tools.build;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Ant task to check the Daltalia i18n message to check if they are defined in all catalogues and used in the given files
 */
public class I18nCheckTask extends Task
{
	private String _catalogue;
	private File _directory;
	/**
	 * File sets added through addFileset; _removeUsedKeys searches their contents as text.
	 */
	private List<FileSet> _resources = new ArrayList<>();
	/**
	 * When false, unused keys are still logged at error level but are not counted as errors.
	 */
	private boolean _errorOnUnusedKeys;


	
    /**
     * Add a set of files to examine for the use of the i18n keys
     * @param set The resources in which to look for the keys
     */
    public void addFileset(FileSet set)
    {
        _resources.add(set);
    }

    /**
     * Set it to true to make an error when some keys are not used.
     * @param errorOnUnusedKeys Set to <code>true</code> to make an error when some keys are not used.
     */
    public void setErrorOnUnusedKeys(boolean errorOnUnusedKeys)
    {
    	_errorOnUnusedKeys = errorOnUnusedKeys;
    }

    /**
     * Set the name of the catalogue for which we'll check the i18n keys.
     * @param catalogue the name of the catalogue
     */
    public void setCatalogue(String catalogue)
    {
    	_catalogue = catalogue;
    }
    
    /**
     * Set the directory where the catalogue files are.
     * @param directory the directory where are found the catalogue files
     */
    public void setDirectory(File directory)
    {
    	_directory = directory;
    }
    
	@Override
	public void execute() throws BuildException
	{
		Project p = getProject();
		Map<String, Set<String>> catalogueMap = new HashMap<String, Set<String>>();
		int errCount = 0;
		
		
		errCount += _checkingKeyUnicity(catalogueMap);
		errCount += _checkingCatalogues(catalogueMap);
		// This pass must stay last, because it may remove entries from a key set held in
		// catalogueMap.
		errCount += _checkIfKeysAreUsed(p, catalogueMap);
		
		if (errCount > 0)
		{
			throw new BuildException("i18n check completed with " + errCount + " errors");
		}
		else
		{
			log("i18n check completed with no errors");
		}
	}
	
	private int _checkingKeyUnicity(Map<String, Set<String>> catalogueMap)
	{
		int errCount = 0;
		
		log("Checking i18n keys for catalogue '" + _catalogue + "' in directory " + _directory);
		try
		{
			// Catalogues are parsed without resolving external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			
			// Only regular files named '<catalogue>...xml' are read. A missing directory makes
			// listFiles return null, and the resulting exception ends in a BuildException.
			for (File catalogue : _directory.listFiles()) 
			{
				String name = catalogue.getName();
				if (catalogue.isFile() && name.startsWith(_catalogue) && name.endsWith(".xml"))
				{
					// LinkedHashSet keeps declaration order. Each extra occurrence of a key counts
					// as one error, so a key declared three times adds two.
					Set<String> keys = new LinkedHashSet<String>();
					Document document = factory.newDocumentBuilder().parse(catalogue);
					NodeList list = document.getElementsByTagName("message");
					for (int i = 0; i < list.getLength(); i++) 
					{
						Element message = (Element) list.item(i);
						// getAttribute returns an empty string when the attribute is absent, so
						// messages without a key all share the key ''.
						String key = message.getAttribute("key");
						if (keys.contains(key))
						{
							log("i18n key '" + key + "' is defined twice (or more) in catalogue " + name);
							errCount ++;
						}
						keys.add(key);
					}
					String catalogueName = _getCatalogueName(name);
					// Entries are keyed by the language name from _getCatalogueName, for example
					// 'fr' or 'default'.
					catalogueMap.put(catalogueName, keys);
					log("Found " + keys.size() + " keys in catalogue for language " + catalogueName);
				}
			}
			
			return errCount;
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}
	}

	private int _checkingCatalogues(Map<String, Set<String>> catalogueMap)
	{
		int errCount = 0;
		
		log("Checking " + catalogueMap.keySet().size() + " catalogues");
		for (String catalogueName : catalogueMap.keySet())
		{
			Set<String> keys = catalogueMap.get(catalogueName);
			for (String key : keys)
			{
				for (String otherCatalogueName : catalogueMap.keySet()) 
				{
					// Errors are counted per pair. With catalogues default, en and fr, a key
					// present only in fr is reported twice, once for each catalogue that lacks it.
					if (!otherCatalogueName.equals(catalogueName) && !catalogueMap.get(otherCatalogueName).contains(key)) 
					{
						log("Key " + key + " defined in catalogue " + catalogueName + " missing in catalogue " + otherCatalogueName, Project.MSG_ERR);
						errCount ++;
					}
				}
			}
		}
		
		return errCount;
	}

	private int _checkIfKeysAreUsed(Project p, Map<String, Set<String>> catalogueMap)
	{
		int errCount = 0;
		
		// At least one catalogue must have been found, because the first key set is taken with
		// iterator().next(), which throws on an empty map.
		log("Checking if keys are in used");
		String excludedKeysAsString = p.getProperty("check-i18n.excludedkeys");
		// The property holds comma-separated regular expressions with all whitespace stripped
		// first, so 'foo.*, bar' yields 'foo.*' and 'bar'.
		String[] excludedKeys = excludedKeysAsString != null ? StringUtils.split(excludedKeysAsString.replaceAll("\\s", ""), ',') : new String[0];
		// Take one catalogue to check key usage
		Set<String> keys = catalogueMap.values().iterator().next();
		
		// A pattern must match the whole key (String.matches) to exclude it. Filtering builds a
		// new set, so when exclusions exist the catalogue set in the map is left intact.
		for (String regex : excludedKeys)
		{
			keys = keys.stream().filter(t -> !t.matches(regex)).collect(Collectors.toSet());
		}
		
		_removeUsedKeys(keys);
		
		for (String key : keys)
		{
			log("Key " + key + " does not seems to be used.", Project.MSG_ERR);
			if (_errorOnUnusedKeys)
			{
				errCount ++;
			}
		}
	
		return errCount;
	}

	private String _getCatalogueName(String name)
	{
		String catalogueName;
		// Worked example with catalogue 'messages': 'messages.xml' gives 'default', and
		// 'messages_fr.xml' gives substring(9, 11), which is 'fr'.
		if ((_catalogue + ".xml").equals(name))
		{
			catalogueName = "default";
		}
		else 
		{
			catalogueName = name.substring((_catalogue + "_").length(), name.length() - ".xml".length());
		}
		return catalogueName;
	}

	private void _removeUsedKeys(Set<String> keys) throws BuildException
    {
        for (FileSet fileSet : _resources)
        {
            Iterator<Resource> it = fileSet.iterator();
            while (it.hasNext())
            {
            	Resource r = it.next();
            	// Keys are iterated over a copy so that removing from keys does not disturb the
            	// iteration; each resource is read as UTF-8.
            	Set<String> copyKeys = new HashSet<>();
            	copyKeys.addAll(keys);
                try (InputStream is = r.getInputStream())
                {
                    String content = IOUtils.toString(is, "UTF-8");
                    for (String key : copyKeys)
                    {
                        // This is a plain substring test, so a key also counts as used when it
                        // only appears inside longer text, such as 'a.b' inside 'a.bc'.
                        if (content.contains(key))
                        {
                            keys.remove(key);
                        }
                    }
                }
                catch (IOException e)
                {
                    throw new BuildException(e);
                }
            }
        }
    }
}
