package org.daltalia.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.ivy.Ivy;
import org.apache.ivy.core.module.id.ModuleRevisionId;
import org.apache.ivy.core.resolve.ResolveEngine;
import org.apache.ivy.core.resolve.ResolveOptions;
import org.apache.ivy.core.search.SearchEngine;
import org.apache.ivy.core.settings.IvySettings;
import org.apache.ivy.plugins.matcher.PatternMatcher;
import org.apache.ivy.plugins.resolver.DependencyResolver;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Input;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.ResetCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Utility tools
 */
public final class Utils 
{
    /** Pattern that all versions should be compliant to */
    public static final Pattern VERSION_REGEXP = Pattern.compile("^([0-9]+\\.[0-9]+\\.)([0-9]+)$");
    /** Pattern that all branch name should be compliant to */
    public static final Pattern BRANCH_REGEXP = Pattern.compile("^(([0-9]+)\\.([0-9]+)\\.)x$");
    /** The name of the descriptor file */
    public static final String DALTALIA_COMPONENT_FILENAME = "daltalia-components.xml";
    
    private static IvySettings _ivySettings;
    
    // Cache of the existing ivy revisions, by organization, module, branch and release only flag
    private static Map<String, Map<String, Map<String, Map<Boolean, List<Revision>>>>> _ivyCache = new HashMap<>();
    
    private Utils () 
    {
        // Nothing to do
    }
    
    /**
     * Parse the daltalia-component.xml file in the tools folder
     * @param toolsDirectory The tools directory
     * @return The parsed object
     * @throws BuildException if an error occurs
     */
    public static Components getDaltaliaComponents(File toolsDirectory) throws BuildException
    {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try (InputStream is = new FileInputStream(new File(toolsDirectory, DALTALIA_COMPONENT_FILENAME)))
        {
            Thread.currentThread().setContextClassLoader(Utils.class.getClassLoader());
            
            JAXBContext context = JAXBContext.newInstance(Components.class);
            Components components = (Components) context.createUnmarshaller().unmarshal(is);
            
            return components;
        }
        catch (Exception e)
        {
            throw new BuildException(e);
        }
        finally 
        {
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    private static List<Revision> _getFromIvyCache(String organization, String module, String branch, boolean releaseOnly)
    {
        Map<String, Map<String, Map<Boolean, List<Revision>>>> moduleCache = _ivyCache.get(organization);
        if (moduleCache != null)
        {
            Map<String, Map<Boolean, List<Revision>>> branchCache = moduleCache.get(module);
            if (branchCache != null)
            {
                Map<Boolean, List<Revision>> releaseCache = branchCache.get(branch);
                if (releaseCache != null)
                {
                    return releaseCache.get(releaseOnly);
                }
            }
        }
        
        return null;
    }
 
    private static void _putInIvyCache(String organization, String module, String branch, boolean releaseOnly, List<Revision> revisions)
    {
        if (!_ivyCache.containsKey(organization))
        {
            _ivyCache.put(organization, new HashMap<>());
        }
        Map<String, Map<String, Map<Boolean, List<Revision>>>> moduleCache = _ivyCache.get(organization);
        if (!moduleCache.containsKey(module))
        {
            moduleCache.put(module, new HashMap<>());
        }
        Map<String, Map<Boolean, List<Revision>>> branchCache = moduleCache.get(module);
        if (!branchCache.containsKey(branch))
        {
            branchCache.put(branch, new HashMap<>());
        }
        Map<Boolean, List<Revision>> releaseCache = branchCache.get(branch);
        releaseCache.put(releaseOnly, revisions);
    }
    
    /**
     * Get the existing versions in the configured ivy repositories
     * @param project Current ant program
     * @param organization the organization, as found in the ivy.xml of the project
     * @param module the module name
     * @param branch the branch name
     * @param releaseOnly if false include milestone, release, deliver-milestone and deliver-release
     * @return the existing version.
     * @throws IOException if an I/O error occurs
     * @throws ParseException  if an error occurs when parsing a date 
     */
    public static List<Revision> getExistingIvyVersions(Project project, String organization, String module, String branch, boolean releaseOnly) throws IOException, ParseException
    {
        return getExistingIvyVersions(project.getProperty("ivy.settings"), organization, module, branch, releaseOnly);
    }
    
    /**
     * Get the existing versions in the configured ivy repositories
     * @param ivySettingsFileName the global ivy settings file path
     * @param organization the organization, as found in the ivy.xml of the project
     * @param module the module name
     * @param branch the branch name
     * @param releaseOnly if false include milestone, release, deliver-milestone and deliver-release
     * @return the existing version.
     * @throws IOException if an I/O error occurs
     * @throws ParseException  if an error occurs when parsing a date 
     */
    public static List<Revision> getExistingIvyVersions(String ivySettingsFileName, String organization, String module, String branch, boolean releaseOnly) throws IOException, ParseException
    {
        List<Revision> revisions = _getFromIvyCache(organization, module, branch, releaseOnly);
        
        if (revisions == null)
        {
            if (_ivySettings == null)
            {
                _ivySettings = new IvySettings();
                _ivySettings.load(new File(ivySettingsFileName));
            }
            
            revisions = new ArrayList<>();
            ResolveEngine resolveEngine = Ivy.newInstance(_ivySettings).getResolveEngine();
            ResolveOptions resolveOptions = new ResolveOptions();
            
            SearchEngine searcher = new SearchEngine(_ivySettings);
            PatternMatcher patternMatcher = _ivySettings.getMatcher("exact");
        
            for (String status: releaseOnly ? new String[] { "release", "deliver-release" } : new String[] { "milestone", "deliver-milestone", "release", "deliver-release" })
            {
                if (_ivySettings.getResolverNames().contains("daltalia-" + status))
                {
                    DependencyResolver depResolver = _ivySettings.getResolver("daltalia-" + status);
                    
                    System.out.println(organization + "#" + module + "/" + branch + " " + status  + " versions:");
                          
                    ModuleRevisionId[] mrids = searcher.listModules(depResolver, ModuleRevisionId.newInstance(organization, module, branch, "*"), patternMatcher);
                    
                    List<Revision> statusRevisions = Arrays.stream(mrids)
                            .map(m -> new Revision(m.getRevision(), resolveEngine.findModule(m, resolveOptions).getPublicationDate()))
                            .collect(Collectors.toList());
                    
                    revisions.addAll(statusRevisions);
                }
            }
            
            _putInIvyCache(organization, module, branch, releaseOnly, revisions);
        }
        
        System.out.println(revisions);
        
        return revisions;
    }
    
    /**
     * Test if a version is available for the given organization, module, branch and release. 
     * @param project Current ant program
     * @param organization the organization, as found in the ivy.xml of the project
     * @param module the module name
     * @param branch the branch name
     * @param version to check
     * @param qualifier the qualifier to apply, if any
     * @return true if the version is still available
     * @throws BuildException if an error occurs
     * @throws IOException if an I/O error occurs
     * @throws ParseException  if an error occurs when parsing a date 
     */
    public static boolean isIvyVersionAvailble(Project project, String organization, String module, String branch, String version, String qualifier) throws BuildException, IOException, ParseException
    {
        List<Revision> existingIvyVersions = getExistingIvyVersions(project, organization, module, branch, StringUtils.isEmpty(qualifier));
        
        return !existingIvyVersions.contains(new Revision(version, null, null)) && (!StringUtils.isNotEmpty(qualifier) || !existingIvyVersions.contains(new Revision(version, qualifier, null)));
    }
    
    /**
     * Calculate the next available version.
     * @param project Current ant program
     * @param component The current component
     * @param branchName The branch name
     * @param qualifier Qualifier for ivy version. Can be <code>null</code>.
     * @return The next available version for this branch and organization and component
     * @throws Exception if an error occurs, or if the version cannot be determined from the branch name
     */
    public static String getNextAvailableIvyVersion(Project project, Component component, String branchName, String qualifier) throws Exception
    {
        Matcher matcher = BRANCH_REGEXP.matcher(branchName);
        if (!matcher.matches())
        {
            throw new BuildException("Cannot determine version for '" + component.getName() + "/" + branchName + "'");
        }
        
        String versionPrefix = matcher.group(1);
        List<Revision> existingIvyVersions = getExistingIvyVersions(project, component.getIvyOrganization(), component.getIvyModule(), branchName, StringUtils.isEmpty(qualifier));
        
        int minor = 0;
        while(existingIvyVersions.contains(new Revision(versionPrefix + minor, null, null)) || StringUtils.isNotEmpty(qualifier) && existingIvyVersions.contains(new Revision(versionPrefix + minor, qualifier, null)))
        {
            minor++;
        }
        
        return versionPrefix + minor;
    }
    
    /**
     * Get the local directory of a branch of a component.
     * @param toolsDirectory The tools directory
     * @param component The component
     * @param branch The branch
     * @param continuousIntegration true if running in continuous integration
     * @return the local dir
     */
    public static File getRootDirectory(File toolsDirectory, Component component, Branch branch, boolean continuousIntegration)
    {
        if (continuousIntegration)
        {
            File jobDirectory = toolsDirectory.getParentFile();
            boolean instantBuild = jobDirectory.getName().startsWith("_ci_");
            
            String suffix = "";
            if (!"master".equals(branch.getPath()))
            {
                Matcher matcher = BRANCH_REGEXP.matcher(branch.getName());
                if (!matcher.matches())
                {
                    throw new IllegalArgumentException("The branch '" + branch.getName() +"' does not match 1.1.x");
                }
                suffix = "_" + matcher.group(2) + matcher.group(3);
            }
            
            File rootJobs = toolsDirectory.getParentFile().getParentFile();
            
            return new File(rootJobs, (instantBuild ? "_ci_" : "") + component.getIDEName().replace(" ", "-") + suffix + "/workspace");
        }
        else
        {
            return new File(toolsDirectory.getParentFile().getParentFile(), component.getType() + File.separator + component.getPath() + File.separator + branch.getPath());
        }
    }
    
    /**
     * Update the current working tree for the provided branch. It uses pull command, and may propose to reset the current branch if needed.
     * @param repo The working tree
     * @param branchName The branch name
     * @param login The login for remote authentication
     * @param password The password for remote authentication
     * @param proposeToResetIfRequired true to propose the reset in case it is required
     * @param project The current ant project, if any
     * @throws Exception if an error occures
     */
    public static void updateRepository(Git repo, String branchName, String login, String password, boolean proposeToResetIfRequired, Project project) throws Exception
    {
        if (!repo.status().call().isClean())
        {
            if (!proposeToResetIfRequired || !confirm(project, "The GIT repository is not clean. Do you want to reset it before continuing?", ""))
            {
                throw new IllegalStateException("The working tree '" + repo.getRepository().getDirectory().getAbsolutePath() + "' is not clean. You have uncommited changes.\n" +
                                                "Please commit or reset.");
            }
            
            hardReset(repo);
        }
        
        Iterator<RevCommit> iterator = repo.log().addRange(repo.getRepository().resolve("remotes/origin/" + branchName), repo.getRepository().resolve("refs/heads/" + branchName)).call().iterator();
        if (iterator.hasNext())
        {
            String unpushedChanges = "";
            
            while (iterator.hasNext())
            {
                RevCommit next = iterator.next();
            
                unpushedChanges += "\n" + next.getId() + " -> " + next.getFullMessage();
            }
            
            throw new IllegalStateException("Your repository '" + repo.getRepository().getDirectory().getAbsolutePath() + "' is not clean: you have unpushed changes (push to upstream or resert hard with remotes/origin/" + branchName + ")" + unpushedChanges);
        }

        PullCommand pullCommand = repo.pull();
        if (login != null)
        {
            pullCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(login, password));
        }
        
        PullResult pullResult = pullCommand.call();
        
        if (!pullResult.isSuccessful())
        {
            throw new IllegalStateException("Pull error on '" + repo.getRepository().getDirectory().getAbsolutePath());
        }
    }
    
    /**
     * Commit all changes and push them to upstream
     * @param repo The working tree
     * @param message The commit message
     * @param login The login for remote authentication
     * @param password The password for remote authentication
     * @throws Exception if an error occurs
     */
    public static void commitAndPushAllInRepository(Git repo, String message, String login, String password) throws Exception
    {
        repo.commit().setAll(true).setMessage(message).call();
        
        repo.push()
            .setCredentialsProvider(new UsernamePasswordCredentialsProvider(login, password))
            .call();
    }
    
    /**
     * Reset a working tree hard
     * @param repo The working tree
     * @throws Exception if an error occurs
     */
    public static void hardReset(Git repo) throws Exception
    {
        repo.reset().setMode(ResetCommand.ResetType.HARD).call();
    }
    
    /**
     * Get a confirmation from the user
     * @param project The current ant program
     * @param confirmation The question text
     * @param yesToAll A keyword to store when "yes to all" is pressed. If empty or <code>null</code>, the "to all" choices are not available
     * @return <code>true</code> if yes, <code>false</code> otherwise.
     */
    public static boolean confirm(Project project, String confirmation, String yesToAll) 
    {
        project.setProperty("autoconfirmation", StringUtils.defaultString(project.getProperty("autoconfirmation")));
        project.setProperty("autounconfirmation", StringUtils.defaultString(project.getProperty("autounconfirmation")));
        
        if (StringUtils.isNotBlank(yesToAll) && project.getProperty("autoconfirmation").contains("/" + yesToAll + "/"))
        {
            return true;
        }
        else if (StringUtils.isNotBlank(yesToAll) && project.getProperty("autounconfirmation").contains("/" + yesToAll + "/"))
        {
            return false;
        }
        
        String propertyName = "confirmation-" + Math.random();
        
        Input inputTask = (Input) project.createTask("input");
        inputTask.setMessage(confirmation);
        inputTask.setValidargs("Yes," + (StringUtils.isNotBlank(yesToAll) ? "Yes to all," : "") + "No"+ (StringUtils.isNotBlank(yesToAll) ? ",No to all," : ""));
        inputTask.setDefaultvalue("Yes");
        inputTask.setAddproperty(propertyName);
        inputTask.execute();
        
        if ("Yes".equals(project.getProperty(propertyName)))
        {
            return true;
        }
        
        if ("Yes to all".equals(project.getProperty(propertyName)))
        {
            project.setProperty("autoconfirmation", project.getProperty("autoconfirmation") + "/" + yesToAll + "/");
            
            return true;
        }
        
        if ("No to all".equals(project.getProperty(propertyName)))
        {
            project.setProperty("autounconfirmation", project.getProperty("autounconfirmation") + "/" + yesToAll + "/");
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Compute the compatible versions of a dependency given a branch name and an optional status
     * @param components The components container
     * @param component The component
     * @param branch The branch
     * @param dependency The dependency to compute
     * @param status Status to filter only available versions among this status. If <code>null</code>, do nothing.
     * @param p The current ant program. Can be <code>null</code>
     * @param minKernel The min kernel version to maintain
     * @param maxKernel The max kernel version to maintain
     * @return the compatible versions
     * @throws Exception if an exception occurs
     */
    public static List<ComponentAndBranch> computeDependencyVersions(Components components, Component component, Branch branch, Dependency dependency, String status, Project p, String minKernel, String maxKernel) throws Exception
    {
        return computeDependencyVersions(components, component, branch, dependency, status, p != null ? p.getProperty("ivy.settings") : null, minKernel, maxKernel);
    }
    
    /**
     * Compute the compatible versions of a dependency given a branch name and an optional status
     * @param components The components container
     * @param component The component
     * @param branch The branch
     * @param dependency The dependency to compute
     * @param status Status to filter only available versions among this status. If <code>null</code>, do nothing.
     * @param ivySettingsFileName the global ivy settings file path
     * @param minKernel The min kernel version to maintain
     * @param maxKernel The max kernel version to maintain
     * @return the compatible versions
     * @throws Exception if an exception occurs
     */
    public static List<ComponentAndBranch> computeDependencyVersions(Components components, Component component, Branch branch, Dependency dependency, String status, String ivySettingsFileName, String minKernel, String maxKernel) throws Exception
    {
        Component dependencyComponent = components.getComponentByName(dependency.getName());
        List<Branch> dependenciesVersion = Utils.getCompatibleBranches(components, dependencyComponent, minKernel, maxKernel);
        
        if ("release".equals(status) || "milestone".equals(status))
        {
            dependenciesVersion = dependenciesVersion.stream()
                    .filter(d -> { 
                        try
                        {
                            return !Utils.getExistingIvyVersions(ivySettingsFileName, dependencyComponent.getIvyOrganization(), dependencyComponent.getIvyModule(), d.getName(), "release".equals(status)).isEmpty(); 
                        } 
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    })
                    .collect(Collectors.toList());
        }
        
        boolean isTemplate = "templates".equals(component.getType());
        
        String from;
        String to;
        
        if (!isTemplate && StringUtils.isBlank(dependency.getFrom()) && StringUtils.isBlank(dependency.getTo()))
        {
            from = branch.getName();
            to = branch.getName();
        }
        else if (!isTemplate && (StringUtils.isBlank(dependency.getFrom()) || StringUtils.isBlank(dependency.getTo())))
        {
            throw new IllegalStateException("On component " + component.getTitle() + "/" + branch.getName() + " the dependency " + dependency.getName() + " should both or none 'from' and 'to'");
        }
        else
        {
            from = dependency.getFrom();
            to = dependency.getTo();
        }
        
        return dependenciesVersion.stream()
                    .filter(d -> StringUtils.isBlank(from) || Utils.isBranchBefore(from, d.getName()))
                    .filter(d -> StringUtils.isBlank(to) || Utils.isBranchBefore(d.getName(), to))
                    .map(d -> new ComponentAndBranch(dependencyComponent, d))
                    .collect(Collectors.toList());
    }
    
    /**
     * Get the list of all component versions whose kernel versions are compatible with the given kernel versions range
     * @param components The components container
     * @param component The component
     * @param minKernelVersionOfParentComponent the min kernel branch of the parent component
     * @param maxKernelVersionOfParentComponent the max kernel branch of the parent component
     * @return the list of versions
     */
    public static List<Branch> getCompatibleBranches(Components components, Component component, String minKernelVersionOfParentComponent, String maxKernelVersionOfParentComponent)
    {
        List<Branch> componentVersions = new ArrayList<>();
        for (Branch branch : component.getBranches())
        {            
            String minimalKernelVersionOfDependency = Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName();
            String maximalKernelVersionOfDependency = Utils.getKernelBranchInDependency(components, component, branch, true).getBranch().getName();
            
            if (isBranchBefore(minimalKernelVersionOfDependency, maxKernelVersionOfParentComponent) && isBranchBefore(minKernelVersionOfParentComponent, maximalKernelVersionOfDependency))
            {
                componentVersions.add(branch);
            }
        }
        
        if (componentVersions.isEmpty())
        {
            throw new IllegalStateException("For kernel between " + minKernelVersionOfParentComponent + " and " + maxKernelVersionOfParentComponent + " cannot find a compatible version of component " + component.getName());
        }
        
        return componentVersions;
    }
    
    /**
     * Test if a branch version is lower than or equal to another branch version
     * @param smallVersion The version of a branch (like 1.0.x)
     * @param bigVersion The version of a branch (like 1.0.x)
     * @return <code>true</code> if smallVersion is lower than or equal to bigVersion
     */
    public static boolean isBranchBefore(String smallVersion, String bigVersion)
    {
        Matcher xBranchSmallMatcher = BRANCH_REGEXP.matcher(smallVersion);
        Matcher xBranchBigMatcher = BRANCH_REGEXP.matcher(bigVersion);
        
        if (xBranchSmallMatcher.matches() && xBranchBigMatcher.matches())
        {
            int smallMajor = Integer.parseInt(xBranchSmallMatcher.group(2));
            int smallMinor = Integer.parseInt(xBranchSmallMatcher.group(3));
            
            int bigMajor = Integer.parseInt(xBranchBigMatcher.group(2));
            int bigMinor = Integer.parseInt(xBranchBigMatcher.group(3));
            
            return (smallMajor < bigMajor || smallMajor == bigMajor && smallMinor <= bigMinor);
        }
        
        throw new IllegalStateException("One of this version is not a version " + smallVersion + " or " + bigVersion);
    }
    
    /**
     * Get the branch name of the first kernel in the dependency component graph
     * @param components The components
     * @param component The component
     * @param branch A branch of the component
     * @param mostRecent <code>true</code> to have the most recent kernel version, <code>false</code> to get the lowest kernel version supporting this component
     * @return the branch name associated to the (lowest| highest) version of the kernel on which this component is dependent
     */
    public static ComponentAndBranch getKernelBranchInDependency(Components components, Component component, Branch branch, boolean mostRecent)
    {
        if ("kernel".equals(component.getType()))
        {
            return new ComponentAndBranch(component, branch);
        }
        
        List<ComponentAndBranch> kernelMatching = new ArrayList<>();
        
        for (Dependency dependency : branch.getDependencies())
        {
            Component dependencyComponent = components.getComponentByName(dependency.getName());
            if ("kernel".equals(dependencyComponent.getType()))
            {
                String branchName = StringUtils.defaultString(mostRecent ? dependency.getTo() : dependency.getFrom(), branch.getName());
                kernelMatching.add(new ComponentAndBranch(dependencyComponent, dependencyComponent.getBranchByName(branchName)));
            }
        }
        
        if (kernelMatching.isEmpty() && !branch.getDependencies().isEmpty())
        {
            for (Dependency dependency : branch.getDependencies())
            {
                Component dependencyComponent = components.getComponentByName(dependency.getName());
                String branchName = StringUtils.defaultString(mostRecent ? dependency.getTo() : dependency.getFrom(), branch.getName());
                Branch firstDependencyBranch = dependencyComponent.getBranchByName(branchName);
                kernelMatching.add(getKernelBranchInDependency(components, dependencyComponent, firstDependencyBranch, mostRecent));
            }
        }
        
        if (kernelMatching.isEmpty())
        {
            throw new IllegalStateException("Component " + component.getName() + "/" + branch.getName() + " should depends on a kernel version");
        }
        
        Collections.sort(kernelMatching, new ComponentAndBranchComparator(components));
        
        return mostRecent ? kernelMatching.get(kernelMatching.size() - 1) : kernelMatching.get(0);
    }
    
    /**
     * Comparator of components and branches, following the order of the components
     */
    public static class ComponentAndBranchComparator implements Comparator<ComponentAndBranch>
    {
        private Components _components;
        
        /**
         * Create a comparator
         * @param components The components giving the order
         */
        public ComponentAndBranchComparator(Components components)
        {
            _components = components;
        }
        
        @Override
        public int compare(ComponentAndBranch o1, ComponentAndBranch o2)
        {
            if (o1 == null && o2 != null)
            {
                return 1;
            }
            else if (o1 != null && o2 == null)
            {
                return -1;
            }
            else if (o1 == null && o2 == null)
            {
                return 0;
            }
            
            if (o1.equals(o2))
            {
                return 0;
            }
            
            if (o1.getComponent().getName().equals(o2.getComponent().getName()) && o1.getComponent().getType().equals(o2.getComponent().getType()))
            {
                String name1 = o1.getBranch().getName();
                String name2 = o2.getBranch().getName();
                return name1.equals(name2) ? 0 : isBranchBefore(name1, name2) ? -1 : 1;
            }
            
            for (Component component : _components.getComponents())
            {
                if (o1.getComponent().getName().equals(component.getName()) && o1.getComponent().getType().equals(component.getType()))
                {
                    return -1;
                }
                else if (o2.getComponent().getName().equals(component.getName()) && o2.getComponent().getType().equals(component.getType()))
                {
                    return 1;
                }
            }
            
            throw new IllegalStateException("Cannot compare " + o1 + " and " + o2);
        }
    }
    
    /**
     * A component and its branch
     */
    public static class ComponentAndBranch
    {
        private Component _component;
        private Branch _branch;
        
        /**
         * Create an instance
         * @param component The component
         * @param branch The branch
         */
        public ComponentAndBranch(Component component, Branch branch)
        {
            _component = component;
            _branch = branch;
        }
        
        /**
         * Get the component
         * @return the component
         */
        public Component getComponent()
        {
            return _component;
        }
        
        /**
         * Get the branch
         * @return the branch
         */
        public Branch getBranch()
        {
            return _branch;
        }
        
        @Override
        public String toString()
        {
            return "Component " + _component.getName() + ", Branch " + _branch.getName(); 
        }
        
        @Override
        public boolean equals(Object obj)
        {
            return obj != null && obj instanceof ComponentAndBranch && _component.equals(((ComponentAndBranch) obj).getComponent()) && _branch.equals(((ComponentAndBranch) obj).getBranch());
        }
        
        @Override
        public int hashCode()
        {
            return Objects.hash(_component, _branch);
        }
    }

    /**
     * Check if this branch is out of order, or one of its dependency
     * @param components The components
     * @param component The component
     * @param branch The branch
     * @return <code>true</code> if out of order, <code>false</code> otherwise
     * @throws Exception if an error occurs
     */
    public static boolean isRecursivelyOutOfOrder(Components components, Component component, Branch branch) throws Exception
    {
        String minKernel = getKernelBranchInDependency(components, component, branch, false).getBranch().getName();
        String maxKernel = getKernelBranchInDependency(components, component, branch, true).getBranch().getName();
        
        return _isRecursivelyOutOfOrder(components, component, branch, minKernel, maxKernel);
    }
    
    /**
     * Check if this branch is out of order, or one of its dependency
     * @param components The components
     * @param component The component
     * @param branch The branch
     * @param minKernelVersion The min kernel version to maintain
     * @param maxKernelVersion The max kernel version to maintain
     * @return <code>true</code> if out of order, <code>false</code> otherwise
     * @throws Exception if an error occurs
     */
    private static boolean _isRecursivelyOutOfOrder(Components components, Component component, Branch branch, String minKernelVersion, String maxKernelVersion) throws Exception
    {
        if (branch.isOutOfOrder())
        {
            return true;
        }
        
        dependencies: for (Dependency dependency : branch.getDependencies())
        {
            if (!StringUtils.equals(dependency.getName(), component.getName()))
            {
                List<Utils.ComponentAndBranch> computeDependencyVersion = Utils.computeDependencyVersions(components, component, branch, dependency, null, (Project) null, minKernelVersion, maxKernelVersion);
                if (!computeDependencyVersion.isEmpty())
                {
                    for (Utils.ComponentAndBranch dependencyComponentAndBranch : computeDependencyVersion)
                    {
                        if (!_isRecursivelyOutOfOrder(components, dependencyComponentAndBranch.getComponent(), dependencyComponentAndBranch.getBranch(), minKernelVersion, maxKernelVersion))
                        {
                            continue dependencies;
                        }
                    }
                    
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Analyse the git repo to determine if it differs from its upstream, and display an error as needed.
     * @param repo The repository
     * @param currentBranch The current branch name
     * @param componentName The compoent name
     * @param project The ant program
     * @return a pair with a boolean (indicating if the task must be stopped) and the string associated to it (if needed). Or <code>null</code> if the branch has no tracking status.
     * @throws GitAPIException if an error occurs
     * @throws IOException if an error occurs
     */
    public static Pair<Boolean, String> handleNotCleanBranch(Git repo, String currentBranch, String componentName, Project project) throws GitAPIException, IOException 
    {
        BranchTrackingStatus trackingStatus = BranchTrackingStatus.of(repo.getRepository(), currentBranch);

        if (trackingStatus == null)
        {
            // Unsupported cases
            return null;
        }
        else if (trackingStatus.getAheadCount() > 0 && trackingStatus.getBehindCount() > 0)
        {
            String message = null;
            
            if (repo.status().call().isClean())
            {
                if (Utils.confirm(project, "For component " + componentName + ", the branch " + currentBranch + " seems to differ from its upstream branch " + trackingStatus.getRemoteTrackingBranch() +". Would you like to reset the current branch ?", "reset-when-pull"))
                {
                    repo.reset()
                    .setMode(ResetCommand.ResetType.HARD)
                    .setRef(trackingStatus.getRemoteTrackingBranch())
                    .call();
                    project.log("Resetting "+ componentName+ " (" + currentBranch + ") ... ", Project.MSG_INFO);
                }
                else
                {
                    project.log("Didn't touch to " + componentName + " (" + currentBranch + ") ... ", Project.MSG_INFO);
                }
            }
            else 
            {
                message = "Aborting for " + componentName + " (" + currentBranch + ") : the current branch differ from its upstream and the local working tree is not clean.";
                project.log(message, Project.MSG_ERR);
            }
            
            return Pair.of(true, message);
        }

        return Pair.of(false, null);
    }
    
    /**
     * Unzip a file
     * @param zipFile the zip file to unzip
     * @param destDir where to put the unziped files
     * @return the unziped files
     * @throws FileNotFoundException if the zip file does not exist
     * @throws ArchiveException if a zip error occurs
     * @throws IOException if a io error occurs
     */
    public static List<File> unzip(File zipFile, File destDir) throws FileNotFoundException, ArchiveException, IOException
    {
        destDir.mkdirs();
        
        List<File> archiveContents = new ArrayList<>();
        String destDirPath = destDir.getCanonicalPath() + File.separator;
        
        try (InputStream is = new FileInputStream(zipFile))
        {
            try (ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream("zip", is))
            {   
                ZipArchiveEntry entry = (ZipArchiveEntry) ais.getNextEntry();
                
                while (entry != null)
                {
                    File outputFile = new File(destDir, entry.getName());
                    
                    if (!outputFile.getCanonicalPath().startsWith(destDirPath))
                    {
                        // Ignore entries that would be extracted outside of the destination directory
                    }
                    else if (entry.isDirectory())
                    {
                        outputFile.mkdirs();
                    }
                    else 
                    {
                        outputFile.getParentFile().mkdirs();
                        
                        try (OutputStream os = Files.newOutputStream(Paths.get(outputFile.getAbsolutePath())))
                        {
                            IOUtils.copy(ais, os);
                        }
                        archiveContents.add(outputFile);
                    }
                    
                    entry = (ZipArchiveEntry) ais.getNextEntry();
                }
            }
        }
        
        return archiveContents;
    }
    
    /**
     * Revision of a branch (ie. 2.2.0-r23456)
     */
    public static class Revision
    {
        private static final SimpleDateFormat __IVY_DATE = new SimpleDateFormat("yyyy-MM-dd");
        
        private String _revision;
        private String _qualifier;
        
        private Date _publication;
        
        /**
         * Create an revision version of a branch given an ivy revision string
         * @param ivyRevision The ivy revision like 2.2.0-r23456
         * @param publication Publication date
         */
        public Revision(String ivyRevision, Date publication)
        {
            _publication = publication;
            
            Pattern versionExtractor = Pattern.compile("^([0-9]+\\.[0-9]+\\.[0-9]+)((.*-)?([^-]+))?$");
            Matcher matcher = versionExtractor.matcher(ivyRevision);
            if (!matcher.matches())
            {
                throw new IllegalStateException("ivyRevision '" + ivyRevision + "' cannot be parse to determine version and qualifier");
            }
            
            _revision = matcher.group(1);
            _qualifier = StringUtils.defaultString(matcher.group(4));
        }
        
        /**
         * Create an revision version of a branch given a revision (like 2.2.0) and a qualifier (like r123456)
         * @param revision The revision without qualifier
         * @param qualifier The qualifier, like r123456
         * @param publication Publication date 
         */
        public Revision(String revision, String qualifier, Date publication)
        {
            _revision = StringUtils.defaultString(revision);
            _qualifier = StringUtils.defaultString(qualifier);
            _publication = publication;
        }
        
        /**
         * Get the date associated to this revision
         * @return the data or <code>null</code> if none
         */
        public String getPublication()
        {
            return _publication != null ? __IVY_DATE.format(_publication) : null;
        }
        
        /**
         * Get the day following the date associated to this revision
         * @return the data or <code>null</code> if none
         */
        public String getPublicationPlusOne()
        {
            return _publication != null ? __IVY_DATE.format(new Date(_publication.getTime() + 86400000)) : null;
        }
        
        /**
         * Get the version
         * @return the version
         */
        public String getRevision()
        {
            return _revision;
        }
        
        /**
         * Get the qualifier (may be empty)
         * @return the qualifier (or an empty String if none)
         */
        public String getQualifier()
        {
            return _qualifier;
        }
        
        @Override
        public String toString()
        {
            return _revision + (StringUtils.isNotEmpty(_qualifier) ? "-" + _qualifier : "");
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof Revision))
            {
                return false;
            }
            
            Revision robj = (Revision) obj;
            
            return _revision.equals(robj._revision) && _qualifier.equals(robj._qualifier);
        }
        
        @Override
        public int hashCode()
        {
            return toString().hashCode();
        }
    }
}
