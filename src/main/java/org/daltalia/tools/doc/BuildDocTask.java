package org.daltalia.tools.doc;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.DocumentationTool;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.daltalia.stubs.javadoc.DocletAdapter;
import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.doc.doc.Logger;
import org.daltalia.tools.doc.doc.classes.ObjectDoc;
import org.daltalia.tools.doc.doc.classes.Root;
import org.daltalia.tools.doc.jsdoc.JSGenerator;
import org.daltalia.tools.doc.jsdoc.JSParser;

/**
 * Ant task building the documentation of the documented components: the JS API through doxi (Sencha
 * Cmd's 'sencha doxi build', from the PATH) and the Java API through javadoc with DaltaliaDoclet, in
 * the doc UI template. Its build file lies in &lt;tools&gt;/dev/&lt;something&gt;/, beside the javadoc
 * link files 'javadoc-links.txt' and 'javadoc-ignore-packages.txt'.
 */
public class BuildDocTask extends Task
{
    /** The files of the doc UI template, in the resources of this package */
    private static final String[] __TEMPLATE = {"index.html", "docs.js", "docs.css", "resources/prettify/prettify.js", "resources/prettify/prettify.css"};

    /** The documentation folder */
    protected File _destDir;
    /** The version documented: the kernel branch, by default */
    protected String _version;

    private boolean _continuousIntegration;
    private File _toolRoot;

    /**
     * Set the continuousIntegration parameter
     * @param continuousIntegration Whether the components are checked out as the continuous-integration jobs lay them out
     */
    public void setContinuousIntegration(boolean continuousIntegration)
    {
        _continuousIntegration = continuousIntegration;
    }

    /**
     * Set the documentation folder
     * @param destDir the documentation folder
     */
    public void setDestDir(File destDir)
    {
        _destDir = destDir;
    }

    @Override
    public void execute() throws BuildException
    {
        try
        {
            _toolRoot = getProject().getBaseDir().getParentFile().getParentFile();
            Components components = Utils.getDaltaliaComponents(_toolRoot);
            _determineVersion(components);
            getProject().log("Documenting version " + _version);

            List<File> jsSources = new ArrayList<>();
            List<File> javaSources = new ArrayList<>();
            File extjs = null;
            for (Component component : components.getComponents())
            {
                for (Branch branch : component.getBranches())
                {
                    // One branch a documented component
                    if (component.hasDoc() && _shouldDocumentBranch(components, component, branch))
                    {
                        File root = _getBranchRootDirectory(component, branch);
                        getProject().log("Documenting " + component.getName() + "/" + branch.getName() + " from " + root.getAbsolutePath());
                        List<String> js = branch.getJSSources() != null ? branch.getJSSources() : branch.computeJSSources(root);
                        List<String> java = branch.getJavaSources() != null ? branch.getJavaSources() : branch.computeJavaSources(root);
                        js.stream().map(p -> new File(root, p)).filter(File::isDirectory).forEach(jsSources::add);
                        java.stream().filter(p -> !p.startsWith("test")).map(p -> new File(root, p)).filter(File::isDirectory).forEach(javaSources::add);
                        if ("kernel".equals(component.getType()) && extjs == null)
                        {
                            extjs = extractExtjs(_toolRoot, root);
                        }
                        break;
                    }
                }
            }

            FileUtils.deleteDirectory(_destDir);
            for (String file : __TEMPLATE)
            {
                try (InputStream is = BuildDocTask.class.getResourceAsStream("template/" + file))
                {
                    FileUtils.copyInputStreamToFile(is, new File(_destDir, file));
                }
            }

            _buildJS(jsSources, extjs);
            _buildJava(javaSources);
            Logger.statistics();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw e instanceof BuildException ? (BuildException) e : new BuildException(e);
        }
    }

    /**
     * Determine the version documented, into _version: the first live branch of the first component, the kernel.
     * @param components the components
     * @throws Exception if it cannot be determined
     */
    protected void _determineVersion(Components components) throws Exception
    {
        _version = components.getComponents().iterator().next().getBranches().stream()
                .filter(b -> !b.isObsolete() && b.isGITBranch() && !b.isOutOfOrder())
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("The first component (the kernel) has no live branch to document"))
                .getName();
    }

    /**
     * Should a branch be documented: a live git branch whose kernel branches include the version documented.
     * @param components the components
     * @param component the component
     * @param branch the branch
     * @return true to document it
     * @throws Exception if it cannot be determined
     */
    protected boolean _shouldDocumentBranch(Components components, Component component, Branch branch) throws Exception
    {
        return !branch.isObsolete() && branch.isGITBranch()
                && Utils.isBranchBefore(Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName(), _version)
                && Utils.isBranchBefore(_version, Utils.getKernelBranchInDependency(components, component, branch, true).getBranch().getName());
    }

    /**
     * The folder holding the branch to document
     * @param component the component
     * @param branch the branch
     * @return its checkout
     * @throws Exception if it cannot be had
     */
    protected File _getBranchRootDirectory(Component component, Branch branch) throws Exception
    {
        return Utils.getRootDirectory(_toolRoot, component, branch, _continuousIntegration);
    }

    /**
     * The last element of a list
     * @param <T> the type of the elements
     * @param list the list
     * @return the last element, or null for a null or empty list
     */
    protected <T> T _getLast(List<T> list)
    {
        return list != null && !list.isEmpty() ? list.get(list.size() - 1) : null;
    }

    /**
     * The ExtJS sources of a Runtime checkout: its archive 'main/kernel/extjs.zip' extracted, with
     * Utils.unzip, into &lt;tools&gt;/dev/extjs/&lt;checkout folder name&gt;.
     * @param toolRoot the tools checkout
     * @param runtimeDir the Runtime checkout
     * @return the root of the ExtJS sources (the folder holding 'src'), or null when the checkout has no archive
     * @throws IOException if it cannot be extracted
     */
    public static File extractExtjs(File toolRoot, File runtimeDir) throws IOException
    {
        File archive = new File(runtimeDir, "main/kernel/extjs.zip");
        if (!archive.isFile())
        {
            return null;
        }
        File extjs = new File(toolRoot, "dev/extjs/" + runtimeDir.getName());
        FileUtils.deleteDirectory(extjs);
        try
        {
            Utils.unzip(archive, extjs);
        }
        catch (org.apache.commons.compress.archivers.ArchiveException e)
        {
            throw new IOException("Cannot extract " + archive, e);
        }
        // An archive holding one folder, and no src/ at its root, gives that folder
        File[] content = extjs.listFiles();
        return content.length == 1 && content[0].isDirectory() && !new File(extjs, "src").isDirectory() ? content[0] : extjs;
    }

    private void _buildJS(List<File> jsSources, File extjs) throws Exception
    {
        File doxiDir = new File(_destDir, "doxi");
        doxiDir.mkdirs();
        List<String> paths = new ArrayList<>();
        if (extjs != null)
        {
            paths.add(new File(extjs, "src").getAbsolutePath());
            // The warnings of ExtJS are not ours
            Logger.setPrefixOfFilenamesWithoutWarns(extjs.getCanonicalPath().replace(File.separatorChar, '/'));
        }
        jsSources.forEach(f -> paths.add(f.getAbsolutePath()));
        Logger.setPrefixFromFilenamesToRemoveInWarns(_toolRoot.getParentFile().getCanonicalPath().replace(File.separatorChar, '/'));

        // The JSON output is written beside the project file, since JSParser reads its files relatively to the JSON
        File project = new File(doxiDir, "doxi.json");
        Files.writeString(project.toPath(), "{\n  \"version\": 1,\n  \"profiles\": {\"js\": {\"language\": \"javascript\"}},\n"
                + "  \"sources\": [{\"profile\": \"js\", \"path\": [" + paths.stream().map(p -> "\"" + p.replace("\\", "\\\\") + "\"").collect(Collectors.joining(", ")) + "]}],\n"
                + "  \"outputs\": {\"all\": {\"type\": \"json\", \"dir\": \".\", \"file\": \"doc.json\", \"includeSrc\": true, \"default\": true}}\n}\n", StandardCharsets.UTF_8);
        _exec(new String[] {"sencha", "doxi", "build", "-p", project.getAbsolutePath(), "all"}, doxiDir);

        Root root = new JSParser(new File(doxiDir, "doc.json").toPath()).getRoot();
        JSGenerator generator = new JSGenerator();
        String data = generator.createIntroduction() + generator.createCategoriesJSONTree("classes", root) + generator.createSearchInfo("classes", root);
        String dataFile = "data-" + data.hashCode() + ".js";
        Files.writeString(new File(_destDir, dataFile).toPath(), data, StandardCharsets.UTF_8);
        org.daltalia.tools.doc.javadoc.FileUtils.replaceInFile("\\{data_path\\}|data-[0-9-]*\\.js", dataFile, new File(_destDir, "index.html"));

        File output = new File(_destDir, "output");
        for (ObjectDoc objectDoc : root.getObjects().values())
        {
            FileUtils.writeStringToFile(new File(output, objectDoc.getQualifiedName() + ".js"), generator.createObjectContent(objectDoc), StandardCharsets.UTF_8);
        }
        generator.generateSourceFiles(root, new File(_destDir, "source"));
        FileUtils.deleteDirectory(doxiDir);
    }

    private void _buildJava(List<File> javaSources) throws Exception
    {
        List<File> files = new ArrayList<>();
        for (File source : javaSources)
        {
            try (Stream<Path> paths = Files.walk(source.toPath()))
            {
                paths.filter(p -> p.toString().endsWith(".java") && !p.endsWith("package-info.java")).forEach(p -> files.add(p.toFile()));
            }
        }
        if (files.isEmpty())
        {
            getProject().log("No Java source to document");
            return;
        }

        DocumentationTool javadoc = ToolProvider.getSystemDocumentationTool();
        try (StandardJavaFileManager fileManager = javadoc.getStandardFileManager(null, null, StandardCharsets.UTF_8))
        {
            List<String> options = List.of("-sourcepath", javaSources.stream().map(File::getAbsolutePath).collect(Collectors.joining(File.pathSeparator)),
                    "-d", _destDir.getAbsolutePath(),
                    "-linksFile", new File(getProject().getBaseDir(), "javadoc-links.txt").getAbsolutePath(),
                    "-linkIgnorePackages", new File(getProject().getBaseDir(), "javadoc-ignore-packages.txt").getAbsolutePath());
            if (!javadoc.getTask(null, fileManager, null, DocletAdapter.class, options, fileManager.getJavaFileObjectsFromFiles(files)).call())
            {
                throw new BuildException("javadoc failed on " + javaSources);
            }
        }
    }

    private void _exec(String[] command, File directory) throws IOException, InterruptedException
    {
        getProject().log(StringUtils.join(command, ' '));
        Process process = new ProcessBuilder(command).directory(directory).redirectErrorStream(true).start();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
        {
            for (String line = reader.readLine(); line != null; line = reader.readLine())
            {
                getProject().log(line);
            }
        }
        if (process.waitFor() != 0)
        {
            throw new BuildException("Command execution failed! " + StringUtils.join(command, ' '));
        }
    }
}
