/*
 * Holds one dependency entry of a branch, bound from XML attributes plus a comment element.
 * Boolean-like settings are kept as strings and read as true only for the exact text 'true', so
 * absent, empty or differently cased values mean false. The static of method builds a copy that
 * replaces the test flag and confBuilder and keeps every other field.
 */
package org.daltalia.tools;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * Represents a dependency of a branch
 */
public class Dependency
{
    /** The name of the extension */
    @XmlAttribute(name="name")
    private String _name;
    /** The name of the component we depend from */
    @XmlAttribute(name="from")
    private String _from;
    /** The name of the component we depend of */
    @XmlAttribute(name="to")
    private String _to;
    /** For direct file dependency, the path of the file from the root of the web app */
    @XmlAttribute(name="file")
    private String _file;
    /** For libraries which are not managed by ivy (no ivy/vendor.ivy.xml), 
    * specify here the comma separated eclipse configuration names to copy the file */
    @XmlAttribute(name="conf")
    private String _conf;
    /** Add this dependency to the webapp */
    @XmlAttribute(name="webapp")
    private String _webapp;
    /** This dependency is only for tests (add this dependency to the classpath of test project but not main classes) */
    @XmlAttribute(name="forTest")
    private String _isForTests;
    /** This dependency is not for delivery (don't add this dependency to the create-war jar inclusion filter) */
    @XmlAttribute(name="notForDelivery")
    private String _isNotForDelivery;
    /** Generate a confBuilder for this conf */
    @XmlAttribute(name="confBuilder")
    private String _confBuilder;
    /** The comment to explain this dependency */
    @XmlElement(name="comment")
    private String _comment;
    
    /**
     * Create a new clone of dependency with parameter
     * @param dependency The dependency to clone
     * @param confBuilder The specific confBuilder
     * @param isForTest Flag to indicate if this dependency is only for tests
     * @return The new dependency
     */
    public static Dependency of(Dependency dependency, String confBuilder, boolean isForTest) 
    {
         // Fields are copied directly, including private fields of the source, which is allowed
         // because both objects are the same class. The copy shares String instances, which are
         // immutable, so later changes cannot leak between the two objects.
         Dependency clone = new Dependency();
         
         clone._name = dependency._name;
         clone._from = dependency._from;
         clone._to = dependency._to;
         clone._file = dependency._file;
         clone._conf = dependency._conf;
         clone._webapp = dependency._webapp;
         // The boolean is stored back as text, so isForTests reads it the same way as a value
         // bound from XML.
         clone._isForTests = isForTest ? "true" : "false";
         clone._isNotForDelivery = dependency._isNotForDelivery;
         // The given confBuilder replaces the source's value even when it is null, so passing null
         // clears it in the copy.
         clone._confBuilder = confBuilder;
         clone._comment = dependency._comment;
         
         return clone;
    }

    /**
     * @return The dependency name
     */
    public String getName()
    {
        return _name;
    }
    
    /**
     * @return The component we depend from
     */
    public String getFrom()
    {
        return _from;
    }
    
    /**
     * @return The component we depend of
     */
    public String getTo()
    {
        return _to;
    }
    
    /**
     * @return For direct file dependency, the path of the file from the root of the web app
     */
    public String getFile()
    {
        return _file;
    }
    
    /**
     * @return For libraries which are not managed by ivy (no ivy/vendor.ivy.xml), 
     * specify here the comma separated eclipse configuration names to copy the file
     */
    public String getConf()
    {
        return _conf;
    }
    
    /**
     * @return The comment for this dependency
     */
    public String getComment()
    {
        return _comment;
    }
    
    /**
     * @return <code>true</code> if this dependency should be added to the webapp
     */
    public boolean isWebapp()
    {
        // The comparison is exact and case-sensitive: 'true' enables it, while 'True' or an absent
        // attribute do not.
        return "true".equals(_webapp);
    }
    
    /**
     * @return The confBuilder name
     */
    public String getConfBuilder()
    {
        return _confBuilder;
    }
    
    /**
     * @return <code>true</code> if this dependency is only for tests
     */
    public boolean isForTests()
    {
        return "true".equals(_isForTests);
    }
    
    /**
     * @return <code>true</code> if this dependency is not for delivery
     */
    public boolean isNotForDelivery()
    {
        return "true".equals(_isNotForDelivery);
    }
    
    @Override
    public String toString()
    {
        // Shows the name and the from/to pair, so name 'lib' with from 'core' and to 'web' gives
        // 'lib [core-web]'; unset values print as 'null'.
        return _name + " [" + _from + "-" + _to +"]";
    }

}
