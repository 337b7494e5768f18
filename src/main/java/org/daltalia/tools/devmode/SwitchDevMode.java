/*
 * Rewrites a project's Eclipse .project, .classpath and external-locations.xml files so that it
 * either works against the source folders of the components it depends on or goes back to its
 * declared containers. execute reads the components from ivy.xml or ivy-webapp.xml. When entering,
 * it adds transitive dependencies, keeps one newest kernel-compatible branch per component and
 * drops non-git branches. The static flags _isForWebapp and _shouldGetTest are reset by execute,
 * set by _readIvyFile and _areTestInClasspathFile, and read by later steps, so those two calls
 * come first. .project is rewritten before .classpath, since the classpath step needs the project
 * name and appends a builder to .project.
 */
package org.daltalia.tools.devmode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Dependency;
import org.daltalia.tools.Utils;
import org.daltalia.tools.build.PrepareWebapps;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This task switches a project in or out of devmode, similar to what
 * eclipse entering devmode does, by rewriting its .project and .classpath files and its external locations
 *
 */
public class SwitchDevMode extends Task
{
    /** Indicate if we are switching a webapp (the project is simply a web-application (no lib) */
    private static boolean _isForWebapp;

    /** Indicate if we are switching a project with a test source directory (and should then download test) */
    private static boolean _shouldGetTest;

    /**
     * Direction of the switch. Ant sets it from the enter attribute through setEnter; without that
     * attribute it stays false and the task quits devmode.
     */
    private boolean _enter;

    /**
     * Enter or quit devmode
     * @param enter True if entering devmode
     */
    public void setEnter(boolean enter)
    {
        _enter = enter;
    }

    /**
     * Runs the whole switch in a fixed order of steps. Any exception is printed and rethrown as a
     * BuildException, so files already rewritten by earlier steps stay rewritten when a later step
     * fails.
     */
    @Override
    public void execute() throws BuildException
    {
        Project p = getProject();
        String projectLocation = p.getProperty("project.location");
        // A blank or missing project.location stops the task before any file is touched.
        if (StringUtils.isBlank(projectLocation))
        {
            throw new BuildException("The property 'project.location' is not set. Should point to the root of the project to switch");
        }
        String daltaliaToolsLocation = p.getProperty("daltalia-tools-location");
        // Both flags are static and so outlive one execution; resetting them here keeps the values
        // of a previous run in the same JVM out of this one.
        _isForWebapp = false;
        _shouldGetTest = false;
        try
        {
            p.log("Entering dev mode for '" + projectLocation + "'...");
            Components daltaliaComponents = Utils.getDaltaliaComponents(new File(daltaliaToolsLocation));

            // Null when the project has no build.xml or it cannot be resolved to a component and
            // branch. It is used below to decide kernel filtering and is added to the test
            // external locations.
            ComponentAndBranch currentCab = _getCurrentComponentAndBranchIfAny(daltaliaComponents, projectLocation);

            Set<ComponentAndBranch> componentsAndBranches = null;
            // Entries keep ivy file order, so the first one is the first matching dependency in
            // the file.
            componentsAndBranches = _readIvyFile(projectLocation, daltaliaComponents);

            if (_enter)
            {
                // The kernel branch reached from the first ivy dependency fixes kernelVersion for
                // every compatibility check below. An ivy file with no matching dependency makes
                // next() throw NoSuchElementException, which ends as a BuildException.
                ComponentAndBranch firstDependency = componentsAndBranches.iterator().next();
                String kernelVersion = Utils.getKernelBranchInDependency(daltaliaComponents, firstDependency.getComponent(), firstDependency.getBranch(), true).getBranch().getName();

                // Adds dependencies transitively and returns them sorted by
                // ComponentAndBranch.compareTo.
                componentsAndBranches = _getDependencies(componentsAndBranches, daltaliaComponents, kernelVersion);

                // Kernel filtering applies only when there is no current component or its type is
                // "templates". Otherwise null is passed and every branch of a component remains a
                // candidate for the newest one.
                componentsAndBranches = _keepOnlyMostRecent(daltaliaComponents, componentsAndBranches, currentCab == null || currentCab.getComponent().getType().equals("templates") ? kernelVersion : null);

                // From here on, only entries whose branch is a git branch remain.
                componentsAndBranches = _adaptToExistingCompatibleBranches(componentsAndBranches);

                getProject().log("Using \n" + StringUtils.join(componentsAndBranches, "\n"));
            }

            // Runs in both directions, on the expanded set when entering and on the plain ivy set
            // when quitting.
            _removeExistingClasses(componentsAndBranches, projectLocation);

            // Must run before the three handlers below, as they read _shouldGetTest.
            _areTestInClasspathFile(projectLocation);

            // .project goes first because it strips the previous copy builder command. The
            // classpath step then needs its returned project name and inserts a fresh builder
            // command into the file just written; in the reverse order the strip would hit the new
            // command.
            String projectName = _handleProjectFile(projectLocation, daltaliaToolsLocation, componentsAndBranches, _enter);
            _handleClasspathFile(projectLocation, daltaliaToolsLocation, componentsAndBranches, projectName, _enter);
            _handleExternalLocations(currentCab, projectLocation, daltaliaToolsLocation, componentsAndBranches, _enter);
        }
        catch (Exception e)
        {
            // The stack trace goes to standard error, in addition to the wrapped BuildException
            // that Ant reports.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    /**
     * For each entry with webapps, deletes the project's WEB-INF/classes under the first webapp
     * its set yields; entries without webapps add nothing. The set removes duplicates, so a webapp
     * shared by several entries is deleted once.
     */
    private void _removeExistingClasses(Set<ComponentAndBranch> componentsAndBranches, String projectLocation)
    {
        Set<String> toRemove = new HashSet<>();
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            if (!componentAndBranch.getWebapps().isEmpty())
            {
                // Example: webapp "main/site" gives "<project>/main/site/WEB-INF/classes".
                String folder = componentAndBranch.getWebapps().iterator().next() + "/WEB-INF/classes";
                toRemove.add(projectLocation + "/" + folder);
            }
        }

        for (String locationToRemove : toRemove)
        {
            getProject().log("Removing " + locationToRemove);
            // deleteQuietly ignores a missing folder and swallows deletion errors, so this step
            // does not fail the task.
            org.apache.commons.io.FileUtils.deleteQuietly(new File(locationToRemove));
        }
    }

    /**
     * Identifies the project itself. The component is looked up by the name attribute of
     * build.xml's root project element, and the branch by the project directory's name. A missing
     * build.xml, or any exception while parsing or looking up, yields null; the exception is
     * logged.
     */
    private ComponentAndBranch _getCurrentComponentAndBranchIfAny(Components daltaliaComponents, String projectLocation)
    {
        File projectLocationFile = new File(projectLocation);
        File buildFile = new File(projectLocationFile, "build.xml");
        if (buildFile.exists())
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document xml = builder.parse(buildFile);
                Element root = xml.getDocumentElement();

                XPathFactory xpf = XPathFactory.newInstance();
                XPath path = xpf.newXPath();
                String componentName = path.evaluate("/project/@name", root);

                Component component = daltaliaComponents.getComponentByName(componentName);
                Branch branch = component.getBranchByPath(projectLocationFile.getName());
                // Webapps are null and test-env is false for this entry. It serves only as the
                // current project marker and as an extra entry for the test external locations.
                return new ComponentAndBranch(component, branch, null, false);
            }
            catch (Exception e)
            {
                getProject().log(e.getMessage());
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Keeps, in order, only the entries whose branch reports isGITBranch; nothing else about
     * compatibility is checked here.
     */
    private Set<ComponentAndBranch> _adaptToExistingCompatibleBranches(Set<ComponentAndBranch> componentsAndBranches)
    {
        Set<ComponentAndBranch> adaptedComponentAndBranches = new LinkedHashSet<>();
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            if (componentAndBranch.getBranch().isGITBranch())
            {
                adaptedComponentAndBranches.add(componentAndBranch);
            }
        }
        return adaptedComponentAndBranches;
    }

    /**
     * Reduces the set to one entry per component name, with groups kept in order of first
     * appearance. When kernelVersion is non-null, only branches in the component's compatible list
     * count. The newest counted branch by Utils.isBranchBefore wins, the webapps of counted
     * entries are merged, and test-env is ORed across the group. Example: Foo/1.0 for {a} and
     * Foo/2.0 for {b}, both compatible, become Foo/2.0 for {a, b}. A group with no counted branch
     * throws IllegalStateException.
     */
    private static Set<ComponentAndBranch> _keepOnlyMostRecent(final Components daltaliaComponents, Set<ComponentAndBranch> componentsAndBranches, String kernelVersion)
    {
        Map<String, Set<ComponentAndBranch>> componentsAndBranchesByComponent = new LinkedHashMap<>();
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            String componentName = componentAndBranch.getComponent().getName();
            if (!componentsAndBranchesByComponent.containsKey(componentName))
            {
                // Order within a group does not change the result, because the newest branch is
                // picked by comparison rather than by position.
                componentsAndBranchesByComponent.put(componentName, new HashSet<>());
            }

            Set<ComponentAndBranch> forThisComponent = componentsAndBranchesByComponent.get(componentName);
            forThisComponent.add(componentAndBranch);
        }

        Set<ComponentAndBranch> mostRecentComponentsAndBranches = new LinkedHashSet<>();
        for (Set<ComponentAndBranch> componentAndBranchesToMerge : componentsAndBranchesByComponent.values())
        {
            Component component = componentAndBranchesToMerge.iterator().next().getComponent();
            Branch mostRecentBranch = null;
            Set<String> allWebapps = new LinkedHashSet<>();
            boolean withTestEnv = false;
            // Looked up once per component; null means no filtering.
            List<Branch> compatibleBranches = kernelVersion != null ? Utils.getCompatibleBranches(daltaliaComponents, component, kernelVersion, kernelVersion) : null;
            for (ComponentAndBranch componentAndBranch : componentAndBranchesToMerge)
            {
                if (compatibleBranches == null || compatibleBranches.contains(componentAndBranch.getBranch()))
                {
                    // The first counted entry seeds the maximum; a later one replaces it only when
                    // the current maximum is before it.
                    if (mostRecentBranch == null || Utils.isBranchBefore(mostRecentBranch.getName(), componentAndBranch.getBranch().getName()))
                    {
                        mostRecentBranch = componentAndBranch.getBranch();
                    }
                    allWebapps.addAll(componentAndBranch.getWebapps());
                }

                // This sits outside the compatibility check, so an incompatible entry's test-env
                // flag still carries over to the kept branch.
                withTestEnv |= componentAndBranch.withTestEnv();
            }

            if (mostRecentBranch == null)
            {
                List<String> branchNames = componentAndBranchesToMerge.stream().map(cab -> cab.getBranch().getName()).collect(Collectors.toList());
                // The message lists every branch name seen for the component and the kernel
                // version used.
                throw new IllegalStateException("No versions among " + component.getName() + "[" + StringUtils.join(branchNames, ",") + "] is compatible with kernel " + kernelVersion);
            }

            mostRecentComponentsAndBranches.add(new ComponentAndBranch(component, mostRecentBranch, allWebapps, withTestEnv));
        }

        return mostRecentComponentsAndBranches;
    }

    /**
     * When the project has test containers, writes test/environments/external-locations.xml from
     * every entry plus the project's own entry. Then, for each webapp PrepareWebapps finds, writes
     * that webapp's WEB-INF/param/external-locations.xml from only the entries that declare that
     * webapp. In quit mode the same files are only deleted.
     */
    private static void _handleExternalLocations(ComponentAndBranch currentCab, String projectLocation, String daltaliaToolsLocation, Set<ComponentAndBranch> componentsAndBranches, boolean enter) throws Exception
    {
        File toolsDirectory = new File(daltaliaToolsLocation);

        // Called components test env
        if (_shouldGetTest)
        {
            File externalLocationsForTests = new File(projectLocation, "test/environments/external-locations.xml");
            Set<ComponentAndBranch> componentsAndBranchesPlusMe = null;
            // The copy leaves the caller's set untouched; currentCab is absent when the project
            // has no resolvable build.xml.
            if (componentsAndBranches != null)
            {
                componentsAndBranchesPlusMe = new LinkedHashSet<>(componentsAndBranches);
                if (currentCab != null)
                {
                    componentsAndBranchesPlusMe.add(currentCab);
                }
            }

            _createExternalLocationFile(externalLocationsForTests, toolsDirectory, componentsAndBranchesPlusMe, enter, cab -> true);
        }

        // Called components for runtime
        Set<String> webapps = PrepareWebapps.getWebapps(new File(projectLocation)).keySet();
        for (String webapp : webapps)
        {
            File externalLocation = new File(projectLocation, webapp + "/WEB-INF/param/external-locations.xml");
            // Each webapp file lists only components whose webapp set contains this exact webapp
            // path.
            _createExternalLocationFile(externalLocation, toolsDirectory, componentsAndBranches, enter, cab -> cab.getWebapps().contains(webapp));
        }
    }

    /**
     * Always deletes the existing file first, so quitting leaves no file behind; the result of
     * delete is ignored, so a missing file is fine. On enter, scans the main folder of each
     * matching entry and writes one XML file listing the kernel and every plugin-, workspace-,
     * model- and skin- subfolder under the name after its prefix.
     */
    private static void _createExternalLocationFile(File externalLocation, File toolsDirectory, Set<ComponentAndBranch> componentsAndBranches, boolean enter, Predicate<ComponentAndBranch> predicate) throws IOException
    {
        //start recreating
        externalLocation.delete();

        if (enter)
        {
            // Text block indentation is stripped up to the closing quotes, so the header and the
            // opening external tag start at column zero.
            StringBuilder content = new StringBuilder("""
                    <?xml version="1.0" encoding="UTF-8" standalone="yes"?>
                    <external>
                    """);

            // Stays null unless an entry for the component named "Runtime" passes the predicate;
            // only then is the kernel element written.
            String kernelPath = null;
            // Keyed by name: when two components provide the same name, the later entry's path
            // replaces the earlier one, while the first position is kept.
            Map<String, String> pluginsPath = new LinkedHashMap<>();
            Map<String, String> workspacesPath = new LinkedHashMap<>();
            Map<String, String> skinsPath = new LinkedHashMap<>();
            Map<String, String> modelsPath = new LinkedHashMap<>();

            for (ComponentAndBranch componentAndBranch : componentsAndBranches)
            {
                if (predicate.test(componentAndBranch))
                {
                    File componentAndBranchRootDirectory = Utils.getRootDirectory(toolsDirectory, componentAndBranch.getComponent(), componentAndBranch.getBranch(), false);
                    if ("Runtime".equals(componentAndBranch.getComponent().getName()))
                    {
                        // Uses forward slashes here; the plugin, workspace, model and skin paths
                        // below keep File.getAbsolutePath as it is.
                        kernelPath = new File(componentAndBranchRootDirectory, "main/kernel").getAbsolutePath().replace(File.separatorChar, '/');
                    }

                    File main = new File(componentAndBranchRootDirectory, "main");
                    // A missing main folder for any matching entry aborts the whole task with this
                    // message.
                    if (!main.exists())
                    {
                        throw new IllegalStateException("Cannot switch to " + componentAndBranch.getComponent().getName() + "/" + componentAndBranch.getBranch().getName() + ". The directory '" + componentAndBranchRootDirectory + "' does not exist");
                    }
                    // Only direct subdirectories are examined; files and other folder names are
                    // ignored. listFiles gives no guaranteed order, so the order of names follows
                    // the file system.
                    for (File file : main.listFiles())
                    {
                        if (file.isDirectory())
                        {
                            if (file.getName().startsWith("plugin-"))
                            {
                                // Example: folder "plugin-core" is listed under the name "core".
                                String pluginName = StringUtils.substringAfter(file.getName(), "plugin-");
                                pluginsPath.put(pluginName, file.getAbsolutePath());
                            }
                            else if (file.getName().startsWith("workspace-"))
                            {
                                String workspaceName = StringUtils.substringAfter(file.getName(), "workspace-");
                                workspacesPath.put(workspaceName, file.getAbsolutePath());
                            }
                            else if (file.getName().startsWith("model-"))
                            {
                                String modelName = StringUtils.substringAfter(file.getName(), "model-");
                                modelsPath.put(modelName, file.getAbsolutePath());
                            }
                            else if (file.getName().startsWith("skin-"))
                            {
                                String skinName = StringUtils.substringAfter(file.getName(), "skin-");
                                skinsPath.put(skinName, file.getAbsolutePath());
                            }
                        }
                    }
                }
            }

            // The kernel element is left out entirely when no Runtime entry matched. The four
            // group elements below are always written, even when empty.
            if (StringUtils.isNotBlank(kernelPath))
            {
                content.append("    <kernel>");
                content.append(kernelPath);
                content.append("</kernel>");
                content.append("\n");
            }

            content.append("    <plugins>\n");
            content.append(String.join("",
                pluginsPath.keySet().stream().map(name -> "        <plugin name=\"" + name + "\">" + pluginsPath.get(name) + "</plugin>\n").collect(Collectors.toList())));
            content.append("    </plugins>\n");

            content.append("    <workspaces>\n");
            content.append(String.join("",
                workspacesPath.keySet().stream().map(name -> "        <workspace name=\"" + name + "\">" + workspacesPath.get(name) + "</workspace>\n").collect(Collectors.toList())));
            content.append("    </workspaces>\n");

            content.append("    <models>\n");
            content.append(String.join("",
                modelsPath.keySet().stream().map(name -> "        <model name=\"" + name + "\">" + modelsPath.get(name) + "</model>\n").collect(Collectors.toList())));
            content.append("    </models>\n");

            content.append("    <skins>\n");
            content.append(String.join("",
                skinsPath.keySet().stream().map(name -> "        <skin name=\"" + name + "\">" + skinsPath.get(name) + "</skin>\n").collect(Collectors.toList())));
            content.append("    </skins>\n");

            content.append("</external>\n");

            // Files.write creates or truncates the file but not its folder, so that folder must
            // already exist.
            Files.write(Paths.get(externalLocation.getAbsolutePath()), content.toString().getBytes(StandardCharsets.UTF_8));

        }
    }

    /**
     * Sets _shouldGetTest when .classpath has a container entry whose path contains "test", and
     * stops at the first one. It never sets the flag back to false; execute does that. Matching is
     * line based, so an entry split over several lines is not seen.
     */
    private static void _areTestInClasspathFile(String projectLocation) throws Exception
    {
        Pattern cpRegexp = Pattern.compile(".*<classpathentry (.*)/>.*");
        Pattern pRegexp = Pattern.compile(".* path=\"([^\"]*)\".*");

        File classpathFile = new File(new File(projectLocation), ".classpath");
        List<String> classPathcontent = Files.readAllLines(Paths.get(classpathFile.getAbsolutePath()), StandardCharsets.UTF_8);

        for (String fileLine : classPathcontent)
        {
            Matcher matcher = cpRegexp.matcher(fileLine);
            if (matcher.matches())
            {
                // The prepended space lets " kind=" and the " path=" pattern match even when that
                // attribute comes first in the tag.
                String attributes = " " + matcher.group(1);
                if (attributes.indexOf(" kind=\"con\"") >= 0)
                {
                    Matcher matcher2 = pRegexp.matcher(attributes);
                    if (matcher2.matches())
                    {
                        String path = matcher2.group(1);
                        // This is a substring check, so "test", "test-env" and "test_dependencies"
                        // all match.
                        if (path.contains("test"))
                        {
                            _shouldGetTest = true;
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Rewrites .classpath line by line in both directions, then clears the copy builder folder
     * and, on enter, adds source entries for the dependencies. Only single-line, self-closing
     * classpathentry tags are examined; every other line passes through unchanged.
     */
    private static void _handleClasspathFile(String projectLocation, String daltaliaToolsLocation, Set<ComponentAndBranch> componentsAndBranches, String projectName, boolean enter) throws Exception
    {
        Pattern cpRegexp = Pattern.compile(".*<classpathentry (.*)/>.*");
        Pattern pRegexp = Pattern.compile(".* path=\"([^\"]*)\".*");

        File classpathFile = new File(new File(projectLocation), ".classpath");
        List<String> classPathcontent = Files.readAllLines(Paths.get(classpathFile.getAbsolutePath()), StandardCharsets.UTF_8);

        List<String> classPathcontentOut = new ArrayList<>();

        for (String fileLine : classPathcontent)
        {
            Matcher matcher = cpRegexp.matcher(fileLine);
            if (matcher.matches())
            {
                String attributes = " " + matcher.group(1);
                if (attributes.indexOf(" kind=\"src\"") >= 0)
                {
                    Matcher matcher2 = pRegexp.matcher(attributes);
                    if (matcher2.matches())
                    {
                        String path = matcher2.group(1);
                        // A source entry whose path is not an existing folder under the project is
                        // dropped; source entries without a path attribute are kept.
                        if (!new File(new File(projectLocation), path).exists())
                        {
                            continue;
                        }
                        classPathcontentOut.add(fileLine);
                    }
                    else
                    {
                        classPathcontentOut.add(fileLine);
                    }
                }
                else if (attributes.indexOf(" kind=\"con\"") >= 0)
                {
                    Matcher matcher2 = pRegexp.matcher(attributes);
                    if (matcher2.matches())
                    {
                        String path = matcher2.group(1);
                        // Removing "_dependencies" first keeps the rewrite repeatable: quitting
                        // yields the plain names, and entering never doubles the suffix.
                        path = path.replaceAll("_dependencies", "");

                        if (enter)
                        {
                            // Example: "C/compile,test-env" becomes
                            // "C/compile_dependencies,test-env_dependencies". test-env is listed
                            // before test in the alternation, so it is suffixed as a whole.
                            path = path.replaceAll("(compile|runtime|test-env|test)(?!_dependencies)", "$1_dependencies");
                        }
                        // The entry is rebuilt with a tab indent and only kind and path, so other
                        // attributes of a container entry are not kept.
                        classPathcontentOut.add("\t<classpathentry kind=\"con\" path=\"" + path + "\"/>");
                    }
                    else
                    {
                        classPathcontentOut.add(fileLine);
                    }
                }
                else
                {
                    classPathcontentOut.add(fileLine);
                }
            }
            else
            {
                classPathcontentOut.add(fileLine);
            }
        }

        // Joining with "\n" turns line endings into LF, and the file no longer ends with a
        // newline.
        String finalClassPathContent = StringUtils.join(classPathcontentOut, "\n");

        File copyDir = new File(new File(projectLocation), ".externalToolBuilders");
        // Deleted in both directions; on enter, _handleCopyClassToFront recreates it only when
        // something has to be copied. FileUtils.deleteDirectory returns quietly for a missing
        // folder.
        FileUtils.deleteDirectory(copyDir);

        if (enter)
        {
            finalClassPathContent = _handleEnterClasspathFile(projectLocation, daltaliaToolsLocation, componentsAndBranches, projectName, finalClassPathContent, copyDir);
        }

        // Remove empty lines
        finalClassPathContent = finalClassPathContent.replaceAll("(?m)\n\\s*\n", "\n");

        Files.write(Paths.get(classpathFile.getAbsolutePath()), finalClassPathContent.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Emits source entries for each dependency in set order and collects what the copy builder
     * needs. An entry whose component and branch names equal those of the last unpaired entry is
     * not emitted again. Instead, both are queued as a from/to pair, and the later one is also
     * queued for copying when it serves several webapps.
     */
    private static String _handleEnterClasspathFile(String projectLocation, String daltaliaToolsLocation, Set<ComponentAndBranch> componentsAndBranches, String projectName, String classPathContent, File copyDir) throws IOException, Exception
    {
        String finalClassPathContent = classPathContent;
        Set<String> webapps = PrepareWebapps.getWebapps(new File(projectLocation)).keySet();

        List<ComponentAndBranch> pairedCABToCopy = new ArrayList<>();
        List<ComponentAndBranch> cabsToCopy = new ArrayList<>();
        StringBuilder toAdd = new StringBuilder();
        ComponentAndBranch previousComponentAndBranch = null;
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            // previousComponentAndBranch only moves on an unpaired entry, so in a run of three
            // matching entries the first is paired with each of the other two.
            if (previousComponentAndBranch != null && componentAndBranch.getComponent().getName().equals(previousComponentAndBranch.getComponent().getName()) && componentAndBranch.getBranch().getName().equals(previousComponentAndBranch.getBranch().getName()))
            {
                pairedCABToCopy.add(previousComponentAndBranch);
                pairedCABToCopy.add(componentAndBranch);

                // must add the common classpath
                if (componentAndBranch.getWebapps().size() > 1)
                {
                    cabsToCopy.add(componentAndBranch);
                }
            }
            else
            {
                previousComponentAndBranch = componentAndBranch;

                _handleJavaSources(daltaliaToolsLocation, cabsToCopy, toAdd, componentAndBranch);
            }
        }

        // The entries are inserted before the last closing tag, that is, inside the root classpath
        // element.
        finalClassPathContent = _fillAtRoot(finalClassPathContent, toAdd.toString());

        _handleCopyClassToFront(new File(copyDir, "copy-class-to-front.ant"), new File(copyDir, "copy-class-to-front.launch"), pairedCABToCopy, cabsToCopy, new File(projectLocation), webapps, new File(daltaliaToolsLocation), projectName);
        return finalClassPathContent;
    }

    /**
     * Appends one source entry per usable source folder of the entry, computing the branch's
     * source list from its root folder when none is cached. Folders under test/ are skipped, as
     * are main/ folders of the component named "Solr". The written path is the source's parent
     * folder, the same name _handleEnterProjectFile gives the link, so both methods must keep the
     * same skipping and naming.
     */
    private static void _handleJavaSources(String daltaliaToolsLocation, List<ComponentAndBranch> cabsToCopy, StringBuilder toAdd, ComponentAndBranch componentAndBranch)
    {
        List<String> javaSources = componentAndBranch.getBranch().getJavaSources();
        if (javaSources == null)
        {
            File root = Utils.getRootDirectory(new File(daltaliaToolsLocation), componentAndBranch.getComponent(), componentAndBranch.getBranch(), false);
            javaSources = componentAndBranch.getBranch().computeJavaSources(root);
        }

        for (String javaSource : javaSources)
        {
            if (javaSource.startsWith("test/") || (javaSource.startsWith("main/") && componentAndBranch.getComponent().getName().equals("Solr")))
            {
                continue;
            }

            // Example: "main/core/src" gives the path "main/core".
            String path = StringUtils.substringBeforeLast(javaSource, "/");
            // Anything not under main is kept only when the project has test containers, the
            // folder is test-env and the entry uses its test env.
            if (!javaSource.startsWith("main"))
            {
                // test or test-env
                if (!_shouldGetTest || !"test-env".equals(path) || !componentAndBranch.withTestEnv())
                {
                    continue;
                }
                else
                {
                    // e.g. test-env-chat
                    path += "-" + componentAndBranch.getComponent().getName().toLowerCase().replace(' ', '-');
                }
            }

            String output = "";
            // Only webapp-only projects get an output folder per entry, and only for entries that
            // declare a webapp; other entries use the project's default output.
            if (_isForWebapp && componentAndBranch.getWebapps().size() > 0)
            {
                // In this case, there should be only one webapp.
                // Each eclipse source is added in the appropriate webapp classes folder.
                output = " output= \"" + componentAndBranch.getWebapps().iterator().next() + "/WEB-INF/classes\"";
            }
            toAdd.append("\t<classpathentry kind=\"src\" path=\"" + path + "\"" + output + "/>\n");

            // Added once per emitted folder, so an entry with several source folders appears
            // several times in cabsToCopy.
            if (componentAndBranch.getWebapps().size() > 1)
            {
                cabsToCopy.add(componentAndBranch);
            }
        }
    }

    /**
     * Does nothing when both lists are empty, so no builder is put in place. Otherwise it writes
     * three things: an Ant file whose copy target copies compiled classes between webapp classes
     * folders, and a launch configuration that runs that target on full and incremental builds and
     * after cleaning. Last, it adds a buildCommand to .project that points to the launch
     * configuration.
     */
    private static void _handleCopyClassToFront(File copyClassToFrontFile, File copyClassToFrontLaunchFile, List<ComponentAndBranch> pairedCABToCopy, List<ComponentAndBranch> cabsToCopy, File projectLocation, Set<String> webapps, File daltaliaToolsLocation, String projectName) throws Exception
    {
        if (pairedCABToCopy.size() > 0 || cabsToCopy.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            sb.append("<project name=\"copy-class-to-front\">\n");
            // Ant sets ant.file.copy-class-to-front to this build file's path, so this.dir is the
            // .externalToolBuilders folder; this is why the locations below start with "../".
            sb.append("    <dirname file=\"${ant.file.copy-class-to-front}\" property=\"this.dir\"/>\n");
            sb.append("\n");
            for (String webapp : webapps)
            {
                // One property per webapp, named after the webapp's last folder. Example:
                // "main/site" gives site.classes.dir at ${this.dir}/../main/site/WEB-INF/classes.
                sb.append("    <property name=\"" + new File(projectLocation, webapp).getName() + ".classes.dir\" location=\"${this.dir}/../" + webapp + "/WEB-INF/classes\"/>\n");
            }

            sb.append("\n");
            sb.append("    <target name=\"copy\">\n");

            // Pairs were appended two at a time, so the list length is even and i+1 is always
            // valid. Each pair copies from the first webapp of the first entry to the first webapp
            // of the second.
            for (int i = 0; i < pairedCABToCopy.size(); i += 2)
            {
                ComponentAndBranch fromCAB = pairedCABToCopy.get(i);
                ComponentAndBranch toCAB = pairedCABToCopy.get(i + 1);
                if (!"Solr".equals(fromCAB.getComponent().getName()))
                {
                    _cabToCopyToClass(projectLocation, daltaliaToolsLocation, sb, fromCAB, fromCAB.getWebapps().iterator().next(), toCAB.getWebapps().iterator().next());
                }
            }

            for (ComponentAndBranch cabToCopy : cabsToCopy)
            {
                Set<String> cabToCopyWebapps = cabToCopy.getWebapps();
                Iterator<String> iterator = cabToCopyWebapps.iterator();
                // The first webapp in the set's iteration order is the source; its classes are
                // copied to each of the remaining webapps.
                String fromWebapp = iterator.next();
                while (iterator.hasNext())
                {
                    String toWebapp = iterator.next();

                    _cabToCopyToClass(projectLocation, daltaliaToolsLocation, sb, cabToCopy, fromWebapp, toWebapp);
                }
            }

            sb.append("    </target>\n");
            sb.append("</project>");
            sb.append("\n");

            copyClassToFrontFile.getParentFile().mkdirs();

            Files.write(Paths.get(copyClassToFrontFile.getAbsolutePath()), sb.toString().getBytes(StandardCharsets.UTF_8));

            // Null or blank means the launch configuration uses the default VM; otherwise the
            // named JRE and the internal Ant runner are set.
            String vmName = _loadProp(daltaliaToolsLocation);

            // Locations are given relative to the project through workspace_loc. The Ant file's
            // path is cut after the project folder and its separator, for example
            // ".externalToolBuilders/copy-class-to-front.ant".
            String launchContent = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<launchConfiguration type=\"org.eclipse.ant.AntBuilderLaunchConfigurationType\">\n" +
                    "<stringAttribute key=\"org.eclipse.ant.ui.ATTR_ANT_AFTER_CLEAN_TARGETS\" value=\"copy,\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ant.ui.ATTR_ANT_MANUAL_TARGETS\" value=\"copy,\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ant.ui.ATTR_ANT_AUTO_TARGETS\" value=\"copy,\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ant.ui.ATTR_ANT_CLEAN_TARGETS\" value=\"copy,\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.ant.ui.ATTR_TARGETS_UPDATED\" value=\"true\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.debug.ui.ATTR_CONSOLE_OUTPUT_ON\" value=\"false\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.debug.ui.ATTR_LAUNCH_IN_BACKGROUND\" value=\"true\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.debug.core.capture_output\" value=\"false\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.ant.uiSET_INPUTHANDLER\" value=\"false\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.jdt.launching.CLASSPATH_PROVIDER\" value=\"org.eclipse.ant.ui.AntClasspathProvider\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.jdt.launching.DEFAULT_CLASSPATH\" value=\"true\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.jdt.launching.PROJECT_ATTR\" value=\"" + projectName + "\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ui.externaltools.ATTR_LOCATION\" value=\"${workspace_loc:/" + projectName + "/" + copyClassToFrontFile.getAbsolutePath().substring(projectLocation.getAbsolutePath().length() + 1) + "}\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ui.externaltools.ATTR_RUN_BUILD_KINDS\" value=\"full,incremental,\"/>\n" +
                    "<booleanAttribute key=\"org.eclipse.ui.externaltools.ATTR_TRIGGERS_CONFIGURED\" value=\"true\"/>\n" +
                    "<stringAttribute key=\"org.eclipse.ui.externaltools.ATTR_WORKING_DIRECTORY\" value=\"${workspace_loc:/" + projectName + "/.externalToolBuilders}\"/>\n" +

                            (StringUtils.isBlank(vmName) ?
                            "<booleanAttribute key=\"org.eclipse.ant.ui.DEFAULT_VM_INSTALL\" value=\"true\"/>\n"
                            : "<booleanAttribute key=\"org.eclipse.ant.ui.DEFAULT_VM_INSTALL\" value=\"false\"/>\n" +
                                "<stringAttribute key=\"org.eclipse.jdt.launching.JRE_CONTAINER\" value=\"org.eclipse.jdt.launching.JRE_CONTAINER" + vmName + "\"/>\n" +
                                "<stringAttribute key=\"org.eclipse.jdt.launching.MAIN_TYPE\" value=\"org.eclipse.ant.internal.launching.remote.InternalAntRunner\"/>\n") +
                    "</launchConfiguration>\n";

            copyClassToFrontLaunchFile.getParentFile().mkdirs();

            Files.write(Paths.get(copyClassToFrontLaunchFile.getAbsolutePath()), launchContent.getBytes(StandardCharsets.UTF_8));


            String toAdd = "        <buildCommand>\n" +
                    "            <name>org.eclipse.ui.externaltools.ExternalToolBuilder</name>\n" +
                    "            <arguments>\n" +
                    "                <dictionary>\n" +
                    "                    <key>LaunchConfigHandle</key>\n" +
                    "                    <value>&lt;project&gt;/" + copyClassToFrontLaunchFile.getAbsolutePath().substring(projectLocation.getAbsolutePath().length() + 1).replace(File.separatorChar, '/')+ "</value>\n" +
                    "                </dictionary>\n" +
                    "            </arguments>\n" +
                    "        </buildCommand>\n";

            File projectFile = new File(projectLocation, ".project");
            String projectContent = new String(Files.readAllBytes(Paths.get(projectFile.getAbsolutePath())), StandardCharsets.UTF_8);

            int i = projectContent.indexOf("</buildSpec>");

            // Precondition: .project must contain </buildSpec>, otherwise indexOf gives -1 and
            // substring throws. The builder goes just before that tag, after any existing build
            // commands.
            projectContent = projectContent.substring(0, i) + "\n" + toAdd + projectContent.substring(i);

            Files.write(Paths.get(projectFile.getAbsolutePath()), projectContent.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Returns jvm.11.name from dev/download-sources/download.properties under the tools folder, or
     * null when the file or the key is missing.
     */
    private static String _loadProp(File daltaliaToolsLocation) throws Exception
    {
        File propFile = new File(daltaliaToolsLocation, "dev/download-sources/download.properties");
        if (propFile.exists())
        {
            try (InputStream is = Files.newInputStream(Paths.get(propFile.getAbsolutePath())))
            {
                Properties prop = new Properties();
                prop.load(is);

                return prop.getProperty("jvm.11.name");
            }
        }
        else
        {
            // no properties file: the default VM will be used
            return null;
        }
    }

    /**
     * Appends one copy task from fromWebapp's classes property to toWebapp's, including only the
     * package trees of the entry's non-test source folders. Property names are the webapps' last
     * folder names, matching those declared at the top of the Ant file.
     */
    private static void _cabToCopyToClass(File projectLocation, File daltaliaToolsLocation, StringBuilder sb, ComponentAndBranch fromCAB, String fromWebapp, String toWebapp)
    {
        File fromCABFolder = new File(projectLocation, fromWebapp);
        sb.append("        <copy todir=\"${" + new File(projectLocation, toWebapp).getName() + ".classes.dir}\">\n");
        sb.append("            <fileset dir=\"${" + fromCABFolder.getName() + ".classes.dir}\">\n");
        File root = Utils.getRootDirectory(daltaliaToolsLocation, fromCAB.getComponent(), fromCAB.getBranch(), false);
        List<String> javaSources = fromCAB.getBranch().getJavaSources();
        if (javaSources == null)
        {
            javaSources = fromCAB.getBranch().computeJavaSources(root);
        }

        // A package tree shared by two source folders is included once, in first-seen order.
        Set<String> relativeFiles = new LinkedHashSet<>();

        for (String javasource : javaSources)
        {
            // Skips sources whose first path segment is exactly "test".
            if (!"test".equals(StringUtils.substringBefore(javasource, "/")))
            {
                File javasourceFoler = new File(root, javasource);
                relativeFiles.addAll(_getRelativeSource(fromCAB, javasourceFoler));
            }
        }

        for (String relativeSource : relativeFiles)
        {
            sb.append("                <include name=\"" + relativeSource + "\"/>\n");
        }

        sb.append("            </fileset>\n");
        sb.append("        </copy>\n");
    }

    private static Set<String> _getRelativeSource(ComponentAndBranch fromCAB, File javasourceFolder)
    {
        Set<String> relativesSources = new LinkedHashSet<>();

        // Every file/directory must be in org/daltalia
        File[] srcFiles = javasourceFolder.listFiles((java.io.FileFilter) FileFilterUtils.directoryFileFilter());
        // Only directories are listed at the top level, so plain files there are ignored. At the
        // next level every entry counts, so any file next to daltalia fails the check.
        if (srcFiles.length == 1 && srcFiles[0].isDirectory() && "org".equals(srcFiles[0].getName()))
        {
            File[] orgFiles = srcFiles[0].listFiles();
            if (orgFiles.length == 1 && orgFiles[0].isDirectory() && "daltalia".equals(orgFiles[0].getName()))
            {

                File[] subFiles = orgFiles[0].listFiles();
                for (File subFile : subFiles)
                {
                    if (!subFile.isDirectory())
                    {
                        // A plain file directly under org/daltalia aborts the switch with this
                        // message.
                        throw new IllegalStateException("Cannot share a component " + fromCAB + " with a non directory at 'org/daltalia/" + subFile.getName() + "'");
                    }
                    else
                    {
                        if ("plugins".equals(subFile.getName()) || "workspaces".equals(subFile.getName()))
                        {
                            // we need to go in subfolder (1 level down)
                            File[] subSubFiles = subFile.listFiles();
                            for (File subSubFile : subSubFiles)
                            {
                                if (!subSubFile.isDirectory())
                                {
                                    throw new IllegalStateException("Cannot share a component " + fromCAB + " with a non directory at 'org/daltalia/" + subFile.getName() + "/" + subSubFile.getName() + "'");
                                }
                                else
                                {
                                    relativesSources.add("org/daltalia/" + subFile.getName() + "/" + subSubFile.getName() + "/**");
                                }
                            }
                        }
                        else
                        {
                            relativesSources.add("org/daltalia/" + subFile.getName() + "/**");
                        }
                    }
                }
            }
            else
            {
                throw new IllegalStateException("Cannot share a component " + fromCAB + " with source files that are not starting only by 'org/daltalia'");
            }
        }
        else
        {
            throw new IllegalStateException("Cannot share a component " + fromCAB + " with source files that are not starting only by 'org/'");
        }
        return relativesSources;
    }

    /**
     * Strips every linkedResources and variableList element and the first external tool builder
     * command from .project, then, on enter, adds fresh links. Returns the text of the first name
     * element, which in a .project file is the project's own name.
     */
    private static String _handleProjectFile(String projectLocation, String daltaliaToolsLocation, Set<ComponentAndBranch> componentsAndBranches, boolean enter) throws Exception
    {
        File projectFile = new File(new File(projectLocation), ".project");
        String projectContent = new String(Files.readAllBytes(Paths.get(projectFile.getAbsolutePath())), StandardCharsets.UTF_8);

        projectContent = _removeXML(projectContent, "linkedResources");
        projectContent = _removeXML(projectContent, "variableList");
        int i = projectContent.indexOf("<name>org.eclipse.ui.externaltools.ExternalToolBuilder</name>");
        // Only the first external tool builder command is removed per run, matching the single one
        // _handleCopyClassToFront adds.
        if (i > 0)
        {
            String buildCommand = "buildCommand";
            // The enclosing command is found by searching back from the builder name to the
            // nearest opening buildCommand tag.
            int start = projectContent.substring(0, i).lastIndexOf("<" + buildCommand + ">");
            int end = projectContent.indexOf("</" + buildCommand + ">", start);
            // 2 + length + 1 is the length of "</buildCommand>" (15 characters), so the cut ends
            // just after the closing tag.
            projectContent = projectContent.substring(0, start) + projectContent.substring(end + 2 + buildCommand.length() + 1);
        }

        if (enter)
        {
            projectContent = _handleEnterProjectFile(daltaliaToolsLocation, componentsAndBranches, projectContent);
        }

        // Remove empty lines
        projectContent = projectContent.replaceAll("(?m)\n\\s*\n", "\n");

        Files.write(Paths.get(projectFile.getAbsolutePath()), projectContent.getBytes(StandardCharsets.UTF_8));
        // Read from the written content; links are inserted at the end, so the first name element
        // is still the project's.
        return StringUtils.substringBefore(StringUtils.substringAfter(projectContent, "<name>"), "</name>");
    }

    /**
     * Builds one folder link per usable source folder of each entry and inserts the block before
     * the closing root tag. Skipping and link names follow _handleJavaSources; in addition, a
     * webapp-only project gets no links for entries without webapps. Each location is the root two
     * levels above the tools folder, then component type, component path, branch path and the
     * source itself.
     */
    private static String _handleEnterProjectFile(String daltaliaToolsLocation, Set<ComponentAndBranch> componentsAndBranches, String projectContent)
    {
        // Example: tools at /ws/a/b make /ws the root of every link location.
        File daltaliaRoot = new File(daltaliaToolsLocation).getParentFile().getParentFile();

        StringBuilder sb = new StringBuilder("\t<linkedResources>\n");
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            File root = Utils.getRootDirectory(new File(daltaliaToolsLocation), componentAndBranch.getComponent(), componentAndBranch.getBranch(), false);
            // The root is checked through Utils.getRootDirectory, while the link location below is
            // built from the type and paths. A missing root aborts with a hint to download the
            // sources.
            if (!root.exists())
            {
                throw new IllegalStateException("Cannot switch to " + componentAndBranch.getComponent().getName() + "/" + componentAndBranch.getBranch().getName() + "... but is should exists: relaunch download-source.ant to get it!");
            }
            List<String> javaSources = componentAndBranch.getBranch().getJavaSources();
            if (javaSources == null)
            {
                javaSources = componentAndBranch.getBranch().computeJavaSources(root);
            }

            for (String javaSource : javaSources)
            {
                if (!_isForWebapp || componentAndBranch.getWebapps().size() > 0)
                {
                    if (javaSource.startsWith("test/") || (javaSource.startsWith("main/") && componentAndBranch.getComponent().getName().equals("Solr")))
                    {
                        continue;
                    }

                    final String name;
                    String sourceName = StringUtils.substringBeforeLast(javaSource, "/");
                    if (javaSource.startsWith("main"))
                    {
                        name = sourceName;
                    }
                    else
                    {
                        if (!_shouldGetTest || !"test-env".equals(sourceName) || !componentAndBranch.withTestEnv())
                        {
                            continue;
                        }
                        else
                        {
                            // e.g. test-env-chat
                            name = sourceName + "-" + componentAndBranch.getComponent().getName().toLowerCase().replace(' ', '-');
                        }

                    }

                    sb.append("\t\t<link>\n");
                    sb.append("\t\t\t<name>");
                    sb.append(name);
                    sb.append("</name>\n");
                    // Link type 2 is an Eclipse folder link.
                    sb.append("\t\t\t<type>2</type>\n");
                    sb.append("\t\t\t<location>");
                    // Separators are turned into forward slashes.
                    sb.append((daltaliaRoot.getAbsolutePath() + "/" + componentAndBranch.getComponent().getType() + "/" + componentAndBranch.getComponent().getPath() + "/" + componentAndBranch.getBranch().getPath() + "/" + javaSource).replace(File.separatorChar, '/'));
                    sb.append("</location>\n");
                    sb.append("\t\t</link>\n");
                }
            }
        }

        sb.append("\t</linkedResources>\n");

        return _fillAtRoot(projectContent, sb.toString());
    }

    /**
     * Seeds the map of initially chosen components from the ivy entries, keyed by component. Two
     * ivy entries for the same component make Collectors.toMap throw IllegalStateException on the
     * duplicate key. The result is copied into a TreeSet, so it is ordered by compareTo and
     * entries comparing as 0 are merged.
     */
    private static Set<ComponentAndBranch> _getDependencies(Set<ComponentAndBranch> componentsAndBranches, Components daltaliaComponents, String kernelVersion)
    {
        Set<ComponentAndBranch> componentsAndBranchesWithDependencies = _resolveDependencies(componentsAndBranches, daltaliaComponents, kernelVersion, componentsAndBranches.stream().collect(Collectors.toMap(cab -> cab.getComponent(), cab -> cab)));

        componentsAndBranchesWithDependencies = new TreeSet<>(componentsAndBranchesWithDependencies);
        return componentsAndBranchesWithDependencies;
    }

    /**
     * For each dependency of each entry's branch, adds every kernel-compatible branch of the
     * dependency component, tagged with the depending entry's webapps and test-env flag. A
     * dependency is skipped when ivy already chose that component for exactly the same webapps.
     * Each new entry triggers a recursive pass over the whole result; recursion ends because only
     * entries not yet present start one. Several branches of one component may be added;
     * _keepOnlyMostRecent reduces them later.
     */
    private static Set<ComponentAndBranch> _resolveDependencies(Set<ComponentAndBranch> componentsAndBranches, Components daltaliaComponents, String kernelVersion, Map<Component, ComponentAndBranch> initiallyChosenComponents)
    {
        Set<ComponentAndBranch> resultComponentsAndBranches = new HashSet<>(componentsAndBranches);
        for (ComponentAndBranch componentAndBranch : componentsAndBranches)
        {
            for (Dependency dependency : componentAndBranch.getBranch().getDependencies())
            {
                Component dependencyComponent = daltaliaComponents.getComponentByName(dependency.getName());

                // Webapp sets are compared for equality, so the same component chosen by ivy for
                // other webapps does not stop it being added again for these.
                if (initiallyChosenComponents.containsKey(dependencyComponent) &&
                        initiallyChosenComponents.get(dependencyComponent).getWebapps().equals(componentAndBranch.getWebapps()))
                {
                    // skip the dependency when the same component was initially chosen for the same webapps
                    continue;
                }

                List<Branch> dependenciesVersion = Utils.getCompatibleBranches(daltaliaComponents, dependencyComponent, kernelVersion, kernelVersion);

                for (Branch dependencyBranch : dependenciesVersion)
                {
                    ComponentAndBranch dependencyComponentAndBranch = new ComponentAndBranch(dependencyComponent, dependencyBranch, componentAndBranch.getWebapps(), componentAndBranch.withTestEnv());
                    if (!resultComponentsAndBranches.contains(dependencyComponentAndBranch))
                    {
                        resultComponentsAndBranches.add(dependencyComponentAndBranch);

                        // resolve resolved dependencies, because other dependencies may be needed
                        Set<ComponentAndBranch> resolvedDependencies = _resolveDependencies(resultComponentsAndBranches, daltaliaComponents, kernelVersion, initiallyChosenComponents);
                        resultComponentsAndBranches.addAll(resolvedDependencies);
                    }
                }
            }
        }
        return resultComponentsAndBranches;
    }

    /**
     * Reads the Ivy dependencies whose org starts with "org.daltalia" into entries in file order.
     * A missing ivy.xml switches to ivy-webapp.xml and marks the project as webapp-only. Each such
     * dependency must carry name, branch and conf attributes, since getNamedItem returns null for
     * a missing one.
     */
    private static Set<ComponentAndBranch> _readIvyFile(String projectLocation, Components daltaliaComponents) throws Exception
    {
        File projectLocationFile = new File(projectLocation);
        Set<String> webapps = PrepareWebapps.getWebapps(projectLocationFile).keySet();

        File ivyFile = new File(projectLocationFile, "ivy.xml");
        if (!ivyFile.exists())
        {
            _isForWebapp = true;
            ivyFile = new File(projectLocationFile, "ivy-webapp.xml");
        }

        Document document = null;
        try (InputStream is = Files.newInputStream(Paths.get(ivyFile.getAbsolutePath())))
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            document = db.parse(is);
        }

        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();

        Set<ComponentAndBranch> componentsAndBranches = new LinkedHashSet<>();

        NodeList dependencies = (NodeList) xpath.evaluate("/ivy-module/dependencies/dependency", document, XPathConstants.NODESET);
        for (int i = 0; i < dependencies.getLength(); i++)
        {
            Node dependency = dependencies.item(i);
            String ivyOrg = dependency.getAttributes().getNamedItem("org").getTextContent();

            if (StringUtils.startsWith(ivyOrg, "org.daltalia"))
            {
                String ivyModule = dependency.getAttributes().getNamedItem("name").getTextContent();
                String ivyBranch = dependency.getAttributes().getNamedItem("branch").getTextContent();
                String ivyConf = dependency.getAttributes().getNamedItem("conf").getTextContent();

                Component dependencyComponent = daltaliaComponents.getComponentByIvy(ivyOrg, ivyModule);
                Branch dependencyBranch = dependencyComponent.getBranchByName(ivyBranch);

                Set<String> myWebapps = new HashSet<>();

                // Example: conf "site,site_test->runtime;admin->compile" with webapps main/site
                // and main/admin selects both. "site" is equal, "site_test" starts with "site_",
                // and "admin" is equal.
                String[] confs = StringUtils.split(ivyConf, ";");
                for (String conf : confs)
                {
                    String leftConf = StringUtils.substringBefore(conf, "->");
                    String[] localConfs = StringUtils.split(leftConf, ",");
                    for (int j = 0; j < localConfs.length; j++)
                    {
                        String localConf = localConfs[j];
                        for (String webapp : webapps)
                        {
                            // Only the last path segment of the webapp is compared with the local
                            // configuration names.
                            String webappLocalName = webapp.contains("/") ? StringUtils.substringAfterLast(webapp, "/") : webapp;
                            if (localConf.equals(webappLocalName) || localConf.startsWith(webappLocalName + "_"))
                            {
                                myWebapps.add(webapp);
                            }
                        }

                    }
                }

                // Any mapping to the test-env configuration, in any part of conf, marks the entry.
                boolean withTestEnv = ivyConf.contains("->test-env");
                ComponentAndBranch componentAndBranch = new ComponentAndBranch(dependencyComponent, dependencyBranch, myWebapps, withTestEnv);
                componentsAndBranches.add(componentAndBranch);
            }
        }

        return componentsAndBranches;
    }

    /**
     * Inserts the text before the last "</" of the content, that is, before the closing root tag,
     * followed by a newline. Example: "<classpath>\n</classpath>" with "X" gives
     * "<classpath>\nX\n</classpath>". Content without "</" makes substring throw.
     */
    private static String _fillAtRoot(String content, String string)
    {
        int closingIndex = content.lastIndexOf("</");
        return content.substring(0, closingIndex) + string + "\n" + content.substring(closingIndex);
    }

    /**
     * Removes every element with the given tag name, in self-closing or open/close form. (?s) lets
     * the body span lines, and the lazy match stops at the first closing tag; "<variableList/>"
     * and "<variableList>...</variableList>" are both removed.
     */
    private static String _removeXML(String projectContent, String string)
    {
        return projectContent.replaceAll("(?s)<" + string + " ?[^>]*(/>|>.*?</" + string + ">)", "");
    }

    /**
     * Pairs a component branch with the project webapps it is needed for and whether its test
     * environment is used. equals and hashCode use all four fields, so one branch needed for two
     * different webapp sets gives two entries. It sorts by component type, component path, branch
     * name descending, the webapps' string form, then test-env false before true.
     */
    private static class ComponentAndBranch implements Comparable<ComponentAndBranch>
    {
        private Component _component;
        private Branch _branch;
        /**
         * Webapp paths relative to the project root; null for the entry built from build.xml.
         */
        private Set<String> _webapps;
        private boolean _withTestEnv;

        public ComponentAndBranch(Component component, Branch branch, Set<String> webapps, boolean withTestEnv)
        {
            _component = component;
            _branch = branch;
            _webapps = webapps;
            _withTestEnv = withTestEnv;
        }

        public Component getComponent()
        {
            return _component;
        }

        public Branch getBranch()
        {
            return _branch;
        }

        public Set<String> getWebapps()
        {
            return _webapps;
        }

        public boolean withTestEnv()
        {
            return _withTestEnv;
        }

        @Override
        public String toString()
        {
            // Used by the "Using" log and by exception messages.
            return "Component " + _component.getName() + ", Branch " + _branch.getName() + ", for webapps " + _webapps + ", with" + (_withTestEnv ? " " : " no ") + "test-env";
        }

        @Override
        public boolean equals(Object obj)
        {
            return obj != null && (obj instanceof ComponentAndBranch) && _component.equals(((ComponentAndBranch) obj).getComponent()) && _branch.equals(((ComponentAndBranch) obj).getBranch()) && _webapps.equals(((ComponentAndBranch) obj).getWebapps()) && _withTestEnv == ((ComponentAndBranch) obj).withTestEnv();
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_component, _branch, _webapps, _withTestEnv);
        }

        @Override
        public int compareTo(ComponentAndBranch o)
        {
            int cType = getComponent().getType().compareTo(o.getComponent().getType());
            if (cType != 0)
            {
                return cType;
            }

            int cPath = getComponent().getPath().compareTo(o.getComponent().getPath());
            if (cPath != 0)
            {
                return cPath;
            }

            // The operands are reversed, so branch names sort in descending string order: "2.0"
            // before "1.0".
            int cBranch = o.getBranch().getName().compareTo(getBranch().getName());
            if (cBranch != 0)
            {
                return cBranch;
            }

            // Compares the sets' string forms, so the result depends on each set's iteration
            // order.
            int cWebapps = getWebapps().toString().compareTo(o.getWebapps().toString());
            if (cWebapps != 0)
            {
                return cWebapps;
            }

            // false sorts before true.
            return Boolean.compare(withTestEnv(), o.withTestEnv());
        }
    }

}
