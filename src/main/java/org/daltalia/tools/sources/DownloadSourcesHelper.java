package org.daltalia.tools.sources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteConfig;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Utility methods for downloading sources
 */
public final class DownloadSourcesHelper
{

    private DownloadSourcesHelper()
    {
        // nothing
    }

    /**
     * Download the sources of a component.
     * @param downloadBase the download base
     * @param component the git component
     * @param branch the branch
     * @param prefix the prefix
     * @param login the Login
     * @param password the password
     * @param jvm8 the Java VM 8
     * @param jvm11 the Java VM11
     * @param jvm17 the Java VM17
     * @param project the current project
     * @throws Exception if an error occured
     */
    public static void downloadSources(File downloadBase, Component component, Branch branch, String prefix, String login, String password, String jvm8, String jvm11, String jvm17, Project project) throws Exception
    {
        // downloadBase sits two levels below the tools location. DownloadSourcesTask passes the
        // Ant base dir here and derives the same location the same way.
        File daltaliaToolsLocation = downloadBase.getParentFile().getParentFile();
        Components components = Utils.getDaltaliaComponents(daltaliaToolsLocation);

        File root = Utils.getRootDirectory(daltaliaToolsLocation, component, branch, false);
        // The kernel branch name selects the Java level in both _getJavaVersion and
        // _createClassPathFile.
        String kernelName = Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName();

        // An existing folder is never re-cloned or regenerated. Only the .settings copy at the end
        // of the method still applies to it.
        if (root.exists())
        {
            project.log("There's already something at " + root.getAbsolutePath() + ". Ignoring branch " + branch.getPath() + " for component " + component.getName());
        }
        else
        {
            project.log("Cloning '" + component.getName() + " [" + branch.getPath() + "]' from " + component.getUrl() + " to " + root.getAbsolutePath());

            // ls-remote with tags off, so the map lists branch refs such as refs/heads/4.5.x.
            // Credentials are sent only for private components.
            Map<String, Ref> remoteBranches = Git.lsRemoteRepository().setRemote(component.getUrl()).setTags(false).setCredentialsProvider(component.isPrivate() ? new UsernamePasswordCredentialsProvider(login, password) : null).callAsMap();
            // An empty map together with the "master" path skips the check. This lets an empty
            // remote be cloned; any other missing branch fails before anything is written.
            if (!remoteBranches.isEmpty() || !"master".equals(branch.getPath()))
            {
                if (!remoteBranches.containsKey("refs/heads/" + branch.getPath()))
                {
                    throw new IllegalArgumentException("There is no branch " + branch.getPath() + " at " + component.getUrl());
                }
            }

            // Clones only the requested branch into root, which does not exist yet at this point.
            Git git = Git.cloneRepository().setDirectory(root).setBranch(branch.getPath()).setCloneAllBranches(false).setURI(component.getUrl()).setCredentialsProvider(component.isPrivate() ? new UsernamePasswordCredentialsProvider(login, password) : null).call();
            RemoteConfig remoteConfig = new RemoteConfig(git.getRepository().getConfig(), "origin");
            RefSpec refSpec = new RefSpec();
            refSpec = refSpec.setForceUpdate(true);
            refSpec = refSpec.setSourceDestination("refs/tags/*", "refs/tags/*");
            remoteConfig.addFetchRefSpec(refSpec);
            remoteConfig.update(git.getRepository().getConfig());
            git.getRepository().getConfig().save();

            Map<String, List<String>> javaSources;
            // Template components have no declared sources; their folders are found by scanning
            // the cloned webapps.
            if ("templates".equals(component.getType()))
            {
                javaSources = _computeTemplatesSources(root);
            }
            else
            {
                javaSources = new HashMap<>();

                // Declared sources take priority. Computing them must come after the clone,
                // because computeJavaSources reads the tree under root.
                List<String> mainJavaSources = branch.getJavaSources();
                if (mainJavaSources == null)
                {
                    mainJavaSources = branch.computeJavaSources(root);
                }

                javaSources.put(branch.getOutput(), mainJavaSources);
            }

            String branchName = branch.getName();
            // setPrefix adds a trailing space to a non-empty prefix. With prefix "Daltalia ", IDE
            // name "Core" and branch "4.5.x" at path "4.5.x", this gives "Daltalia Core 4.5.x". The
            // master path or a blank branch name gives "Daltalia Core".
            String projectName = prefix + component.getIDEName() + ((!StringUtils.isBlank(branchName) && !"master".equals(branch.getPath())) ? " " + branchName : "");

            createProjectFile(root, projectName, true);
            _createClassPathFile(root, branch, javaSources, kernelName, project, jvm8, jvm11, jvm17);
            _createCheckstyleFile(root);
        }

        // Runs for both new and existing folders, so .settings is refreshed on every run.
        String javaVersion = _getJavaVersion(kernelName);

        // Copies utils/.settings8, .settings11 or .settings17 under downloadBase into
        // root/.settings. Files with the same name are overwritten.
        FileUtils.copyDirectory(new File(downloadBase, "utils/.settings" + javaVersion), new File(root, ".settings"));
    }

    private static String _getJavaVersion(String kernelName)
    {
        // The thresholds must stay the same as the JVM choice in _createClassPathFile. A kernel
        // before 4.2.x gives "8", one before 4.5.x gives "11", and anything else gives "17".
        return Utils.isBranchBefore(kernelName, "4.2.x") ? "8" :
               Utils.isBranchBefore(kernelName, "4.5.x") ? "11" :
               "17";
    }

    /**
     * Returns a map from each webapp's WEB-INF/classes to the src folders of its plugins, with
     * paths relative to root. The map is empty when no webapp or plugin source exists.
     */
    private static Map<String, List<String>> _computeTemplatesSources(File root)
    {
        List<String> webappPaths = new ArrayList<>();

        File webappFile = new File(root, "webapp");

        if (webappFile.exists())
        {
            // "webapp" can be a webapp itself, or a folder holding several. Only the first level
            // of subfolders is checked.
            if (_isWebapp(webappFile))
            {
                webappPaths.add(webappFile.getName());
            }
            else
            {
                for (File webapp : webappFile.listFiles())
                {
                    if (_isWebapp(webapp))
                    {
                        // For example, root/webapp/site/WEB-INF gives the path "webapp/site".
                        webappPaths.add(webappFile.getName() + "/" + webapp.getName());
                    }
                }
            }
        }

        // A LinkedHashMap keeps webapps in discovery order, which is the order their entries are
        // written in .classpath.
        Map<String, List<String>> javasources = new LinkedHashMap<>();

        for (String webappPath : webappPaths)
        {
            String dstFile = webappPath + "/WEB-INF/classes";
            File webapp = new File(root, webappPath);
            File plugins = new File(webapp, "plugins");
            if (plugins.exists())
            {
                for (File plugin : plugins.listFiles())
                {
                    if (plugin.isDirectory() && new File(plugin, "src").exists())
                    {
                        // A webapp gets an entry only once a plugin with a src folder is found. A
                        // webapp without plugin sources never appears in the map.
                        if (!javasources.containsKey(dstFile))
                        {
                            javasources.put(dstFile, new ArrayList<String>());
                        }

                        javasources.get(dstFile).add(webappPath + "/plugins/" + plugin.getName() + "/src");
                    }
                }
            }
        }

        return javasources;
    }

    /**
     * A folder counts as a webapp when it has a WEB-INF child.
     */
    private static boolean  _isWebapp(File webappFile)
    {
        return webappFile.isDirectory() && new File(webappFile, "WEB-INF").exists();
    }

    /**
     * Create a  'Project' file
     * @param root the root directory
     * @param projectName the project name
     * @param checkstyle If true, use checkstyle.
     * @throws IOException if an error occured
     */
    public static void createProjectFile(File root, String projectName, boolean checkstyle) throws IOException
    {
        File dotproject = new File(root, ".project");
        if (!dotproject.exists())
        {
            try (PrintWriter pw = new PrintWriter(dotproject, "UTF-8"))
            {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<projectDescription>");
                pw.println("    <name>" + projectName + "</name>");
                pw.println("    <comment></comment>");
                pw.println("    <projects>");
                pw.println("    </projects>");
                pw.println("    <buildSpec>");
                pw.println("        <buildCommand>");
                pw.println("            <name>org.eclipse.jdt.core.javabuilder</name>");
                pw.println("            <arguments>");
                pw.println("            </arguments>");
                pw.println("        </buildCommand>");

                if (checkstyle)
                {
                    pw.println("        <buildCommand>");
                    pw.println("            <name>net.sf.eclipsecs.core.CheckstyleBuilder</name>");
                    pw.println("            <arguments>");
                    pw.println("            </arguments>");
                    pw.println("        </buildCommand>");
                }

                pw.println("    </buildSpec>");
                pw.println("    <natures>");
                pw.println("        <nature>org.eclipse.jdt.core.javanature</nature>");
                pw.println("        <nature>org.apache.ivyde.eclipse.ivynature</nature>");

                if (checkstyle)
                {
                    pw.println("        <nature>net.sf.eclipsecs.core.CheckstyleNature</nature>");
                }

                pw.println("    </natures>");
                pw.println("</projectDescription>");
            }
        }
    }

    /**
     * Finds whether any source path starts with "test" or "test-env", with either separator. These
     * two flags go to Branch.getIvyConf to choose the Ivy configurations.
     */
    private static void _createClassPathFile(File root, Branch branch, Map<String, List<String>> javaSources, String kernelName, Project project, String jvm8, String jvm11, String jvm17) throws IOException
    {
        // Uses the same kernel thresholds as _getJavaVersion. The task trims these values to
        // empty, so an unset JVM leaves only the bare JRE container name.
        String jvm = Utils.isBranchBefore(kernelName, "4.2.x") ? jvm8 : Utils.isBranchBefore(kernelName, "4.5.x") ? jvm11 : jvm17;

        List<String> ivyConfs = branch.getIvyConf(
                javaSources.values().stream().flatMap(l -> l.stream()).anyMatch(s -> StringUtils.startsWith(s, "test/") || StringUtils.startsWith(s, "test\\")),
                javaSources.values().stream().flatMap(l -> l.stream()).anyMatch(s -> StringUtils.startsWith(s, "test-env/") || StringUtils.startsWith(s, "test-env\\"))
        );
        createClassPathFile(root, javaSources, jvm, branch.getOutput(), branch.getIVYFile(), ivyConfs, project);
    }

    /**
     * Create a  'Classpath' file
     * @param root the root directory
     * @param javaSources the java sources
     * @param jvm the JVM
     * @param defaultOutput the default output
     * @param ivyFile the IVY file to use
     * @param ivyConfs the ivy conf to use
     * @param project the current project
     * @throws IOException if an error occured
     */
    public static void createClassPathFile(File root, Map<String, List<String>> javaSources, String jvm, String defaultOutput, String ivyFile, List<String> ivyConfs, Project project) throws IOException
    {
        File dotclasspath = new File(root, ".classpath");
        if (!dotclasspath.exists())
        {
            try (PrintWriter pw = new PrintWriter(dotclasspath, "UTF-8"))
            {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<classpath>");

                for (String output : javaSources.keySet())
                {
                    // Paths are relative to root. Missing folders are logged and left out instead
                    // of failing the run.
                    for (String javaSource : javaSources.get(output))
                    {
                        if (new File(root, javaSource).exists())
                        {
                            String outputStr = "";
                            // The output attribute is written only for folders that differ from
                            // the default output. Template sources, whose output is a
                            // WEB-INF/classes folder, always get one.
                            if (!defaultOutput.equals(output))
                            {
                                outputStr = " output=\"" + output + "\"";
                            }

                            pw.println("    <classpathentry kind=\"src\" path=\"" + javaSource + "\"" + outputStr + "/>");
                        }
                        else
                        {
                            project.log("Java source path does not exist : " + javaSource);
                        }
                    }
                }

                pw.println("    <classpathentry kind=\"con\" path=\"org.eclipse.jdt.launching.JRE_CONTAINER" + jvm + "\"/>");

                // The Ant property "ivy.settings" must be set. A missing value makes replace
                // throw.
                String ivySettings = project.getProperty("ivy.settings");
                String ivySettingsEncoded = ivySettings.replace(" ", "%20").replace("/", "%2F").replace(":\\", "%3A%2F").replace(":/", "%3A").replace("\\", "%2F");
                String ivySettingsURLPrefix = "file%3A%2F";

                if (SystemUtils.IS_OS_LINUX)
                {
                    ivySettingsURLPrefix += "%2F";
                }

                // Adds one IvyDE container per configuration, all using the same ivy file and
                // settings.
                for (String conf : ivyConfs)
                {
                    pw.println("    <classpathentry kind=\"con\" path=\"org.apache.ivyde.eclipse.cpcontainer.IVYDE_CONTAINER/?ivyXmlPath=" + ivyFile + "&amp;confs=" + conf + "&amp;ivySettingsPath=" + ivySettingsURLPrefix + ivySettingsEncoded + "&amp;loadSettingsOnDemand=false&amp;propertyFiles=\"/>");
                }

                // The default output folder is written last and serves every source entry that has
                // no output attribute.
                pw.println("    <classpathentry kind=\"output\" path=\"" + defaultOutput + "\"/>");
                pw.println("</classpath>");
            }
        }
    }

    private static void _createCheckstyleFile(File root) throws IOException
    {
        File dotcheckstyle = new File(root, ".checkstyle");
        if (!dotcheckstyle.exists())
        {
            try (PrintWriter pw = new PrintWriter(dotcheckstyle, "UTF-8"))
            {
                pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
                pw.println("<fileset-config file-format-version=\"1.2.0\" simple-config=\"false\" sync-formatter=\"false\">");
                pw.println("    <fileset name=\"all\" enabled=\"true\" check-config-name=\"Daltalia\" local=\"false\">");
                // Checks every file except .ico files, against the "Daltalia" configuration that is
                // not stored in the project.
                pw.println("        <file-match-pattern match-pattern=\".\" include-pattern=\"true\"/>");
                pw.println("        <file-match-pattern match-pattern=\".*\\.ico\" include-pattern=\"false\"/>");
                pw.println("    </fileset>");
                pw.println("</fileset-config>");
            }
        }
    }

    /**
     * Get the download properties.
     * @param downloadBase the download base
     * @return the properties
     */
    public static Properties getDownloadProperties(File downloadBase)
    {
        // When the file is missing, empty properties are returned. A read failure stops the build
        // with BuildException.
        File downloadPropertiesFile = new File(downloadBase, "download.properties");
        Properties downloadProperties = new Properties();
        if (downloadPropertiesFile.exists())
        {
            try (InputStream is = new FileInputStream(downloadPropertiesFile))
            {
                downloadProperties.load(is);
            }
            catch (IOException ex)
            {
                throw new BuildException("Could not open Tools/dev/download-sources/download.properties", ex);
            }
        }
        
        return downloadProperties;
    }
}
