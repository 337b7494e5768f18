/*
 * Ant task that writes one .jsb2 build descriptor per Runtime branch that is neither obsolete nor
 * out of order, then syncs those descriptors into the dev/jsb directory. Each descriptor is
 * hand-written JSON. A project name and deploy directory are built from the branch name, then a
 * package list is filled first by the ExtJS generator and then by the Daltalia generator. The
 * Daltalia generator is fed the "Daltalia" subdirectories of at most one qualifying branch per
 * component. Files are first written to a temporary directory. _finalizeFiles then compares them
 * by name and content with the existing ones, and the temporary directory is deleted afterwards.
 */
package org.daltalia.tools.jsb;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.doc.BuildDocTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Generate JSB files
 */
public class GenerateJSBTask extends Task
{
    @Override
    public void execute() throws BuildException
    {
        try
        {
            // The tool root is two levels above the Ant project's base directory. The component
            // list, the output directories and every branch root are resolved from it.
            File toolRoot = getProject().getBaseDir().getParentFile().getParentFile();
            Components components = Utils.getDaltaliaComponents(toolRoot);
    
            File finalDir = new File(toolRoot, "dev/jsb");
            // The temporary directory sits inside the final one. _listJSB skips directories, so it
            // is never taken for a descriptor.
            File tmpDir = new File(toolRoot, "dev/jsb/tmp");
            
            Component runtime = components.getComponentByName("Runtime");
    
            for (Branch runtimeBranch : runtime.getBranches())
            {
                if (!runtimeBranch.isObsolete() && !runtimeBranch.isOutOfOrder())
                {
                    String kernelVersion = runtimeBranch.getName();
    
                    // The file name uses the branch path, while the project name and deploy
                    // directory below use the branch name.
                    File out = new File(tmpDir, "daltalia-" + runtimeBranch.getPath() + ".jsb2");
    
                    // This creates dev/jsb and its tmp child on the first qualifying branch,
                    // because PrintStream cannot create missing parent directories.
                    out.getParentFile().mkdirs();
    
                    // Try-with-resources closes and flushes each descriptor before _finalizeFiles
                    // reads it back.
                    try (PrintStream outStream = new PrintStream(out))
                    {
                         outStream.println("{");
                         outStream.println("\t\"projectName\": \"Daltalia " + kernelVersion + "\",");
                         outStream.println("\t\"deployDir\": \"daltalia-" + kernelVersion + "\",");
                         // The object and the pkgs array are left open here. Both generators
                         // append entries, and the two closing lines at the end of this block
                         // close them.
                         outStream.println("\t\"pkgs\": [");
                         
                         File runtimeDirectory = Utils.getRootDirectory(toolRoot, runtime, runtimeBranch, false);
                         // ExtJS is extracted relative to this Runtime branch's root directory,
                         // and the resulting location drives the ExtJS generator.
                         File extJSLocation = BuildDocTask.extractExtjs(toolRoot, runtimeDirectory);
                         
                         // Sources from every component are collected into this one list, so the
                         // Daltalia generator sees them all at once for this kernel version.
                         List<File> javascriptSources = new ArrayList<>();
                         
                         for (Component component : components.getComponents())
                         {
                             for (Branch branch : component.getBranches())
                             {
                                 // This branch is a candidate if:
                                 //  - it is not an obsolete branch
                                 //  - it is a git branch
                                 //  - it is not recursively out-of-order
                                 //  - the kernel branch defined by its min artifact is older than kernelVersion
                                 //  - the kernelVersion is older than the kernel branch defined by its max artifact
                                 if (!branch.isObsolete() && 
                                     branch.isGITBranch() && 
                                     !Utils.isRecursivelyOutOfOrder(components, component, branch) && 
                                     Utils.isBranchBefore(Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName(), kernelVersion) &&
                                     Utils.isBranchBefore(kernelVersion, Utils.getKernelBranchInDependency(components, component, branch, true).getBranch().getName()))
                                 {
                                     // Compute JS sources paths
                                     File branchDir = Utils.getRootDirectory(toolRoot, component, branch, false);
                                     // A stored JS source list is preferred, and it is computed
                                     // from the branch directory only when absent. For example, a
                                     // path "src/js" becomes branchDir/src/js/Daltalia and is kept
                                     // only if that directory exists.
                                     List<String> jsSourcesLocalPaths = branch.getJSSources() != null ? branch.getJSSources() : branch.computeJSSources(branchDir);
                                     // Keep only the existing Daltalia directories of the JS sources
                                     javascriptSources.addAll(jsSourcesLocalPaths
                                         .stream()
                                         .map(p -> new File(branchDir, p + File.separator + "Daltalia"))
                                         .filter(File::exists)
                                         .collect(Collectors.toList()));
                                     
                                     // Only one branch is needed by component
                                     break;
                                 }
                             }
                         }
    
                         ExtJSJSBGenerator extJSJSBGenerator = new ExtJSJSBGenerator();
                         DaltaliaJSBGenerator daltaliaJSBGenerator = new DaltaliaJSBGenerator();
                         
                         extJSJSBGenerator.run(extJSLocation, outStream);    
                         // This separates the ExtJS package entries from the Daltalia ones inside
                         // the same pkgs array.
                         outStream.println("\t\t,");
                         daltaliaJSBGenerator.run(toolRoot, runtimeDirectory, javascriptSources, outStream, kernelVersion);
    
                         outStream.println("\t]");
                         outStream.println("}");
                    }
                }
            }
            
            //Move / Delete now
            
            _finalizeFiles(finalDir, tmpDir);
            
            // Files that matched their final copy were never moved, so they are discarded here
            // together with the directory.
            FileUtils.deleteDirectory(tmpDir);
        }
        catch (Exception e)
        {
            // The trace is printed to the console before the failure is wrapped, so Ant stops the
            // build with the original cause attached.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }
    
    /**
     * Work is keyed by file name. For example, new {a,b} and old {b,c} with b changed give remove
     * {c,b} and add {a,b}. Deleting runs before moving, so a replaced name is free when its new
     * file is moved in.
     */
    private void _finalizeFiles(File finalDir, File tmpDir) throws IOException
    {
        List<String> newJSBFiles = _listJSB(tmpDir);
        List<String> oldJSBFiles = _listJSB(finalDir);
        
        Collection<String> filesToCompare = CollectionUtils.intersection(newJSBFiles, oldJSBFiles);
        
        Collection<String> filesToReplace = _compare(tmpDir, finalDir, filesToCompare);
        
        // subtract returns new mutable collections, so the addAll calls below do not alter the
        // name lists.
        Collection<String> filesToRemove = CollectionUtils.subtract(oldJSBFiles, newJSBFiles); //Old ones minus new ones
        Collection<String> filesToAdd = CollectionUtils.subtract(newJSBFiles, oldJSBFiles); //New ones minus old ones

        if (!filesToAdd.isEmpty())
        {
            System.out.println("New files      : " + filesToAdd);
        }
       
        if (!filesToRemove.isEmpty())
        {
            System.out.println("Obsolete files : " + filesToRemove);
        }
        
        if (!filesToReplace.isEmpty())
        {
            System.out.println("Updated file   : " + filesToReplace);
        }
        
        // An updated file is both removed and added, which turns a replacement into a delete
        // followed by a move.
        filesToRemove.addAll(filesToReplace);
        filesToAdd.addAll(filesToReplace);
        
        if (filesToAdd.isEmpty() && filesToRemove.isEmpty())
        {
            System.out.println("\n...Nothing done!");
        }
        else
        {
            // The boolean result of delete is not checked.
            filesToRemove.stream().forEach(f -> new File(finalDir, f).delete());
            // IOException cannot leave the lambda as a checked exception. It is wrapped, reaches
            // execute's catch and becomes a BuildException.
            filesToAdd.stream().forEach(f -> {try {FileUtils.moveFile(new File(tmpDir, f), new File(finalDir, f));} catch (IOException e) {throw new RuntimeException(e);}});
            
            System.out.println("\n...Done! Consider commiting changes and alert other developers");
        }
    }
    
    /**
     * Both files of each pair are read fully as UTF-8 and compared after removing every carriage
     * return. For example, "a\r\nb" equals "a\nb", so line-ending differences alone never count as
     * an update.
     */
    private Collection<String> _compare(File dir1, File dir2, Collection<String> filesToCompare) throws IOException
    {
        Collection<String> differentFiles = new ArrayList<String>();
        
        for (String fileToCompare : filesToCompare)
        {
            File file1 = new File(dir1, fileToCompare);
            String content1 = new String(Files.readAllBytes(Paths.get(file1.getAbsolutePath())), StandardCharsets.UTF_8);
            
            File file2 = new File(dir2, fileToCompare);
            String content2 = new String(Files.readAllBytes(Paths.get(file2.getAbsolutePath())), StandardCharsets.UTF_8);
            
            if (!StringUtils.equals(content1.replaceAll("\r", ""), content2.replace("\r", "")))
            {
                differentFiles.add(fileToCompare);
            }
        }
        
        return differentFiles;
    }
    
    /**
     * Both directories must exist, because listFiles returns null for a missing directory and
     * Arrays.stream does not accept null. Only names are returned, and subdirectories are
     * excluded.
     */
    private List<String> _listJSB(File directory)
    {
        return Arrays.stream(directory.listFiles(new FileFilter()
            {
                public boolean accept(File f)
                {
                    return !f.isDirectory() && f.getName().endsWith(".jsb2");
                }
            }))
            .map(File::getName)
            .collect(Collectors.toList());
    }
}
