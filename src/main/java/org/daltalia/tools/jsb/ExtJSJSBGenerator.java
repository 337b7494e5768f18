package org.daltalia.tools.jsb;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Writes the JSB2 package of the ExtJS sources extracted by BuildDocTask.extractExtjs into
 * &lt;tools&gt;/dev/extjs/&lt;checkout&gt;: the files of its 'src' folder, ordered as the Daltalia ones.
 */
public class ExtJSJSBGenerator
{
    /**
     * Print the package entry of the ExtJS sources
     * @param extJsLocation the root of the ExtJS sources, &lt;tools&gt;/dev/extjs/&lt;checkout&gt; or its single folder; the paths are relative to &lt;tools&gt;/dev/jsb
     * @param out where to print
     * @throws IOException if a file cannot be read
     */
    public void run(File extJsLocation, PrintStream out) throws IOException
    {
        // extJsLocation is <tools>/dev/extjs/<checkout>, or the single folder of the archive below it
        File parent = extJsLocation.getAbsoluteFile().getParentFile();
        File devFolder = "extjs".equals(parent.getName()) && "dev".equals(parent.getParentFile().getName()) ? parent.getParentFile() : parent.getParentFile().getParentFile();
        DaltaliaJSBGenerator.printPackage(out, "ExtJS", "ext.js", DaltaliaJSBGenerator.order(DaltaliaJSBGenerator.listScripts(new File(extJsLocation, "src")), null), new File(devFolder, "jsb"));
    }
}
