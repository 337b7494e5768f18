/*
 * Prepares the build output of every module directory listed in the 'main.path' DirSet. execute
 * first checks required properties. For each directory it then collects Java sources into path
 * references and classifies the module by marker files: plugin.xml, workspace.xml, conf/skin.xml
 * with or without a model folder, otherwise library. It copies the module's files under
 * _classesDir at a destination path, copies its i18n files to _destDir renamed after the module,
 * and writes a version.xml. Names and paths gathered in per-type maps are finally written as
 * META-INF listing files, after the source path properties are set.
 */
package org.daltalia.tools.build;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.DirSet;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Path;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileResource;

/**
 * Ant task to initialize the build of plugin, workspace, model, skin or any other component
 * <ul>
 * 	<li>Create references to the java source directories and files</li>
 * 	<li>Copy the non java files of the src directory</li>
 * 	<li>Copy languages files of the i18n directory into the i18n directory of the destination, named after the module (plugin name, skin name...)</li>
 * 	<li>Copy any other files directly in the classes directory of the build process</li>
 * 	<li>Generate files that declares what is in this component: plugins, workspaces, models, skins, schemas</li>
 * </ul>
 */
public class InitAndCopyTask extends Task 
{
	/**
	 * Root of the compiled output; module files, non-Java sources, version.xml and the META-INF
	 * listings all go below it.
	 */
	private File _classesDir;
	/**
	 * Root under which module i18n files are copied, in type-specific subfolders.
	 */
	private File _destDir;
	
	/**
	 * Set the classes directory
	 * @param classesDir the classes directory
	 */
	public void setClassesDir(File classesDir)
	{
		_classesDir = classesDir;
	}
	
	/**
	 * Set the dest dir, where the i18n files are copied.
	 * @param destDir the destination directory
	 */
	public void setDestDir(File destDir)
	{
		_destDir = destDir;
	}
	
	@Override
	public void execute() throws BuildException 
	{
		Project p = getProject();
		
		DirSet mainDirSet = (DirSet) p.getReference("main.path");
		String version = p.getProperty("project.version");
		String branch = p.getProperty("project.branch");
		
		// Runs before the try block, so its BuildExceptions reach Ant unwrapped and before
		// anything has been copied.
		_checkProperties(mainDirSet, version, branch);
		
		// Create sets for every directory of java source path
		boolean srcAvailable = false;
		
		Map<String, String> plugins = new HashMap<>();
		Map<String, String> workspaces = new HashMap<>();
		Map<String, String> models = new HashMap<>();
		Map<String, String> skins = new HashMap<>();
		Map<String, String> schemas = new HashMap<>();
		
		// Created empty through the project; _handleSrc fills them, and _setProperties registers
		// them only when some module has a src folder.
		Path srcDirPath = (Path) p.createDataType("path");
		Path srcFilePath = (Path) p.createDataType("path");
		
		try
		{
			Path toolsClassPath = (Path) p.getReference("classpath-daltalia-tools");
			AntClassLoader cl = p.createClassLoader(toolsClassPath);
			// The version.xml template is loaded once from the 'classpath-daltalia-tools' class path
			// and reused for every module.
			String versionXml = _getVersion(cl);
			cl.cleanup();

			// When the DirSet's base directory is missing, no module is processed, and the
			// META-INF files are skipped because all maps stay empty.
			if (mainDirSet.getDir().exists())
			{
				for (Resource r : mainDirSet)
				{
					FileResource archive = (FileResource) r;
					File dir = archive.getFile();
	
					// Take care of java code
					srcAvailable = _handleSrc(p, srcAvailable, srcDirPath, srcFilePath, new File(dir, "src"));
					
					// From here we initialize dest path
					String destPath = null;

					// Find if the module is a :
					//		Plugin
					//		Workspace
					//		Model => Should be done before skin because a model module contains conf/skin.xml file
					//		Skin
					//		Other module
	
					String name = dir.getName();
					if (new File(dir, "plugin.xml").exists())
					{
						// This is a plugin
						String userDefinedName = p.getProperty(name + ".name");
						// A '<dir>.name' property overrides the name; otherwise a 'plugin-' prefix
						// is dropped, so directory 'plugin-foo' becomes 'foo' with destination
						// '/org/daltalia/plugins/foo'.
						String pluginName = userDefinedName != null ? userDefinedName : name.startsWith("plugin-") ? name.substring("plugin-".length()) : name;
						
						String userDefinedPath = p.getProperty(name + ".path");
						destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/plugins/" + pluginName;
	
						// Entries are keyed by name, so a later module with the same name replaces
						// the earlier entry.
						plugins.put(pluginName, destPath);
						
						// Copy i18n files from this plugin
						File i18n = new File(dir, "i18n");
						if (i18n.exists())
						{
							_copyI18n(i18n, new File(_destDir, "i18n/plugins"), pluginName);
						}
					}
					else if (new File(dir, "workspace.xml").exists())
					{
						// This is a workspace
						String userDefinedName = p.getProperty(name + ".name");
						String workspaceName = userDefinedName != null ? userDefinedName : name.startsWith("workspace-") ? name.substring("workspace-".length()) : name;
						
						String userDefinedPath = p.getProperty(name + ".path");
						destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/workspaces/" + workspaceName;
	
						workspaces.put(workspaceName, destPath);
						
						// Copy i18n files from this workspace
						File i18n = new File(dir, "i18n");
						if (i18n.exists())
						{
							_copyI18n(i18n, new File(_destDir, "i18n/workspaces"), workspaceName);
						}
					}
					else if (new File(dir, "conf/skin.xml").exists() && new File(dir, "model").exists())
					{
						// This is a model
						String userDefinedName = p.getProperty(name + ".name");
						String modelName = userDefinedName != null ? userDefinedName : name.startsWith("model-") ? name.substring("model-".length()) : name;
						
						String userDefinedPath = p.getProperty(name + ".path");
						destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/models/" + modelName;
	
						models.put(modelName, destPath);
						
						// Copy i18n files from this model
						File i18n = new File(dir, "i18n");
						if (i18n.exists())
						{
							// Models share the skins i18n folder with skins.
							_copyI18n(i18n, new File(_destDir, "i18n/skins"), modelName);
						}
					}
					else if (new File(dir, "conf/skin.xml").exists())
					{
						// This is a skin
						String userDefinedName = p.getProperty(name + ".name");
						String skinName = userDefinedName != null ? userDefinedName : name.startsWith("skin-") ? name.substring("skin-".length()) : name;
						
						String userDefinedPath = p.getProperty(name + ".path");
						destPath = userDefinedPath != null ? userDefinedPath : "/org/daltalia/skins/" + skinName;
	
						skins.put(skinName, destPath);
						
						// Copy i18n files from this skin
						File i18n = new File(dir, "i18n");
						if (i18n.exists())
						{
							_copyI18n(i18n, new File(_destDir, "i18n/skins"), skinName);
						}
					}
					else
					{
						// This is a library
						destPath = p.getProperty(name + ".path");	
						
						// Copy i18n files from this library
						File i18n = new File(dir, "i18n");
						// A library has a destination only through its '<dir>.path' property, and
						// without it _handleDestPath copies nothing. Its i18n files are still
						// copied, straight under the i18n folder.
						if (i18n.exists())
						{
							_copyI18n(i18n, new File(_destDir, "i18n"), name);
						}
					}
					
					_handleDestPath(p, schemas, versionXml, dir, destPath);
				}
			}
		}
		catch (Exception e)
		{
			// Failures during the loop are printed and wrapped, so the properties and META-INF
			// files are then not written.
			e.printStackTrace();
			throw new BuildException(e);
		}
		
		// Properties and listings are written only after every module has been processed, because
		// the loop fills the maps and paths.
		_setProperties(p, srcAvailable, srcDirPath, srcFilePath);

		_writeDaltaliaFile("daltalia-plugins", "plugin", plugins);
		_writeDaltaliaFile("daltalia-workspaces", "worspace", workspaces);
		_writeDaltaliaFile("daltalia-models", "model", models);
		_writeDaltaliaFile("daltalia-skins", "skin", skins);
		_writeDaltaliaFile("daltalia-schemas", "schema", schemas);
	}

	private boolean _handleSrc(Project p, boolean srcAvailable, Path srcDirPath, Path srcFilePath, File src)
	{
		// A module without src leaves the flag unchanged, so one module with sources is enough to
		// make it true.
		if (src.exists())
		{
			// Non-Java files under src are copied to the root of _classesDir, keeping their
			// package layout, while the .java files go into the source path.
			_copySrc(src);
			
			// Add all java sources as FileSet
			FileSet srcFileset = (FileSet) p.createDataType("fileset");
			srcFileset.setDir(src);
			srcFileset.createInclude().setName("**/*.java");
			
			srcFilePath.addFileset(srcFileset);
			srcDirPath.createPathElement().setLocation(src);
			return true;
		}
		return srcAvailable;
	}

	private void _setProperties(Project p, boolean srcAvailable, Path srcDirPath, Path srcFilePath)
	{
		if (srcAvailable)
		{
			p.setProperty("src.available", "true");
			p.addReference("src.path.dir", srcDirPath);
			p.addReference("src.path.file", srcFilePath);
		}
	}

	private void _handleDestPath(Project p, Map<String, String> schemas, String versionXml, File dir, String destPath) throws IOException
	{
		if (destPath != null)
		{
			// destPath is resolved relative to _classesDir; a leading '/' as in the default paths
			// does not make it absolute here.
			File dest = new File(_classesDir, destPath);
			_copy(dir, dest);
			
			// Must follow the copy, because it reads the module's i18n/messages_en.xml from its
			// copied location.
			_copyI18nMainFile(dest);
			
			// Copy generated version.xml
			String modifiedVersionXml = versionXml
				.replace("@VERSION@", p.getProperty("ivy-version"))
				.replace("@DATE@", p.getProperty("build-timestamp"));
			// The template gets '@VERSION@' from 'ivy-version' and '@DATE@' from
			// 'build-timestamp'. Both must be set, since String.replace with a null replacement
			// throws NullPointerException, which execute wraps in a BuildException. The result is
			// written as UTF-8 in the module's destination.
			FileUtils.writeStringToFile(new File(_classesDir, destPath + "/version.xml"), modifiedVersionXml, "UTF-8");
			
			// Add schemas
			_getSchemas(schemas, dir, destPath);
		}
	}

	private void _getSchemas(Map<String, String> schemas, File dir, String destPath)
	{
		String[] schemaNames = dir.list(new FilenameFilter()
		{
			@Override
			public boolean accept(File parent, String fileName)
			{
				return fileName.endsWith(".xsd");
			}
		});
		
		// Only .xsd files at the top of the module directory are listed. Schemas are keyed by file
		// name alone, so when two modules have a schema with the same name, the later one's path
		// is kept.
		for (String schemaName : schemaNames)
		{
			String schemaPath = destPath + "/" + schemaName;
			schemas.put(schemaName, schemaPath);
		}
	}

	private void _copyI18nMainFile(File dest) throws IOException
	{
		// Manage i18n messages file without language code to have a default file for every module
		File messages = new File(dest, "i18n/messages_en.xml");
		// A module without an English messages file gets no default messages.xml.
		if (messages.exists())
		{
			FileUtils.copyFile(messages, new File(dest, "i18n/messages.xml"));
		}
	}

	private String _getVersion(AntClassLoader cl) throws IOException 
	{
		String versionXml;
		try (InputStream is = cl.getResourceAsStream("org/daltalia/tools/build/version.xml"))
		{
			versionXml = IOUtils.toString(is, "UTF-8");
		}
		return versionXml;
	}

	private void _checkProperties(DirSet mainDirSet, String version, String branch)
	{
		if (mainDirSet == null)
		{
			throw new BuildException("A dirSet named 'main.path' should be declared.");
		}
		
		if (version == null)
		{
			throw new BuildException("A property named 'project.version' should be set with the version being built.");
		}
		
		if (branch == null)
		{
			throw new BuildException("A property named 'project.branch' should be set with the branch being built.");
		}
	}
	
	private void _copySrc(File src) 
	{
		Project p = getProject();
		
		FileSet fileset = (FileSet) p.createDataType("fileset");
		fileset.setDir(src);
		fileset.setExcludes("**/*.java");
		
		Copy copy = (Copy) p.createTask("copy");
		copy.setTodir(_classesDir);
		// failOnError(false) lets the build continue when a file cannot be copied, and empty
		// directories are not created.
		copy.setFailOnError(false);
		copy.addFileset(fileset);
		copy.setIncludeEmptyDirs(false);
		
		copy.perform();
	}
	
	private void _copy(File src, File dest) 
	{
		Project p = getProject();

		FileSet fileset = (FileSet) p.createDataType("fileset");
		fileset.setDir(src);
		// Each setExcludes call adds to the exclusion patterns. src is excluded because _handleSrc
		// copies its content separately, and the Vue.js entries keep standalone builds,
		// dependencies and generated output out of the classes directory.
		fileset.setExcludes("doc/**");
		fileset.setExcludes("src/**");
		fileset.setExcludes("error/**");
		fileset.setExcludes("vuejs/_standalone*/**");
		fileset.setExcludes("vuejs/*/index.html");
		fileset.setExcludes("vuejs/*/vueserve.ant");
		fileset.setExcludes("vuejs/*/package-lock.json");
		fileset.setExcludes("vuejs/*/dist/**");
		fileset.setExcludes("vuejs/*/node_modules/**");
		fileset.setExcludes("vuejs/*/src/main.standalone.js");
		fileset.setExcludes("vuejs/*/src/assets/**");
		fileset.setExcludes("vuejs/*/src/node_modules/**");
		
		Copy copy = (Copy) p.createTask("copy");
		copy.setTodir(dest);
		copy.setFailOnError(false);
		copy.addFileset(fileset);
		copy.setIncludeEmptyDirs(false);
		
		copy.perform();
	}
	
	private void _copyI18n(File i18n, File dest, String name) throws IOException
	{
		File[] files = i18n.listFiles();
		for (File file : files)
		{
			String fileName = file.getName();
			if (fileName.startsWith("messages_") && fileName.endsWith(".xml"))
			{
				// Example: for module 'foo', 'messages_fr.xml' yields language substring(9, 11) =
				// 'fr' and is copied as 'foo_fr.xml'. 'messages_en.xml' is copied both as
				// 'foo_en.xml' and as the default 'foo.xml'.
				String language = fileName.substring("messages_".length(), fileName.length() - ".xml".length());
				FileUtils.copyFile(file, new File(dest, name 	+ "_" + language + ".xml"));
				
				if (language.equals("en"))
				{
					FileUtils.copyFile(file, new File(dest, name + ".xml"));
				}
			}
		}
	}

	private void _writeDaltaliaFile(String fileName, String type, Map<String, String> values) 
	{
		if (!values.isEmpty())
		{
			// Each listing goes to META-INF/<fileName> as one 'name:path' line per entry, in
			// HashMap order; an empty map writes no file.
			File file = new File(_classesDir, "META-INF/" + fileName);
			file.getParentFile().mkdirs();
			// A PrintWriter on a File replaces any existing content, and a failure to create the
			// file arrives as an IOException that fails the build.
			try (PrintWriter pw = new PrintWriter(file))
			{
				for (String key : values.keySet())
				{
					log ("Adding " + type + " '" + key + "'");
					String value = values.get(key);
					pw.println(key + ":" + value);
				}
			}
			catch (IOException e) 
			{
				throw new BuildException(e);
			}
		}
	}
}
