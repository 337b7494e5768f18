package org.daltalia.tools.handlecomponents;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Dependency;
import org.daltalia.tools.Utils;
import org.daltalia.tools.Utils.ComponentAndBranch;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Tool that generates each dependencies for each component.
 */
public class GenerateIvyFilesUtils extends Task
{
	/** String where the automated generation starts and stops */
    public static final String __KEY = "<!-- DO NOT EDIT This section is generated from daltalia-components.xml file DO NOT EDIT -->";
    
    private static final String __NOTHING = "<!-- no dependency -->";
    private static final String __CONFIGURATIONS_START = "<configurations>";
    private static final String __CONFIGURATIONS_END = "</configurations>";
    private static final String __PUBLICATIONS_START = "<publications>";
    private static final String __PUBLICATIONS_END = "</publications>";
    

    /**
     * Edit the ivy.xml file for all dependencies
     * @param ivyFile the ivy file to edit
     * @param rootDir the root dir of the branch
     * @param components all components
     * @param component the component
     * @param branch the target branch of the component
     * @param status wanted status
     * @param project the Ant project
     * @param forDelivery when true, the dependencies not meant for delivery are ignored
     * @return the new ivy file content
     * @throws BuildException when an error or inconsistency is indentified
     * @throws Exception when a not expected exception occurs
     */
    public static String editIvyFile(File ivyFile, File rootDir, Components components, Component component, Branch branch, String status, Project project, boolean forDelivery) throws Exception
    {
    	
    	if (!ivyFile.exists() && !ivyFile.isDirectory())
		{
    		throw new IllegalStateException("Cannot edit dependencies for component '"+component.getName() + "/" + branch.getName()+"' because the file '"+ ivyFile.getAbsolutePath() +"' does not exist");
		}
    	String ivyFileContent = new String(Files.readAllBytes(Paths.get(ivyFile.getAbsolutePath())), "UTF-8");
		
    	// Change the generated Daltalia dependencies part
    	ivyFileContent = _changeDaltaliaDependenciesPart(ivyFileContent, ivyFile, rootDir, components, component, branch, status, project, forDelivery);

    	if (!"ivy-webapp.xml".equals(ivyFile.getName()) && !"Solr".equals(component.getName())) 
    	{
    		// Change publications part
        	ivyFileContent = _changePublicationPart(rootDir, ivyFileContent, ivyFile, component, branch);
    	}
    	
    	if (!"ivy-webapp.xml".equals(ivyFile.getName()) && !"Solr".equals(component.getName())) 
    	{
        	// Change configurations part
        	ivyFileContent = _changeConfigurationPart(ivyFileContent, ivyFile, component, branch);
    	}
    	
    	return ivyFileContent;
	}

    /**
     * Change component Daltalia dependencies in the generated section
     * @param existingIvyContent the existing Ivy content
     * @param ivyFile the ivy full path
     * @param rootDir the root dir of all components
     * @param components the component manager
     * @param component the component to edit
     * @param branch the target branch
     * @param status the targeted status 
     * @param project the project of Ant
     * @return the final file content
     * @throws Exception Excepion if an error occurs
     */
	private static String _changeDaltaliaDependenciesPart(String existingIvyContent, File ivyFile, File rootDir, Components components, Component component, Branch branch, String status, Project project, boolean forDelivery) throws Exception
	{
		// this file will receive the new content of the ivy.xml
        List<String> fileNewContent = _getDependencies(ivyFile.getName(), rootDir, components, component, branch, status, project, forDelivery);
        
        // Ensure that there is at least one dependency in the fileNewContent list
        if (fileNewContent.isEmpty())
 		{
        	fileNewContent.add(__NOTHING);
 		}
        
        if (!existingIvyContent.contains(__KEY))
        {
			throw new BuildException ("No generation string for component '"+component.getName()+ "/" + branch.getName() +"' in the file '"+ivyFile.getName()+"'. Generation string is: " + __KEY);
        }
        String before = StringUtils.substringBefore(existingIvyContent, __KEY);
        String after = StringUtils.substringAfterLast(existingIvyContent, __KEY);
        
        // remove comments
        String beforeAndAfter = _removeComments(before + after);

        if (beforeAndAfter
    		.replaceAll("\"org\\.daltalia\\.tools\"", "")
    		.contains("\"org.daltalia"))
        {
        	throw new BuildException("Non-generated Daltalia artefact for "+component.getName() + "/"+ branch.getName()+" in the file '"+ivyFile.getName()+"'. String '\"org.daltalia' was found outside the generated section");
        }
 
        String finalIvyContent = before + __KEY + fileNewContent.stream().collect(Collectors.joining("\n    ", "\n    ", "\n    ")) + __KEY + after;
        
        return finalIvyContent;
	}
	
	/**
	 * Add publications for the jar and optionaly of sources and test environment
	 * @param existingIvyContent the existing Ivy file
	 * @param ivyFile the ivy full path
	 * @param component the component to edit
	 * @param branch the target branch
	 * @return the publications part
	 */
	private static String _changePublicationPart(File rootDir, String existingIvyContent, File ivyFile, Component component, Branch branch)
	{
		if (!existingIvyContent.contains(__PUBLICATIONS_START) || !existingIvyContent.contains(__PUBLICATIONS_END))
		{
			throw new BuildException ("No "+__PUBLICATIONS_START+".."+__PUBLICATIONS_END+" string for component '"+component.getName()+ "/" + branch.getName() +"' in the file '"+ivyFile.getName()+"'.");
		}
        String before = StringUtils.substringBefore(existingIvyContent, __PUBLICATIONS_START);
        String after = StringUtils.substringAfterLast(existingIvyContent, __PUBLICATIONS_END);

        return before + _getPublication(rootDir, branch) + after;
	}
	
	private static String _getPublication(File rootDir, Branch branch)
	{
		String publication = 
							 	__PUBLICATIONS_START + "\n"
							   +"    <artifact name=\"${project.jar.name}\" type=\"jar\" ext=\"jar\" conf=\"runtime-except-daltalia-dependencies\"/>\n";
		
		List<String> javaSources = branch.getJavaSources();
	    if (javaSources == null)
		{
	    	javaSources = branch.computeJavaSources(rootDir);
		}
	    
	    if (!javaSources.isEmpty())
	    {
	    	publication += "    <artifact name=\"${project.jar.name}\" type=\"source\" ext=\"jar\" conf=\"runtime-except-daltalia-dependencies\"/>\n";
	    }
	    if (new File(rootDir, "test-env/src").exists())
	    {
	    	publication += "    \n" 
					 		+ "    <artifact name=\"${project.jar.name}-test-env\" type=\"jar\" ext=\"jar\" conf=\"test-env-except-daltalia-dependencies\"/>\n"
					 		+ "    <artifact name=\"${project.jar.name}-test-env\" type=\"source\" ext=\"jar\" conf=\"test-env-except-daltalia-dependencies\"/>\n";
	    }
			   
		publication += "  " + __PUBLICATIONS_END;
		
		return publication;
	}
	
	/**
	 * Change configurations when needed
	 * @param existingIvyContent the initial content
	 * @param ivyFile the ivy file path
	 * @param component the component to edit
	 * @param branch the target branch
	 * @return the final ivy content for the <configuration></configuration> section
	 */
	private static String _changeConfigurationPart(String existingIvyContent, File ivyFile, Component component, Branch branch)
	{
		if (!existingIvyContent.contains(__CONFIGURATIONS_START) || !existingIvyContent.contains(__CONFIGURATIONS_END))
		{
			throw new BuildException ("No "+__CONFIGURATIONS_START+".."+__CONFIGURATIONS_END+" string for component '"+component.getName()+ "/" + branch.getName() +"' in the file '"+ivyFile.getName()+"'.");
		}
        String before = StringUtils.substringBefore(existingIvyContent, __CONFIGURATIONS_START);
        String after = StringUtils.substringAfterLast(existingIvyContent, __CONFIGURATIONS_END);

        return before + _getConfigurations() + after;
	}
	
	private static String _getConfigurations()
	{
		return __CONFIGURATIONS_START + "\n"
			    + "    <conf name=\"common_dependencies\" description=\"Root configuration for dependencies (runtime or compile)\" visibility=\"private\"/>\n"
			    + "\n"
			    + "    <conf name=\"compile_dependencies\" extends=\"common_dependencies\" description=\"Dependencies for compiling this module (except any daltalia artefacts)\"/>\n"
			    + "    <conf name=\"compile\" extends=\"compile_dependencies\" description=\"Dependencies for compiling this module including daltalia artefacts\" visibility=\"private\"/>\n"
			    + "\n"
			    + "    <conf name=\"runtime_dependencies\" extends=\"common_dependencies\" description=\"Dependencies for running this module (except any daltalia artefacts)\"/>\n"
			    + "    <conf name=\"runtime-except-daltalia-dependencies\" extends=\"runtime_dependencies\" description=\"Artificat for runtime with dependencies (except any daltalia artefacts)\"/>\n"
			    + "    <conf name=\"runtime\" extends=\"runtime-except-daltalia-dependencies\" description=\"Artificat for runtime, with all runtime dependencies\"/>\n"
			    + "    <conf name=\"default\" extends=\"runtime\" description=\"Artificat for runtime, with all runtime dependencies\"/>\n"
			    + "\n"
			    + "    <conf name=\"test-env_dependencies\" extends=\"compile_dependencies, runtime_dependencies\" description=\"Dependencies for compiling the test of this module (except any Daltalia artefacts)\"/>\n"
			    + "    <conf name=\"test-env-except-daltalia-dependencies\" extends=\"test-env_dependencies, runtime-except-daltalia-dependencies\" description=\"Dependencies for compiling the test of this module (including this artefact but except any Daltalia other artefacts)\"/>\n"
			    + "    <conf name=\"test-env\" extends=\"test-env-except-daltalia-dependencies, compile, runtime\" description=\"Artifact for testing a runtime dependent application\"/>\n"
			    + "\n"
			    + "    <conf name=\"test_dependencies\" extends=\"compile_dependencies,runtime_dependencies\" description=\"Dependencies for compiling the test of this module (except any Daltalia artefacts)\"/>\n"
			    + "    <conf name=\"test\" extends=\"test_dependencies,compile,runtime\" description=\"Configuration used during unit test of artifacts\" visibility=\"private\"/>\n"
			    + "  " + __CONFIGURATIONS_END;
	}
	
    private static String _removeComments(String text)
    {
        // pattern for matching comments
        final Pattern commentsPattern = Pattern.compile("(<!--.*?-->)", Pattern.DOTALL);
        // transform it into a comment matcher
        Matcher commentsMatcher = commentsPattern.matcher(text);

        // iterate over each comment and concatenate text pieces, omitting comments
        StringBuffer begin = new StringBuffer();
        int index = 0;
        while (commentsMatcher.find()) {
          begin.append(text.substring(index, commentsMatcher.start()));
          index = commentsMatcher.end();
        }
        
        return begin.toString() + text.substring(index);
    }
    
    private static List<String> _getDependencies(String ivyFileName, File rootDir, Components components, Component component, Branch branch, String status, Project project, boolean forDelivery) throws Exception
    {
    	project.log("_getDependencies " + component.getName() + "/" + branch.getName());
    	
        List<String> fileContents = new ArrayList<>();
        
	    // templates take the most recent versions, others the oldest
	    boolean isTemplate = "templates".equals(component.getType());
	    String minKernel = Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName();
	    String maxKernel = Utils.getKernelBranchInDependency(components, component, branch, true).getBranch().getName();
	    
		List<Pair<ComponentAndBranch, Dependency>> recursiveDependencies = getRecursiveDependencies(ivyFileName, components, component, branch, status, project, 0, isTemplate, minKernel, maxKernel, forDelivery);
		
	    // start generating dependencies
		for (Pair<ComponentAndBranch, Dependency> componentAndBranchAndDependency : recursiveDependencies)
	    {
	    	final ComponentAndBranch matchingVersion = componentAndBranchAndDependency.getLeft();
	    	final Dependency dependency = componentAndBranchAndDependency.getRight();
	    	
	    	String dependencyOrg = dependency.isWebapp() ? matchingVersion.getComponent().getIvyWebappOrganization() : matchingVersion.getComponent().getIvyOrganization();
	    	String dependencyModule = dependency.isWebapp() ? matchingVersion.getComponent().getIvyWebappModule() : matchingVersion.getComponent().getIvyModule();
	    	String ivyDependency = "<dependency org=\""+dependencyOrg+"\" name=\""+dependencyModule+"\" branch=\""+matchingVersion.getBranch().getName()+"\" rev=\"latest.integration\"";
	    	if (matchingVersion.getBranch().isGITBranch())
	    	{
	            
	            String conf = _getOrComputeConfForBranchesWithGit(rootDir, branch, dependency);
	            ivyDependency = ivyDependency + " conf=\"" + conf + "\"/>";
	            
	    		fileContents.add("<!-- " + dependency.getName() +"/" + matchingVersion.getBranch().getName() + " (using a git branch) -->");
	    		fileContents.add("     "  + ivyDependency);
	    	}
	    	else
            {
                String conf = _getOrComputeConfForBranchesWithoutGit(rootDir, branch, dependency);
                ivyDependency = ivyDependency + " conf=\"" + conf + "\"/>";
                
	            fileContents.add("<!-- " + dependency.getName() + "/" + matchingVersion.getBranch().getName() + " (using a non git branch) -->");
                fileContents.add("     "  + ivyDependency);
            }
	    }
	    
	    return fileContents;
	}

	private static ComponentAndBranch _getComponentAndBranch(Components components, Component component, Branch branch, String status, String ivySettingsFileName, final Dependency dependency, boolean mostRecent, String minKernel, String maxKernel) throws Exception
    {
    	List<ComponentAndBranch> computeDependencyVersions = Utils.computeDependencyVersions(components, component, branch, dependency, status, ivySettingsFileName, minKernel, maxKernel);
    	
    	System.out.println("For " + component.getName() + "/" + branch.getName() + " ; Dependency " + dependency.getName() + " can be " + computeDependencyVersions.stream().map(cb -> cb.getBranch().getName()).collect(Collectors.toList()));
    	
    	if (computeDependencyVersions.size() == 0)
    	{
    		throw new IllegalStateException ("For component " + component.getName() + "/" + branch.getName() + " I need to find a version of " + dependency.getName() + "... That is not possible with status '" + status + "'");
    	}
    	
    	if (mostRecent)
    	{
    		ComponentAndBranch matchingVersion = computeDependencyVersions.get(0);
    		System.out.println("-> " + matchingVersion + " (most recent)");
    		return matchingVersion;
    	}
    	else
    	{
    		ComponentAndBranch matchingVersion = computeDependencyVersions.get(computeDependencyVersions.size() - 1);
    		System.out.println("-> " + matchingVersion + " (oldest)");
    		return matchingVersion;
    	}
    }
	
    /**
     * Get recursively the daltalia dependencies for all component branch.
     * @param ivyFileName the non null file name when processing dependencies for this ivy file. Null not to filter on ivy file 
     * @param components the list of components
     * @param component the component
     * @param branch The branch
     * @param status the status
     * @param project The ANT project
     * @param loglevel the recursion depth
     * @param mostRecent when true, take the most recent dependency. When false, take the oldest
     * @return the list of the dependencies (using inheritance, avoiding duplicate and if the target dependency is specified)
     * @throws Exception if an error occurs
     */
    public static List<Pair<ComponentAndBranch, Dependency>> getRecursiveDependencies(String ivyFileName,Components components, Component component, Branch branch, String status, Project project, int loglevel, boolean mostRecent, String minKernel, String maxKernel, boolean forDelivery) throws Exception
    {
    	return getRecursiveDependencies(ivyFileName, components, component, branch, status, project.getProperty("ivy.settings"), loglevel, mostRecent, minKernel, maxKernel, forDelivery);
    }

    public static List<Pair<ComponentAndBranch, Dependency>> getRecursiveDependencies(String ivyFileName, Components components, Component component, Branch branch, String status, String ivySettingsFileName, int loglevel, boolean mostRecent, String minKernel, String maxKernel, boolean forDelivery) throws Exception
    {
    	List<Pair<ComponentAndBranch, Dependency>> recursiveDependencies = new ArrayList<>();
    	
    	List<Dependency> dependencies = branch.getDependencies();
	    
	    for (Dependency dependency : dependencies)
	    {
	        if (forDelivery && dependency.isNotForDelivery())
	        {
	            continue;
	        }
	        
	    	// filter on leftDependency with target file (ivy.xml)
	    	String defaultIvyFileName = "templates".equals(component.getType()) ? "ivy-webapp.xml" : "ivy.xml";
	    	String ivyFile = StringUtils.defaultString(dependency.getFile(), defaultIvyFileName);
	    	
	    	if (ivyFileName != null && !ivyFileName.equals(ivyFile))
	    	{
	    		// when ivyFileName is specified, consider only the this file
	    		continue;
	    	}
	    	
    		ComponentAndBranch matchingVersion = _getComponentAndBranch (components, component, branch, status, ivySettingsFileName, dependency, mostRecent, minKernel, maxKernel);
			
			recursiveDependencies.add(Pair.of(matchingVersion, dependency));

			if ("kernel".equals(components.getComponentByName(dependency.getName()).getType()))
			{
				// No transitive dependencies for kernel
				continue;
			}
				
			// get dependencies of direct dependency
			List<Pair<ComponentAndBranch, Dependency>> recursiveDependenciesOfDependency = getRecursiveDependencies(null, components, matchingVersion.getComponent(), matchingVersion.getBranch(), status, ivySettingsFileName, loglevel + 1, mostRecent, minKernel, maxKernel, forDelivery); 
			for (Pair<ComponentAndBranch, Dependency> componentAndBranchAndDependency : recursiveDependenciesOfDependency)
			{
				if ("kernel".equals(components.getComponentByName(componentAndBranchAndDependency.getLeft().getComponent().getName()).getType()))
				{
					// Kernel is never added as a transitive dependency
					continue;
				}
				
				if (dependencies
					.stream()
				    .anyMatch(leftDep -> leftDep.getName().equals(componentAndBranchAndDependency.getLeft().getComponent().getName())))
				{
					// This dependency name is already a direct dependency
					continue;
				}
				
				if (recursiveDependencies
					.stream()
					.anyMatch(pair -> pair.getLeft().getComponent().getName().equals(componentAndBranchAndDependency.getLeft().getComponent().getName())))
				{
					// This dependency is already in the list of dependencies
					continue;
				}
				
				// modify the leftDependency so it is seen as a transitive dependency (and the scopes are appropriate)
				Dependency modifiedDependency = Dependency.of(componentAndBranchAndDependency.getRight(), dependency.getConfBuilder(), dependency.isForTests());
				
				Pair<ComponentAndBranch, Dependency> modifiedComponentAndBranchAndDependency = Pair.of(componentAndBranchAndDependency.getLeft(), modifiedDependency);
				
				recursiveDependencies.add(modifiedComponentAndBranchAndDependency);
			}
	    }
	    
	    return recursiveDependencies;
    }
	
	/**
	 * Compute the configuration attribute for a dependency
	 * @param root the root directory (for auto-selecting test configuration)
	 * @param dependency the dependency (with test-env, if needed)
	 * @return the conf value 
	 */
    private static String _getOrComputeConfForBranchesWithoutGit(File root, Branch branch, Dependency dependency)
    {
        String conf = dependency.getConf();
        
        if (StringUtils.isBlank(conf))
        {
            String builder = StringUtils.defaultString(dependency.getConfBuilder());
            if (StringUtils.isNotBlank(builder))
            {
                builder = builder + "_";
                
                conf =          builder + "compile_dependencies->compile_dependencies,runtime-except-daltalia-dependencies;"            + builder + "runtime_dependencies->runtime-except-daltalia-dependencies;"              + builder + "compile," + builder + "runtime->runtime"; 
            }
            else
            {
                conf =          builder + "compile_dependencies->compile_dependencies,runtime-except-daltalia-dependencies;"            + builder + "runtime_dependencies->runtime_dependencies;"                      + builder + "compile," + builder + "runtime->runtime";
            }
        }

        
        if (dependency.isForTests())
        {
    		// automatically select ->* or ->test-env or something else
    	    List<String> javaSources = branch.getJavaSources();
    	    if (javaSources == null)
    		{
    	    	javaSources = branch.computeJavaSources(root);
    		}
    	    
    	    if (javaSources.stream().anyMatch(s -> StringUtils.startsWith(s, "test-env")))
    	    {
    	        conf += ";test,test-env->test-env;test_dependencies,test-env_dependencies->test-env-except-daltalia-dependencies";
    	    }
    	    else
    	    {
    	        conf += ";test->test-env;test_dependencies->test-env-except-daltalia-dependencies";
    	    }
        }
        
        return conf;
    }
    
    private static String _getOrComputeConfForBranchesWithGit(File root, Branch branch, Dependency dependency)
    {
        String conf = dependency.getConf();
        
        if (StringUtils.isBlank(conf))
        {
            String builder = StringUtils.defaultString(dependency.getConfBuilder());
            if (StringUtils.isNotBlank(builder))
            {
                builder = builder + "_";
                
                conf =          builder + "compile_dependencies->compile_dependencies;"            + builder + "runtime_dependencies->runtime_dependencies;"              + builder + "compile," + builder + "runtime->runtime"; 
            }
            else
            {
                conf =          builder + "compile_dependencies->compile_dependencies;"            + builder + "runtime_dependencies->runtime_dependencies;"                      + builder + "compile," + builder + "runtime->runtime";
            }
        }

        
        if (dependency.isForTests())
        {
    		// automatically select ->* or ->test-env or something else
    	    List<String> javaSources = branch.getJavaSources();
    	    if (javaSources == null)
    		{
    	    	javaSources = branch.computeJavaSources(root);
    		}
    	    
    	    if (javaSources.stream().anyMatch(s -> StringUtils.startsWith(s, "test-env")))
    	    {
    	        conf += ";test_dependencies,test-env_dependencies->test-env_dependencies;test,test-env->test-env";
    	    }
    	    else
    	    {
    	        conf += ";test_dependencies->test-env_dependencies;test->test-env";
    	    }
        }
        
        return conf;
    }
}
