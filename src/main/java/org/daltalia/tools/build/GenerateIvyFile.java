/*
 * Rewrites a component's ivy.xml for delivery when the task status is 'release' or 'milestone'.
 * execute loads the component catalogue, finds the component by Ant project name and its branch by
 * the 'git.branch' property. It asks GenerateIvyFilesUtils.editIvyFile for the delivery content
 * and writes that back only when it differs from the file on disk. Any other status leaves the
 * file alone, and a missing file is only logged.
 */
package org.daltalia.tools.build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.handlecomponents.GenerateIvyFilesUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task to generate the ivy.xml file for a given component
 * Depending on the status of the component the ivy.xml file is modified
 * <ul>
 * 	<li>In "release" status, the ivy.xml file is edited for delivery and written back if it changed.</li>
 *  
 *  <li>In "milestone" status, the ivy.xml file is also edited for delivery.</li>
 *  
 *  <li>In any other status, the ivy.xml file is left untouched.</li>
 * </ul>
 */
public class GenerateIvyFile extends Task
{
	private File _ivyFile;
	private File _commonBuildDirectory;
	private String _status;
	
	/**
	 * Set the ivy file to change.
	 * @param ivyFile the ivy file to change.
	 */
	public void setFile(File ivyFile) 
	{
		_ivyFile = ivyFile;
	}
	
	/**
	 * Set the component status: milestone, release...
	 * @param status the component status
	 */
	public void setStatus(String status)
	{
		_status = status;
	}
	
	/**
	 * Set the common build directory.
	 * @param commonBuildDirectory the common build directory
	 */
	public void setCommonBuildDir(File commonBuildDirectory)
	{
		_commonBuildDirectory = commonBuildDirectory;
	}
	
	@Override
	public void execute() throws BuildException 
	{
		Project p = getProject();
		
		if ("release".equals(_status) || "milestone".equals(_status))
		{
			// setFile must have been called for these statuses, since _ivyFile is dereferenced
			// here.
			if (_ivyFile.exists())
			{
				try
				{
					// The component catalogue is read from two levels above the common build
					// directory, so setCommonBuildDir must point at a directory at least that
					// deep.
					Components components = Utils.getDaltaliaComponents(_commonBuildDirectory.getParentFile().getParentFile());
					Component component = components.getComponentByName(p.getName());
					Branch branch = component.getBranchByPath(p.getProperty("git.branch"));
					
					String existingIvyContent = new String(Files.readAllBytes(Paths.get(_ivyFile.getAbsolutePath())), StandardCharsets.UTF_8);
					
					String ivyFileModified = GenerateIvyFilesUtils.editIvyFile(_ivyFile, getProject().getBaseDir(), components, component, branch, _status, p, true);
					
					// Line endings are normalised to LF on both sides, so a file that differs only
					// by CRLF is not rewritten.
					if (!StringUtils.equals(existingIvyContent.replaceAll("\r\n", "\n"), ivyFileModified.replaceAll("\r\n", "\n")))
					{
						p.log("Ivy file " + _ivyFile.getAbsolutePath() + " was modified with jar for delivery only");
						Files.write(Paths.get(_ivyFile.getAbsolutePath()), ivyFileModified.getBytes(StandardCharsets.UTF_8));						
					}
				}
				catch (Exception e)
				{
					// Any exception from reading, editing or writing is wrapped so that the Ant
					// build fails.
					throw new BuildException(e);
				}
			}
			else
			{
				p.log("The ivy file " + _ivyFile.getAbsolutePath() + " does not exist and will not be updated");
			}
		}
	}
}
