/*
 * Acts as the root of the bound XML document, holding every component, and offers lookups that
 * scan the collection in order and return the first match. Every lookup throws
 * IllegalArgumentException instead of returning null, so callers can use the result directly.
 * Matching goes through Component's derived getters, so values computed from the name and type
 * take part in matching alongside explicit ones.
 */
package org.daltalia.tools;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents all the component.
 */
@XmlRootElement(name = "components") 
public class Components
{
    /** The components */
    @XmlElement(name = "component")
    private Collection<Component> _components;
    
    /**
     * The components
     * @return the components
     */
    public Collection<Component> getComponents()
    {
        return _components;
    }

    /**
     * Get a component by its name
     * @param name the name of the component
     * @param caseInsensitive Is the name case insensitive?
     * @return the component object
     */
    public Component getComponentByName(String name, boolean caseInsensitive)
    {
        for (Component component : _components)
        {
            // Case-insensitive mode uses equalsIgnoreCase, so 'core' then finds a component named
            // 'Core'.
            if (caseInsensitive ? component.getName().equalsIgnoreCase(name) : component.getName().equals(name))
            {
                return component;
            }
        }
        
        throw new IllegalArgumentException("No component for name: " + name);
    }
    
    /**
     * Get a component by its name (case sensitive)
     * @param name the name of the component
     * @return the component object
     */
    public Component getComponentByName(String name)
    {
        return getComponentByName(name, false);
    }
    
    /**
     * Get a component by its ivy organization and ivy module
     * @param ivyOrg the ivy organization
     * @param ivyModule the ivy module
     * @return the component object
     */
    public Component getComponentByIvy(String ivyOrg, String ivyModule)
    {
        for (Component component : _components)
        {
            // A component matches on either its main or its webapp coordinates. With no explicit
            // values both pairs are derived the same way, so type 'plugins' with name 'Forms'
            // matches 'org.daltalia.plugins' and 'forms'.
            if ((component.getIvyOrganization().equals(ivyOrg) && component.getIvyModule().equals(ivyModule))
             || (component.getIvyWebappOrganization().equals(ivyOrg) && component.getIvyWebappModule().equals(ivyModule)))
            {
                return component;
            }
        }
        
        throw new IllegalArgumentException("No component for ivy: " + ivyOrg + "#" + ivyModule);
    }
    
    /**
     * Get a branch having this path for a component
     * @param componentName the component name
     * @param branchPath the path of the branch
     * @return the branch
     */
    public Branch getBranchByComponentNameAndBranchPath(String componentName, String branchPath)
    {
        // The name lookup is case-sensitive and throws before any branch is examined if the
        // component is unknown.
        Component component = getComponentByName(componentName);
        
        for (Branch branch : component.getBranches())
        {
            // Compares getPath only, unlike Component.getBranchByPath, which also falls back to
            // the branch name when the path is blank.
            if (branch.getPath().equals(branchPath))
            {
                return branch;
            }
        }
        
        throw new IllegalArgumentException("No branch for path: " + branchPath + " in component with name " + componentName);
    }
    
    /**
     * Get a component by its type and path
     * @param type The type of the component
     * @param path The path of the component
     * @return the component object
     */
    public Component getComponentByTypeAndPath(String type, String path)
    {
        for (Component component : _components)
        {
            // Both the type and the derived path must match exactly and case-sensitively.
            if (component.getType().equals(type) && component.getPath().equals(path))
            {
                return component;
            }
        }

        throw new IllegalArgumentException("No component for type: " + type + " and path: " + path);
    }

}
