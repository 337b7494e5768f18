/*
 * Command-line tool that moves published Ivy entries, laid out as org/module/branch/version
 * directories under a root, to another org, module, branch or version. main checks both arguments
 * through the _getIvyStructure chain, expands each level the source leaves open into every
 * existing subdirectory, and hands each resulting version directory to _moveIvy. That method moves
 * the directory, rewrites the info tag of its ivy.xml, renames files carrying the old version,
 * removes emptied parents, then rewrites matching dependency tags in every ivy.xml under the root.
 * In dry mode the same steps only print what they would do, reading from the source location.
 */
package org.daltalia.tools.release;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class allow to move an Ivy repositories from a branch to another.<br />
 * To use it, just run this class with 4 parameters:
 * <ul>
 *   <li>the action:
 *     <ul>
 *       <li><code>dry</code>: run through this class and show you what it will do but do actually no action.</li>
 *       <li><code>run</code>: run through this class and show you what it will do setting actually.</li>
 *     </ul>
 *   </li>
 *   <li>the Ivy root directory.</li>
 *   <li>the source</li>
 *   <li>the dest<br />
 *   <strong>NB</strong>: the source and the dest should have the same structure.</li>
 * </ul>
 */
public final class MoveIvy
{

    /**
     * Accepts one to four non-empty segments separated by slashes: org, then optional module,
     * branch and version.
     */
    private static final Pattern __ARG_REGEXP = Pattern.compile("^([^/]+)(?:/([^/]+)(?:/([^/]+)(?:/([^/]+))?)?)?$");
    /**
     * Keys of the maps built by _getIvyStructure; a key is present only for the levels the
     * argument names.
     */
    private static final String __IVY_ORG = "org";
    private static final String __IVY_MODULE = "module";
    private static final String __IVY_BRANCH = "branch";
    private static final String __IVY_VERSION = "version";

    private MoveIvy()
    {
        // static class
    }

    /**
     * Script entry point<br />
     * To use it, just run this class with 4 parameters:
     * <ul>
     *   <li>the action:
     *     <ul>
     *       <li><code>dry</code>: run through this class and show you what it will do but do actually no action.</li>
     *       <li><code>run</code>: run through this class and show you what it will do setting actually.</li>
     *     </ul>
     *   </li>
     *   <li>the Ivy root directory.</li>
     *   <li>the source</li>
     *   <li>the dest<br />
     *   <strong>NB</strong>: the source and the dest should have the same structure.</li>
     * </ul>
     * 
     * @param args the 4 parameters described before.
     * @throws IOException when an error IO occurs
     */
    public static void main(String[] args) throws IOException
    {
        if (args.length != 4)
        {
            throw new IllegalArgumentException("Use with 4 parameters: dry|run rootpath source dest\nsource and dest are org[/module[/branch[/version]]]");
        }

        String action = args[0];
        String ivy = args[1];
        String source = args[2];
        String dest = args[3];

        if (!"dry".equals(action) && !"run".equals(action))
        {
            throw new IllegalArgumentException("The action can be 'dry' or 'dry-run'");
        }

        // Any action other than dry or run has already been rejected, so false here means run.
        boolean dryRun = "dry".equals(action);

        Path ivyPath = Path.of(ivy);

        if (!Files.exists(ivyPath))
        {
            throw new IllegalArgumentException("Ivy path denonte an unexisting directory");
        }

        // The source must exist at every level it names. The dest is checked the other way round;
        // see _getIvyBranchStructure and _getIvyVersionStructure.
        Map<String, String> sources = _getIvyStructure(ivyPath, "source", source, true);
        Map<String, String> dests = _getIvyStructure(ivyPath, "dest", dest, false);

        // Equal key counts mean the same depth. For example, source a/m/1.0.x with dest b/m/2.0.x
        // moves a branch, while a/m with b/m/2.0.x is rejected.
        if (sources.keySet().size() != dests.keySet().size())
        {
            throw new IllegalArgumentException("Source and dest should denote the same kind of item org[/module[/branch[/version]]]");
        }

        Path orgPath = ivyPath.resolve(sources.get(__IVY_ORG));
        // Levels the source leaves out expand to all existing subdirectories, so source org with
        // dest org2 walks every module, branch and version.
        List<Path> modulesPath = _getSubPath(orgPath, sources, __IVY_MODULE);

        for (Path modulePath : modulesPath)
        {
            // Both sides have the same depth, so a dest without a branch means the source names no
            // branch either and every source branch moves whole. Each branch must be free at the
            // target before this module's versions are moved.
            if (!dests.containsKey(__IVY_BRANCH))
            {
                // dest is module level, we need to check the existence of all branches
                for (Path branchPath : _getSubPath(modulePath, sources, __IVY_BRANCH))
                {
                    if (Files.exists(ivyPath
                            .resolve(dests.get(__IVY_ORG))
                            .resolve(dests.getOrDefault(__IVY_MODULE, modulePath.getFileName().toString()))
                            .resolve(dests.getOrDefault(__IVY_BRANCH, branchPath.getFileName().toString()))))
                    {
                        throw new IllegalArgumentException("Cannot merge source and dest since branch " + branchPath.getFileName().toString() + " already exists");
                    }
                }
            }
            for (Path branchPath : _getSubPath(modulePath, sources, __IVY_BRANCH))
            {
                for (Path versionPath : _getSubPath(branchPath, sources, __IVY_VERSION))
                {
                    // Module and branch keep their source names unless the dest names them; a null
                    // dest version lets _moveIvy derive one.
                    _moveIvy(dryRun, ivyPath,
                            orgPath.getFileName().toString(), modulePath.getFileName().toString(), branchPath.getFileName().toString(), versionPath.getFileName().toString(),
                            dests.get(__IVY_ORG), dests.getOrDefault(__IVY_MODULE, modulePath.getFileName().toString()), dests.getOrDefault(__IVY_BRANCH, branchPath.getFileName().toString()), dests.get(__IVY_VERSION));
                }
            }
        }

    }

    private static void _moveIvy(boolean dryRun, Path ivyPath, String sourceOrg, String sourceModule, String sourceBranch, String sourceVersion, String destOrg, String destModule, String destBranch, String rawDestVersion) throws IOException
    {
        String destVersion;

        // This relies on both branch names ending with a single wildcard character and on the
        // source version starting with the source branch prefix; for example, 2.0.x to 2.1.x turns
        // 2.0.12 into 2.1.12.
        if (rawDestVersion == null)
        {
            // we have to recalculate version
            // example dest branch = 3.5.x and source version = 3.3.7 => 3.5.7
            destVersion = destBranch.substring(0, destBranch.length() - 1) + sourceVersion.substring(sourceBranch.length() - 1);
        }
        else
        {
            destVersion = rawDestVersion;
        }

        System.out.println("Moving " + sourceOrg + " / " + sourceModule + " / " + sourceBranch + " / " + sourceVersion + " to " + destOrg + " / " + destModule + " / " + destBranch + " / " + destVersion);

        Path sourcePath = ivyPath
                .resolve(sourceOrg)
                .resolve(sourceModule)
                .resolve(sourceBranch)
                .resolve(sourceVersion);

        Path destPath = ivyPath
                .resolve(destOrg)
                .resolve(destModule)
                .resolve(destBranch)
                .resolve(destVersion);

        // Parents of the target are created first; Files.move then throws if the version directory
        // already exists there.
        if (!dryRun)
        {
            Files.createDirectories(destPath.getParent());
            Files.move(sourcePath, destPath);
        }

        // In a dry run nothing was moved, so the files are read at the source location.
        _changeIvyHeader(dryRun, (dryRun ? sourcePath : destPath).resolve("ivy.xml"), sourceOrg, sourceModule, sourceBranch, sourceVersion, destOrg, destModule, destBranch, destVersion);

        if (!sourceVersion.equals(destVersion))
        {
            _renameFiles(dryRun, sourceVersion, destVersion, dryRun ? sourcePath : destPath);
        }

        // Starts at the branch directory left behind, since the version directory itself went with
        // the move.
        if (!dryRun)
        {
            // we remove the older directory if it is now empty
            _deleteIfEmpty(sourcePath.getParent());
        }

        // Dependants are searched across the whole root, including the entry that was just moved.
        _seekAndChangeDependances(dryRun, ivyPath, sourceOrg, sourceModule, sourceBranch, sourceVersion, destOrg, destModule, destBranch, destVersion);
    }

    private static void _seekAndChangeDependances(boolean dryRun, Path ivyPath, String sourceOrg, String sourceModule, String sourceBranch, String sourceVersion, String destOrg, String destModule, String destBranch, String destVersion) throws IOException
    {
        // An ivy.xml is written back only when a dependency tag changed, and its modification time
        // is kept. IOException is wrapped because the lambda cannot throw it.
        Files.walk(ivyPath)
            .filter(path -> Files.isRegularFile(path))
            .filter(f -> f.getFileName().toString().equals("ivy.xml"))
            .forEach(ivyFile -> {
                try
                {
                    String ivyContent = Files.readString(ivyFile);
                    String finalIvyContent = _searchAndReplace(ivyContent, "dependency", sourceOrg, sourceModule, sourceBranch, sourceVersion, destOrg, destModule, destBranch, destVersion);
                    if (!ivyContent.equals(finalIvyContent))
                    {
                        System.out.println("INFO Changing dependency in " + ivyFile.toString());
                        if (!dryRun)
                        {
                            FileTime lastModifiedTime = Files.getLastModifiedTime(ivyFile);
                            Files.writeString(ivyFile, finalIvyContent);
                            Files.setLastModifiedTime(ivyFile, lastModifiedTime);
                        }
                    }

                }
                catch (IOException e)
                {
                    throw new RuntimeException(e);
                }
        });
    }

    /**
     * Scans each opening tag named keyword; the tag text runs up to, but not including, the next
     * >. A tag is rewritten only when all four source values appear in it as quoted strings, and
     * then each quoted occurrence is replaced by its dest value. For example, org="a" name="m"
     * branch="1.0.x" rev="1.0.3" moved to b/m/1.1.x becomes org="b" name="m" branch="1.1.x"
     * rev="1.1.3".
     */
    private static String _searchAndReplace(final String string, String keyword, String sourceOrg, String sourceModule, String sourceBranch, String sourceVersion, String destOrg, String destModule, String destBranch, String destVersion)
    {
        int start;
        int end;
        int startIndex = 0;
        String modifiedString = string;
        while ((start = modifiedString.indexOf("<" + keyword + " ", startIndex)) != -1)
        {
            end = modifiedString.indexOf(">", start);
            String tag = modifiedString.substring(start, end);

            if (tag.indexOf("\"" + sourceOrg + "\"") != -1 &&
                    tag.indexOf("\"" + sourceModule + "\"") != -1 &&
                    tag.indexOf("\"" + sourceBranch + "\"") != -1 &&
                    tag.indexOf("\"" + sourceVersion + "\"") != -1)
            {
                tag = tag.replace("\"" + sourceOrg + "\"", "\"" + destOrg + "\"");
                tag = tag.replace("\"" + sourceModule + "\"", "\"" + destModule + "\"");
                tag = tag.replace("\"" + sourceBranch + "\"", "\"" + destBranch + "\"");
                tag = tag.replace("\"" + sourceVersion + "\"", "\"" + destVersion + "\"");

                // Splicing back at end keeps the closing > from the original string.
                modifiedString = modifiedString.substring(0, start) + tag + modifiedString.substring(end);
                // the tag length may have changed
                end = start + tag.length();
            }
            // The search resumes past this tag so the same tag is not matched again.
            startIndex = end + 1;
        }
        return modifiedString;
    }

    private static void _changeIvyHeader(boolean dryRun, Path ivyFile, String sourceOrg, String sourceModule, String sourceBranch, String sourceVersion, String destOrg, String destModule, String destBranch, String destVersion) throws IOException
    {
        String ivyContent = Files.readString(ivyFile);
        String finalIvyContent = _searchAndReplace(ivyContent, "info", sourceOrg, sourceModule, sourceBranch, sourceVersion, destOrg, destModule, destBranch, destVersion);

        // The warning does not stop the write: in run mode the file is saved either way, with its
        // old modification time.
        if (ivyContent.equals(finalIvyContent))
        {
            System.out.println("WARN Not any modification applied to " + ivyFile.toString());
        }

        if (!dryRun)
        {
            FileTime lastModifiedTime = Files.getLastModifiedTime(ivyFile);
            Files.writeString(ivyFile, finalIvyContent);
            Files.setLastModifiedTime(ivyFile, lastModifiedTime);
        }
    }

    private static void _renameFiles(boolean dryRun, String sourceVersion, String destVersion, Path destPath) throws IOException
    {
        // Keeps the part before the version and the extension, so mod-3.3.7.jar becomes
        // mod-3.5.7.jar.
        Pattern fileMatch = Pattern.compile("^(.+)-" + sourceVersion + "\\.([a-zA-Z0-9]+)$");
        // Walks the whole version directory, subdirectories included.
        Files.walk(destPath)
            .filter(path -> Files.isRegularFile(path))
            .forEach(p -> {
                Matcher m = fileMatch.matcher(p.getFileName().toString());
                if (m.matches())
                {
                    try
                    {
                        String newFilename = m.group(1) + "-" + destVersion + "." + m.group(2);
                        System.out.println("   renaming " + p.getFileName().toString() + " to " + newFilename);

                        if (!dryRun)
                        {
                            Files.move(p, p.getParent().resolve(newFilename));
                        }
                    }
                    catch (IOException e)
                    {
                        throw new RuntimeException(e);
                    }
                }
        });
    }

    /**
     * Deletes the directory, then its parent, climbing until a delete fails. That happens at the
     * first directory that still has entries; the exception is swallowed and false is returned.
     */
    private static boolean _deleteIfEmpty(Path path)
    {
        try
        {
            Files.delete(path);

            System.out.println("Removed empty " + path.getFileName().toString());

            _deleteIfEmpty(path.getParent());

            return true;
        }
        catch (IOException ignored)
        {
            return false;
        }
    }

    /**
     * A level named in the argument gives that single path; otherwise every subdirectory of
     * parentPath is returned, in the order the directory stream yields them.
     */
    private static List<Path> _getSubPath(Path parentPath, Map<String, String> sources, String key) throws IOException
    {
        if (sources.containsKey(key))
        {
            return List.of(parentPath.resolve(sources.get(key)));
        }
        else
        {
            List<Path> paths = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(parentPath))
            {
                for (Path path : stream)
                {
                    if (Files.isDirectory(path))
                    {
                        paths.add(path);
                    }
                }
            }
            return paths;
        }
    }

    /**
     * Validates one argument and returns an immutable map holding only the levels it names. With
     * check true (source), each named level must exist. With check false (dest), an existing org
     * or module only prints a merge warning, while an existing branch as the last level, or an
     * existing version, is rejected.
     */
    private static Map<String, String> _getIvyStructure(Path ivyPath, String label, String value, boolean check)
    {
        Matcher matcher = __ARG_REGEXP.matcher(value);

        if (!matcher.matches())
        {
            throw new IllegalArgumentException("Argument '" + label + "' should be like org[/module[/branch[/version]]]");
        }

        String org = matcher.group(1);

        // The pattern always has four groups, so these tests pass and absent segments come back as
        // null from group.
        String module = matcher.groupCount() >= 2 ? matcher.group(2) : null;
        String branch = matcher.groupCount() >= 3 ? matcher.group(3) : null;
        String version = matcher.groupCount() >= 4 ? matcher.group(4) : null;

        Path orgPath = ivyPath.resolve(org);

        if (check && !Files.exists(orgPath))
        {
            throw new IllegalArgumentException("Argument '" + label + "' denonte an unexisting ivy org");
        }

        if (module != null)
        {
            return _getIvyModuleStructure(label, check, org, module, branch, version, orgPath);
        }
        if (!check && Files.exists(orgPath))
        {
            System.out.println("WARN Merging to an existing ivy org");
        }
        return Map.of(__IVY_ORG, org);
    }

    private static Map<String, String> _getIvyModuleStructure(String label, boolean check, String org, String module, String branch, String version, Path orgPath)
    {
        Path modulePath = orgPath.resolve(module);

        if (check && !Files.exists(modulePath))
        {
            throw new IllegalArgumentException("Argument '" + label + "' denonte an unexisting ivy module");
        }

        if (branch != null)
        {
            return _getIvyBranchStructure(label, check, org, module, branch, version, modulePath);
        }
        if (!check && Files.exists(modulePath))
        {
            System.out.println("WARN Merging to an existing ivy module");
        }

        return Map.of(__IVY_ORG, org, __IVY_MODULE, module);
    }

    private static Map<String, String> _getIvyBranchStructure(String label, boolean check, String org, String module, String branch, String version, Path modulePath)
    {
        Path branchPath = modulePath.resolve(branch);

        if (check && !Files.exists(branchPath))
        {
            throw new IllegalArgumentException("Argument '" + label + "' denonte an unexisting ivy branch");
        }

        if (version != null)
        {
            return _getIvyVersionStructure(label, check, org, module, branch, version, branchPath);
        }
        else if (!check && Files.exists(branchPath))
        {
            // A dest that ends at branch level must not exist yet, so a dest branch is never
            // merged into an existing one.
            throw new IllegalArgumentException("Argument '" + label + "' denonte an existing ivy branch");
        }

        return Map.of(__IVY_ORG, org, __IVY_MODULE, module, __IVY_BRANCH, branch);
    }

    private static Map<String, String> _getIvyVersionStructure(String label, boolean check, String org, String module, String branch, String version, Path branchPath)
    {
        Path versionPath = branchPath.resolve(version);

        if (check && !Files.exists(versionPath))
        {
            throw new IllegalArgumentException("Argument '" + label + "' denonte an unexisting ivy version");
        }
        else if (!check && Files.exists(versionPath))
        {
            throw new IllegalArgumentException("Argument '" + label + "' denonte an existing ivy version");
        }

        return Map.of(__IVY_ORG, org, __IVY_MODULE, module, __IVY_BRANCH, branch, __IVY_VERSION, version);
    }

}
