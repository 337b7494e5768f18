package org.daltalia.tools.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.Map;

import org.apache.tools.ant.Project;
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
        Project project = AntRunner.run(_BUILD, Map.of());
        assertEquals("Blog,Intranet", project.getProperty("template.names"));
    }

    @Test
    void listsLiveVersionsOfATemplate()
    {
        assertEquals("4.8.x", AntRunner.run(_BUILD, Map.of("template", "Blog"), "versions").getProperty("version.names"));
        // A template without branches has the default one, which has no name
        assertThrows(AntRunner.AntFailure.class, () -> AntRunner.run(_BUILD, Map.of("template", "Unknown"), "versions"));
    }
}
