/*
 * Fails the Ant build before delivery when either of two checks rejects the project's version.
 * execute runs the Ivy lookup first and then the master-branch check. Both checks read only
 * project properties and signal failure by throwing BuildException.
 */
package org.daltalia.tools.build;

import java.io.IOException;
import java.text.ParseException;
import java.util.regex.Matcher;

import org.daltalia.tools.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant task to check that the version that will be delivered does not match an existing version
 */
public class CheckVersionTask extends Task 
{
	@Override
	public void execute() throws BuildException
	{
		try
		{
			_checkIfVersionExists();
			_checkIfNotDeliveringMasterOnMaintenanceVersion();
		}
		catch (Exception e)
		{
			// The stack trace is printed and the same exception is rethrown, so the build still
			// fails with the original BuildException or runtime error.
			e.printStackTrace();
			throw e;
		}
	}
	
	private void _checkIfVersionExists()
	{
		String branch = getProject().getProperty("project.branch");
		String version = getProject().getProperty("project.version");
		String ivyOrg = getProject().getProperty("project.ivy.org");
		String ivyModule = getProject().getProperty("project.ivy.module");
		String versionQualifier =  getProject().getProperty("project.version.qualifier");
		
		try
		{
			// Utils.isIvyVersionAvailble decides from org, module, branch, version and qualifier;
			// a false answer aborts delivery, and its IO or parse errors are wrapped in a
			// BuildException.
			if (!Utils.isIvyVersionAvailble(getProject(), ivyOrg, ivyModule, branch, version, versionQualifier))
			{
				throw new BuildException("Cannot deliver version " + version + " " + versionQualifier + " since this version already exists in ivy");
			}
		}
		catch (IOException | ParseException e)
		{
			throw new BuildException(e);
		}
	}
	
	private void _checkIfNotDeliveringMasterOnMaintenanceVersion() throws BuildException
	{
		// The override property is per project, with spaces in the project name turned into
		// underscores: for a project named 'My Lib' it is
		// can.deliver.minor.version.on.master.My_Lib.
		String forceDeliverPropertyName = "can.deliver.minor.version.on.master." + getProject().getName().replace(' ', '_');
		
		if (!StringUtils.equals(getProject().getProperty(forceDeliverPropertyName), "true") && "master".equals(getProject().getProperty("git.branch")))
		{
			String version = getProject().getProperty("project.version");
			Matcher matcher = Utils.VERSION_REGEXP.matcher(version);
			if (matcher.matches())
			{
				// Only versions matching Utils.VERSION_REGEXP are checked. The segment after the
				// last dot must be '0', so on master a version ending in '.0' passes while one
				// ending in '.2' is rejected.
				String minor = StringUtils.substringAfterLast(version, ".");
				if (!"0".equals(minor))
				{
					throw new BuildException("On project '" + getProject().getName() + "', the version '" + version + "' is a maintenance version that should not be delivered on 'master' git branch. If you want to force this behavior please set the '" + forceDeliverPropertyName + "' property to 'true'");
				}
			}
		}
	}
}
