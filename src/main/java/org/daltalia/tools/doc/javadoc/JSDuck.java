/*
 * Turns the class data of a javadoc RootDoc into JavaScript text for a JSDuck documentation
 * viewer. There are three outputs. createSearchInfo writes one Docs.data.search.push statement per
 * class, field and method. createCategoriesJSONTree writes a single Docs.data.java array that
 * describes the class tree. getJSContentForClass writes a JSONP call for one class; its object
 * holds metadata lists and an "html" string holding the rendered page. Every output is built by
 * string concatenation, and private helpers append to a shared StringBuffer in a fixed order.
 * Every link goes through _link2Class, which picks an internal hash route, an external URL or
 * plain text.
 */
package org.daltalia.tools.doc.javadoc;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MemberDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.RootDoc;
import com.sun.javadoc.Tag;
import com.sun.javadoc.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the JSDuck data (search index, class tree and class pages) for java classes
 */
public final class JSDuck
{

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated
     * elsewhere.
     */
    private JSDuck()
    {
        // Nothing
    }

    
    /**
     * Returns one complete statement, ending in a newline, that pushes a class entry into the
     * search index. The meta flags are copied from the ClassDoc modifiers.
     */
    private static String _addClassSearchInfo(ClassDoc classe)
    {
        StringBuffer sb = new StringBuffer("");
        
        sb.append("Docs.data.search.push({");
        sb.append("'name': '"+classe.simpleTypeName()+"',");
        sb.append("'fullName': '"+classe.qualifiedName()+"',");
        // Interfaces get a separate icon, for example 'icon-java-interface' instead of
        // 'icon-java'; the class tree in createCategoriesJSONTree builds the icon the same way.
        sb.append("'icon': 'icon-java"+(classe.isInterface() ? "-interface" : "")+"',");
        sb.append("'meta': {");
        sb.append("'packagePrivate': "+classe.isPackagePrivate()+",");
        sb.append("'private': "+classe.isPrivate()+",");
        sb.append("'protected': "+classe.isProtected()+",");
        sb.append("'public': "+classe.isPublic()+",");
        sb.append("'final': "+classe.isFinal()+",");
        // The doclet API reports every interface as abstract, so the interface case is masked
        // here; an interface gets 'abstract': false and 'interface': true.
        sb.append("'abstract': "+(classe.isAbstract() && !classe.isInterface())+",");
        sb.append("'class': "+classe.isClass()+",");
        sb.append("'error': "+classe.isError()+",");
        sb.append("'exception': "+classe.isException()+",");
        sb.append("'interface': "+classe.isInterface()+",");
        sb.append("},");
        // Class entries get sort 1 and field and method entries get sort 3.
        sb.append("'sort': 1,");
        // The hash route '#!/java/<qualified name>' is the same one that _link2Class writes for
        // documented classes, so a search hit and an in-page link open the same page.
        sb.append("'url': '#!/java/"+classe.qualifiedName()+"'");
        sb.append("});\n");
        
        return sb.toString();
    }
    
    /**
     * Builds the search entry for one field. The displayed name comes from
     * ClassDocUtils.getFieldName, and the modifiers become meta flags, including static.
     */
    private static String _addFieldSearchInfo(FieldDoc field)
    {
        StringBuffer sb = new StringBuffer("");
        
        sb.append("Docs.data.search.push({");
        sb.append("'name': '"+ClassDocUtils.getFieldName(field)+"',");
        sb.append("'fullName': '"+field.qualifiedName()+"',");
        sb.append("'icon': 'icon-property',");
        sb.append("'meta': {");
        sb.append("'packagePrivate': "+field.isPackagePrivate()+",");
        sb.append("'private': "+field.isPrivate()+",");
        sb.append("'protected': "+field.isProtected()+",");
        sb.append("'public': "+field.isPublic()+",");
        sb.append("'final': "+field.isFinal()+",");
        sb.append("'static': "+field.isStatic()+"");
        sb.append("},");
        sb.append("'sort': 3,");
        // The route uses the field's declaring class. For a field count declared in org.x.Foo the
        // url is '#!/java/org.x.Foo-property-count', which matches the 'property-count' ids used
        // in the class page.
        sb.append("'url': '#!/java/"+field.containingClass().qualifiedName()+"-property-"+ClassDocUtils.getFieldName(field)+"'");
        sb.append("});\n");
        
        return sb.toString();
    }
    
    /**
     * Builds the search entry for one method in the same shape as the field entry, with the method
     * icon and a '-method-<name>' route.
     */
    private static String _addMethodSearchInfo(MethodDoc method)
    {
        StringBuffer sb = new StringBuffer("");
        
        sb.append("Docs.data.search.push({");
        sb.append("'name': '"+ClassDocUtils.getMethodName(method)+"',");
        sb.append("'fullName': '"+method.qualifiedName()+"',");
        sb.append("'icon': 'icon-method',");
        sb.append("'meta': {");
        sb.append("'packagePrivate': "+method.isPackagePrivate()+",");
        sb.append("'private': "+method.isPrivate()+",");
        sb.append("'protected': "+method.isProtected()+",");
        sb.append("'public': "+method.isPublic()+",");
        sb.append("'final': "+method.isFinal()+",");
        sb.append("'static': "+method.isStatic()+"");
        sb.append("},");
        sb.append("'sort': 3,");
        // The route ends at the method name. The member ids in the class page add a running index
        // to it, for example 'method-run-2'.
        sb.append("'url': '#!/java/"+method.containingClass().qualifiedName()+"-method-"+ClassDocUtils.getMethodName(method)+"'");
        sb.append("});\n");
        
        return sb.toString();
    }
    
    /**
     * Concatenates the search statements: for each class from root.classes(), its own entry, then
     * one per field from ClassDocUtils.getFields, then one per method from
     * ClassDocUtils.getMethods. With no classes the result is an empty string.
     */
    static String createSearchInfo(RootDoc root)
    {
        StringBuffer sb = new StringBuffer("");
        for (ClassDoc classe : root.classes())
        {
            sb.append(_addClassSearchInfo(classe));
            for (FieldDoc field : ClassDocUtils.getFields(classe))
            {
                sb.append(_addFieldSearchInfo(field));
            }
            for (MethodDoc method : ClassDocUtils.getMethods(classe))
            {
                sb.append(_addMethodSearchInfo(method));
            }
        }
        return sb.toString();
    }
    
    /**
     * Produces the statement "Docs.data.java = [ ... ];" with one object per class, in the order
     * root.classes() gives them. The first flag puts ", " only between objects, so the array stays
     * valid JSON for zero, one or many classes.
     */
    static String createCategoriesJSONTree(RootDoc root)
    {
        StringBuffer sb = new StringBuffer("Docs.data.java = [");
        
        boolean first = true;
        for (ClassDoc classe : root.classes())
        {
            if (!first)
            {
                sb.append(", ");
            }
            first = false;
            sb.append('{');
            sb.append("\"name\":\""+classe.qualifiedName()+"\",");
            // In the doclet API superclass() gives null for interfaces and for java.lang.Object,
            // so those objects have no "extends" key at all.
            if (classe.superclass() != null)
            {
                sb.append("\"extends\": \""+classe.superclass().qualifiedName()+"\",");
            }
            boolean firstInterface = true;
            // The "implements" array is always written, and is "[]" when getInterfaces returns
            // nothing. firstInterface plays the same separator role as first does for the classes.
            sb.append("\"implements\": [");
            for (ClassDoc inter : ClassDocUtils.getInterfaces(classe))
            {
                if (!firstInterface)
                {
                    sb.append(", ");
                }
                firstInterface = false;
                sb.append("\""+inter.qualifiedName()+"\"");
            }
            sb.append("],");
            // A public or protected class gets "private": null rather than false. A private or
            // package-private class gets true.
            sb.append("\"private\": "+(!(classe.isPrivate() || classe.isPackagePrivate()) ? "null" : "true")+",");
            // The icon is built the same way as in _addClassSearchInfo, so the tree and the search
            // results show the same icon for a given class.
            sb.append("\"icon\": \"icon-java"+(classe.isInterface() ? "-interface" : "")+"\"");
            sb.append('}');
        }
        sb.append("];");
        return sb.toString();
    }
    
    /**
     * Builds the JSONP page for one class. The callback name is the qualified name with dots
     * turned into underscores, for example org.daltalia.Foo gives
     * Ext.data.JsonP.org_daltalia_Foo(...). "classes" is the set of documented classes and decides
     * whether links stay internal or go to externalClassesUrls.
     */
    static String getJSContentForClass(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe)
    {
        // Every key helper below ends its value with ",\n", and _addHTML is the only one that does
        // not. Keep the "html" key last, or move the comma, so that the object literal stays well
        // formed.
        StringBuffer sb = new StringBuffer("");
        
        sb.append("Ext.data.JsonP.");
        // replaceAll takes a regular expression, so the dot is escaped; an unescaped "." would
        // match every character and replace the whole name with underscores.
        sb.append(classe.qualifiedName().replaceAll("\\.", "_"));
        sb.append("({\n");
        sb.append("\t\"tagname\":\"class\",\n");
        sb.append("\t\"name\":\""+classe.qualifiedName()+"\",\n");
        sb.append("\t\"id\":\"class-"+classe.qualifiedName()+"\",\n");
        if (classe.superclass() != null)
        {
            // This uses the string form of the superclass ClassDoc, whereas
            // createCategoriesJSONTree uses qualifiedName().
            sb.append("\t\"extends\":\""+classe.superclass()+"\",\n");
        }
        sb.append("\t\"packagePrivate\": "+classe.isPackagePrivate()+",\n");
        sb.append("\t\"private\": "+classe.isPrivate()+",\n");
        sb.append("\t\"protected\": "+classe.isProtected()+",\n");
        sb.append("\t\"public\": "+classe.isPublic()+",\n");
        sb.append("\t\"final\": "+classe.isFinal()+",\n");
        sb.append("\t\"abstract\": "+(classe.isAbstract() && !classe.isInterface())+",\n");
        sb.append("\t\"class\": "+classe.isClass()+",\n");
        sb.append("\t\"error\": "+classe.isError()+",\n");
        sb.append("\t\"exception\": "+classe.isException()+",\n");
        sb.append("\t\"interface\": "+classe.isInterface()+",\n");
        
        // The helpers must run in this order because each one appends the next key of the object
        // literal directly to sb.
        _addFiles(classes, classe, sb);
        _addMixins(classe, sb);
        _addSuperClasses(classe, sb);
        _addSubClasses(classes, classe, sb);
        _addMixedInto(classes, classe, sb);
        _addParentMixins(classe, sb);
        _addShortComment(classe, sb);
        _addMembers(classe, sb);
        _addMeta(classes, classe, sb);
        _addHTML(classes, externalClassesUrls, classe, sb);
        sb.append("});");
        return sb.toString();
    }

    /**
     * Shorthand for linking to a whole class with the default CSS classes "docJava" for internal
     * links and "externalDocJava" for external ones.
     */
    private static String _link2Class(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe)
    {
        return _link2Class(classes, externalClassesUrls, classe, "docJava", "externalDocJava");
    }
    
    /**
     * Resolves a class link in three steps. If the class is documented, that is, found in classes,
     * the result is a hash link such as <a href='#!/java/org.x.Foo' rel='org.x.Foo'
     * class='docJava'>org.x.Foo</a>. Otherwise, if getUrlForClass finds a URL in
     * externalClassesUrls, the result is a link that opens in a new tab. Otherwise the result is
     * the bare qualified name. A null CSS class becomes an empty class attribute.
     */
    private static String _link2Class(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, String cssClass, String externalCSSClass)
    {
        if (ClassDocUtils.isDocumented(classes, classe))
        {
            return "<a href='#!/java/"+classe.qualifiedName()+"' rel='"+classe.qualifiedName()+"' class='"+(cssClass != null ? ""+cssClass : "")+"'>"+classe.qualifiedName()+"</a>";
        }
        else
        {
            String url = ClassDocUtils.getUrlForClass(classe, externalClassesUrls);
            if (url != null)
            {
                return "<a target='_blank' href='"+url+"' rel='"+classe.qualifiedName()+"' class='"+(externalCSSClass != null ? ""+externalCSSClass : "")+"'>"+classe.qualifiedName()+"</a>";
            }
        }
        return classe.qualifiedName();
    }
    
    /**
     * Field link. The internal form points at the '-property-<field name>' anchor of the given
     * class's page. The external form appends '#<field name>' to the class URL. In both forms the
     * link text is the field name only, and without a link the field name is returned.
     */
    private static String _link2Class(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, FieldDoc field, String cssClass, String externalCSSClass)
    {
        if (ClassDocUtils.isDocumented(classes, classe))
        {
            return "<a href='#!/java/"+classe.qualifiedName()+"-property-"+ClassDocUtils.getFieldName(field)+"' rel='"+classe.qualifiedName()+"' class='"+(cssClass != null ? ""+cssClass : "")+"'>"+ClassDocUtils.getFieldName(field)+"</a>";
        }
        else
        {
            String url = ClassDocUtils.getUrlForClass(classe, externalClassesUrls);
            if (url != null)
            {
                return "<a target='_blank' href='"+url+"#"+ClassDocUtils.getFieldName(field)+"' rel='"+classe.qualifiedName()+"' class='"+(externalCSSClass != null ? ""+externalCSSClass : "")+"'>"+ClassDocUtils.getFieldName(field)+"</a>";
            }
        }
        return ClassDocUtils.getFieldName(field);
    }
    
    /**
     * Constructor link. Inside the documentation every constructor points at the same
     * '-method-constructor' anchor, with no index. An external link gets an anchor built from the
     * simple class name and the parameter names.
     */
    private static String _link2Class(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, ConstructorDoc constructor, String cssClass, String externalCSSClass)
    {
        if (ClassDocUtils.isDocumented(classes, classe))
        {
            return "<a href='#!/java/"+classe.qualifiedName()+"-method-constructor' rel='"+classe.qualifiedName()+"' class='"+(cssClass != null ? ""+cssClass : "")+"'>"+constructor.qualifiedName()+"</a>";
        }
        else
        {
            String url = ClassDocUtils.getUrlForClass(classe, externalClassesUrls);
            if (url != null)
            {
                // The parameter names are joined with ",%20", the URL-encoded form of a comma and
                // a space. For a constructor of Foo with parameters a and b the anchor is
                // "Foo(a,%20b)", and with no parameters it is "Foo()".
                String parameters =  "(";
                boolean fParam = true;
                for (Parameter param : constructor.parameters())
                {
                    if (!fParam)
                    {
                        parameters += ",%20";
                    }
                    parameters += param.name();
                    fParam = false;
                }
                parameters += ")";
                
                return "<a target='_blank' href='"+url+"#"+classe.simpleTypeName()+parameters+"' rel='"+classe.qualifiedName()+"' class='"+(externalCSSClass != null ? ""+externalCSSClass : "")+"'>"+constructor.qualifiedName()+"</a>";
            }
        }
        // With neither an internal nor an external target, the constructor's qualified name is
        // returned as plain text.
        return constructor.qualifiedName();
    }
    
    
    /**
     * Points at a method. The external anchor is built from the method name plus the parameter
     * names, in the same way as for constructors.
     */
    private static String _link2Class(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, MethodDoc method, String cssClass, String externalCSSClass)
    {
        // The internal anchor uses only the method name and not the '-<index>' suffix of the
        // member ids, so overloads of one name share this target.
        if (ClassDocUtils.isDocumented(classes, classe))
        {
            return "<a href='#!/java/"+classe.qualifiedName()+"-method-"+ClassDocUtils.getMethodName(method)+"' rel='"+classe.qualifiedName()+"' class='"+(cssClass != null ? ""+cssClass : "")+"'>"+ClassDocUtils.getMethodName(method)+"</a>";
        }
        else
        {
            String url = ClassDocUtils.getUrlForClass(classe, externalClassesUrls);
            if (url != null)
            {
                // For a method put(key, value) this builds "(key,%20value)", and the anchor
                // becomes "#put(key,%20value)" on the external URL.
                String parameters =  "(";
                boolean fParam = true;
                for (Parameter param : method.parameters())
                {
                    if (!fParam)
                    {
                        parameters += ",%20";
                    }
                    parameters += param.name();
                    fParam = false;
                }
                parameters += ")";
                
                return "<a target='_blank' href='"+url+"#"+ClassDocUtils.getMethodName(method)+parameters+"' rel='"+classe.qualifiedName()+"' class='"+(externalCSSClass != null ? ""+externalCSSClass : "")+"'>"+ClassDocUtils.getMethodName(method)+"</a>";
            }
        }
        return ClassDocUtils.getMethodName(method);
    }
    
    /**
     * Gives the address of the source page for a class, or "#" when the class is not documented.
     * Callers test for "#" to decide whether to print a view-source link. With absolute set, the
     * "sourcejava/" prefix is added; org.x.Foo gives "sourcejava/org.x.Foo.html#Foo", and without
     * the prefix it gives "org.x.Foo.html#Foo".
     */
    private static String __getSourceUrl(ClassDoc[] classes, ClassDoc classe, boolean absolute)
    {
        if (ClassDocUtils.isDocumented(classes, classe))
        {
            // When getOuterClass finds an enclosing documented class, the page is named after that
            // outer class and the inner class becomes only the anchor, so both share one source
            // file.
            ClassDoc outerClass = ClassDocUtils.getOuterClass(classes, classe);
            if (outerClass == null)
            {
                return (absolute ? "sourcejava/" : "")+classe.qualifiedName()+".html#"+classe.simpleTypeName();
            }
            else
            {
                return (absolute ? "sourcejava/" : "")+outerClass.qualifiedName()+".html#"+classe.simpleTypeName();
            }
        }
        return "#";
    }
    
    /**
     * Writes the final "html" key as a single JSON string. All the markup this code writes quotes
     * its attributes with single quotes, so the enclosing double quotes hold together. The page
     * shows the hierarchy box first, then the class comment, then the members.
     */
    private static void _addHTML(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"html\": \"<div>");
        _addHTMLHierarchy(classes, externalClassesUrls, classe, sb);
        _addHTMLDocContents(classe, sb);
        _addHTMLMembers(classes, externalClassesUrls, classe, sb);
        sb.append("</div>\"\n");
    }

    /**
     * Wraps the member listing and puts fields before methods.
     */
    private static void _addHTMLMembers(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        sb.append("<div class='members'>");
        _addHTMLMembersFields(classes, externalClassesUrls, classe, sb);
        _addHTMLMembersMethods(classes, externalClassesUrls, classe, sb);
        sb.append("</div>");
    }

    /**
     * Lists constructors and methods in two passes, statics first and then instance members. The
     * section appears only if there is at least one constructor or method. Each pass opens its own
     * "subsection" div, even when it writes no member.
     */
    private static void _addHTMLMembersMethods(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        ConstructorDoc[] constructors = ClassDocUtils.getConstructors(classe);
        List<MethodDoc> methods = ClassDocUtils.getInheritedMethods(classe);
        if (constructors.length + methods.size() > 0)
        {
            sb.append("<div class='members-section'>");
            sb.append("<h3 class='members-title icon-method'>Methods</h3>");
            // The order {true, false} puts the static pass first. The unboxing on the next line is
            // safe because the array holds no nulls.
            Boolean[] bs = new Boolean[]{true, false};
            for (Boolean b : bs)
            {
                boolean handlingStatics = b;
                sb.append("<div class='subsection'>");
                sb.append("<div class='definedBy'>Defined By</div>");
                
                boolean first = true;
                
                if (!handlingStatics)
                {
                    // Constructors are written only in the instance pass, ahead of the instance
                    // methods. The returned flag is false once a constructor has printed the
                    // "Instance methods" heading, so _handleMethods does not print it a second
                    // time. For two constructors and one instance method the heading appears once,
                    // above all three.
                    first = _handleConstructors(classes, externalClassesUrls, classe, sb, constructors, first);
                }
                
                // The first argument is true in the static pass. In the instance pass it is
                // whatever _handleConstructors returned.
                _handleMethods(classes, externalClassesUrls, classe, sb, methods, handlingStatics, first);
    
                sb.append("</div>");
            }
            
            sb.append("</div>");
        }
    }

    /**
     * Writes each method of the list whose static flag matches handlingStatics. The list comes
     * from getInheritedMethods, so it can hold methods declared in other classes. rFirst makes the
     * subsection heading print only above the first matching method.
     */
    private static void _handleMethods(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb, List<MethodDoc> methods, boolean handlingStatics, boolean first)
    {
        boolean rFirst = first;
        // count starts at -1 and grows for every method in the list, skipped ones included, so
        // each method's index is its position in the list. _addMethods numbers the same list the
        // same way. For [a (static), b] the ids are method-a-0 in the static pass and method-b-1
        // in the instance pass, and the same ids appear in the "members" JSON.
        int count = -1;
        for (MethodDoc method : methods)
        {
            // fClass is the declaring class and feeds the "defined in" link and the source link.
            // The name link below uses the page's own class, so an inherited method still links to
            // an anchor on this page.
            ClassDoc fClass = method.containingClass();
            count++;
            if (method.isStatic() == handlingStatics)
            {
                if (rFirst)
                {
                    if (handlingStatics)
                    {
                        sb.append("<h4 class='members-subtitle'>Static methods</h4>");
                    }
                    else
                    {
                        sb.append("<h4 class='members-subtitle'>Instance methods</h4>");
                    }
                }
                
                sb.append("<div id='method-"+ClassDocUtils.getMethodName(method)+"-"+count+"' class='member'>");
                sb.append("<a href='#' class='side expandable'>");
                sb.append("<span>&nbsp;</span>");
                sb.append("</a>");
                sb.append("<div class='title'>");
                sb.append("<div class='meta'>");
                
                sb.append(_link2Class(classes, externalClassesUrls, fClass, "defined-in docJava", "defined-in externalDocJava"));
                sb.append("<br/>");
                String src = __getSourceUrl(classes, fClass, true);
                if (!"#".equals(src))
                {
                    // src already holds a '#' anchor, so this gives addresses such as
                    // "sourcejava/org.x.Foo.html#Foo-method-bar-3".
                    sb.append("<a href='"+src+"-method-"+ClassDocUtils.getMethodName(method)+"-"+count+"' target='_blank' class='view-source'>view source</a>");
                }
                sb.append("</div>");
                
                sb.append(_link2Class(classes, externalClassesUrls, classe, method, "name expandable", "name expandable"));
                
                // &#160; is a non-breaking space. The title shows only the parameter names; their
                // types appear in the Parameters list.
                sb.append("&#160;(");
                boolean fParam = true;
                for (Parameter param : method.parameters())
                {
                    if (!fParam)
                    {
                        sb.append(",&#160;");
                    }
                    sb.append(param.name());
                    fParam = false;
                }
                sb.append(")");
                
                _appendReturnType(classes, externalClassesUrls, sb, method);
                
                _signature(method, sb);
                
                sb.append("</div>");
                sb.append("<div class='description'>");
                // getShortComment feeds the collapsed view and getComment the expanded view of the
                // member.
                sb.append("<div class='short'>"+ClassDocUtils.getShortComment(method)+"</div>");
                sb.append("<div class='long'>");
                sb.append("<p>"+ClassDocUtils.getComment(method)+"</p>");
                
                if (method.parameters().length > 0)
                {
                    sb.append("<h3 class='pa'>Parameters</h3>");
                    sb.append("<ul>");
    
                    for (Parameter param : method.parameters())
                    {
                        sb.append("<li>");
                        sb.append("<span class='pre'>"+param.name()+"</span>");
                        sb.append("&#160;:&#160;");
                        // asClassDoc() is null for primitive types such as int, and then the
                        // qualified type name is written as plain text instead of a link.
                        if (param.type().asClassDoc() != null)
                        {
                            sb.append(_link2Class(classes, externalClassesUrls, param.type().asClassDoc()));
                        }
                        else
                        {
                            sb.append(param.type().qualifiedTypeName());
                        }
                        
                        // _end adds any generic arguments and the array brackets after the base
                        // type name, so String[] shows as java.lang.String followed by "[]".
                        _end(classes, externalClassesUrls, param.type(), sb);
                        sb.append("<div class='sub-desc'>");
                        // The description of each parameter is looked up per method and parameter
                        // through ClassDocUtils.getComment.
                        sb.append("<p>"+ClassDocUtils.getComment(method, param)+"</p>");
                        
                        sb.append("</div>");
                        sb.append("</li>");
                    }
    
                    sb.append("</ul>");
                }
                
                // The return type is compared as a string with "void", so the Returns block is
                // left out only for void methods.
                if (!method.returnType().qualifiedTypeName().equals("void"))
                {
                    sb.append("<h3 class='pa'>Returns</h3>");
                    sb.append("<ul>");
    
                    sb.append("<li>");
                    sb.append("<span class='pre'>");
                    if (method.returnType().asClassDoc() != null)
                    {
                        sb.append(_link2Class(classes, externalClassesUrls, method.returnType().asClassDoc()));
                    }
                    else
                    {
                        sb.append(method.returnType().qualifiedTypeName());
                    }
                    
                    sb.append("</span>");
                    
                    _end(classes, externalClassesUrls, method.returnType(), sb);
                    
                    // Only the first @return tag is used for the description, and with no @return
                    // tag the type is shown without a description.
                    Tag[] tags = method.tags("return");
                    if (tags.length > 0)
                    {
                        sb.append("<div class='sub-desc'>");
                        sb.append("<p>"+ClassDocUtils.getComment(tags[0])+"</p>");
                        sb.append("</div>");
                    }
                    
                    sb.append("</li>");
                    sb.append("</ul>");
                }
                
                sb.append("</div>");
                sb.append("</div>");
                sb.append("</div>");
                // Only the first matching member clears the flag, so the heading above the group
                // prints once.
                rFirst = false;
            }
        }
    }

    /**
     * For a non-void method, appends " : Type" after the parameter list, with the type linked when
     * it has a ClassDoc and followed by its generic arguments and array brackets. Nothing is
     * written for void.
     */
    private static void _appendReturnType(ClassDoc[] classes, Map<String, String> externalClassesUrls, StringBuffer sb, MethodDoc method)
    {
        if (!method.returnType().qualifiedTypeName().equals("void"))
        {
            sb.append("&#160;:&#160;");
            if (method.returnType().asClassDoc() != null)
            {
                sb.append(_link2Class(classes, externalClassesUrls, method.returnType().asClassDoc()));
            }
            else
            {
                sb.append(method.returnType().qualifiedTypeName());
            }
            
            _end(classes, externalClassesUrls, method.returnType(), sb);
        }
    }

    /**
     * Writes every constructor as an instance member. It returns the heading flag for the caller:
     * unchanged when there are no constructors, and false once any constructor has been written.
     */
    private static boolean _handleConstructors(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb, ConstructorDoc[] constructors, boolean first)
    {
        boolean rFirst = first;
        // Constructors are numbered from 0 in array order, giving ids method-constructor-0, -1 and
        // so on. _addConstructors assigns the same ids in the "members" JSON.
        int count = 0;
        for (ConstructorDoc constructor : constructors)
        {
            ClassDoc fClass = constructor.containingClass();
            if (rFirst)
            {
                sb.append("<h4 class='members-subtitle'>Instance methods</h4>");
            }
            
            sb.append("<div id='method-constructor-"+(count++)+"' class='member'>");
            sb.append("<a href='#' class='side expandable'>");
            sb.append("<span>&nbsp;</span>");
            sb.append("</a>");
            sb.append("<div class='title'>");
            sb.append("<div class='meta'>");
            
            sb.append(_link2Class(classes, externalClassesUrls, fClass, "defined-in docJava", "defined-in externalDocJava"));
            sb.append("<br/>");
            String src = __getSourceUrl(classes, fClass, true);
            if (!"#".equals(src))
            {
                // Like the link from _link2Class, the source anchor has no index, so all
                // constructors of a class point at the same place.
                sb.append("<a href='"+src+"-method-constructor' target='_blank' class='view-source'>view source</a>");
            }
            sb.append("</div>");
            
            // The title reads "new Name (params) : Class", and the trailing type is a link to the
            // page's own class.
            sb.append("<strong class='new-keyword'>new</strong>");
            sb.append(_link2Class(classes, externalClassesUrls, classe, constructor, "name expandable", "name expandable"));
            
            _createMethodParametersPart(sb, constructor);
            
            sb.append("&#160;:&#160;");
            sb.append(_link2Class(classes, externalClassesUrls, classe));
            _signature(constructor, sb);
            
            sb.append("</div>");
            sb.append("<div class='description'>");
            sb.append("<div class='short'>"+ClassDocUtils.getShortComment(constructor)+"</div>");
            sb.append("<div class='long'>");
            sb.append("<p>"+ClassDocUtils.getComment(constructor)+"</p>");
    
            _createConstructorParameters(classes, externalClassesUrls, sb, constructor);
            
            sb.append("</div>");
            sb.append("</div>");
            sb.append("</div>");
            rFirst = false;
        }
        return rFirst;
    }

    /**
     * Appends " (a, b)" built from the constructor's parameter names, separated by a comma and a
     * non-breaking space; with no parameters it appends " ()".
     */
    private static void _createMethodParametersPart(StringBuffer sb, ConstructorDoc constructor)
    {
        sb.append("&#160;(");
        boolean fParam = true;
        for (Parameter param : constructor.parameters())
        {
            if (!fParam)
            {
                sb.append(",&#160;");
            }
            sb.append(param.name());
            fParam = false;
        }
        sb.append(")");
    }

    /**
     * Writes the Parameters list for a constructor in the same form as for methods. The block is
     * left out when there are no parameters.
     */
    private static void _createConstructorParameters(ClassDoc[] classes, Map<String, String> externalClassesUrls, StringBuffer sb, ConstructorDoc constructor)
    {
        if (constructor.parameters().length > 0)
        {
            sb.append("<h3 class='pa'>Parameters</h3>");
            sb.append("<ul>");

            for (Parameter param : constructor.parameters())
            {
                sb.append("<li>");
                sb.append("<span class='pre'>"+param.name()+"</span>");
                sb.append("&#160;:&#160;");
                if (param.type().asClassDoc() != null)
                {
                    sb.append(_link2Class(classes, externalClassesUrls, param.type().asClassDoc()));
                }
                else
                {
                    sb.append(param.type().qualifiedTypeName());
                }
                
                _end(classes, externalClassesUrls, param.type(), sb);
                sb.append("<div class='sub-desc'>");
                sb.append("<p>"+ClassDocUtils.getComment(constructor, param)+"</p>");
                
                sb.append("</div>");
                sb.append("</li>");
            }

            sb.append("</ul>");
        }
    }

    /**
     * Appends the generic arguments of a type, with the arguments linked when possible, and then
     * the array dimension. For example, with qualifiedTypeName "java.util.Map" (13 characters) and
     * the string "java.util.Map<java.lang.String,java.lang.Integer>", the substring from 14 to
     * length-1 is "java.lang.String,java.lang.Integer". This is split on commas and written as
     * "&lt;...&gt;". Splitting on commas also splits nested generics such as "Map<K,List<V>>"
     * inside an argument, and those pieces are then written as plain text.
     */
    private static void _end(ClassDoc[] classes, Map<String, String> externalClassesUrls, Type type, StringBuffer sb)
    {
        if (type.asParameterizedType() != null)
        {
            // The substring below assumes that toString() starts with the plain qualified name,
            // followed by '<'.
            int nameLength = type.qualifiedTypeName().length();
            String parameterizedName = type.asParameterizedType().toString();
            // The string form is longer than the plain name only when it carries type arguments,
            // so a plain parameterized type without arguments writes nothing here.
            if (parameterizedName.length() > nameLength)
            {
                String typeArgumentsHTML = "&lt;";
                
                // The +1 skips the '<' and the -1 drops the final '>'.
                String typeArguments = parameterizedName.substring(nameLength + 1, parameterizedName.length() - 1);
                
                String[] typeArgumentNames = typeArguments.split(",");
                boolean first = true;
                for (String typeArgumentName : typeArgumentNames)
                {
                    if (!first)
                    {
                        typeArgumentsHTML += ", ";
                    }
                    
                    // The lookup is by name among the given classes only. A name with no match,
                    // such as a type variable, is written as trimmed plain text.
                    ClassDoc classe = ClassDocUtils.getClassDocByName(classes, typeArgumentName.trim());
                    if (classe == null)
                    {
                        typeArgumentsHTML += typeArgumentName.trim();
                    }
                    else
                    {
                        typeArgumentsHTML += _link2Class(classes, externalClassesUrls, classe);
                    }
                    first = false;
                }
                typeArgumentsHTML += "&gt;";
                sb.append(typeArgumentsHTML);
            }
        }
        
        // dimension() is appended for every type, not only parameterized ones; it is "" for a
        // non-array and "[]" for a one-dimensional array.
        sb.append(type.dimension());
    }

    /**
     * Writes the modifier badges of a member. Only one access badge is chosen, checked in the
     * order package, private, protected; public members get no access badge. Static and final are
     * added independently, so a private static final field shows private, static and final.
     */
    private static void _signature(MemberDoc member, StringBuffer sb)
    {
        sb.append("<span class='signature'>");
        if (member.isPackagePrivate())
        {
            sb.append("<span class='package'>package</span>");
        }
        else if (member.isPrivate())
        {
            sb.append("<span class='private'>private</span>");
        }
        else if (member.isProtected())
        {
            sb.append("<span class='protected'>protected</span>");
        }
        if (member.isStatic())
        {
            sb.append("<span class='static'>static</span>");
        }
        if (member.isFinal())
        {
            sb.append("<span class='final'>final</span>");
        }
        sb.append("</span>");
    }
    
    /**
     * Lists every field from getInheritedFields, statics first. Unlike the method section, a
     * single "subsection" div holds both passes.
     */
    private static void _addHTMLMembersFields(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        List<FieldDoc> fields = ClassDocUtils.getInheritedFields(classe);
        if (fields.size() > 0)
        {
            sb.append("<div class='members-section'>");
            sb.append("<h3 class='members-title icon-property'>Fields</h3>");
            sb.append("<div class='subsection'>");
            sb.append("<div class='definedBy'>Defined By</div>");
            
            Boolean[] bs = new Boolean[]{true, false};
            for (Boolean b : bs)
            {
                boolean handlingStatics = b;
                // first is reset for each pass, so the static and instance groups each get their
                // own heading, and only when they have a field.
                boolean first = true;
                for (FieldDoc field : fields)
                {
                    ClassDoc fClass = field.containingClass();
                    
                    if (field.isStatic() == handlingStatics)
                    {
                        if (first)
                        {
                            if (handlingStatics)
                            {
                                sb.append("<h4 class='members-subtitle'>Static fields</h4>");
                            }
                            else
                            {
                                sb.append("<h4 class='members-subtitle'>Instance fields</h4>");
                            }
                        }
                        
                        // Field ids have no index, "property-<name>", which is the same id that
                        // _addProperties writes for the "members" JSON.
                        sb.append("<div id='property-"+ClassDocUtils.getFieldName(field)+"' class='member'>");
                        sb.append("<a href='#' class='side expandable'>");
                        sb.append("<span>&nbsp;</span>");
                        sb.append("</a>");
                        sb.append("<div class='title'>");
                        sb.append("<div class='meta'>");
                        
                        sb.append(_link2Class(classes, externalClassesUrls, fClass, "defined-in docJava", "defined-in externalDocJava"));
                        sb.append("<br/>");
                        String src = __getSourceUrl(classes, fClass, true);
                        if (!"#".equals(src))
                        {
                            sb.append("<a href='"+src+"-property-"+ClassDocUtils.getFieldName(field)+"' target='_blank' class='view-source'>view source</a>");
                        }
                        sb.append("</div>");
                        
                        // As for methods, the name link uses the page's class, so an inherited
                        // field anchors on this page while "defined in" names the declaring class.
                        sb.append(_link2Class(classes, externalClassesUrls, classe, field, "name expandable", "name expandable"));
                        
                        sb.append("&#160;:&#160;");
                        if (field.type().asClassDoc() != null)
                        {
                            sb.append(_link2Class(classes, externalClassesUrls, field.type().asClassDoc()));
                        }
                        else
                        {
                            sb.append(field.type().qualifiedTypeName());
                        }
                        
                        _end(classes, externalClassesUrls, field.type(), sb);
                        
                        _signature(field, sb);
                        
                        sb.append("</div>");
                        sb.append("<div class='description'>");
                        sb.append("<div class='short'>"+ClassDocUtils.getShortComment(field)+"</div>");
                        sb.append("<div class='long'>");
                        sb.append("<p>"+ClassDocUtils.getComment(field)+"</p>");
                        sb.append("</div>");
                        sb.append("</div>");
                        sb.append("</div>");
                        first = false;
                    }
                }
            }
            
            sb.append("</div>");
            sb.append("</div>");
        }
    }

    /**
     * Writes the class comment. A private or package-private class first gets a fixed notice box.
     */
    private static void _addHTMLDocContents(ClassDoc classe, StringBuffer sb)
    {
        sb.append("<div class='doc-contents'>");
        if (classe.isPackagePrivate() || classe.isPrivate())
        {
            sb.append("<div class='rounded-box private-box'>");
            sb.append("<p>"); 
            sb.append("<strong>NOTE:</strong>This is a private utility class for internal use by the framework. Don't rely on its existence.");
            sb.append("</p>");
            sb.append("</div>");
        }
        sb.append("<p>"); 
        sb.append(ClassDocUtils.getComment(classe));
        sb.append("</p>");
        sb.append("</div>");
    }
    /**
     * Each helper adds its own <h4> block inside a single <pre class='hierarchy'> element, in the
     * order written here. The helpers whose input is empty write nothing, except the hierarchy and
     * files blocks, which always appear.
     */
    private static void _addHTMLHierarchy(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        sb.append("<pre class='hierarchy'>");
        
        _addHTMLHierarchyHierarchy(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyInnerClasses(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyOuterClass(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyMixins(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyInheritedMixins(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchySubclasses(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyImpl(classes, externalClassesUrls, classe, sb);
        _addHTMLHierarchyFiles(classes, classe, sb);
        sb.append("</pre>");
    }

    /**
     * Shown only when getOuterClass finds an enclosing class for this one.
     */
    private static void _addHTMLHierarchyOuterClass(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        ClassDoc c = ClassDocUtils.getOuterClass(classes, classe);
        if (c != null)
        {
            sb.append("<h4>Inner class of</h4>");
            sb.append("<div class='dependency'>");
            sb.append(_link2Class(classes, externalClassesUrls, c));
            sb.append("</div>");
        }
    }

    /**
     * Always written. The href comes from __getSourceUrl with the "sourcejava/" prefix, and is "#"
     * for a class that is not documented.
     */
    private static void _addHTMLHierarchyFiles(ClassDoc[] classes, ClassDoc classe, StringBuffer sb)
    {
        sb.append("<h4>Files</h4>");
        sb.append("<div class='dependency'>");
        sb.append("<a href='"+__getSourceUrl(classes, classe, true)+"' target='_blank'>"+classe.simpleTypeName()+".java</a>");
        sb.append("</div>");
    }

    private static void _addHTMLHierarchyInnerClasses(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        ClassDoc[] innerClasses = ClassDocUtils.getInnerClasses(classe);
        if (innerClasses.length > 0)
        {
            sb.append("<h4>Inner classes</h4>");
            
            for (ClassDoc c : innerClasses)
            {
                sb.append("<div class='dependency'>");
                sb.append(_link2Class(classes, externalClassesUrls, c));
                sb.append("</div>");
            }
        }
    }

    /**
     * Lists the directly implemented interfaces returned by getInterfaces, each as a link.
     */
    private static void _addHTMLHierarchyMixins(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        ClassDoc[] interfaces = ClassDocUtils.getInterfaces(classe);
        if (interfaces.length > 0)
        {
            sb.append("<h4>Implements</h4>");
            
            for (ClassDoc c : interfaces)
            {
                sb.append("<div class='dependency'>");
                sb.append(_link2Class(classes, externalClassesUrls, c));
                sb.append("</div>");
            }
        }
    }
    
    /**
     * Takes the set from getDeepInterfaces and removes every interface returned by getInterfaces,
     * so an interface already listed under "Implements" is not repeated here. The heading appears
     * only if something remains.
     */
    private static void _addHTMLHierarchyInheritedMixins(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        Set<ClassDoc> interfaces = ClassDocUtils.getDeepInterfaces(classe);
        for (ClassDoc c : ClassDocUtils.getInterfaces(classe))
        {
            interfaces.remove(c);
        }
        if (interfaces.size() > 0)
        {
            sb.append("<h4>Parent implements</h4>");
            
            for (ClassDoc c : interfaces)
            {
                sb.append("<div class='dependency'>");
                sb.append(_link2Class(classes, externalClassesUrls, c));
                sb.append("</div>");
            }
        }
    }
    
    /**
     * Subclasses are looked up among the given classes only.
     */
    private static void _addHTMLHierarchySubclasses(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        Set<ClassDoc> subclasses = ClassDocUtils.getSubclasses(classes, classe);
        if (subclasses.size() > 0)
        {
            sb.append("<h4>Subclasses</h4>");
            
            for (ClassDoc c : subclasses)
            {
                sb.append("<div class='dependency'>");
                sb.append(_link2Class(classes, externalClassesUrls, c));
                sb.append("</div>");
            }
        }
    }
    
    /**
     * The set holds the classes that implement this class or interface, as found by
     * getImplementingClasses among the given classes.
     */
    private static void _addHTMLHierarchyImpl(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        Set<ClassDoc> subclasses = ClassDocUtils.getImplementingClasses(classes, classe);
        if (subclasses.size() > 0)
        {
            sb.append("<h4>Implementations</h4>");
            
            for (ClassDoc c : subclasses)
            {
                sb.append("<div class='dependency'>");
                sb.append(_link2Class(classes, externalClassesUrls, c));
                sb.append("</div>");
            }
        }
    }
    
    /**
     * Writes the superclass chain with the class itself added as the last entry. Each entry opens
     * a div that stays open, so the entries nest inside one another, and all the divs are closed
     * at the end. For a list of [A, B] plus Foo there are three nested divs, A marked first-child,
     * Foo in bold without a link, and three closing tags.
     */
    private static void _addHTMLHierarchyHierarchy(ClassDoc[] classes, Map<String, String> externalClassesUrls, ClassDoc classe, StringBuffer sb)
    {
        int count = 0;
        List<ClassDoc> superClasses = ClassDocUtils.getDeepSuperClasses(classe);
        // add() changes the list that getDeepSuperClasses returned.
        superClasses.add(classe);
        
        sb.append("<h4>Hierarchy</h4>");
        
        for (ClassDoc c : superClasses)
        {
            if (count == 0)
            {
                sb.append("<div class='subclass first-child'>");
            }
            else
            {
                sb.append("<div class='subclass'>");
            }
            
            // The last entry is always the class itself, which was added above, so it is shown as
            // bold text rather than as a link to its own page.
            if (count == superClasses.size() - 1)
            {
                sb.append("<strong>"+c.qualifiedName()+"</strong>");
            }
            else
            {
                sb.append(_link2Class(classes, externalClassesUrls, c));
            }
            count++;
        }
        
        for (int i = 0; i < count; i++)
        {
            sb.append("</div>");
        }
    }

    /**
     * Builds the "members" array of the class in the order fields, constructors, methods. The
     * first flag passes through all three helpers, so a comma is written only between entries.
     * With no fields and one constructor, _addProperties returns true and the constructor is
     * written without a leading comma.
     */
    private static void _addMembers(ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"members\": [\n");

        boolean first = true;
        
        ClassDoc c = classe;

        first = _addProperties(c, sb, first);
        first = _addConstructors(c, sb, first);
        first = _addMethods(c, sb, first);
        
        sb.append("\n\t],\n");
    }

    private static boolean _addProperties(ClassDoc classe, StringBuffer sb, boolean firstIn)
    {
        boolean first = firstIn;
        
        for (FieldDoc field : ClassDocUtils.getInheritedFields(classe))
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t{\n");
            sb.append("\t\t\t\"name\": \""+ClassDocUtils.getFieldName(field)+"\",\n");
            sb.append("\t\t\t\"tagname\": \"property\",\n");
            sb.append("\t\t\t\"owner\": \""+field.containingClass().qualifiedName()+"\",\n");
            sb.append("\t\t\t\"id\": \"property-"+ClassDocUtils.getFieldName(field)+"\",\n");
            sb.append("\t\t\t\"meta\": {\n");
            sb.append("\t\t\t\t\"packagePrivate\": "+field.isPackagePrivate()+",\n");
            sb.append("\t\t\t\t\"private\": "+field.isPrivate()+",\n");
            sb.append("\t\t\t\t\"protected\": "+field.isProtected()+",\n");
            sb.append("\t\t\t\t\"public\": "+field.isPublic()+",\n");
            sb.append("\t\t\t\t\"final\": "+field.isFinal()+",\n");
            sb.append("\t\t\t\t\"static\": "+field.isStatic()+"\n");
            sb.append("\t\t\t}\n");
            sb.append("\t\t}");
            first = false;
        }

        return first;
    }

    /**
     * Writes one member object per constructor. The name is always "constructor", the tagname is
     * "method", and the owner is always this class.
     */
    private static boolean _addConstructors(ClassDoc classe, StringBuffer sb, boolean firstIn)
    {
        boolean first = firstIn;
        
        int count = 0;
        
        for (ConstructorDoc constructor : ClassDocUtils.getConstructors(classe))
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t{\n");
            sb.append("\t\t\t\"name\": \"constructor\",\n");
            sb.append("\t\t\t\"tagname\": \"method\",\n");
            sb.append("\t\t\t\"owner\": \""+classe.qualifiedName()+"\",\n");
            // The running number gives method-constructor-0, -1 and so on, matching the ids in the
            // HTML written by _handleConstructors.
            sb.append("\t\t\t\"id\": \"method-constructor-"+(count++)+"\",\n");
            sb.append("\t\t\t\"meta\": {\n");
            sb.append("\t\t\t\t\"packagePrivate\": "+constructor.isPackagePrivate()+",\n");
            sb.append("\t\t\t\t\"private\": "+constructor.isPrivate()+",\n");
            sb.append("\t\t\t\t\"protected\": "+constructor.isProtected()+",\n");
            sb.append("\t\t\t\t\"public\": "+constructor.isPublic()+",\n");
            sb.append("\t\t\t\t\"final\": "+constructor.isFinal()+",\n");
            sb.append("\t\t\t\t\"static\": "+constructor.isStatic()+"\n");
            sb.append("\t\t\t}\n");
            sb.append("\t\t}");
            first = false;
        }

        return first;
    }

    /**
     * Writes one member object per method in the order of getInheritedMethods. The owner is the
     * declaring class, which can differ from the page class.
     */
    private static boolean _addMethods(ClassDoc classe, StringBuffer sb, boolean firstIn)
    {
        boolean first = firstIn;
        
        int count = 0;
        
        for (MethodDoc method : ClassDocUtils.getInheritedMethods(classe))
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t{\n");
            sb.append("\t\t\t\"name\": \""+ClassDocUtils.getMethodName(method)+"\",\n");
            sb.append("\t\t\t\"tagname\": \"method\",\n");
            sb.append("\t\t\t\"owner\": \""+method.containingClass().qualifiedName()+"\",\n");
            // The index counts every method in the list and starts at 0. This is the same
            // numbering _handleMethods uses across its two passes, so the JSON ids and the HTML
            // div ids agree.
            sb.append("\t\t\t\"id\": \"method-"+ClassDocUtils.getMethodName(method)+"-"+(count++)+"\",\n");
            sb.append("\t\t\t\"meta\": {\n");
            sb.append("\t\t\t\t\"packagePrivate\": "+method.isPackagePrivate()+",\n");
            sb.append("\t\t\t\t\"private\": "+method.isPrivate()+",\n");
            sb.append("\t\t\t\t\"protected\": "+method.isProtected()+",\n");
            sb.append("\t\t\t\t\"public\": "+method.isPublic()+",\n");
            sb.append("\t\t\t\t\"final\": "+method.isFinal()+",\n");
            sb.append("\t\t\t\t\"static\": "+method.isStatic()+"\n");
            sb.append("\t\t\t}\n");
            sb.append("\t\t}");
            first = false;
        }

        return first;
    }

    /**
     * "mixins" lists only the direct interfaces from getInterfaces, as quoted qualified names.
     */
    private static void _addMixins(ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"mixins\": [\n");

        boolean first = true;
        for (ClassDoc interfac : ClassDocUtils.getInterfaces(classe))
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t\""+interfac.qualifiedName()+"\"");
            first = false;
        }

        sb.append("\n\t],\n");
    }
    
    /**
     * "superclasses" lists the names from getDeepSuperClasses in the order returned. Unlike the
     * HTML hierarchy, the class itself is not added.
     */
    private static void _addSuperClasses(ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"superclasses\": [\n");

        boolean first = true;
        for (ClassDoc c : ClassDocUtils.getDeepSuperClasses(classe))
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t\""+c.qualifiedName()+"\"");
            
            first = false;
        }

        sb.append("\n\t],\n");
    }
    
    /**
     * "subclasses" lists the classes found by getSubclasses among the given classes. The separator
     * is a bare comma with no newline, which the JSON parser ignores either way.
     */
    private static void _addSubClasses(ClassDoc[] classes, ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"subclasses\": [\n");

        boolean first = true;
        for (ClassDoc c : ClassDocUtils.getSubclasses(classes, classe))
        {
            if (!first)
            {
                sb.append(",");
            }
            sb.append("\t\t\""+c.qualifiedName()+"\"");
            
            first = false;
        }

        sb.append("\n\t],\n");
    }
    
    /**
     * "mixedInto" lists the classes that implement this one, from getImplementingClasses.
     */
    private static void _addMixedInto(ClassDoc[] classes, ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"mixedInto\": [\n");

        boolean first = true;
        Set<ClassDoc> implClasses = ClassDocUtils.getImplementingClasses(classes, classe);
        
        for (ClassDoc iC : implClasses)
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t\""+iC.qualifiedName()+"\"");
            first = false;
        }

        sb.append("\n\t],\n");
    }
    
    /**
     * "parentMixins" lists the whole set from getDeepInterfaces. Unlike the "Parent implements"
     * HTML block, the direct interfaces are not removed here.
     */
    private static void _addParentMixins(ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"parentMixins\": [\n");

        boolean first = true;
        Set<ClassDoc> interfaces = ClassDocUtils.getDeepInterfaces(classe);
        for (ClassDoc interfac : interfaces)
        {
            if (!first)
            {
                sb.append(",\n");
            }
            sb.append("\t\t\""+interfac.qualifiedName()+"\"");
            first = false;
        }

        sb.append("\n\t],\n");
    }

    /**
     * There is a single file entry. Its href has no "sourcejava/" prefix, so org.x.Foo gives
     * "org.x.Foo.html#Foo", or "#" when the class is not documented.
     */
    private static void _addFiles(ClassDoc[] classes, ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"files\": [");
        sb.append("\n\t\t{\n");
        sb.append("\t\t\t\"filename\": \""+classe.simpleTypeName()+".java\",\n");
        sb.append("\t\t\t\"href\": \""+__getSourceUrl(classes, classe, false)+"\"\n");
        sb.append("\t\t}");
        sb.append("\n\t],\n");
    }
    
    /**
     * "meta" repeats the access and kind flags of the top-level keys. It adds "innerclass", which
     * is true when getOuterClass finds an enclosing class, and has no error or exception flags.
     */
    private static void _addMeta(ClassDoc[] classes, ClassDoc classe, StringBuffer sb)
    {
        sb.append("\t\"meta\": {\n");
        sb.append("\t\t\"packagePrivate\": "+classe.isPackagePrivate()+",\n");
        sb.append("\t\t\"private\": "+classe.isPrivate()+",\n");
        sb.append("\t\t\"protected\": "+classe.isProtected()+",\n");
        sb.append("\t\t\"public\": "+classe.isPublic()+",\n");
        sb.append("\t\t\"final\": "+classe.isFinal()+",\n");
        sb.append("\t\t\"abstract\": "+(classe.isAbstract() && !classe.isInterface())+",\n");
        sb.append("\t\t\"class\": "+classe.isClass()+",\n");
        sb.append("\t\t\"innerclass\": "+(ClassDocUtils.getOuterClass(classes, classe) != null)+",\n");
        sb.append("\t\t\"interface\": "+classe.isInterface()+"\n");
        sb.append("\t},\n");
    }
    
    private static void _addShortComment(ClassDoc classe, StringBuffer sb)
    {
        // "..." is appended to every short comment, including an empty one.
        sb.append("\t\"short_doc\": \""+ClassDocUtils.getShortComment(classe)+"...\",\n");
    }

}
