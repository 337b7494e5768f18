/*
 * Describes one component bound from XML and derives most of its naming values from the name and
 * type when the matching element is absent or blank. The usual derivation lower-cases the name and
 * turns each space into a dash. Type 'plugins' adds a 'Plugin' or 'plugin-' marker, and type
 * 'kernel' selects the bare 'org.daltalia' organization. Descriptions and branches fall back to
 * single default entries, so lookups over them always have at least one element to search. Branch
 * lookups walk the list in order and throw IllegalArgumentException when nothing matches.
 */
package org.daltalia.tools;

import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

import org.apache.commons.lang3.StringUtils;

/**
 * Represents a component. In git, A component can be a repository or a folder.
 */
public class Component
{
    /** Name of the component */
    @XmlAttribute(name = "name")
    private String _name;
    /** Type of the component (kernel, plugins, extension, documentation) */
    @XmlAttribute(name = "type")
    private String _type;
    /** Flag to indicate to get the component from a private git branch */
    @XmlAttribute(name = "private")
    private boolean _isPrivate;
    /** Flag to indicate if the component belongs to documentation set or not (true by default) */
    @XmlAttribute(name = "doc")
    private boolean _doc = true;
    
    /** The url to get the git repository */
    @XmlElement(name = "url")
    private String _url;
    /** The folder to store the component in the file system (same as name, lower case, '-' instead of space by default) */
    @XmlElement(name = "path")
    private String _path;
    /** The name of the Jira key */
    @XmlElement(name = "jira.key")
    private String _jiraKey;
    /** The name of the IDE project (component name by default and prefixed by 'Plugin ' if this component is a plugin) */
    @XmlElement(name = "ide.name")
    private String _ideName;
    /** The name of the Jar ('daltalia-' followed by 'plugin-' for a plugin and the name, lower case, '-' instead of space by default) */
    @XmlElement(name = "jar.name")
    private String _jarName;
    /** The base name of the installer file ('daltalia-' followed by the name, lower case, '-' instead of space by default) */
    @XmlElement(name = "installer.name")
    private String _installerName;
    /** The Ivy organization (org.daltalia for kernel, org.daltalia.${type} otherwise by default) */
    @XmlElement(name = "ivy.org")
    private String _ivyOrg;
    /** The Ivy module (same as name, lower case, '-' instead of space by default) */
    @XmlElement(name = "ivy.module")
    private String _ivyModule;
    /** The Ivy organization for webapp (org.daltalia for kernel, org.daltalia.${type} otherwise by default) */
    @XmlElement(name = "ivy-webapp.org")
    private String _ivyWebappOrg;
    /** The Ivy module for webapp (same as name, lower case, '-' instead of space by default) */
    @XmlElement(name = "ivy-webapp.module")
    private String _ivyWebappModule;
    /** The name of the component as it is shown to the end user ('Daltalia ' followed by 'Plugin ' for a plugin and the name by default) */
    @XmlElement(name = "title")
    private String _title;
    /** The descriptions of the component in different languages */
    @XmlElementWrapper(name = "descriptions")
    @XmlElement(name = "description")
    private List<Description> _descriptions;
    
    /** The branches of the component. By default, there is one branch "master" */
    @XmlElementWrapper(name = "branches")
    @XmlElement(name = "branch")
    private List<Branch> _branches;
    

    /**
     * @return the name of the component
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * @return The type of the component
     */
    public String getType()
    {
        return _type;
    }
    
    /**
     * @return True if this component is private
     */
    public boolean isPrivate()
    {
        return _isPrivate;
    }
    
    /**
     * @return True if this component belongs to documentation set
     */
    public boolean hasDoc()
    {
        return _doc;
    }

    /**
     * @return the name of the eclipse project
     */
    public String getIDEName()
    {
        // isNotBlank means an element holding only spaces is ignored, and the derived name is used
        // instead.
        if (StringUtils.isNotBlank(_ideName))
        {
            return _ideName;
        }
        
        // For example, name 'Forms' with type 'plugins' gives 'Plugin Forms'; any other type,
        // including null, gives plain 'Forms'.
        if ("plugins".equals(getType()))
        {
            return "Plugin " + getName();
        }
        else
        {
            return getName();
        }
    }
    
    /**
     * @return the jira key
     */
    public String getJIRAKey()
    {
        // The derived key upper-cases the name and removes spaces rather than replacing them, so
        // 'Web Content' gives 'WEBCONTENT'; this requires a non-null name.
        return StringUtils.isNotBlank(_jiraKey) ? _jiraKey : getName().toUpperCase().replaceAll(" ", "");
    }
    
    /**
     * Get the jar name
     * @return The jar name without the extension
     */
    public String getJARName()
    {
        if (StringUtils.isNotBlank(_jarName))
        {
            return _jarName;
        }
        
        // For example, type 'plugins' with name 'Content IO' gives 'daltalia-plugin-content-io', and
        // type 'kernel' with name 'Core' gives 'daltalia-core'. Each space becomes its own dash, so
        // a double space yields '--'.
        return "daltalia-" + ("plugins".equals(getType()) ? "plugin-" : "") + getName().toLowerCase().replaceAll(" ", "-");
    }
    
    /**
     * @return The basename of the installer full path
     */
    public String getInstallerFileName()
    {
        if (StringUtils.isNotBlank(_installerName))
        {
            return _installerName;
        }
        
        // Uses the same derivation as the jar name but never adds the plugin marker, so type
        // 'plugins' with name 'Forms' gives 'daltalia-forms'.
        return "daltalia-" + getName().toLowerCase().replaceAll(" ", "-");
    }
    
    /**
     * @return the path in git repository
     */
    public String getPath()
    {
        // The derived value here is also what Components.getComponentByTypeAndPath compares
        // against.
        return StringUtils.isNotBlank(_path) ? _path : getName().toLowerCase().replaceAll(" ", "-");
    }
    
    /**
     * @return the url of the repository
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * Get the ivy organization
     * @return The ivy organization
     */
    public String getIvyOrganization()
    {
        if (StringUtils.isNotBlank(_ivyOrg))
        {
            return _ivyOrg;
        }
        
        // For example, type 'kernel' gives 'org.daltalia' and type 'plugins' gives
        // 'org.daltalia.plugins'. The webapp organization repeats this rule separately, so the two
        // values differ only when one of the elements is set.
        if ("kernel".equals(getType()))
        {
            return "org.daltalia";
        }
        
        return "org.daltalia." + getType();
    }

    /**
     * Get the ivy module
     * @return The ivy module
     */
    public String getIvyModule()
    {
        // Shares the path derivation, so without explicit elements the ivy module and the path are
        // equal strings.
        return StringUtils.isNotBlank(_ivyModule) ? _ivyModule : getName().toLowerCase().replaceAll(" ", "-");
    }
    
    /**
     * Get the ivy webapp organization
     * @return The ivy organization for webapp
     */
    public String getIvyWebappOrganization()
    {
        if (StringUtils.isNotBlank(_ivyWebappOrg))
        {
            return _ivyWebappOrg;
        }
        
        if ("kernel".equals(getType()))
        {
            return "org.daltalia";
        }
        
        return "org.daltalia." + getType();
    }
    
    /**
     * Get the ivy webapp module
     * @return The ivy module for webapp
     */
    public String getIvyWebappModule()
    {
        return StringUtils.isNotBlank(_ivyWebappModule) ? _ivyWebappModule : getName().toLowerCase().replaceAll(" ", "-");
    }
    
    /**
     * Get the title of the component
     * @return The title of the component
     */
    public String getTitle()
    {
        if (StringUtils.isNotBlank(_title))
        {
            return _title;
        }
        
        // For example, type 'plugins' with name 'Forms' gives 'Daltalia Plugin Forms'. The title is
        // also the text of the default description.
        return "Daltalia " + ("plugins".equals(getType()) ? "Plugin " : "") + getName();
    }
    
    /**
     * Get the descriptions list of the component
     * @return The descriptions
     */
    public List<Description> getDescriptions()
    {
        // A null or empty list is replaced by one English description built from getTitle. A new
        // single-element list is created on every call, and it cannot be added to.
        return _descriptions != null && _descriptions.size() > 0 ? _descriptions : Collections.singletonList(new Description(getTitle(), "en"));
    }
    
    /**
     * Get a description by its lang
     * @param lang the lang
     * @return The description. If not found, return the first available description.
     */
    public Description getDescriptionByLang(String lang)
    {
        // The orElse fallback, the first description, is computed on every call even when a match
        // exists. StringUtils.equals lets a null lang match a description whose lang is also null.
        return getDescriptions().stream()
                .filter(d -> StringUtils.equals(lang, d.getLang()))
                .findFirst()
                .orElse(getDescriptions().get(0));
    }

    /**
     * @return The branches of the component
     */
    public List<Branch> getBranches()
    {
        // Without a branches element, this returns one unnamed Branch whose getPath yields
        // 'master'. A fresh instance is created on each call.
        return _branches != null ? _branches : Collections.singletonList(new Branch());
    }
    
    /**
     * Get a branch by its name
     * @param branchName the branch name
     * @return the branch object
     */
    public Branch getBranchByName(String branchName)
    {
        // Returns the first branch in list order whose name equals the argument; when none matches
        // it throws rather than returning null.
        for (Branch branch : getBranches())
        {
            if (StringUtils.equals(branch.getName(), branchName))
            {
                return branch;
            }
        }
        
        throw new IllegalArgumentException("No branch for name: " + getName() + "/" + branchName);
    }
    
    /**
     * Get the branch having this path
     * @param branchPath the branch path to get
     * @return the branch
     */
    public Branch getBranchByPath(String branchPath)
    {
        for (Branch branch : getBranches())
        {
            // Branch.getPath already falls back to the name and then 'master', so defaultIfBlank
            // matters only when a path attribute is present but blank: a branch with path '' and
            // name 'dev' is found with 'dev'.
            if (StringUtils.defaultIfBlank(branch.getPath(), branch.getName()).equals(branchPath))
            {
                return branch;
            }
        }
        
        throw new IllegalArgumentException("No branch for path: " + branchPath);
    }
    
    @Override
    public String toString()
    {
        // Uses the derived getters, so defaults appear as they would be used, and one indented
        // line is then appended per branch.
        StringBuilder sb = new StringBuilder("Component " + getName() + ", type: " + getType() + ", url: " + getUrl() + ", path: " + getPath() + ", ide.name: " + getIDEName() + ", ivy.org: " + getIvyOrganization() + ", ivy.module: " + getIvyModule());
        for (Branch branch : getBranches())
        {
            sb.append('\n');
            sb.append(branch.toString());
        }
        return sb.toString();
    }
}
