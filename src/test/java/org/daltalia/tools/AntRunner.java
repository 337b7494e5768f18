package org.daltalia.tools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Map;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs a build file as Ant's launcher does: user properties, a logger, the default or named target.
 */
public final class AntRunner
{
    private AntRunner()
    {
        // Nothing
    }

    /**
     * Run targets of a build file
     * @param buildFile the build file
     * @param properties the user properties (-D)
     * @param targets the targets, or none for the default one
     * @return the project, after the run, and its log in the property "test.log"
     */
    public static Project run(File buildFile, Map<String, String> properties, String... targets)
    {
        Project project = new Project();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        DefaultLogger logger = new DefaultLogger();
        PrintStream out = new PrintStream(log, true);
        logger.setOutputPrintStream(out);
        logger.setErrorPrintStream(out);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        try
        {
            // Surefire sets basedir as a system property, which Ant would take over the build file's folder
            System.clearProperty("basedir");
            project.fireBuildStarted();
            project.init();
            properties.forEach(project::setUserProperty);
            ProjectHelper.configureProject(project, buildFile.getAbsoluteFile());
            project.executeTargets(new java.util.Vector<>(targets.length == 0 ? java.util.List.of(project.getDefaultTarget()) : java.util.List.of(targets)));
            project.fireBuildFinished(null);
        }
        catch (RuntimeException e)
        {
            project.fireBuildFinished(e);
            throw new AntFailure(log.toString(), e);
        }
        project.setNewProperty("test.log", log.toString());
        return project;
    }

    /**
     * A failed build, with its log
     */
    public static class AntFailure extends RuntimeException
    {
        /** The log */
        public final String log;

        AntFailure(String log, Throwable cause)
        {
            super(cause.getMessage() + "\n" + log, cause);
            this.log = log;
        }
    }
}
