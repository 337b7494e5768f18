/*
 * Runs a whole delivery as an Ant task. It reads the main project's properties to pick the
 * components to build and their git branches, then handles an optional tools repository first and
 * each listed component in turn. For each one it may remove a recent published version, clones the
 * branch, tags and pushes it, builds it in a child Ant project and reports the published
 * coordinates. Progress, success and failure go to Slack in one thread, whose root timestamp is
 * kept in a static field set by the first message posted to the delivery channel. The main
 * project's "clean" target runs only after every delivery has succeeded, and any failure is
 * reported and rethrown as a BuildException.
 */
package org.daltalia.tools.deliver;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.listener.BigProjectLogger;
import org.apache.tools.ant.taskdefs.Delete;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.ConcurrentRefUpdateException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.InvalidTagNameException;
import org.eclipse.jgit.api.errors.NoHeadException;
import org.eclipse.jgit.errors.AmbiguousObjectException;
import org.eclipse.jgit.errors.IncorrectObjectTypeException;
import org.eclipse.jgit.errors.RevisionSyntaxException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/**
 * Custom Ant task which deliver all projects
 */
public class DeliverTask extends Task
{
    /** Pattern for deliver properties giving the git branch of a component */
    private static final Pattern __DELIVER_PATTERN = Pattern.compile("[0-9]{2,3}\\.deliver\\.([a-z]+)\\.([a-zA-Z0-9_-]+)\\.branch");
    /**
     * Repository of the tools component, delivered first as #1 only when the property
     * 000.deliver.tools.branch is set. That property name never matches __DELIVER_PATTERN, so the
     * tools repository is not also picked up by the property scan.
     */
    private static final String __TOOLS_URL = "https://scm.example/scm/tools/tools.git";
    
    /** Slack channel where the delivery is reported */
    private static final String DELIVERY_CHANNEL = "SLACK_CHANNEL_ID";
    /**
     * Timestamp of the first message posted to the delivery channel. Later non-broadcast messages
     * are posted as replies in its thread, and reactions attach to it. Being static, it keeps its
     * value for every later use of the class in the same JVM.
     */
    private static String _slackThreadDelivery;
    
    /** Credentials to checkout GIT repositories */
    private String _user;
    /** Credentials to checkout GIT repositories */
    private String _password;
    /** Folder containing the build directories */
    private File _deliverDir;
    
    /**
     * Set the git user
     * @param user the git user
     */
    public void setUser(String user)
    {
        this._user  = user;
    }
    
    /**
     * Set the git password
     * @param password the git password
     */
    public void setPassword(String password)
    {
        this._password  = password;
    }
    
    /**
     * Set the directory containing built projects
     * @param deliverDir the directory containing built projects
     */
    public void setDeliverDir(File deliverDir)
    {
        // Clones are made into the "build" subfolder of this directory, see _deliver.
        this._deliverDir  = deliverDir;
    }

    /**
     * Delivers every project in order: it validates the required properties, announces the run,
     * then runs remove, deliver and report for each project. Each step's counter and the total
     * give the "n/total" prefix used in logs and Slack. Any exception is posted to Slack before it
     * is rethrown.
     */
    @Override
    public void execute() throws BuildException
    {
        // Both are declared outside the try so that the catch block can name the run and the
        // project that failed.
        String deleveringSay = "";
        String deliveringProject = "";
        try
        {
            Project mainProject = getProject();
            
            File base = mainProject.getBaseDir();
            // Returned in the sorted order of the property names, so the numeric prefix of each
            // property sets the build order.
            List<ProjectToBuild> projectsToBuild = _getProjectListFromProperties();
            String toolsGitBranch = mainProject.getProperty("000.deliver.tools.branch");
            
            int delivered = 1;
            // The tools repository counts as one extra project. For example, three matching
            // component properties plus a tools branch give 4, with tools as #1 and the components
            // as #2 to #4.
            int projectsToBuildSize = projectsToBuild.size() + (toolsGitBranch != null ? 1 : 0);
            // Components are looked up from the directory two levels above the main project's base
            // directory.
            Components components = Utils.getDaltaliaComponents(base.getParentFile().getParentFile());
             
            String downloadUrl = mainProject.getProperty("download-url");
            String versionQualifier = mainProject.getProperty("project.version.qualifier");
            // The qualifier may be blank, but it must be defined, because it is appended to every
            // version and tag.
            if (versionQualifier == null)
            {
                throw new BuildException("Property project.version.qualifier is missing");
            }
            String status = mainProject.getProperty("project.status");
            if (status == null)
            {
                throw new BuildException("Property project.status is missing");
            }
            
            String kernelBranch = mainProject.getProperty("kernelBranch");
            // For example, status "release", 4 projects, kernelBranch "main" and qualifier "-RC1"
            // give "release for 4 projects main in -RC1". A blank qualifier drops the " in ..."
            // part.
            deleveringSay = status + " for " + projectsToBuildSize + " projects " + kernelBranch + (StringUtils.isBlank(versionQualifier )? "" : " in " + versionQualifier);
            String say = "I'm starting a delivering of " + deleveringSay + "... stay tuned!";
            // Broadcast and sent while no thread exists yet, so it becomes the top-level message
            // whose timestamp roots the delivery thread.
            _slack(say, true, DELIVERY_CHANNEL);
            
            // Number of days back that a removal may reach, defaulting to 0 when blank. A
            // non-numeric value throws here and is reported through the catch block.
            int removeBeforeDeliver = Integer.parseInt(StringUtils.defaultIfBlank(mainProject.getProperty("removeBeforeDeliver"), "0"));
            
            if (toolsGitBranch != null)
            {
                _slack("Starting 1/" + projectsToBuildSize + " <Daltalia Tools>...", false, DELIVERY_CHANNEL);
                
                log("");
                log("");
                log("\n=== Delivering #" + delivered + "/" + projectsToBuildSize + " Tools (master) ===", 2);
                log("");
                log("");
                
                // The tools component uses fixed Ivy coordinates rather than a Components lookup.
                _removeIfNecessary(removeBeforeDeliver, "org.daltalia.tools", "tools", "2.x", status, versionQualifier, "Daltalia Tools");
                
                BuildProperties buildProperties = _deliver(__TOOLS_URL, toolsGitBranch, versionQualifier, status);
                _talk(downloadUrl, (delivered) + "/" + projectsToBuildSize, "Daltalia Tools", buildProperties);
                delivered++;
            }
            
            for (ProjectToBuild projectToBuild : projectsToBuild)
            {
                // Type and name come from the property name. For example,
                // "010.deliver.plugin.foo-bar.branch" gives type "plugin", name "foo-bar", and the
                // property value as the git branch.
                Component component = components.getComponentByTypeAndPath(projectToBuild.getComponentType(), projectToBuild.getComponentName());
                
                deliveringProject = component.getName();
                
                _slack("Starting " + (delivered) + "/" + projectsToBuildSize + " <" + component.getIDEName() + " (" + projectToBuild.getGITBranch() + ")>...", false, DELIVERY_CHANNEL);
                
                log("");
                log("");
                log("\n=== Delivering #" + delivered + "/" + projectsToBuildSize + " " + component.getTitle() + " (" + projectToBuild.getGITBranch() + ") ===", 2);
                log("");
                log("");
                
                // The Ivy branch is the component's branch that corresponds to the git branch, not
                // the git branch name itself.
                _removeIfNecessary(removeBeforeDeliver, component.getIvyOrganization(), component.getIvyModule(), component.getBranchByPath(projectToBuild.getGITBranch()).getName(), status, versionQualifier, component.getIDEName());
                
                BuildProperties buildProperties = _deliver(component.getUrl(), projectToBuild.getGITBranch(), versionQualifier, status);
                _talk(downloadUrl, (delivered) + "/" + projectsToBuildSize, component.getIDEName(), buildProperties);
                delivered++;
            }
            
            // Cleared so that a failure in the final clean or in the success messages names no
            // project.
            deliveringProject = "";
            
            // Reached only when every project delivered without an exception.
            mainProject.executeTarget("clean");
            
            String success = "Delivery terminated " + deleveringSay + "!" + _getSuccessUrl();
            _slack(success, false, DELIVERY_CHANNEL);
            // The same text is posted twice: once inside the thread, and once at top level with
            // @here, because broadcast messages get no thread_ts.
            _slack("@here " + success, true, DELIVERY_CHANNEL);
            // Added to the thread's root message once a thread timestamp is known.
            _slackReact("white_check_mark", DELIVERY_CHANNEL);
        }
        catch (Exception e)
        {
            // Reporting has its own try so that a Slack or Giphy error only prints a stack trace
            // and the original exception is still rethrown.
            try
            {
                String fail = "The deliver " + deleveringSay + " screwed up " + deliveringProject + " (" + StringUtils.defaultIfBlank(e.getMessage(), "- no message -") + ")\n" + _getFailureUrl();
                _slack(fail, false, DELIVERY_CHANNEL);
                _slack("@here " + fail, true, DELIVERY_CHANNEL);
                _slackReact("x", DELIVERY_CHANNEL);
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
            }
            
            // A BuildException is rethrown unchanged and any other exception is wrapped, so Ant
            // always receives a BuildException.
            if (e instanceof BuildException)
            {
                throw (BuildException) e;
            }
            
            throw new BuildException(e);
        }
    }

    /**
     * Uses a random Giphy image for the tag, or the fixed image URL when _getGiphy returns null.
     */
    private static String _getSuccessUrl() throws IOException
    {
        return StringUtils.defaultString(_getGiphy("unicorn"), "https://media.giphy.com/media/26AHG5KGFxSkUWw1i/giphy.gif");
    }

    private static String _getFailureUrl() throws IOException
    {
        return StringUtils.defaultString(_getGiphy("epic%20fail"), "https://media.giphy.com/media/12WjSnRGVC79EA/giphy.gif"); 
    }
    
    /**
     * Returns null when GIPHY_TOKEN is blank or when no .gif URL is found. The tag is inserted as
     * is, so it must already be URL-encoded, as "epic%20fail" is.
     */
    private static String _getGiphy(String tag) throws IOException
    {
        String token = System.getenv("GIPHY_TOKEN");
        if (StringUtils.isNotBlank(token))
        {
            /* REST request */
            String url = "https://api.giphy.com/v1/gifs/random?tag=" + tag + "&api_key=" + token;
            URL myURL = new URL(url);
            HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
            myURLConnection.connect();
            
            try (InputStream is = myURLConnection.getInputStream())
            {
                String response = IOUtils.toString(is, StandardCharsets.UTF_8);
                // Takes the first .gif URL inside the "fixed_height_downsampled" object. Because
                // matches() must cover the whole response and the pattern is not DOTALL, a
                // response that contains line breaks does not match and null is returned.
                Matcher m = Pattern.compile(".*\"fixed_height_downsampled\":\\{[^}]*\"url\":\"([^\"]*\\.gif[^\"]*)\".*?").matcher(response);
                if (m.matches())
                {
                    // Drops backslashes because JSON may escape "/" as "\/" inside URLs.
                    return m.group(1).replaceAll("\\\\", ""); 
                }
            }
        }
        return null;
    }
    
    /**
     * Removes the latest published version of a module only when removeConfirmation is "remove"
     * and that version is recent enough and carries the same qualifier. If any version exists, it
     * also clears the local Ivy cache for that module and branch.
     */
    private void _removeIfNecessary(int removeBeforeDeliver, String ivyOrg, String ivyModule, String ivyBranch, String status, String versionQualifier, String name) throws Exception
    {
        // Remove last delivery if necessary
        if (StringUtils.defaultIfBlank(getProject().getProperty("removeConfirmation"), "").equals("remove"))
        {
            // A limit of 0 would permit no day at all, so an explicit removal request with it is
            // refused instead of silently doing nothing.
            if (removeBeforeDeliver == 0)
            {
                throw new IllegalStateException("The 'remove' argument was set but the deliver.properties file requires has a 0 days limit. Change it to 1 to remove only todays delivery, 2 for yesterday...");
            }
            
            // Release versions are looked up separately from other statuses. The last entry of the
            // returned list is treated as the latest delivery.
            List<Utils.Revision> existingIvyVersions = Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, ivyBranch, "release".equals(status));
            if (existingIvyVersions.size() > 0)
            {
                Utils.Revision lastRevision = existingIvyVersions.get(existingIvyVersions.size() - 1);
                
                // The cutoff is today minus (limit - 1) days. For example, a limit of 1 accepts
                // only today's publications, and a limit of 2 accepts yesterday's and today's.
                // Publication dates are parsed as ISO dates.
                if (StringUtils.equals(lastRevision.getQualifier(), versionQualifier) && (!LocalDate.parse(lastRevision.getPublication(), DateTimeFormatter.ISO_DATE).isBefore(LocalDateTime.now().minusDays(removeBeforeDeliver - 1).toLocalDate())))
                {
                    _slack("Removing version " + lastRevision.getRevision() + lastRevision.getQualifier() + " (" + lastRevision.getPublication() + ")", false, DELIVERY_CHANNEL);
                    // The remote folder is the status plus "s", for example "release" becomes
                    // "releases".
                    _remove(status + "s", ivyOrg, ivyModule, ivyBranch, lastRevision.getRevision() + lastRevision.getQualifier());
                }
                else
                {
                    getProject().log("Cannot remove the last delivered version of " + name + " - " + lastRevision.getRevision() + lastRevision.getQualifier() + " (" + lastRevision.getPublication() + ") -  because it is too old or does not have the right qualifier - " + versionQualifier, Project.MSG_WARN);
                }
                // Clears the cache folder next to the ivy.settings file whenever any version
                // exists, whether or not it was removed, so later resolutions cannot reuse the
                // cached copy.
                FileUtils.deleteQuietly(new File(new File(getProject().getProperty("ivy.settings")).getParentFile(), "cache" + File.separator + ivyOrg + File.separator + ivyModule + File.separator + ivyBranch));
            }
        }
    }
    
    /**
     * Deletes one version on the release server over ssh, using the sshKey property. It removes
     * both the published folder and its "deliver-tmp" staging copy, which is the prefix _deliver
     * gives to ivy.subfolder. For example, type "releases" with org, module, branch and version
     * "2.1.0-RC1" gives "releases/org/module/branch/2.1.0-RC1".
     */
    private void _remove(String type, String ivyOrg, String ivyModule, String ivyBranch, String version) throws Exception
    {
        String sshLogin = "www-data";
        String sshServer = "deploy.example";
        String sshServerDirectory = "/srv/www/releases.example/releases/htdocs";
        String sshKey = getProject().getProperty("sshKey");
        String relativePath = type + "/" + ivyOrg + "/" + ivyModule + "/" + ivyBranch + "/" + version;
        log("Removing file at " + sshLogin + "@" + sshServer + ":" + sshServerDirectory + "/" + relativePath);
        // The whole "rm -rf ..." string is a single argument, which ssh runs on the remote side.
        // Failure to delete stops the delivery because failOnError is true.
        _exec(true, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "rm -rf " + sshServerDirectory + "/" + relativePath);
        
        String relativePath2 = "deliver-tmp/" + relativePath;
        log("Removing file at " + sshLogin + "@" + sshServer + ":" + sshServerDirectory + "/" + relativePath2);
        _exec(true, "ssh", "-i", sshKey, sshLogin + "@" + sshServer, "rm -rf " + sshServerDirectory + "/" + relativePath2);
        
    }

    /**
     * Runs the command directly, without a local shell, and copies its stdout and stderr to this
     * JVM's streams. Both pipes are drained on separate threads so that the child process does not
     * block on a full output buffer while waitFor() waits.
     */
    private void _exec(boolean failOnError, String... cmd) throws Exception
    {
        getProject().log("... executing ... " + String.join(" ", cmd));
        Process process = Runtime.getRuntime().exec(cmd);
        
        ReadStream inputStreamReader = new ReadStream(process.getInputStream(), System.out);
        ReadStream errorStreamReader = new ReadStream(process.getErrorStream(), System.err);
        
        Thread inputThread = new Thread(inputStreamReader);
        Thread errorThread = new Thread(errorStreamReader);
        
        inputThread.start();
        errorThread.start();
        process.waitFor();
        
        // A non-zero exit is ignored unless failOnError is set.
        if (failOnError && process.exitValue() != 0)
        {
            throw new BuildException("Command execution failed! " + String.join(" ", cmd));
        }
    }
    
    /**
     * Scans all properties of the main project for names matching __DELIVER_PATTERN and turns each
     * match into a ProjectToBuild. The prefix needs 2 or 3 digits.
     */
    private List<ProjectToBuild> _getProjectListFromProperties()
    {
        List<ProjectToBuild> projectsList = new ArrayList<ProjectToBuild>();

        Hashtable<String, Object> properties = getProject().getProperties();
        // The TreeSet sorts names as text, so prefixes of different lengths compare by characters.
        // For example, "100" sorts before "20", while zero-padded "020" sorts before "100".
        TreeSet<String> propertyNames = new TreeSet<String>(properties.keySet());
        for (String propertyName : propertyNames)
        {
            Matcher matcher = __DELIVER_PATTERN.matcher(propertyName);
            if (matcher.matches())
            {
                // The property value is the git branch to deliver.
                projectsList.add(new ProjectToBuild(matcher.group(1), matcher.group(2), (String) properties.get(propertyName)));
            }
        }
        getProject().log(projectsList.size() + " project(s) will be delivered");
        return projectsList;
    }
    
    /**
     * Build a component
     * 
     * @param componentUrl
     *            The git repository URL of the component
     * @param gitBranch
     *            The git branch to build
     * @param versionQualifier
     *            The version qualifier
     * @param status
     *            The build status
     * @return The properties of the published build
     * @throws BuildException
     */
    private BuildProperties _deliver(String componentUrl, String gitBranch, String versionQualifier, String status) throws BuildException
    {
        // The same folder is reused for every project. It is deleted after each successful build,
        // so the next clone starts from an empty path.
        File targetDir = new File(_deliverDir, "build");
        
        Git gitRepo = null;
        
        try
        {
            // Only the requested branch is cloned, using the task's git credentials.
            gitRepo = Git.cloneRepository()
                    .setDirectory(targetDir)
                    .setBranch(gitBranch)
                    .setCloneAllBranches(false)
                    .setURI(componentUrl)
                    .setCredentialsProvider(new UsernamePasswordCredentialsProvider(_user, _password))
                    .call();
    
            Project subProject = _createSubProject(targetDir, gitBranch, versionQualifier, status);
            // "prepare" runs first so that the version and the Ivy coordinates are known before
            // tagging and building.
            subProject.executeTarget("prepare");
            
            String version = subProject.getProperty("project.version");
            String ivyOrg = subProject.getProperty("project.ivy.org");
            String ivyModule = subProject.getProperty("project.ivy.module");
            String ivyBranch = subProject.getProperty("project.branch");
    
            //GIT tag SCM
            _tag(gitRepo, gitBranch, version + versionQualifier);
    
            // Sends publication to a staging folder, for example "deliver-tmp/releases" for status
            // "release".
            subProject.setProperty("ivy.subfolder", "deliver-tmp/" + status + "s");
            subProject.executeTarget(subProject.getDefaultTarget());
            
            // The build signals failed tests through this property rather than by failing, so the
            // delivery stops here.
            if (subProject.getProperty("junit-failed") != null)
            {
                throw new BuildException("Stop delivery process because JUnit tests failed");    
            }
            
            Delete delete = (Delete) subProject.createTask("delete");
            delete.setDir(targetDir);
            delete.perform();
            
            BuildProperties properties = new BuildProperties();
            properties.setOrg(ivyOrg);
            properties.setModule(ivyModule);
            properties.setBranch(ivyBranch);
            properties.setVersion(version + versionQualifier);
            // Read after the default target ran, since the build sets the published Ivy version.
            properties.setIvyVersion(subProject.getProperty("ivy-version"));
            return properties;
        }
        catch (Exception e)
        {
            if (e instanceof BuildException)
            {
                throw (BuildException) e;
            }
            throw new BuildException(e);
        }
        finally
        {
            // Closed in every case, including when the clone itself failed and gitRepo is still
            // null.
            if (gitRepo != null)
            {
                gitRepo.close();
            }
        }
    }
    
    /**
     * Creates a child Ant project for the cloned build.xml with its own logger. Every parameter is
     * set before configureProject, so the values already exist when the build file's property
     * tasks run, and Ant's property task does not replace an existing property.
     */
    private Project _createSubProject(File targetDir, String gitBranch, String versionQualifier, String status)
    {
        // Create a subproject to build the branch
        File buildFile = new File(targetDir, "build.xml");
    
        Project subProject = new Project();
        subProject.setBaseDir(buildFile.getParentFile());
        subProject.init();
        subProject.addBuildListener(_createLogger());
    
        // Prepare parameters
        String commonBuildPath = new File(getProject().getBaseDir().getParentFile().getParentFile(), "build/common/common-build.xml").getAbsolutePath();
        subProject.setProperty("common-build", commonBuildPath);
        subProject.setProperty("lib-dir", new File(getProject().getBaseDir().getParentFile().getParentFile(), "lib").getAbsolutePath());
    
        subProject.setProperty("ivy.settings", getProject().getProperty("ivy.settings"));
    
        subProject.setProperty("project.status", status);
        subProject.setProperty("project.version.qualifier", versionQualifier);
        subProject.setProperty("installer.properties.file", getProject().getProperty("installer.properties.file"));
    
        subProject.setProperty("git.branch", gitBranch);
    
        // Base settings
        subProject.setProperty("do.docs", "true");
        // Deliveries always build docs, run tests and run the license and i18n checks.
        subProject.setProperty("do.tests", "true");
        subProject.setProperty("check.license", "true");
        subProject.setProperty("check.i18n", "true");
        subProject.setProperty("push.script", "true");
    
        subProject.setProperty("sshKey", getProject().getProperty("sshKey"));
    
        // Configure subproject with build file
        ProjectHelper.configureProject(subProject, buildFile);
        return subProject;
    }
    
    /**
     * Logs the child project at INFO level to the same stdout and stderr as this JVM.
     */
    private BuildLogger _createLogger()
    {
        BuildLogger logger = new BigProjectLogger();
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);

        return logger;
    }

    /**
     * Resolves the branch head in the clone, puts an annotated tag on it named and described by
     * the qualified version, and pushes all tags. Both the tag and the push are forced, so
     * delivering the same version again moves an existing tag to the new commit.
     */
    private void _tag(Git gitRepo, String gitBranch, String qualifiedVersion) throws ConcurrentRefUpdateException, InvalidTagNameException, NoHeadException, GitAPIException, RevisionSyntaxException, AmbiguousObjectException, IncorrectObjectTypeException, IOException
    {
        log("");
        log("");
        log("==============================================");
        log("= TAGGING " + gitBranch + " TO " + qualifiedVersion);
        log("==============================================");
        log("");
        log("");
        
        Repository repo = gitRepo.getRepository();
        
        try (RevWalk revWalk = new RevWalk(repo))
        {
            ObjectId objectId = repo.resolve(gitBranch);
            RevCommit commit = revWalk.parseCommit(objectId);

            gitRepo.tag()
                   .setAnnotated(true)
                   .setMessage(qualifiedVersion)
                   .setForceUpdate(true)
                   .setName(qualifiedVersion)
                   .setObjectId(commit)
                   .call();
        }

        gitRepo.push()
               .setPushTags()
               .setForce(true)
               .setCredentialsProvider(new UsernamePasswordCredentialsProvider(_user, _password))
               .call();
    }

    /**
     * Posts a thread reply such as "Done 2/4 <Title 2.1.0-RC1> " followed by downloadUrl and
     * "org/module/branch/ivyVersion". The branch segment is left out when it is null, and
     * downloadUrl is prefixed directly, so any separator must already be part of the property.
     */
    private void _talk(String downloadUrl, String prefix, String title, BuildProperties buildProperties) throws Exception
    {
        String text = "Done " + prefix + " <" + title + " " + buildProperties.getVersion() + "> " + downloadUrl +  buildProperties.getOrg() + "/" + buildProperties.getModule() + "/" + ((buildProperties.getBranch() != null) ? buildProperties.getBranch() + "/" : "") + buildProperties.getIvyVersion();
        _slack(text, false, DELIVERY_CHANNEL);
    }

    /**
     * Adds an emoji reaction through Slack's reactions.add, and does nothing when SLACK_TOKEN is
     * blank. A response without "ok":true throws.
     */
    private static void _slackReact(String emoji, String channel) throws Exception
    {
        String token = System.getenv("SLACK_TOKEN");
        if (StringUtils.isBlank(token))
        {
            return;
        }
        String url = "https://slack.com/api/reactions.add";
        URL myURL = new URL(url);
        HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
        myURLConnection.setRequestMethod("POST");
        myURLConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");
        myURLConnection.setRequestProperty("Charset", "utf-8");
        myURLConnection.setRequestProperty("Authorization", "Bearer " + token);
        myURLConnection.setDoOutput(true);

        try (OutputStream os = myURLConnection.getOutputStream())
        {
            String thread = "";
            // Reactions target the delivery thread's root message once its timestamp is known.
            // Before that, no timestamp is sent.
            if (channel == DELIVERY_CHANNEL && _slackThreadDelivery != null)
            {
                thread += ", \"timestamp\":\"" + _slackThreadDelivery + "\"";
            }
            IOUtils.write("{\"name\": \"" + emoji + "\", \"channel\": \"" + channel + "\", \"unfurl_links\": true, \"parse\": \"full\", \"link_names\": 1" + thread + "}", os, StandardCharsets.UTF_8);
        }

        myURLConnection.connect();

        try (InputStream is = myURLConnection.getInputStream())
        {
            String response = IOUtils.toString(is, StandardCharsets.UTF_8);
            if (response.indexOf("\"ok\":true") == -1)
            {
                throw new IllegalStateException("Cannot talk to slack anymore. Remove the SLACK_TOKEN from your environment in '~/.profile' to deliver without slack notifications. Return value was: " + response);
            }
        }
    }

    /**
     * Posts a message through Slack's chat.postMessage, and does nothing when SLACK_TOKEN is
     * blank. The first response from the delivery channel sets the thread root, and a response
     * without "ok":true throws.
     */
    private static void _slack(String text, boolean broadcast, String channel) throws Exception
    {
        String token = System.getenv("SLACK_TOKEN");
        if (StringUtils.isBlank(token))
        {
            return;
        }
        String url = "https://slack.com/api/chat.postMessage";
        URL myURL = new URL(url);
        HttpsURLConnection myURLConnection = (HttpsURLConnection) myURL.openConnection();
        myURLConnection.setRequestMethod("POST");
        myURLConnection.setRequestProperty("Content-type", "application/json; charset=utf-8");
        myURLConnection.setRequestProperty("Charset", "utf-8");
        myURLConnection.setRequestProperty("Authorization", "Bearer " + token);
        myURLConnection.setDoOutput(true);

        try (OutputStream os = myURLConnection.getOutputStream())
        {
            String thread = "";
            // Non-broadcast messages to the delivery channel are posted as thread replies once a
            // root exists. Broadcast messages stay at top level.
            if (channel == DELIVERY_CHANNEL && _slackThreadDelivery != null && !broadcast)
            {
                thread += ", \"thread_ts\":\"" + _slackThreadDelivery + "\"";
            }
            // Backslashes are doubled before quotes are escaped. Reversing the order would double
            // the backslashes added for quotes. For example, a"b becomes a\"b.
            IOUtils.write("{\"text\": \"" + StringUtils.replace(StringUtils.replace(text, "\\", "\\\\"), "\"", "\\\"") + "\", \"channel\": \"" + channel + "\", \"unfurl_links\": true, \"parse\": \"full\", \"link_names\": 1" + thread + "}", os, StandardCharsets.UTF_8);
        }

        myURLConnection.connect();

        try (InputStream is = myURLConnection.getInputStream())
        {
            String response = IOUtils.toString(is, StandardCharsets.UTF_8);
            if (channel == DELIVERY_CHANNEL && _slackThreadDelivery == null)
            {
                // Takes the value of the first "ts" key: the text after the next quote, up to the
                // following quote. For example, "ts":"123.456" gives 123.456.
                _slackThreadDelivery = StringUtils.substringBefore(StringUtils.substringAfter(StringUtils.substringAfter(response, "\"ts\""), "\""), "\"");
            }
            
            if (response.indexOf("\"ok\":true") == -1)
            {
                throw new IllegalStateException("Cannot talk to slack anymore. Remove the SLACK_TOKEN from your environment in '~/.profile' to deliver without slack notifications. Return value was: " + response);
            }
        }
    }
    
    /**
     * One delivery request parsed from a property name and value: component type, component name
     * and git branch.
     */
    static class ProjectToBuild
    {
        String _componentType;
        String _componentName;
        String _gitBranch;
        
        public ProjectToBuild(String componentType, String componentName, String gitBranch)
        {
            _componentType = componentType;
            _componentName = componentName;
            _gitBranch = gitBranch;
        }
        
        /**
         * @return Returns the componentType.
         */
        String getComponentType()
        {
            return _componentType;
        }
        
        /**
         * @return Returns the componentName.
         */
        String getComponentName()
        {
            return _componentName;
        }
        
        String getGITBranch()
        {
            return _gitBranch;
        }
    }
    
    /**
     * Published coordinates that _deliver gathers from the child build and _talk turns into a
     * download link.
     */
    static class BuildProperties
    {
        String _version;
        String _ivyVersion;
        String _org;
        String _module;
        String _branch;
        
        String getVersion()
        {
            return _version;
        }
        
        void setVersion(String version)
        {
            _version = version;
        }
        
        String getIvyVersion()
        {
            return _ivyVersion;
        }
        
        void setIvyVersion(String ivyVersion)
        {
            _ivyVersion = ivyVersion;
        }
        
        String getOrg()
        {
            return _org;
        }
        
        void setOrg(String org)
        {
            _org = org;
        }
        
        String getModule()
        {
            return _module;
        }
        
        void setModule(String module)
        {
            _module = module;
        }
        
        String getBranch()
        {
            return _branch;
        }
        
        void setBranch(String branch)
        {
            _branch = branch;
        }
        
        @Override
        public String toString()
        {
            // Builds "version disponible ici" followed by a releases link of org, module, the
            // optional branch and the Ivy version.
            return _version + " disponible ici http://releases.example/" + _org + "/" + _module + ((_branch != null) ? "/" + _branch : "") + "/" + _ivyVersion;
        }
    }
    
    /**
     * Copies a process stream line by line to a print stream until end of stream. The reader uses
     * the platform's default charset, and a read error only prints a stack trace.
     */
    class ReadStream implements Runnable
    {
        private final InputStream _inputStream;
        private PrintStream _ps;

        ReadStream(InputStream inputStream, PrintStream ps)
        {
            _inputStream = inputStream;
            _ps = ps;
        }

        private BufferedReader getBufferedReader(InputStream is)
        {
            return new BufferedReader(new InputStreamReader(is));
        }

        @Override
        public void run()
        {
            BufferedReader br = getBufferedReader(_inputStream);
            String line = "";
            try
            {
                while ((line = br.readLine()) != null)
                {
                    _ps.println(line);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
}
