/*
 * Supplies the fixed strings that an AbstractGenerator subclass must provide for JavaScript
 * documentation: the api and source URL parts, the section labels and the CSS icon class names.
 * The labels use JavaScript wording, such as properties instead of fields and mixins instead of
 * interfaces. Apart from the file-name map, every override returns a constant, so the class holds
 * no other state.
 */
package org.daltalia.tools.doc.jsdoc;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.tools.doc.doc.AbstractGenerator;

/**
 * Gnerates javadoc like HTML files from a JsonDoc object.
 */
public class JSGenerator extends AbstractGenerator
{
    /**
     * Shared, mutable map that starts empty and is handed out as is by getAttributedFileNames, so
     * whatever a caller puts into it stays visible on later calls for this generator instance.
     */
    Map<String, String> _attributedFileNames = new HashMap<>();
    
    @Override
    protected Map<String, String> getAttributedFileNames()
    {
        return _attributedFileNames;
    }
    
    @Override
    protected String __getAPIUrl()
    {
        return "api";
    }

    @Override
    protected String __getSourceUrlPrefix()
    {
        // Ends with a slash, unlike the api value, so text appended to it forms a path under
        // source.
        return "source/";
    }

    @Override
    protected String __getLabelConfig()
    {
        return "Config";
    }

    @Override
    protected String __getLabelFields()
    {
        return "Properties";
    }

    @Override
    protected String __getLabelStaticFields()
    {
        return "Static properties";
    }

    @Override
    protected String __getLabelNonStaticFields()
    {
        return "Instance properties";
    }

    @Override
    protected String __getLabelMethods()
    {
        return "Methods";
    }

    @Override
    protected String __getLabelMethodParams()
    {
        return "Parameters";
    }

    @Override
    protected String __getLabelMethodReturns()
    {
        return "Returns";
    }

    @Override
    protected String __getLabelConstructors()
    {
        return "Constructors";
    }

    @Override
    protected String __getLabelNonStaticMethods()
    {
        return "Instance methods";
    }

    @Override
    protected String __getLabelStaticMethods()
    {
        return "Static methods";
    }

    @Override
    protected String __getLabelEvents()
    {
        return "Events";
    }

    @Override
    protected String __getLabelImplements()
    {
        // Implemented types are labelled as mixins, and the reverse relation uses the Mixed into
        // label further down.
        return "Mixins";
    }

    @Override
    protected String __getLabelParentImplements()
    {
        return "Inherited mixins";
    }

    @Override
    protected String __getLabelRequires()
    {
        return "Requires";
    }

    @Override
    protected String __getLabelInnerClasses()
    {
        return "Inner classes";
    }

    @Override
    protected String __getLabelOutterClass()
    {
        return "Inner class of";
    }

    @Override
    protected String __getLabelSubClasses()
    {
        return "Subclasses";
    }

    @Override
    protected String __getLabelImplementations()
    {
        return "Mixed into";
    }

    @Override
    protected String __getClassForLinks()
    {
        return "";
    }

    @Override
    protected String __getClassForExternalLinks()
    {
        return "";
    }

    @Override
    protected String __getClassForConfig()
    {
        // Config entries get their own icon class, separate from the one used for properties.
        return "icon-cfg";
    }

    @Override
    protected String __getClassForProperty()
    {
        return "icon-property";
    }

    @Override
    protected String __getClassForStaticProperty()
    {
        // Static properties reuse the instance property icon class, so both kinds get the same
        // icon.
        return "icon-property";
    }

    @Override
    protected String __getClassForMethod()
    {
        return "icon-method";
    }

    @Override
    protected String __getClassForEvents()
    {
        return "icon-event";
    }
}
