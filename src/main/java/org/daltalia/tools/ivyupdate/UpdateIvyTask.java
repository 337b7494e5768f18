/*
 * Rewrites an Ivy descriptor so that its Daltalia dependencies point to mutually compatible branches
 * and to concrete revisions, then optionally prepares and runs a migration helper. execute reads
 * the file, finds each dependency start tag with a regular expression, and passes the ones whose
 * org starts with org.daltalia (except module tools) through _handleDependency. The first such
 * dependency fixes the kernel branch; every later one is moved to a branch compatible with it.
 * Edits are applied by plain string replacement, and a summary text is accumulated through a
 * shared vars map. Recursive dependencies that are not declared are then inserted, the
 * configurations block is replaced, and the file is written only if its text changed.
 */
package org.daltalia.tools.ivyupdate;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Dependency;
import org.daltalia.tools.Utils;
import org.daltalia.tools.Utils.ComponentAndBranch;
import org.daltalia.tools.Utils.Revision;
import org.daltalia.tools.handlecomponents.GenerateIvyFilesUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.lang3.tuple.Triple;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.api.Git;

/**
 * Ant task to udpate an ivy file
 */
public class UpdateIvyTask extends Task
{
    /**
     * Matches a dependency start tag made only of name="value" attributes, self-closing or not;
     * group 0 is the whole tag text used later as the replacement key, and group 1 is the raw
     * attribute list, e.g. ` org="org.daltalia.cms" name="core" rev="latest.release"`.
     */
    private static final Pattern __DEPENDENCY_PARSE = Pattern.compile("<dependency((?:\\s+\\w+=\"[^\"]*\")*)\\s*/?>");
    /**
     * Each find yields one attribute: group 1 is the name and group 2 the double-quoted value,
     * which cannot itself contain a double quote.
     */
    private static final Pattern __ATTRIBUTE_PARSE = Pattern.compile("\\s+(\\w+)=\"([^\"]*)\"");
    private static final String __CONFIGURATIONS_START = "<configurations>";
    private static final String __CONFIGURATIONS_END = "</configurations>";
    
    /**
     * Checkout of Daltalia Tools: it is opened as a Git repository and pulled before components are
     * read, and it also holds the migration-helper.ant template.
     */
    private File _daltaliaToolsLocation;
    private File _ivyFile;
    /**
     * Defaults to true, so migration runs unless setMigrate(false) is called.
     */
    private boolean _migrate = true;

    /**
     * Change migration behavior.
     * If set to <code>true</code>, if the ivy file update implies migration tasks, 
     * the task will launch the migration scripts if it detects that dependencies have moved from one milestone to another for example.
     * If set to <code>false</code>, the task will only check the ivy.xml file but not attempt to perform the litle migration required to apply the impact of these new dependencies.
     * Default is <code>true</code>
     * @param migrate <code>true</code> to make migrations, <code>false</code> otherwise.
     */
    public void setMigrate(boolean migrate)
    {
        _migrate = migrate;
    }
    
    /**
     * Daltalia Tools location
     * @param daltaliaToolsLocation Daltalia Tools location
     */
    public void setDaltaliaTools(File daltaliaToolsLocation)
    {
        _daltaliaToolsLocation = daltaliaToolsLocation;
    }

    /**
     * Ivy file to update
     * @param ivyFile Ivy file to update
     */
    public void setIvy(File ivyFile)
    {
        _ivyFile = ivyFile;
    }
    
    @Override
    public void execute() throws BuildException
    {
        try
        {
            // Pulls the tools repository first so the component and branch data used below are
            // current.
            Components components = _getUpdatedCompontents();

            // These locals only seed vars; the called methods work on the map, and the values are
            // copied back after all dependencies are processed.
            String kernelBranch = null;
            Boolean kernelMilestone = null;
            
            // Read ivy file
            String ivyContent = new String(java.nio.file.Files.readAllBytes(Paths.get(_ivyFile.getAbsolutePath())), StandardCharsets.UTF_8);
            
            // finalIvyContent is edited step by step, while ivyContent stays untouched so
            // _writeIvyFile can tell whether anything changed.
            String finalIvyContent = ivyContent;
            String modifs = new String();
            
            // Keyed by component name in insertion order, each value holding "from" and "to"
            // entries; it becomes the data part of migration-helper.json.
            Map<String, Map<String, String>> versionModifs = new LinkedHashMap<>();
            
            boolean isASiteIvyFile = false;
            
            List<ComponentAndBranch> dependencies = new ArrayList<>();
            List<Pair<ComponentAndBranch, String>> additionnalDependencies = new ArrayList<>();

            // Shared mutable state between execute, _handleDependency and _addMissingDependencies,
            // because the callees must update strings and flags the caller reads back; putting a
            // null value is the same for later get calls as an absent key.
            Map<String, Object> vars = new HashMap<>();
            vars.put("isASiteIvyFile", isASiteIvyFile);
            vars.put("kernelBranch", kernelBranch);
            vars.put("kernelMilestone", kernelMilestone);
            vars.put("modifs", modifs);
            vars.put("finalIvyContent", finalIvyContent);
            
            // Parse dependecy
            Matcher matcher = __DEPENDENCY_PARSE.matcher(ivyContent);
              
            // Matching runs on the unmodified content, so replacements made in finalIvyContent
            // during the loop do not change which tags are visited.
            while (matcher.find()) 
            {
                String s = matcher.group(0);
                
                Map<String, String> attributes = _getAttributes(matcher.group(1));
                String ivyOrg = attributes.get("org");
                String ivyModule = attributes.get("name");
                String ivyRevision = attributes.get("rev");
                String ivyBranch = attributes.get("branch");
                String ivyConf = attributes.get("conf");
                
                _handleDependency(ivyOrg, ivyModule, ivyRevision, ivyBranch, ivyConf, components, vars, s, versionModifs, additionnalDependencies, dependencies);
            }
            
            // Must run after every declared dependency has been handled, since it removes from the
            // recursive list the components already present in dependencies.
            _addMissingDependencies(dependencies, additionnalDependencies, components, vars, versionModifs);
            
            isASiteIvyFile = (boolean) vars.get("isASiteIvyFile");
            kernelBranch = (String) vars.get("kernelBranch");
            kernelMilestone = (Boolean) vars.get("kernelMilestone");
            modifs = (String)  vars.get("modifs");
            finalIvyContent = (String) vars.get("finalIvyContent");

            System.out.println("========================================");
            System.out.println("========================================");
            System.out.println("========================================");
         
            // Runs after all dependency edits, and its result is not reported in modifs, so a
            // configuration change alone still makes the file be written.
            finalIvyContent = _changeConfigurationPart(finalIvyContent, isASiteIvyFile);
            
            _writeIvyFile(ivyContent, finalIvyContent, modifs);
            
            if (_migrate)
            {
                _migration(versionModifs);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new BuildException(e);
        }
    }

    /**
     * Resolves the branch and revision of one dependency tag, edits its text in
     * vars["finalIvyContent"], records the version change and collects the component's recursive
     * dependencies; rawS must be the exact tag text as it appears in the content, or the
     * replacements find nothing.
     */
    private void _handleDependency(String ivyOrg, String ivyModule, String ivyRevision, String ivyBranch, String ivyConf, Components components, 
         Map<String, Object> vars, String rawS, Map<String, Map<String, String>> versionModifs, List<Pair<ComponentAndBranch, String>> additionnalDependencies, List<ComponentAndBranch> dependencies) throws Exception
    {
        // StringUtils.startsWith returns false for a null org, so tags without an org attribute
        // are skipped as well as non-Daltalia ones and the tools module.
        if (!StringUtils.startsWith(ivyOrg, "org.daltalia") || "tools".equals(ivyModule))
        {
            return;
        }
        
        String s = rawS;
        Component component = components.getComponentByIvy(ivyOrg, ivyModule);
        // Once a module named site is seen the flag stays true for the rest of the run.
        vars.put("isASiteIvyFile", _isASiteIvyFile((boolean) vars.get("isASiteIvyFile"), ivyModule));
        
        // A missing rev attribute leaves ivyRevision null, and switching on null throws
        // NullPointerException.
        String status = _revisionToStatus(ivyRevision);

        Branch branchFound = null;
        // A kernel branch is already known only after the first Daltalia dependency has been
        // handled; from then on each dependency is forced onto a branch compatible with it.
        if (vars.get("kernelBranch") != null)
        {
            // On force la branche
            List<Branch> compatibleBranches = Utils.getCompatibleBranches(components, component, (String) vars.get("kernelBranch"), (String) vars.get("kernelBranch"));
            // The first compatible branch is tried against the rules below; if it does not
            // qualify, the loop goes on to the next branch, which is then taken without further
            // checks, so at most two branches are inspected.
            for (Branch branch : compatibleBranches)
            {
                if (branchFound != null)
                {
                    branchFound = branch;
                    break;
                }
                
                branchFound = branch;
                
                // Both lookups query published versions for this branch: the first with true
                // counts only releases, the second with false counts milestones as well.
                boolean hasAtLeastOneRelease = Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, branch.getName(), true).size() > 0;
                boolean hasAtLeastOneMilestoneOrRelease = Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, branch.getName(), false).size() > 0;
                if (hasAtLeastOneRelease || "latest.snapshot".equals(ivyRevision) || "latest.integration".equals(ivyRevision))
                {
                    // We stop at the first eligible branch
                    // If the current revision is latest.snapshot or latest.integration, this will also be eligible.
                    break;
                }
                else if (vars.get("kernelMilestone") == Boolean.TRUE && hasAtLeastOneMilestoneOrRelease)
                {
                    // We stop at the first eligible branch
                    // The kernel was in a milestone in ivy file, so a milestone, both in milestone
                    break;
                }
                else if ("latest.milestone".equals(ivyRevision) && hasAtLeastOneMilestoneOrRelease)
                {
                    // We stop at the first eligible branch
                    break;
                }
                else if (StringUtils.equals(ivyBranch, branch.getName()) && !"latest.release".equals(ivyRevision) && hasAtLeastOneMilestoneOrRelease)
                {
                    // The branch exists and is the same as the one in the ivy file and this is not latest.release 
                    break;
                }
            }
            
            // Only reachable when getCompatibleBranches returns an empty list.
            if (branchFound == null)
            {
                throw new IllegalStateException("Could not find any version of " + component.getName() + ", that is compatible with kernel " + (String) vars.get("kernelBranch"));
            }
        }
        else
        {
            // The first handled Daltalia dependency keeps its own branch and becomes the kernel
            // reference, whatever module it is; its milestone state then steers how later branches
            // are accepted.
            vars.put("kernelBranch", ivyBranch);
            vars.put("kernelMilestone", _isBranchInMilestone(ivyOrg, ivyModule, (String) vars.get("kernelBranch")));
            branchFound = component.getBranchByName((String) vars.get("kernelBranch"));
        }
        
        // Returns the updated file text, the updated tag text and the updated summary; the updated
        // tag text must replace s so that the configuration edit below matches the tag as it now
        // reads in the file.
        Triple<String, String, String> newValues = _adaptBranchAndRevision ((String) vars.get("finalIvyContent"), s, (String) vars.get("modifs"), component, ivyOrg, ivyModule, ivyBranch, ivyRevision, branchFound.getName(), versionModifs);
        
        vars.put("finalIvyContent", newValues.getLeft());
        s = newValues.getMiddle();
        vars.put("modifs", newValues.getRight());
        
        // Records the component as declared, so _addMissingDependencies does not insert it again.
        dependencies.add(new ComponentAndBranch(component, branchFound));

        List<Pair<ComponentAndBranch, Dependency>> recursiveDependencies = GenerateIvyFilesUtils.getRecursiveDependencies(null, components, component, branchFound, status, getProject(), 0, true, (String) vars.get("kernelBranch"), (String) vars.get("kernelBranch"), false);
        // Each recursive dependency gets a revision derived from this tag's original rev, not from
        // the version it was just changed to.
        additionnalDependencies.addAll(recursiveDependencies.stream().map(p -> p.getLeft()).map(cb -> Pair.of(cb, _compatibleRevision(ivyRevision))).collect(Collectors.toList()));
        String newConf = _getConf(branchFound);
        if (!StringUtils.equals(ivyConf, newConf))
        {
            String oldS = s;
            // The conf value is swapped inside the tag text first, then that tag text is swapped
            // in the whole file, so any identical tag text elsewhere is changed too.
            s = ivyConf == null ? s.replaceFirst("(\\s*/?>)$", " conf=\"" + newConf + "\"$1") : s.replace("\"" + ivyConf + "\"", "\"" + newConf + "\"");
            vars.put("finalIvyContent", ((String) vars.get("finalIvyContent")).replace(oldS, s));
            vars.put("modifs", (String) vars.get("modifs") + " * " + StringUtils.rightPad(component.getName(), 30) + " changing configuration" + "\n");
        }
    }

    /**
     * Maps a parent's revision to the revision used for inserted recursive dependencies: a
     * latest.* value is kept, and a concrete one gives latest.release or latest.milestone, e.g.
     * "2.1.0" gives latest.release and any revision containing M or RC gives latest.milestone.
     */
    private String _compatibleRevision(String ivyRevision)
    {
        if (ivyRevision.startsWith("latest."))
        {
            return ivyRevision;
        }
        
        if (!ivyRevision.contains("M") && !ivyRevision.contains("RC"))
        {
            // f it already was a release then keep the release
            return "latest.release"; 
        }
        // else f it was not a release, then put a milestone
        return "latest.milestone";
    }

    /**
     * Returns true for module site and otherwise passes the previous flag through unchanged, so
     * the result can only go from false to true.
     */
    private boolean _isASiteIvyFile(boolean isASiteIvyFile, String ivyModule)
    {
        if ("site".equals(ivyModule))
        {
            // handle module "site"
            return true;
        }
        return isASiteIvyFile;
    }

    private void _writeIvyFile(String ivyContent, String finalIvyContent, String modifs) throws IOException
    {
        // Content is compared as text, so only a real change triggers writing and printing the
        // summary.
        if (!ivyContent.equals(finalIvyContent))
        {
            // If modification has been done
            java.nio.file.Files.write(Paths.get(_ivyFile.getAbsolutePath()), finalIvyContent.getBytes(StandardCharsets.UTF_8));
            System.out.println("Modifications done:\n" + modifs);
        }
    }

    /**
     * Ensures migration-helper.ant sits next to the Ivy file, then either deletes
     * migration-helper.json when no version moved, or writes it and runs the migration-helper task
     * defined in the Daltalia Tools antlib.
     */
    private void _migration(Map<String, Map<String, String>> versionModifs) throws IOException
    {
        // Copying migration-helper.ant
        Path migrateAntFile = _ivyFile.getParentFile().toPath().resolve("migration-helper.ant");
        // An existing helper file is never overwritten.
        if (!Files.exists(migrateAntFile))
        {
            Files.copy(_daltaliaToolsLocation.toPath().resolve("dev/project/migration/migration-helper.ant"), migrateAntFile);
        }
        
        Path migrationDataFile = _ivyFile.getParentFile().toPath().resolve("migration-helper.json");
        if (!_worthVersionModif(versionModifs))
        {
            System.out.println("No migration required: removing '" + migrationDataFile.getFileName().toString() + "'");
            PathUtils.deleteFile(migrationDataFile);
        }
        else
        {
            // Write migration-helper.json
            Map<String, Object> jsonToExport = Map.of("date", ZonedDateTime.now().format(DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSSXXX")
                                                                                                        .withResolverStyle(ResolverStyle.STRICT)
                                                                                                        .withChronology(IsoChronology.INSTANCE)), 
                                                      "data", versionModifs);
            String json = _convertObjectToJson (jsonToExport);
            System.out.println("Migration may be required: result written in '" + migrationDataFile.getFileName().toString() + "'");
            Files.writeString(migrationDataFile, json);
            
            // The JSON data file is written before this task is created and executed.
            Task migrationHelperTask = getProject().createTask("antlib:org.daltalia.tools:migration-helper");
            migrationHelperTask.execute();
        }

    }

    /**
     * Returns true as soon as one component's from and to differ; StringUtils.equals treats null
     * as equal only to null, so an entry from null to a branch name, e.g. from null to "X", counts
     * as a change, while from "2.1.0" to "2.1.0" does not.
     */
    private boolean _worthVersionModif(Map<String, Map<String, String>> versionModifs)
    {
        // Tells if a migration is required
        for (Map<String, String> map : versionModifs.values())
        {
            if (!StringUtils.equals(map.get("from"), map.get("to")))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Translates a rev value into the status given to the recursive dependency lookup:
     * latest.snapshot gives nightly, latest.integration gives dev, and any other value, concrete
     * versions included, gives milestone.
     */
    private String _revisionToStatus(String ivyRevision)
    {
        String status;
        switch (ivyRevision) 
        {
            case "latest.snapshot":
                status = "nightly";
                break;
            case "latest.integration":
                status = "dev";
                break;
            default:
                status = "milestone";
                break;
        }
        return status;
    }

    /**
     * Moves a tag to newBranch, pins it to the last milestone or release on that branch unless its
     * rev is latest.integration or latest.snapshot, and stores the from and to values for
     * migration.
     */
    private Triple<String, String, String> _adaptBranchAndRevision (String ivyContent, String s, String modifs, Component component, String ivyOrg, String ivyModule, String ivyBranch, String ivyRevision, String newBranch, Map<String, Map<String, String>> versionModifs) throws IOException, ParseException
    {
        String finalIvyContent = ivyContent;
        String finalModifs = modifs;
        String finalS = s;
        
        String newVersion = null;
        // A concrete revision is itself the old version; a latest.* value has none and is looked
        // up further down.
        String oldVersion = !ivyRevision.startsWith("latest.") ? ivyRevision : null;
        
        if (!StringUtils.equals(newBranch, ivyBranch))
        {
            String oldS = finalS;
            finalS = oldS.replace("\"" + ivyBranch + "\"", "\"" + newBranch + "\"");
            finalIvyContent = finalIvyContent.replace(oldS, finalS);
            finalModifs = finalModifs + " * " + StringUtils.rightPad(component.getName(), 30) + " branch: " + ivyBranch + " => " + newBranch + "\n";
        }
        
        // For example, branch X and rev latest.release become the last published version on X, so
        // latest.release and latest.milestone are turned into a fixed revision.
        if (!StringUtils.equals(ivyRevision, "latest.integration") && !StringUtils.equals(ivyRevision, "latest.snapshot"))
        {
            // Special ones are kept but others are forced to the latest milestone or release
            newVersion = _getLastRevision(Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, newBranch, false));
            if (newVersion == null)
            {
                throw new IllegalStateException("No revision existing for " + component.getName() + "/" + newBranch + " in milestone or release");
            }
        }
        
        // With no concrete old revision, the old version is taken as the last release of the
        // branch listed after ivyBranch in the component's branch order; it stays null if
        // ivyBranch is last or not listed.
        if (oldVersion == null)
        {
            // Try to get the revision of the preceding branch
            String precedingBranch = _getPrecedingBranch(component, ivyBranch);
            if (precedingBranch != null)
            {
                oldVersion = _getLastRevision(Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, precedingBranch, true));
            }
        }
        
        // newVersion is null for integration and snapshot revisions, which are left as they are.
        if (newVersion != null && !StringUtils.equals(newVersion, ivyRevision))
        {
            finalModifs = finalModifs + " * " + StringUtils.rightPad(component.getName(), 30) + " revision: " + ivyRevision + " => " + newVersion + "\n";
            String oldS = finalS;
            finalS = oldS.replace("\"" + ivyRevision + "\"", "\"" + newVersion + "\"");
            finalIvyContent = finalIvyContent.replace(oldS, finalS);
        }
        
        Map<String, String> m = new HashMap<>();
        m.put("from", oldVersion);
        // For latest.integration and latest.snapshot the recorded target is the branch name, so
        // from and to usually differ and _worthVersionModif then reports a migration.
        m.put("to", newVersion == null ? newBranch : newVersion); // not a version change but a branch change 
        // A component seen twice overwrites its earlier entry.
        versionModifs.put(component.getName(), m);
        
        return Triple.of(finalIvyContent, finalS, finalModifs);
    }

    /**
     * Reports a branch as being in milestone when it has no published milestone or release at all,
     * or when the last one in the returned list has a non-blank qualifier.
     */
    private Boolean _isBranchInMilestone(String ivyOrg, String ivyModule, String kernelBranch) throws IOException, ParseException
    {
        List<Revision> existingIvyVersions = Utils.getExistingIvyVersions(getProject(), ivyOrg, ivyModule, kernelBranch, false);
        return existingIvyVersions.size() == 0 || StringUtils.isNotBlank(existingIvyVersions.get(existingIvyVersions.size() - 1).getQualifier());
    }

    /**
     * Takes the last element of the list in the order returned by Utils.getExistingIvyVersions and
     * appends its qualifier directly to its revision; an empty list gives null, which callers
     * treat as no version.
     */
    private String _getLastRevision (List<Revision> revision)
    {
        if (revision.size() == 0)
        {
            return null;
        }
        
        Revision r = revision.get(revision.size() - 1);
        return r.getRevision() + r.getQualifier();
    }
    
    /**
     * Returns the name of the branch that comes right after ivyBranch in component.getBranches(),
     * e.g. with branches A, B, C and ivyBranch B it returns C; it returns null if ivyBranch is
     * last, absent or null.
     */
    private String _getPrecedingBranch (Component component, String ivyBranch)
    {
        // Returns the preceding branch, if any.
        boolean nextBranchWillBeTheRightOne = false;
        for (Branch branch : component.getBranches())
        {
            if (nextBranchWillBeTheRightOne)
            {
                return branch.getName();
            }
            
            if (StringUtils.equals(branch.getName(), ivyBranch))
            {
                nextBranchWillBeTheRightOne = true;
            }
        }
        
        return null;
    }

    /**
     * Updates the master branch of the tools checkout through Utils.updateRepository, then loads
     * the component definitions from it.
     */
    private Components _getUpdatedCompontents() throws Exception
    {
        log("Pulling Daltalia Tools..");
        try (Git tools = Git.open(_daltaliaToolsLocation))
        {
            Utils.updateRepository(tools, "master", null, null, true, getProject());
        }
        
        return Utils.getDaltaliaComponents(_daltaliaToolsLocation);
    }

    /**
     * Gives the conf mapping for a dependency on the given branch; for a branch that is not a GIT
     * branch the compile dependencies also pull runtime-except-daltalia-dependencies and runtime
     * dependencies use that configuration instead of runtime_dependencies.
     */
    private String _getConf(Branch branchFound)
    {
        String newConf = branchFound.isGITBranch() 
                ? "web_compile_dependencies->compile_dependencies;web_runtime_dependencies->runtime_dependencies;web_compile,web_runtime->runtime"
                : "web_compile_dependencies->compile_dependencies,runtime-except-daltalia-dependencies;web_runtime_dependencies->runtime-except-daltalia-dependencies;web_compile,web_runtime->runtime";
        return newConf;
    }

    /**
     * Inserts, as new dependency tags, the recursive dependencies that are not declared, then
     * handles each inserted tag like a declared one so its branch and revision get resolved.
     */
    private void _addMissingDependencies(List<ComponentAndBranch> dependencies, List<Pair<ComponentAndBranch, String>> additionnalDependencies, Components components, 
             Map<String, Object> vars, Map<String, Map<String, String>> versionModifs) throws Exception
    {
        String finalIvyContent = (String) vars.get("finalIvyContent");
        String modifs = (String)  vars.get("modifs");
        
        // Components already declared are dropped by name, whatever branch or revision they carry.
        additionnalDependencies.removeIf(item -> _contains(dependencies, item.getLeft()));
        List<Pair<ComponentAndBranch, String>> uniqueAdditionnalDependencies = new ArrayList<>();
        for (Pair<ComponentAndBranch, String> additionnalDependency : additionnalDependencies)
        {
            // Kernel-type components are never added, and of several entries for the same
            // component name only the first one collected is kept.
            if (!"kernel".equals(additionnalDependency.getLeft().getComponent().getType()) && !_containsPair(uniqueAdditionnalDependencies, additionnalDependency.getLeft()))
            {
                uniqueAdditionnalDependencies.add(additionnalDependency);
            }
        }
        
        if (!uniqueAdditionnalDependencies.isEmpty())
        {
            List<String> toRefactor = new ArrayList<>();
            // All inserted tags share one comment header and one block, built here as text.
            String content = "<!-- Automatically added recursive dependencies -->\n";
            for (Pair<ComponentAndBranch, String> additionnalDependency : uniqueAdditionnalDependencies)
            {
                String dependencyTag = "<dependency org=\"" + additionnalDependency.getLeft().getComponent().getIvyOrganization() + "\" name=\"" + additionnalDependency.getLeft().getComponent().getIvyModule() + "\" branch=\"" + additionnalDependency.getLeft().getBranch().getName() 
                + "\" rev=\"" + additionnalDependency.getRight() + "\" conf=\"" + _getConf(additionnalDependency.getLeft().getBranch()) + "\"/>";
                
                content += "    " + dependencyTag + "\n";
                toRefactor.add(dependencyTag);
                
                modifs += " * Adding recursive dependency " + additionnalDependency.getLeft() + "/" + additionnalDependency.getRight() + "\n";
            }
            
            content += "\n    ";
            
            // The block goes right before the last dependency tag in the current content; this
            // block is only reached after at least one dependency was handled, so such a tag
            // exists.
            int i = finalIvyContent.lastIndexOf("<dependency");
            
            finalIvyContent = finalIvyContent.substring(0, i) + content + finalIvyContent.substring(i);
            
            // vars must hold the new content before the loop below, because _handleDependency
            // replaces tag text inside vars["finalIvyContent"].
            vars.put("modifs", modifs);
            vars.put("finalIvyContent", finalIvyContent);
            
            for (String t : toRefactor)
            {
                // Each generated string is a complete tag, so matches() succeeds and fills the
                // groups needed next.
                Matcher matcher = __DEPENDENCY_PARSE.matcher(t);
                matcher.matches();
                
                String s = matcher.group(0);
                
                Map<String, String> attributes = _getAttributes(matcher.group(1));
                String ivyOrg = attributes.get("org");
                String ivyModule = attributes.get("name");
                String ivyRevision = attributes.get("rev");
                String ivyBranch = attributes.get("branch");
                String ivyConf = attributes.get("conf");

                _handleDependency(ivyOrg, ivyModule, ivyRevision, ivyBranch, ivyConf, components, vars, s, versionModifs, additionnalDependencies, dependencies);
            }
        }
    }

    /**
     * Compares by component name only, so two entries for the same component on different branches
     * count as one.
     */
    private boolean _containsPair(List<Pair<ComponentAndBranch, String>> uniqueAdditionnalDependencies, ComponentAndBranch left)
    {
        for (Pair<ComponentAndBranch, String> p : uniqueAdditionnalDependencies)
        {
            ComponentAndBranch cb = p.getLeft();
            if (cb.getComponent().getName().equals(left.getComponent().getName()))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Same name-only comparison as _containsPair, applied to the list of declared dependencies.
     */
    private boolean _contains(List<ComponentAndBranch> dependencies, ComponentAndBranch left)
    {
        for (ComponentAndBranch cb : dependencies)
        {
            if (cb.getComponent().getName().equals(left.getComponent().getName()))
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Builds a map from every name="value" pair in the text; a repeated attribute name keeps its
     * last value, and an absent attribute later reads as null.
     */
    private Map<String, String> _getAttributes(String attributesString)
    {
        Map<String, String> attributes = new HashMap<>();
        
        // Parse attributes
        Matcher attributeMatcher = __ATTRIBUTE_PARSE.matcher(attributesString);
        while (attributeMatcher.find()) 
        {
            String name = attributeMatcher.group(1);
            String value = attributeMatcher.group(2);
            attributes.put(name, value);
        }
        
        return attributes;
    }
    
    /**
     * Replaces everything from the first configurations start tag through the last end tag with
     * the site or CMS block; all other text is kept, and a file missing either tag makes the task
     * fail.
     */
    private static String _changeConfigurationPart(String existingIvyContent, boolean isSite) 
    {
        if (existingIvyContent.contains(__CONFIGURATIONS_START) && existingIvyContent.contains(__CONFIGURATIONS_END)) 
        {
            String before = StringUtils.substringBefore(existingIvyContent, __CONFIGURATIONS_START);
            String after = StringUtils.substringAfterLast(existingIvyContent, __CONFIGURATIONS_END);
            return before + (isSite ? _getSiteConfigurations() : _getCMSConfigurations()) + after;
        } 
        else 
        {
            throw new BuildException("No <configurations>..</configurations> string in the file ivy file.");
        }
    }

    /**
     * Block used for non-site files; the two-space indent before the end tag matches the text kept
     * after it.
     */
    private static String _getCMSConfigurations()
    {
        return "<configurations>\n" + 
                "    <conf name=\"runtime\" extends=\"web_runtime\" visibility=\"private\"/>\n" + 
                "    <conf name=\"compile\" extends=\"web_compile\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_runtime\" extends=\"web_runtime_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_runtime_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_compile\" extends=\"web_compile_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_compile_dependencies\" visibility=\"private\"/>\n" + 
                "  </configurations>";
    }

    /**
     * Same layout as the CMS block, but the top configurations are named site and site_compile
     * instead of runtime and compile.
     */
    private static String _getSiteConfigurations()
    {
        return "<configurations>\n" + 
                "    <conf name=\"site\" extends=\"web_runtime\" visibility=\"private\"/>\n" + 
                "    <conf name=\"site_compile\" extends=\"web_compile\" visibility=\"private\"/>\n" +
                "    <conf name=\"web_runtime\" extends=\"web_runtime_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_runtime_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_compile\" extends=\"web_compile_dependencies\" visibility=\"private\"/>\n" + 
                "    <conf name=\"web_compile_dependencies\" visibility=\"private\"/>\n" + 
                "  </configurations>";
    }
    
    /**
     * Serializes the value with Jackson, indenting both objects and arrays by four spaces with
     * line-feed endings; the LinkedHashMap keeps components in the order they were handled, and
     * any IOException is rethrown as IllegalArgumentException.
     */
    private String _convertObjectToJson(Object parameters)
    {
        try
        {
            StringWriter w = new StringWriter();
            
            JsonGenerator jsonGenerator = new JsonFactory().createGenerator(w);
            ObjectMapper mapper = new ObjectMapper();
            DefaultPrettyPrinter.Indenter indenter = new DefaultIndenter("    ", DefaultIndenter.SYS_LF);
            DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
            printer.indentObjectsWith(indenter);
            printer.indentArraysWith(indenter);
            mapper.writer(printer).writeValue(jsonGenerator, parameters);
            
            return w.toString();
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException("The object can not be converted to json string", e);
        }
    }
}
