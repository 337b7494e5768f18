/*
 * Works out changes to daltalia-components.xml and writes them into that file. A master branch whose
 * first version is not available is proposed for the next minor branch. A live branch whose
 * matching kernel branch is obsolete is proposed for obsoleting. When anything is proposed, the
 * task wraps the file and the proposals in one document and writes it to the temp directory. An
 * XSL stylesheet then rewrites the file, and the build always stops, so the result can be reviewed
 * and committed before running again.
 */
package org.daltalia.tools.handlecomponents;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.regex.Matcher;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * ANT task that proposes modifications to daltalia-components.xml.
 */
public class ProposeModificationsTask extends Task
{
	/**
	 * Directory that receives components-to-increment.xml; it must be set before execute writes
	 * anything.
	 */
	private File _tempdir;

	public void setTempDir(File tempdir)
	{
		_tempdir = tempdir;
	}
	
	@Override
	public void execute() throws BuildException
	{
		try
		{
			StringBuilder toIncrementSB = new StringBuilder();
			StringBuilder toObsoletizeSB = new StringBuilder();

			File daltaliaComponentDirectory = getProject().getBaseDir().getParentFile().getParentFile();
			Components components = Utils.getDaltaliaComponents(daltaliaComponentDirectory);

			for (Component component : components.getComponents())
			{
				for (Branch branch : component.getBranches())
				{
					// For master branch, check if a next version should be created
					if ("master".equals(branch.getPath()))
					{
						if (StringUtils.isBlank(branch.getName()))
						{
							throw new IllegalArgumentException("The component '" + component.getName() + "' has an unamed master branch");
						}
						Matcher matcher = Utils.BRANCH_REGEXP.matcher(branch.getName());
						if (!matcher.matches())
						{
							throw new BuildException("The branch '" + branch.getName() + "' does not have the [0-9]+.[0-9]+.x form for component " + component.getName());
						}

						// Check if the first version of this branch is available
						String version = matcher.group(1) + "0";
						if (!Utils.isIvyVersionAvailble(getProject(), component.getIvyOrganization(), component.getIvyModule(), branch.getName(), version, ""))
						{
							// If the first version is not available, then propose to increment master branch
							_addBranch(toIncrementSB, component, matcher.group(2) + "." + (Integer.parseInt(matcher.group(3)) + 1) + ".x");
						}
					}
					
					// Check that all dependencies of branches are not obsolete.
					if (!branch.isObsolete())
					{
						// Finds the kernel branch that the dependencies rely on, then maps it to
						// the branch of the same name in the first component; if that branch is
						// obsolete, the current branch is proposed for obsoleting.
						Utils.ComponentAndBranch kernelBranchInDependency = _goToRuntime(components, Utils.getKernelBranchInDependency(components, component, branch, true));
						
						// If kernel branch of dependency is obsolete, we cannot do anything because the kernel seems obsolete to make its component be alive again.
						if (kernelBranchInDependency.getBranch().isObsolete())
						{
							_addBranch(toObsoletizeSB, component, branch.getName());
						}
					}
				}
			}

			if (toObsoletizeSB.length() > 0 || toIncrementSB.length() > 0)
			{
				File daltaliaComponentFile = new File(daltaliaComponentDirectory, "daltalia-components.xml");
				
				StringBuilder sb = new StringBuilder();
				sb.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n<all>\n");

				// Append the content of daltalia-components.xml in the XML document
				try (InputStream is = Files.newInputStream(Paths.get(daltaliaComponentFile.getAbsolutePath())))
				{
					String daltaliaComponentFileContent = IOUtils.toString(is, "utf-8");
					// Drops everything up to the first newline, so a leading XML declaration in
					// the file does not end up inside <all>; a file without a newline gives an
					// empty string.
					daltaliaComponentFileContent = StringUtils.substringAfter(daltaliaComponentFileContent, "\n");
					sb.append(daltaliaComponentFileContent);
				}
				
				// Write elements to add in daltalia-components.xml after having been placed by XSL
				if (toObsoletizeSB.length() > 0)
				{
					sb.append("<components-to-obsoletize>");
					sb.append(toObsoletizeSB);
					System.out.println(toObsoletizeSB);
					sb.append("</components-to-obsoletize>");
				}
				if (toIncrementSB.length() > 0)
				{
					sb.append("<components-to-increment>");
					sb.append(toIncrementSB);
					sb.append("</components-to-increment>");
				}
				sb.append("</all>");
				
				// Write this document into a temp file
				_tempdir.mkdirs();
				File tmpFile = new File(_tempdir, "components-to-increment.xml");
				try (OutputStream os = Files.newOutputStream(Paths.get(tmpFile.getAbsolutePath()), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))
				{
					IOUtils.write(sb.toString(), os, Charset.forName("utf-8"));
				}

				// Write this document into daltalia-components.xml according to the XSL
				TransformerFactory factory = TransformerFactory.newInstance();
	            Source xslt = new StreamSource(new File(getProject().getBaseDir(), "utils/components-to-increment.xsl"));
	            Transformer transformer = factory.newTransformer(xslt);
	            Source text = new StreamSource(tmpFile);
	            // The stylesheet is read from utils/components-to-increment.xsl under the project
	            // base directory, and its output replaces daltalia-components.xml in place.
	            transformer.transform(text, new StreamResult(daltaliaComponentFile));
				
				// Always thrown once the file is rewritten, so the build stops until the change is
				// committed; a rerun with nothing left to propose passes. The catch below wraps
				// this exception in another BuildException.
				throw new BuildException("There are some components to upgrade. Compare the 'daltalia-components.xml' file to its previous version, commit it and relaunch this script to creates branches");
			}
		}
		catch (Exception e)
		{
			throw new BuildException(e);
		}
	}
	
	private Utils.ComponentAndBranch _goToRuntime(Components components, Utils.ComponentAndBranch kernelBranchInDependency)
	{
		// The first component in iteration order is used as the runtime component.
		Component runtimeComponent = components.getComponents().iterator().next();
		Branch runtimeBranch = runtimeComponent.getBranchByName(kernelBranchInDependency.getBranch().getName());
		return new Utils.ComponentAndBranch(runtimeComponent, runtimeBranch);
	}

	private void _addBranch(StringBuilder sb, Component component, String newBranchName)
	{
		// Appends one element such as <component name="cms" to="4.4.x"/>, which the stylesheet
		// later places in the file.
		sb.append("<component name=\"");
		sb.append(component.getName());
		sb.append("\" to=\"");
		sb.append(newBranchName);
		sb.append("\"/>");
	}
}
