package org.daltalia.tools.doc.javadoc;

import com.sun.javadoc.ClassDoc;
import com.sun.javadoc.DocErrorReporter;
import com.sun.javadoc.LanguageVersion;
import com.sun.javadoc.RootDoc;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Doclet entry point: javadoc calls the static start, optionLength, validOptions and
 * languageVersion methods, so the class is never instantiated.
 */
public final class DaltaliaDoclet
{
    private DaltaliaDoclet()
    {
        // nothing
    }
    
    /**
     * Provide the Java language version supported by the doclet.
     * @return The latest JDK language version supported by the doclet.
     */
    public static LanguageVersion languageVersion()
    {
        return LanguageVersion.JAVA_1_5;
    }

    /**
     * Start the doclet.
     * @param root The root of the Javadoc information.
     * @return {@code true} on success, {@code false} on error.
     */
    public static boolean start(RootDoc root)
    {
        final String sourceDir = getOption(root.options(), "sourcepath");
        final String destDir = getOption(root.options(), "d");
        final String linksFile = getOption(root.options(), "linksFile");
        final String linksIgnorePackageFile = getOption(root.options(), "linkIgnorePackages");
        
       

        // Both list files, when given, are read before any output is written, so a missing links or
        // ignore file aborts the run with a RuntimeException and nothing is generated.
        final Map<String, String> externalClassesUrls = linksFile != null ? ClassDocUtils._createPackageToURLJavadoc(new File(linksFile)) : new HashMap<>();
        // Packages listed here are pre-marked as not found, so getUrlForClass stays silent for
        // them instead of printing a warning.
        if (linksIgnorePackageFile != null)
        {
            ClassDocUtils._setPackageToIgnoreForURLJavadoc(new File(linksIgnorePackageFile));
        }
        
        String classesTree = JSDuck.createCategoriesJSONTree(root);
        String packagesCsharpTree = JSDuck.createSearchInfo(root);
        
        // generate data file (search)
        String filename = "datajava-" + classesTree.hashCode() + ".js";
        FileUtils.saveStringToFile(classesTree + packagesCsharpTree, new File(destDir, filename));
        
        // update data path in root index.html file
        FileUtils.replaceInFile("\\{javadata_path\\}|datajava-[0-9-]*\\.js", filename, new File(destDir, "index.html"));
        
        // generate classes files
        File outputDir = new File(destDir, "outputjava");
        outputDir.mkdirs();
        
        File outputSourceDir = new File(destDir, "sourcejava");
        outputSourceDir.mkdirs();

        ClassDoc[] classes = root.classes();
        // Every class, inner classes included, gets a JS file, but only top-level classes get
        // source HTML, since inner classes live inside their outer class's source file.
        for (ClassDoc classe : classes)
        {
            // Generate JS class doc file
            String content = JSDuck.getJSContentForClass(classes, externalClassesUrls, classe);
            FileUtils.saveStringToFile(content, new File(outputDir, classe.qualifiedName() + ".js"));

            // Generate pretty print HTML file
            if (ClassDocUtils.getOuterClass(classes, classe) == null)
            { // not an inner class
                String source = PrettyPrint.getPrettyPrintHTML(sourceDir, classe);
                FileUtils.saveStringToFile(source, new File(outputSourceDir, classe.qualifiedName() + ".html"));
            }
        }
        
        return true;
    }
    

    /**
     * Find the value of a command-line option. 
     * @param options The array of option information, as specified by {@link RootDoc#options()}:
     *            <ul>
     *              <li>options[i][0] : option name</li>
     *              <li>options[i][1] : for namedParameterOptions, the parameter of the option ; for simple options, the name of the option</li>
     *           </ul>
     * @param option The command-line option to find.
     * @return The value of the option found, or {@code null} if not found.
     */
    static String getOption(final String[][] options, String option)
    {
        String tagName = null;
        for (String[] opt : options)
        {
            // When an option is repeated the last occurrence wins, because the loop keeps going
            // after a match.
            if (opt[0].equals("-" + option))
            {
                tagName = opt[1];
            }
        }
        return tagName;
    }
    
    /**
     * Verify that the command-line options follow the doclet conventions.
     * @param options The array of all command-line options in the current invocation of javadoc. Each element <code>options[i]</code> is
     *            also a <code>String</code> array. This array is of length 1, specifying the name of the option as parsed, or of length L,
     *            specifying L arguments to the option.
     * @param reporter Used to report errors in the use of options.
     * @return <code>true</code> if all options are valid.
     */
    public static boolean validOptions(final String[][] options, DocErrorReporter reporter)
    {
        boolean foundPathOption = false;
        for (String[] opt : options)
        {
            // Each repeated -d option is reported as an error; only one output path is accepted.
            if (opt[0].equals("-d"))
            {
                if (foundPathOption)
                {
                    reporter.printError("Only one -d option allowed.");
                    return false;
                }
                foundPathOption = true;
            }
        }
        if (!foundPathOption)
        {
            reporter.printError("Usage: javadoc -d path");
        }
        return foundPathOption;
    }


    /**
     * Return the number of elements (the option and its argument) of the specified javadoc option.
     * @param option The name of the option.
     * @return The number of elements, or 0 if the option is unknown.
     */
    public static int optionLength(String option)
    {
        // Each supported option takes one argument, so its length counts the name plus the value;
        // 0 tells javadoc the option is unknown.
        if (option.equals("-d"))
        {
            return 2;
        }
        else if (option.equals("-linksFile") || option.equals("-linkIgnorePackages"))
        {
            return 2;
        }
        return 0;
    }
}
