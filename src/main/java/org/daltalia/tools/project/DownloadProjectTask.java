/*
 * Clones a project's git repositories, writes project and classpath files into each clone, and
 * creates a MySQL database named after the project. With only a CMS URL the clone goes straight
 * into the target directory; with a site URL too, CMS and site are cloned into cms and site
 * subfolders, and cms.root points at whichever holds the CMS. Each clone gets its plugin source
 * folders, two Ivy configurations and a settings folder chosen by the Java level read from its
 * ivy.xml. The database name is then derived from the project name and published as mysql.db.
 */
package org.daltalia.tools.project;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.daltalia.tools.Utils;
import org.daltalia.tools.sources.DownloadSourcesHelper;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * This class creates a project. It download git sources and create a "project" file in eclipse.   
 */
public class DownloadProjectTask extends Task
{
    /**
     * Ant attributes; login and password are the credentials for every clone.
     */
    private String _name;
    private File _directory;
    private String _cmsUrl;
    private String _siteUrl;
    private String _login;
    private String _password;

    @Override
    public void execute() throws BuildException
    {
        try
        {
            _directory.mkdirs();
            
            if (StringUtils.isEmpty(_siteUrl))
            {
                getProject().setProperty("cms.root", _directory.getAbsolutePath());
                _download(_directory, _name, _cmsUrl);
            }
            else
            {
                getProject().setProperty("cms.root", new File(_directory, "cms").getAbsolutePath());
                _download(new File(_directory, "cms"), _name + " - CMS", _cmsUrl);
                _download(new File(_directory, "site"), _name + " - Site", _siteUrl);
            }
            
            // MySQL database creation
            
            String mysqlUrl = getProject().getProperty("mysql.url");
            String mysqlLogin = getProject().getProperty("mysql.login");
            String mysqlPass = getProject().getProperty("mysql.password");
            
            // Derives a lowercase ASCII name: decomposed accents are stripped, œ and æ expanded,
            // then spaces, any character outside [A-Za-z0-9_-] and finally hyphens removed; "École
            // Café - Œuvre" gives "ecolecafeoeuvre".
            String dbName = Normalizer.normalize(_name.toLowerCase(), Normalizer.Form.NFD); 
            dbName = dbName.replaceAll("[\\p{InCombiningDiacriticalMarks}]", "").trim(); //NOSONAR accents
            dbName = dbName.replaceAll("œ", "oe").replaceAll("æ", "ae").replaceAll(" +", "").replaceAll("[^\\w-]", "").replaceAll("-+", ""); //NOSONAR save replaced for MySQL
            
            // Loads the JDBC driver class; if it is absent the ClassNotFoundException reaches the
            // outer catch and fails the task.
            Class.forName("com.mysql.cj.jdbc.Driver"); //NOSONAR

            try (Connection conn = DriverManager.getConnection(mysqlUrl, mysqlLogin, mysqlPass); Statement stmt = conn.createStatement();)
            {
                 String sql = "CREATE DATABASE " + dbName;
                 stmt.executeUpdate(sql); //NOSONAR no secure security hotspot
            }
            catch (SQLException e)
            {
                // A failed CREATE DATABASE, for instance when the database already exists, is only
                // logged, and mysql.db is still set below.
                getProject().log("Cannot create the database " + dbName + " " + e.getMessage(), Project.MSG_ERR);
            }
            
            getProject().setProperty("mysql.db", dbName);
        }
        catch (Exception e)
        {
            throw new BuildException(e);
        }
    }

    /**
     * Clones url into dest with the task credentials, closing the Git handle at once, then writes
     * the project file, the classpath file and the settings folder into the clone; the clone must
     * contain ivy.xml, since the Java level is read from it.
     */
    private void _download(File dest, String projectName, String url) throws GitAPIException, IOException
    {
        Git.cloneRepository()
            .setDirectory(dest)
            .setURI(url)
            .setCredentialsProvider(new UsernamePasswordCredentialsProvider(_login, _password)).call().close();
        
        DownloadSourcesHelper.createProjectFile(dest, projectName, false);
        
        // Each direct subfolder of web/plugins holding a src folder adds a path such as
        // web/plugins/foo/src; the order follows listFiles, which is unspecified.
        List<String> sources = new ArrayList<>();
        File plugins = new File (dest, "web/plugins");
        if (plugins.exists())
        {
            for (File plugin : plugins.listFiles())
            {
                if (plugin.isDirectory() && new File(plugin, "src").exists())
                {
                    sources.add("web/plugins/" + plugin.getName() + "/src");
                }
            }
        }
        
        String javaVersion = _getJavaVersion(new File(dest, "ivy.xml"));
        // A property such as jvm.11.name, expected from the build, names the JVM written into the
        // classpath file.
        String javaPropertyName = "jvm." + javaVersion + ".name";
        String jvm = this.getProject().getProperty(javaPropertyName);

        // Plugin sources share the web/WEB-INF/classes output; the two Ivy configurations,
        // web_compile and web_runtime, carry their options already encoded, and web_runtime
        // retrieves jars into web/WEB-INF/lib.
        Map<String, List<String>> javaSources = Map.of("web/WEB-INF/classes", sources);
        List<String> ivyConfs = List.of(
                "web_compile&amp;acceptedTypes=jar%2Cbundle%2Cejb%2Cmaven-plugin&amp;alphaOrder=true&amp;resolveInWorkspace=false&amp;transitiveResolve=true&amp;readOSGiMetadata=false&amp;retrievedClasspath=false",
                "web_runtime&amp;acceptedTypes=jar%2Cbundle%2Cejb%2Cmaven-plugin&amp;alphaOrder=true&amp;resolveInWorkspace=false&amp;transitiveResolve=true&amp;readOSGiMetadata=false&amp;retrievedClasspath=true&amp;retrievedClasspathPattern=web%2FWEB-INF%2Flib%2F%5Bartifact%5D-%5Brevision%5D.%5Bext%5D&amp;retrievedClasspathSync=true&amp;retrievedClasspathTypes=jar%2Clib%2Cbundle"
                );
        DownloadSourcesHelper.createClassPathFile(dest, javaSources, jvm, "web/WEB-INF/classes", "ivy.xml", ivyConfs, this.getProject());
        
        File base = this.getProject().getBaseDir();
        // The tools location is taken two levels above the Ant base directory; the folder copied
        // is utils/.settings followed by the Java level, e.g. utils/.settings17.
        File daltaliaToolsLocation = base.getParentFile().getParentFile();
        File downloadBase = new File(daltaliaToolsLocation, "dev/download-sources");
        FileUtils.copyDirectory(new File(downloadBase, "utils/.settings" + javaVersion), new File(dest, ".settings"));
    }
    
    /**
     * Reads the branch of the first org.daltalia dependency named cms, web or site in the Ivy file
     * and maps it to a Java level: 8 if Utils.isBranchBefore puts it before 4.2.x, 11 if before
     * 4.5.x, otherwise 17; parse and XPath errors are rethrown as IOException.
     */
    private String _getJavaVersion(File ivyFile) throws IOException
    {
        try (InputStream is = Files.newInputStream(Paths.get(ivyFile.getAbsolutePath())))
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(is);

            XPathFactory xpathFactory = XPathFactory.newInstance();
            XPath xpath = xpathFactory.newXPath();

            String kernelVersion = xpath.evaluate("/ivy-module/dependencies/dependency[@org='org.daltalia' and (@name='cms' or @name='web' or @name='site')][1]/@branch", document);
            
            return Utils.isBranchBefore(kernelVersion, "4.2.x") ? "8" : Utils.isBranchBefore(kernelVersion, "4.5.x") ? "11" : "17";
        }
        catch (SAXException | ParserConfigurationException | XPathException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Set the project name
     * @param name the project name
     */
    public void setName(String name)
    {
        _name = name;
    }

    /**
     * Set the project directory
     * @param directory the project directory
     */
    public void setDir(File directory)
    {
        _directory = directory;
    }
    
    /**
     * Set the cms url
     * @param cmsUrl the cms url
     */
    public void setCms(String cmsUrl)
    {
        _cmsUrl = cmsUrl;
    }
    
    /**
     * Set the site url
     * @param siteUrl the site url
     */
    public void setSite(String siteUrl)
    {
        _siteUrl = siteUrl;
    }
    
    /**
     * Set the git login.
     * @param login the git login.
     */
    public void setLogin(String login)
    {
        _login = login;
    }
    
    /**
     * Set the git password.
     * @param password the git password.
     */
    public void setPassword(String password)
    {
        _password = password;
    }
}
