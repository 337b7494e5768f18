package org.daltalia.tools.sources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.daltalia.tools.AntRunner;
import org.daltalia.tools.DevWorkspace;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * download-sources clones every live branch and writes the IDE files
 */
class DownloadSourcesTaskTest
{
    @TempDir
    File _root;

    @Test
    void clonesLiveBranchesAndWritesIdeFiles() throws Exception
    {
        DevWorkspace workspace = new DevWorkspace(_root);
        // 4.6.x is not among the branches cloned, and the run reports this empty directory as an
        // obsolete checkout.
        File obsolete = new File(_root, "kernel/runtime/4.6.x");
        Files.createDirectories(obsolete.toPath());
        // The settings path holds a space, which must appear as %20 inside the classpath's file
        // URL.
        AntRunner ant = workspace.ant("download-sources").property("ivy.settings", "/opt/ivy settings/ivysettings.xml");

        String output = ant.run();
        assertTrue(output.contains("An obsolete branch can be removed at " + obsolete.getPath()), output);
        assertFalse(new File(_root, "plugins/secret").exists());

        File runtime47 = new File(_root, "kernel/runtime/4.7.x");
        assertTrue(Files.readString(new File(runtime47, ".project").toPath()).contains("<name>Daltalia - Runtime 4.7.x</name>"));
        // The master checkout's project name has no branch suffix, while other branches append
        // theirs, such as 4.7.x.
        assertTrue(Files.readString(new File(_root, "kernel/runtime/master/.project").toPath()).contains("<name>Daltalia - Runtime</name>"));
        String classpath = Files.readString(new File(runtime47, ".classpath").toPath());
        assertTrue(classpath.contains("<classpathentry kind=\"src\" path=\"main/kernel/src\"/>"), classpath);
        assertTrue(classpath.contains("JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-17\"/>"));
        assertTrue(classpath.contains("ivySettingsPath=file%3A%2F%2F%2Fopt%2Fivy%20settings%2Fivysettings.xml"));
        assertTrue(new File(runtime47, ".checkstyle").exists());
        assertTrue(Files.readString(new File(runtime47, ".settings/org.eclipse.jdt.core.prefs").toPath()).contains("compliance=17"));
        assertTrue(Files.readString(new File(runtime47, ".git/config").toPath()).contains("fetch = +refs/tags/*:refs/tags/*"));
        assertTrue(Files.readString(new File(_root, "plugins/forms/1.0.x/.project").toPath()).contains("<name>Daltalia - Plugin Forms 1.0.x</name>"));
        // The template layout differs from the kernel one: its sources sit under
        // webapp/plugins/<name>/src and compile into webapp/WEB-INF/classes.
        assertTrue(Files.readString(new File(_root, "templates/blog/master/.classpath").toPath())
                .contains("<classpathentry kind=\"src\" path=\"webapp/plugins/blog/src\" output=\"webapp/WEB-INF/classes\"/>"));
        String gitconfig = Files.readString(new File(workspace.home, ".gitconfig").toPath());
        assertTrue(gitconfig.contains("autocrlf = input") && gitconfig.contains("rebase = true") && gitconfig.contains("prune = true"), gitconfig);

        output = ant.run("download-and-remove-obsolete");
        // The first run already cloned the live branches, so the second reports them as present.
        assertTrue(output.contains("There's already something at " + runtime47.getPath()));
        assertTrue(output.contains("Removing obsolete branch " + obsolete.getPath()));
        assertFalse(obsolete.exists());
    }
}
