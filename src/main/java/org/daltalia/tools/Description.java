/*
 * Binds a language and text pair from the child elements of a description entry; Component builds
 * one in English from its title when no descriptions are configured.
 */
package org.daltalia.tools;

import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a description with its lang. <description> tags are enclosed by a <descriptions> tag.
 */
public class Description 
{
    /** the lang of the description */
    @XmlElement(name = "lang")
    private String _lang;
    
    /** the text of the description */
    @XmlElement(name = "text")
    private String _text;
    
    /**
     * Constructor
     */
    public Description() 
    {
        // No-argument constructor, which JAXB uses before setting the fields from the elements.
        _lang = null;
        _text = null;
    }
    
    /**
     * Constructor
     * @param text The text
     * @param lang The lang
     */
    public Description(String text, String lang) 
    {
        // The arguments come text first and then lang, the reverse of the field order; Component
        // calls it as (title, 'en').
        _lang = lang;
        _text = text;
    }
    
    /**
     * Get the lang of the description
     * @return The lang
     */
    public String getLang() 
    {
        return _lang;
    }
    
    /**
     * Get the text of the description
     * @return The text
     */
    public String getText() 
    {
        return _text;
    }
}
