package org.daltalia.tools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A local Ivy repository: the test ivysettings.xml (resolvers daltalia-release and daltalia-milestone)
 * and the modules published into its releases/ and milestones/ folders.
 */
public class IvyRepository
{
    /** The settings file, to give as ivy.settings */
    public final File settings;

    /**
     * Create the repository
     * @param dir its folder
     * @throws IOException if it cannot be written
     */
    public IvyRepository(File dir) throws IOException
    {
        Files.createDirectories(dir.toPath());
        settings = new File(dir, "ivysettings.xml");
        Files.copy(Path.of("src/test/resources/ivy/ivysettings.xml"), settings.toPath());
    }

    /**
     * Publish a revision
     * @param status release or milestone
     * @param org the organisation
     * @param module the module
     * @param branch the branch
     * @param revision the revision
     * @param publication the publication date, yyyyMMddHHmmss
     * @param dependencies the dependency elements of its ivy.xml
     * @return the revision's folder
     * @throws IOException if it cannot be written
     */
    public File publish(String status, String org, String module, String branch, String revision, String publication, String dependencies) throws IOException
    {
        File dir = new File(settings.getParentFile(), status + "s/" + org + "/" + module + "/" + branch + "/" + revision);
        Files.createDirectories(new File(dir, "jars").toPath());
        Files.writeString(new File(dir, "ivy.xml").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ivy-module version=\"2.0\">\n"
                + "    <info organisation=\"" + org + "\" module=\"" + module + "\" branch=\"" + branch + "\" revision=\"" + revision + "\" status=\"" + status + "\" publication=\"" + publication + "\"/>\n"
                + "    <configurations><conf name=\"default\"/></configurations>\n"
                + "    <publications><artifact name=\"" + module + "\" type=\"jar\" ext=\"jar\" conf=\"default\"/></publications>\n"
                + "    <dependencies>" + dependencies + "</dependencies>\n</ivy-module>\n");
        return dir;
    }
}
