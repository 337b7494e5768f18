package org.daltalia.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.jgit.api.Git;

/**
 * A developer's workspace: the tools checkout T (a clone of remotes/tools.git holding
 * src/test/resources/workspace: daltalia-components.xml and the build files of dev/), the bare
 * remotes of the components (Runtime, Forms, Blog; Secret is private and has none) and a home
 * folder for git's user settings.
 */
public class DevWorkspace
{
    /** The workspace */
    public final File root;
    /** The tools checkout */
    public final File tools;
    /** The bare remotes */
    public final File remotes;
    /** The user's home */
    public final File home;

    /**
     * Create the workspace
     * @param root its folder
     * @throws Exception if git fails
     */
    public DevWorkspace(File root) throws Exception
    {
        this.root = root;
        tools = new File(root, "tools/daltalia");
        remotes = new File(root, "remotes");
        home = new File(root, "home");
        Files.createDirectories(home.toPath());

        List<String> toolsFiles = new ArrayList<>();
        Path resources = Path.of("src/test/resources/workspace");
        try (Stream<Path> files = Files.walk(resources))
        {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
            {
                toolsFiles.add(resources.relativize(file).toString());
                toolsFiles.add(Files.readString(file).replace("@REMOTES@", remotes.toURI().toString().replaceAll("/$", "")));
            }
        }
        _repository("tools", toolsFiles.toArray(new String[0]));
        GitFixture.clone(new File(remotes, "tools.git"), tools, "master").close();

        String version = "package org.daltalia.runtime;\n\npublic class Version\n{\n}\n";
        try (Git runtime = _repository("runtime", "main/kernel/src/org/daltalia/runtime/Version.java", version,
                "main/plugin-core/plugin.xml", "<plugin/>", "main/plugin-core/src/org/daltalia/plugins/core/Core.java", "package org.daltalia.plugins.core;\n\npublic class Core\n{\n}\n",
                "development/migration-helper/migration-4.7.x.ant", _migration("4.7.x")))
        {
            GitFixture.branch(runtime, "4.7.x");
            GitFixture.commit(runtime, "Alice", "4.8", "development/migration-helper/migration-4.8.x.ant", _migration("4.8.x"));
            GitFixture.branch(runtime, "RUNTIME-12-a", "RUNTIME-12-b");
            GitFixture.push(runtime);
        }
        try (Git forms = _repository("forms", "main/plugin-forms/plugin.xml", "<plugin/>",
                "main/plugin-forms/src/org/daltalia/plugins/forms/Forms.java", "package org.daltalia.plugins.forms;\n\npublic class Forms\n{\n}\n",
                "main/workspace-admin/workspace.xml", "<workspace/>"))
        {
            GitFixture.branch(forms, "1.0.x", "FORMS-7-a", "FORMS-7-b");
            GitFixture.push(forms);
        }
        _repository("blog", "webapp/WEB-INF/web.xml", "<web-app/>",
                "webapp/plugins/blog/src/org/daltalia/plugins/blog/Blog.java", "package org.daltalia.plugins.blog;\n\npublic class Blog\n{\n}\n").close();
    }

    private static String _migration(String branch)
    {
        return "<project name=\"runtime-" + branch + "\">\n  <target name=\"check-kernel\"><echo message=\"kernel " + branch + " checked\"/></target>\n</project>\n";
    }

    private Git _repository(String name, String... pathsAndContents) throws Exception
    {
        Git git = GitFixture.create(new File(root, "seeds/" + name), new File(remotes, name + ".git"));
        GitFixture.commit(git, "Alice", "Initial", pathsAndContents);
        GitFixture.push(git);
        return git;
    }

    /**
     * Check a branch of a component out where the tasks look for it
     * @param type the component type
     * @param path the component path
     * @param branch the branch path
     * @return the checkout
     * @throws Exception if git fails
     */
    public File checkout(String type, String path, String branch) throws Exception
    {
        File dir = new File(root, type + "/" + path + "/" + branch);
        GitFixture.clone(new File(remotes, path + ".git"), dir, branch).close();
        return dir;
    }

    /**
     * Ant on a build file of T/dev, as the user of this workspace
     * @param dev the folder of dev
     * @return the runner
     */
    public AntRunner ant(String dev)
    {
        return new AntRunner(new File(tools, "dev/" + dev + "/build.xml")).env("HOME", home.getPath()).jvm("-Duser.home=" + home.getPath());
    }
}
