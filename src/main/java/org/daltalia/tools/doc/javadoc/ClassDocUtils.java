/*
 * Static helpers over the Javadoc doclet API that turn classes into links and walk class
 * hierarchies. _createPackageToURLJavadoc fetches the package-list of each base URL in a list file
 * over HTTP and builds a package-to-URL map, which getUrlForClass then uses to build a page link.
 * The static notfoundpackages set holds packages with no link; _setPackageToIgnoreForURLJavadoc
 * fills it from a file, and getUrlForClass adds to it, so it must be called first for its entries
 * to silence warnings. The other helpers gather inherited members sorted by simple name, find
 * subclasses and implementers, and escape comment text.
 */
package org.daltalia.tools.doc.javadoc;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.ConstructorDoc;
import com.sun.javadoc.Doc;
import com.sun.javadoc.FieldDoc;
import com.sun.javadoc.MethodDoc;
import com.sun.javadoc.ParamTag;
import com.sun.javadoc.Parameter;
import com.sun.javadoc.Tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for extracting information from a Javadoc.
 */
final class ClassDocUtils
{
    /**
     * Shared by every call in the process; a package here, or any of its parent packages, gets no
     * further "no url" warning.
     */
    private static Set<String> notfoundpackages = new HashSet<>(); 
    
    private ClassDocUtils()
    {
        // Nothing
    }
    
    /**
     * Any read failure is rethrown as RuntimeException, so a missing list file stops the whole
     * run.
     */
    private static String[] _readJavadocList(File file)
    {
        try (FileInputStream fis = new FileInputStream(file))
        {
            return IOUtils.toString(fis, "UTF-8").split("\r?\n");
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    static String getUrlForClass(ClassDoc classe, Map<String, String> externalClassesUrls)
    {
        // For a.b.C the loop tries "a.b" and then "a"; the first hit is the longest prefix with a
        // URL.
        String pack = classe.qualifiedName();
        
        boolean toIgnore = false;
        // package matching
        while (pack.indexOf(".") > 0)
        {
            pack = pack.substring(0, pack.lastIndexOf("."));
            
            String url = externalClassesUrls.get(pack);
            if (url != null)
            {
                // The package becomes a path and the class keeps its dotted name, e.g.
                // base/a/b/C.html, or base/a/b/C.Inner.html for a nested class.
                ClassDoc outer = classe;
                // The package must come from the outermost class, because a nested class's
                // qualified name has extra dotted segments that are not packages.
                while (outer.containingClass() != null)
                {
                    outer = outer.containingClass();
                }
                String packageName = StringUtils.substringBeforeLast(outer.qualifiedName(), ".");
                return url + "/" + packageName.replaceAll("\\.", "/") + "/" + classe.qualifiedName().substring(packageName.length() + 1) + ".html";
            }
            
            // The loop keeps going after this, so a URL found for a shorter prefix still wins over
            // an ignored longer one.
            if (notfoundpackages.contains(pack))
            {
                toIgnore = true;
            }
        }
        
        if (!toIgnore)
        {
            int i = classe.qualifiedName().lastIndexOf(".");
            // A class in the default package has no dot, so its whole name is reported and
            // recorded.
            if (i > 0)
            {
                pack = classe.qualifiedName().substring(0, classe.qualifiedName().lastIndexOf("."));
            }
            else
            {
                pack = classe.qualifiedName();
            }
    
            // After this add, later classes in the same package, or in its subpackages, are caught
            // by the check inside the loop and are not reported again.
            System.err.println("No external javadoc url found for classes in package " + pack);
            notfoundpackages.add(pack);
        }

        return null;
    }

    /**
     * Unlike the URL list, blank lines are not skipped here, so they are added too.
     */
    static  void _setPackageToIgnoreForURLJavadoc(File file)
    {
        for (String pack : _readJavadocList(file))
        {
            notfoundpackages.add(pack);
        }
    }
    
    /**
     * If two URLs list the same package, the later line in the file wins because put overwrites.
     */
    static Map<String, String> _createPackageToURLJavadoc(File file)
    {
        Map<String, String> packageToURLJavadoc = new HashMap<>();

        String[] javadocsurl = _readJavadocList(file);
        for (String url : javadocsurl)
        {
            if (StringUtils.isNotBlank(url))
            {
                String[] packageList = _getPackageList(url);
                for (String pack : packageList)
                {
                    packageToURLJavadoc.put(pack, url);
                }
            }
        }
        
        return packageToURLJavadoc;
    }

    /**
     * Returns an empty array after logging when the status is not 200 or any exception occurs, so
     * one bad URL only drops its own packages.
     */
    private static String[] _getPackageList(String javadocuri)
    {
        try
        {
            // This installs a process-wide default cookie handler that accepts all cookies; the
            // finally block casts it back to CookieManager and empties its store after every
            // fetch.
            CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
            
            URL url = new URL(javadocuri + "/package-list");

            HttpURLConnection connection = (HttpURLConnection)url.openConnection();
            connection.setInstanceFollowRedirects(true);
            connection.addRequestProperty("User-Agent", "Daltalia Delivery");
            
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                try (InputStream is = connection.getInputStream())
                {
                    String packageList = IOUtils.toString(is, "UTF-8");
                    return packageList.split("\r?\n");
                }
                finally
                {
                    // The connection is only disconnected on the 200 path.
                    connection.disconnect();
                }
            }
            else
            {
                System.err.println("Cannot find package list at <" + url.toString() + ">");
            }
        }
        catch (Exception e)
        {
            System.err.println("Cannot get package list for javadoc " + javadocuri + " / " + e.getMessage());
        }
        finally
        {
            ((CookieManager)CookieHandler.getDefault()).getCookieStore().removeAll();
        }
        
        return new String[0];
    }
    
    static ClassDoc[] getInnerClasses(ClassDoc classe)
    {
        // With true, nested classes are filtered by the doclet's access options; innerClasses()
        // with no argument at 248 behaves the same.
        return classe.innerClasses(true);
    }
    
    /**
     * Compares by identity and looks only one level deep, so it returns the direct enclosing
     * class, or null for a top-level class or when the enclosing class is not in the array.
     */
    static ClassDoc getOuterClass(ClassDoc[] classes, ClassDoc classe)
    {
        for (ClassDoc oclasse : classes)
        {
            ClassDoc[] innerClasses = oclasse.innerClasses();
            for (ClassDoc innerClass : innerClasses)
            {
                if (classe == innerClass)
                {
                    return oclasse;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Matches by qualified name against each class and its direct nested classes, with no access
     * filter on the nested ones.
     */
    static boolean isDocumented(ClassDoc[] classes, ClassDoc classe)
    {
        for (ClassDoc oclasse : classes)
        {
            if (oclasse.qualifiedName().equals(classe.qualifiedName()))
            {
                return true;
            }
            
            for (ClassDoc iclasse : oclasse.innerClasses(false))
            {
                if (iclasse.qualifiedName().equals(classe.qualifiedName()))
                {
                    return true;
                }
            }
        }
        
        return false;
    }

    static String getFieldName(FieldDoc field)
    {
        // Strips the containing class name and its dot, e.g. a.b.C.count gives count.
        return field.qualifiedName().substring(field.containingClass().qualifiedName().length() + 1);
    }

    static FieldDoc[] getFields(ClassDoc classe)
    {
        return classe.fields(false);
    }
    
    /**
     * Fields of every class from the root down to this one, including shadowed fields of the same
     * name, are gathered without an access filter.
     */
    static List<FieldDoc> getInheritedFields(ClassDoc classe)
    {
        List<ClassDoc> superClasses = getDeepSuperClasses(classe);
        superClasses.add(classe);
        List<FieldDoc> fields = new ArrayList<>();
        
        for (ClassDoc sc : superClasses)
        {
            for (FieldDoc f : getFields(sc))
            {
                fields.add(f);
            }
        }
        
        // Collections.sort is stable, so fields with the same simple name stay in hierarchy order,
        // root class first.
        Collections.sort(fields, new FieldDocComparator());

        return fields;
    }

    static String getMethodName(MethodDoc method)
    {
        return method.qualifiedName().substring(method.containingClass().qualifiedName().length() + 1);
    }

    static MethodDoc[] getMethods(ClassDoc classe)
    {
        return classe.methods(false);
    }
    
    /**
     * An overridden method shows up once for each class that declares it; as with fields, ties
     * keep root-first order.
     */
    static List<MethodDoc> getInheritedMethods(ClassDoc classe)
    {
        List<ClassDoc> superClasses = getDeepSuperClasses(classe);
        superClasses.add(classe);
        List<MethodDoc> methods = new ArrayList<>();
        
        for (ClassDoc sc : superClasses)
        {
            for (MethodDoc f : getMethods(sc))
            {
                methods.add(f);
            }
        }
        
        Collections.sort(methods, new MethodDocComparator());
        
        return methods;
    }

    static ConstructorDoc[] getConstructors(ClassDoc classe)
    {
        return classe.constructors(false);
    }
    
    /**
     * add(0, ...) puts the root first: for C extends B, the result is [Object, B]. The class
     * itself is left out, and the list can be changed, which the callers above need when they
     * append the class.
     */
    static List<ClassDoc> getDeepSuperClasses(ClassDoc classe)
    {
        List<ClassDoc> parentClasses = new ArrayList<>();
        ClassDoc parent = classe.superclass();
        while (parent != null)
        {
            parentClasses.add(0, parent);
            parent = parent.superclass();
        }
        
        return parentClasses;
    }
    
    static ClassDoc getClassDocByName(ClassDoc[] classes, String name)
    {
        for (ClassDoc classe : classes)
        {
            if (classe.qualifiedName().equals(name))
            {
                return classe;
            }
        }
        
        return null;
    }
    
    /**
     * Only direct subclasses are found, by matching superclass name; when isClass() is false the
     * set stays empty.
     */
    static Set<ClassDoc> getSubclasses(ClassDoc[] classes, ClassDoc classe)
    {
        Set<ClassDoc> subclasses = new LinkedHashSet<>();
        
        if (classe.isClass())
        {
            for (ClassDoc oclasse : classes)
            {
                if (oclasse.superclass() != null && classe.qualifiedName().equals(oclasse.superclass().qualifiedName()))
                {
                    subclasses.add(oclasse);
                }
            }
        }
        
        return subclasses;
    }
    
    /**
     * Recurses through superinterfaces and then the superclass chain; the LinkedHashSet keeps the
     * order in which they were first met.
     */
    static Set<ClassDoc> getDeepInterfaces(ClassDoc classe)
    {
        Set<ClassDoc> interfaces = new LinkedHashSet<>();
        
        for (ClassDoc interfac : classe.interfaces())
        {
            interfaces.add(interfac);
            interfaces.addAll(getDeepInterfaces(interfac));
        }
        
        if (classe.superclass() != null)
        {
            interfaces.addAll(getDeepInterfaces(classe.superclass()));
        }
        
        return interfaces;
    }
    
    static ClassDoc[] getInterfaces(ClassDoc classe)
    {
        return classe.interfaces();
    }
    
    /**
     * Only classes that list the interface directly are found; the break stops at the first match
     * so each class is checked once.
     */
    static Set<ClassDoc> getImplementingClasses(ClassDoc[] classes, ClassDoc classe)
    {
        Set<ClassDoc> implClasses = new LinkedHashSet<>();
        
        if (classe.isInterface())
        {
            for (ClassDoc oclasse : classes)
            {
                for (ClassDoc ic : oclasse.interfaces())
                {
                    if (classe.qualifiedName().equals(ic.qualifiedName()))
                    {
                        implClasses.add(oclasse);
                        break;
                    }
                }
            }
        }
        
        return implClasses;
    }

    static String getShortComment(Doc doc)
    {
        // Escaping runs before tags are stripped, so the <br/> added for newlines is removed too
        // and lines join with no space: "a\nb" gives "ab".
        String comment = getComment(doc).replaceAll("<[^>]*>", "");
        
        // Text longer than 42 characters is cut to 42 and given "...", so the result is at most 45
        // characters.
        if (comment.length() > 42)
        {
            comment = comment.substring(0, 42) + "...";
        }
        
        return comment;
    }

    static String getComment(Doc doc)
    {
        return _escape(doc.commentText());
    }
    
    static String getComment(MethodDoc method, Parameter param)
    {
        for (ParamTag pTag : method.paramTags())
        {
            if (param.name().equals(pTag.parameterName()))
            {
                return _escape(pTag.parameterComment());
            }
        }
        return "";
    }

    static String getComment(Tag tag)
    {
        return _escape(tag.text());
    }

    static String getComment(ConstructorDoc constructor, Parameter param)
    {
        for (ParamTag pTag : constructor.paramTags())
        {
            if (param.name().equals(pTag.parameterName()))
            {
                return _escape(pTag.parameterComment());
            }
        }
        return "";
    }

    private static String _escape(String text)
    {
        // Double quotes become &apos; and newlines become <br/>, so the text can sit inside a
        // double-quoted string on a single line.
        return text
                .replaceAll("\"", "&apos;")
                .replaceAll("\n", "<br/>");
    }
}
