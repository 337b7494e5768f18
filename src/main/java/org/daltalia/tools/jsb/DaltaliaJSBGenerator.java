package org.daltalia.tools.jsb;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.spket.as.internal.compiler.parser.Parser;

/**
 * Writes the JSB2 package of the Daltalia JS sources: every .js file, ordered so that the classes a
 * file requires or extends come before it.
 */
public class DaltaliaJSBGenerator
{
    /**
     * Print the package entry of the Daltalia sources
     * @param toolRoot the tools checkout, whose dev/jsb folder holds the .jsb2 files: the paths are relative to it
     * @param runtimeDirectory the Runtime checkout, whose files defining no class come first
     * @param javascriptSources the folders of the JS sources
     * @param out where to print
     * @param kernelVersion the kernel branch
     * @throws IOException if a file cannot be read
     */
    public void run(File toolRoot, File runtimeDirectory, List<File> javascriptSources, PrintStream out, String kernelVersion) throws IOException
    {
        List<File> files = new ArrayList<>();
        for (File source : javascriptSources)
        {
            files.addAll(listScripts(source));
        }
        List<File> ordered = order(files, runtimeDirectory);
        printPackage(out, "Daltalia " + kernelVersion, "daltalia-" + kernelVersion + ".js", ordered, new File(toolRoot, "dev/jsb"));
    }

    /**
     * The .js files below a folder, in path order
     * @param folder the folder
     * @return the files
     * @throws IOException if the folder cannot be read
     */
    static List<File> listScripts(File folder) throws IOException
    {
        try (Stream<Path> paths = Files.walk(folder.toPath()))
        {
            return paths.filter(p -> p.toString().endsWith(".js") && Files.isRegularFile(p)).sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }

    /**
     * Order scripts: first the files defining no class (those of the given folder first), then each
     * class after the classes it requires or extends, else in the given order
     * @param files the scripts
     * @param first the folder whose files defining no class come first, or null
     * @return the ordered scripts
     * @throws IOException if a file cannot be read
     */
    static List<File> order(List<File> files, File first) throws IOException
    {
        RequirementFinder finder = new RequirementFinder();
        Parser parser = new Parser();
        Map<File, List<String>> requires = new LinkedHashMap<>();
        Map<String, File> classes = new HashMap<>();
        List<File> withoutClass = new ArrayList<>();
        for (File file : files)
        {
            finder.reset();
            requires.put(file, finder.find(parser.parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), file.getPath())));
            if (finder.getClassName() != null)
            {
                classes.put(finder.getClassName(), file);
            }
            else
            {
                withoutClass.add(file);
            }
        }

        Set<File> ordered = new LinkedHashSet<>();
        withoutClass.stream().filter(f -> first != null && f.toPath().startsWith(first.toPath())).forEach(ordered::add);
        ordered.addAll(withoutClass);
        Set<File> visiting = new LinkedHashSet<>();
        for (File file : requires.keySet())
        {
            _add(file, requires, classes, visiting, ordered);
        }
        return new ArrayList<>(ordered);
    }

    private static void _add(File file, Map<File, List<String>> requires, Map<String, File> classes, Set<File> visiting, Set<File> ordered)
    {
        // A file already placed, or being placed (a cycle), is not placed again
        if (ordered.contains(file) || !visiting.add(file))
        {
            return;
        }
        for (String required : requires.get(file))
        {
            File requiredFile = classes.get(required);
            if (requiredFile != null)
            {
                _add(requiredFile, requires, classes, visiting, ordered);
            }
        }
        ordered.add(file);
    }

    /**
     * Print a JSB2 package entry, without trailing comma
     * @param out where to print
     * @param name the package name
     * @param fileName the file the package builds
     * @param files the files, in order
     * @param jsbDir the folder of the .jsb2 file, to which the paths are relative
     */
    static void printPackage(PrintStream out, String name, String fileName, List<File> files, File jsbDir)
    {
        out.println("\t\t{");
        out.println("\t\t\t\"name\": \"" + name + "\",");
        out.println("\t\t\t\"file\": \"" + fileName + "\",");
        out.println("\t\t\t\"isDebug\": true,");
        out.println("\t\t\t\"fileIncludes\": [");
        for (int i = 0; i < files.size(); i++)
        {
            File file = files.get(i);
            String path = jsbDir.getAbsoluteFile().toPath().normalize().relativize(file.getAbsoluteFile().getParentFile().toPath().normalize()).toString().replace(File.separatorChar, '/');
            out.println("\t\t\t\t{\"text\": \"" + file.getName() + "\", \"path\": \"" + path + "/\"}" + (i < files.size() - 1 ? "," : ""));
        }
        out.println("\t\t\t]");
        out.println("\t\t}");
    }
}
