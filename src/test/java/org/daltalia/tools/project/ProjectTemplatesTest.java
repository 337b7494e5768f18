/*
 * Runs a fixed build file through AntRunner. Its default target prints the public template names,
 * and its versions target prints the live branches of the template given as a property, or fails
 * for an unknown name.
 */
package org.daltalia.tools.project;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.daltalia.tools.AntRunner;
import org.junit.jupiter.api.Test;

/**
 * The template lists of a new project, through the antlib
 */
class ProjectTemplatesTest
{
    private static final File _BUILD = new File("src/test/resources/project/build.xml");

    @Test
    void listsPublicTemplates()
    {
        assertTrue(new AntRunner(_BUILD).run().contains("templates: Blog,Intranet"));
    }

    @Test
    void listsLiveVersionsOfATemplate()
    {
        assertTrue(new AntRunner(_BUILD).property("template", "Blog").run("versions").contains("versions: 4.8.x"));
        assertTrue(new AntRunner(_BUILD).property("template", "Unknown").fail("versions").contains("No component for name: Unknown"));
    }
}
