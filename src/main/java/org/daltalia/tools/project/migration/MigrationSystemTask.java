/*
 * Ant task that finds and runs migration scripts after component version changes. In interactive
 * mode, execute reads the version changes from migration-helper.json and updates the tools
 * checkout. _addMissingKernel widens the changes to the kernel components they depend on.
 * _getMatchingMigrations downloads and parses each branch's script through _getMigration and
 * _antFileAsStringToProject. _openFrame then shows downgrades as alerts, blocks until the user
 * closes a Swing selection frame, and runs the chosen targets. In test mode, one named target is
 * run from every local script that has it; isCommitOnlyAboutMigration is a static helper
 * independent of both flows.
 */
package org.daltalia.tools.project.migration;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.JOptionPane;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Dependency;
import org.daltalia.tools.Utils;
import org.daltalia.tools.merge.MergeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.BuildLogger;
import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.Target;
import org.apache.tools.ant.Task;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffEntry.ChangeType;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Ant calls setTestSpecificTarget for the testSpecificTarget attribute before execute. The static
 * fields below are shared by every instance in the JVM.
 */
public class MigrationSystemTask extends Task
{

    /**
     * Matches a repository clone URL of one fixed host. It captures the host prefix (group 1), the
     * project key (group 2) and the repository name without .git (group 3), which _getMigration
     * rearranges into a raw-file URL.
     */
    private static final Pattern _URL_PATTERN = Pattern.compile("^(https://code.vendor.example)/scm/([^/]+)/([^/]+).git$");

    /**
     * Connection and socket timeouts are both 20000 ms, so a stalled server fails a fetch after
     * about 20 seconds instead of hanging the build.
     */
    private static final RequestConfig _REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(20000).build();

    /**
     * Monitor shared by the waiting thread in _openFrame and the frame's closing listener; both
     * read or change the frame's visibility only while holding it, so the wait loop cannot miss
     * the notify.
     */
    private static Object _lock = new Object();

    /**
     * Static, so only one frame is tracked at a time; each _openFrame call replaces it.
     */
    private static MigrationFrame _migrationFrame;

    /**
     * Target names the user selected, in the order the frame reported them; cleared at the start
     * of each execute so earlier selections are not rerun.
     */
    private static List<String> _targets = new ArrayList<String>();

    /**
     * Only Ant targets whose name starts with this prefix count as migrations, and the rest of the
     * name is read as a version, e.g. migrate-to-3.11.0 gives 3.11.0.
     */
    private static final String MIGRATION_TARGET_PREFIX = "migrate-to-";

    /**
     * When non-blank, execute switches to test mode and runs only this target; null or blank
     * selects the interactive flow.
     */
    private String _testSpecificTarget;

    /**
     * Set the name of a target to execute, in test mode
     * @param testSpecificTarget The name of a target to execute, in test mode.
     */
    public void setTestSpecificTarget(String testSpecificTarget)
    {
        // Trimmed so that spaces around the attribute value still let the exact Hashtable key
        // lookup in execute succeed.
        _testSpecificTarget = testSpecificTarget.trim();
    }

    /**
     * Any failure, including the case where test mode finds no target, ends up as a
     * BuildException, so Ant marks the task failed.
     */
    @Override
    public void execute() throws BuildException
    {
        try
        {
            getProject().log("Starting migration helper");
            _targets.clear();

            if (StringUtils.isBlank(_testSpecificTarget))
            {
                // The file where all upgrades are gathered
                // It contains a json object formated as follow:

                // {
                // "data": {
                //     "dependencyName": {            // The name of a dependency that needs to be updated
                //         "from": "3.10.2-SNAPSHOT", // The version before the upgrade
                //         "to": "3.11.0-SNAPSHOT"    // The version after the upgrade
                //     },
                //     "..."
                // }
                

                // Read the file
                Map<String, Object> upgrades = _readUpgrades();

                if (upgrades == null)
                {
                    // There is no file, there nothing to do
                    getProject().log("No 'migration-helper.json' found. Nothing to do.");
                    return;
                }

                // The data object is cast unchecked to name -> {from, to}. Jackson builds nested
                // objects as LinkedHashMaps, so file order is kept, and _addMissingKernel later
                // adds entries to this same map.
                Map<String, Map<String, String>> upgradesData = (Map<String, Map<String, String>>) upgrades.get("data");

                // Get the up-to-date components
                Components components = _getUpdatedCompontents(true);

                //-------------------------------------------------------------------------
                // Updating the kernel dep if missing
                _addMissingKernel(components, upgradesData);
                //-------------------------------------------------------------------------

                //-------------------------------------------------------------------------
                // Keep only migrations of the upgraded components
                Map<String, Map<String, Project>> existingMatchingMigrations = _getMatchingMigrations(components, upgradesData);

                // From Ant file to target list, then let the user choose the targets to run
                _openFrame(components, existingMatchingMigrations, upgradesData);
            }
            else
            {
                // Counts the scripts, across all components and branches, in which the target was
                // found and run; zero means the name matched nothing.
                int count = 0;

                // false: test mode uses the local tools checkout as it is, without pulling.
                Components components = _getUpdatedCompontents(false);
                for (Component component : components.getComponents())
                {
                    for (org.daltalia.tools.Branch branch : component.getBranches())
                    {
                        // true reads the script from the component's local working copy; null
                        // means that branch has no migration file there.
                        String projectString = _getMigration(component, branch, true);
                        if (projectString != null)
                        {
                            Project migration = _antFileAsStringToProject(projectString);

                            Hashtable<String, Target> targets = migration.getTargets();
                            if (targets.containsKey(_testSpecificTarget))
                            {
                                count++;
                                // Each matching target runs right away, in component then branch
                                // order, before the next script is parsed.
                                migration.executeTarget(_testSpecificTarget);
                            }
                        }
                    }
                }
                
                if (count == 0)
                {
                    throw new IllegalArgumentException("Cannot find any target called " + _testSpecificTarget);
                }
            }
        }
        catch (Throwable e)
        {
            // The stack trace is printed before wrapping so the full cause is visible on the
            // console.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }


    /**
     * Builds branch -> migration version -> dependency names for each component, in the order of
     * components.getComponents(). The result is split into forward migrations (left) and
     * migrations to revert (right); a component with nothing on a side is left out of that side.
     */
    private Pair<Map<String, Map<String, Map<String, List<String>>>>, Map<String, Map<String, Map<String, List<String>>>>> _convertComponentProjecToTargets(Components components, Map<String, Map<String, Project>> existingMatchingMigrations, Map<String, Map<String, String>> upgradesData)
    {
        Map<String, Map<String, Map<String, List<String>>>> results = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, List<String>>>> alerts = new LinkedHashMap<>();
        for (Component component : components.getComponents())
        {
            if (existingMatchingMigrations.containsKey(component.getName()))
            {
                Map<String, Project> v = existingMatchingMigrations.get(component.getName());
                // upgradesData has an entry for every key of existingMatchingMigrations, because
                // _getMatchingMigrations only creates keys from upgrade entries.
                Pair<Map<String, Map<String, List<String>>>, Map<String, Map<String, List<String>>>> branch = _convertBranchToTargets(v, upgradesData.get(component.getName()));

                if (branch.getLeft().size() > 0)
                {
                    results.put(component.getName(), branch.getLeft());
                }
                
                if (branch.getRight().size() > 0)
                {
                    alerts.put(component.getName(), branch.getRight());
                }
            }
        }

        return Pair.of(results, alerts);
    }

    /**
     * Sorts one component's branch scripts by direction, keeping the branch order of the
     * LinkedHashMap. A branch whose script yields at least one target goes to alerts when the
     * version went down and to results otherwise.
     */
    private Pair<Map<String, Map<String, List<String>>>, Map<String, Map<String, List<String>>>> _convertBranchToTargets(Map<String, Project> existingMatchingMigrations, Map<String, String> upgradesData)
    {
        Map<String, Map<String, List<String>>> results = new LinkedHashMap<>();
        Map<String, Map<String, List<String>>> alerts = new LinkedHashMap<>();

        for (Entry<String, Project> branch : existingMatchingMigrations.entrySet())
        {
            Pair<Boolean, Map<String, List<String>>> projects = _convertProjecToTargets(branch.getValue(), upgradesData.get("from"), upgradesData.get("to"));
            if (projects.getRight().size() > 0)
            {
                (projects.getLeft() ? alerts : results).put(branch.getKey(), projects.getRight());
            }
        }

        return Pair.of(results, alerts);
    }

    /**
     * Returns whether the change is a downgrade, together with p's matching migration versions,
     * each mapped to the names in its migrate-to- target's depends list.
     */
    private Pair<Boolean, Map<String, List<String>>> _convertProjecToTargets(Project p, String fromVersion, String toVersion)
    {
        VersionComparator vc = new VersionComparator();

        // A missing from, or a positive compare(from, to), is taken as an upgrade and anything
        // else as a downgrade. An upgrade's window excludes fromVersion and includes toVersion. A
        // downgrade's window excludes toVersion and includes fromVersion, covering the applied
        // migrations it leaves behind.
        boolean reversed;
        String minVersion;
        String maxVersion;

        // A component the project did not have yet comes from no version: every migration up to toVersion
        if (fromVersion == null || vc.compare(fromVersion, toVersion) > 0)
        {
            reversed = false;
            minVersion = fromVersion;
            maxVersion = toVersion;
        }
        else
        {
            reversed = true;
            minVersion = toVersion;
            maxVersion = fromVersion;
        }

        // Only the target names are filtered below; the Target is looked up again by its full name
        // to read its depends list.
        Hashtable<String, Target> targets = p.getTargets();
        // Keys stay unique after stripping the shared prefix, so the merge function never runs,
        // and the LinkedHashMap keeps the sorted order. Example: with from 3.10.2 and to 3.11.0,
        // migrate-to-3.10.2 is dropped and migrate-to-3.11.0 is kept.
        return Pair.of(reversed, targets
                .keySet().stream()
                // name is a migration target
                .filter(t -> t.startsWith(MIGRATION_TARGET_PREFIX))
                // value is the corresponding migration name
                .map(t -> t.substring(MIGRATION_TARGET_PREFIX.length()))
                // value is between from and to
                .filter(t -> ((minVersion == null || vc.compare(t, minVersion) < 0) && vc.compare(maxVersion, t) <= 0))
                // sort targets by version: the oldest first for an upgrade, the newest first for the migrations to revert
                .sorted(new VersionComparator(!reversed))
                // get the list of dep to the migration target
                .map(t -> Pair.of(t, Collections.list(targets.get(MIGRATION_TARGET_PREFIX + t).getDependencies())))
                // Collect as a Map
                .collect(Collectors.toMap(Pair::getLeft, Pair::getRight, (x, y) -> y, LinkedHashMap::new))
        );
    }

    /**
     * Shows alerts for downgrades first. If forward migrations exist, it blocks the build thread
     * until the user closes the selection frame, then runs each selected target in the order
     * chosen.
     */
    private void _openFrame(Components components, Map<String, Map<String, Project>> existingMatchingMigrations, Map<String, Map<String, String>> upgradesData) throws InterruptedException
    {
        //-------------------------------------------------------------------------
        // transform migration into migration targets

        // NOTE: reversed migrations are returned as errors
        Pair<Map<String, Map<String, Map<String, List<String>>>>, Map<String, Map<String, Map<String, List<String>>>>> existingMatchingMigrationsAsTargetsOrErrors = _convertComponentProjecToTargets(components, existingMatchingMigrations, upgradesData);
        Map<String, Map<String, Map<String, List<String>>>> existingMatchingMigrationsAsTargets = existingMatchingMigrationsAsTargetsOrErrors.getLeft();
        Map<String, Map<String, Map<String, List<String>>>> existingMatchingErrorsAsTargets = existingMatchingMigrationsAsTargetsOrErrors.getRight();

        // showMessageDialog is modal, so the user dismisses the revert list before the selection
        // frame can open.
        if (existingMatchingErrorsAsTargets.size() > 0)
        {
            _displayErrors(existingMatchingErrorsAsTargets);
        }

        if (existingMatchingMigrationsAsTargets.size() == 0)
        {
            // Nothing to do... no need to do something
            getProject().log("Nothing to do. Ending");
            return;
        }
        
        
        _migrationFrame = new MigrationFrame();
        // The frame only receives forward migrations and calls back with selected target names,
        // which are appended to the static _targets.
        _migrationFrame._init(existingMatchingMigrationsAsTargets, l ->
        {
            _targets.addAll(l);
        });
        _migrationFrame.setVisible(true);

        // Wait for the frame closing
        Thread t = new Thread()
        {
            // Loops instead of waiting once, so a spurious wakeup cannot end the wait while the
            // frame is still shown; if the frame is already hidden, the loop is skipped.
            public void run()
            {

                synchronized (_lock)
                {
                    while (_migrationFrame.isVisible())
                    {
                        try
                        {
                            // wait releases _lock, which lets the closing listener enter its
                            // synchronized block and notify.
                            _lock.wait();
                        }
                        catch (InterruptedException e)
                        {
                            // An interrupt is only printed; the loop keeps waiting while the frame
                            // stays visible.
                            e.printStackTrace();
                        }
                    }
                }
            }
        };
        t.start();

        // Closing the window hides the frame and notifies under the same lock, which is what lets
        // the waiting thread finish and t.join return.
        _migrationFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent arg0)
            {
                synchronized (_lock)
                {
                    _migrationFrame.setVisible(false);
                    _lock.notify();

                }
            }
        });

        // Blocks the Ant thread while the Swing event thread keeps running the frame; the targets
        // below run only after it closes.
        t.join();

        //-------------------------------------------------------------------------
        // Executing choosen targets in the order of the tool
        getProject().log("Applying selected targets " + _targets.toString());
        for (String targetName : _targets)
        {
            getProject().log(".");
            getProject().log("------------------------------------------------------------------------");
            // rightPad gives the banner a fixed width for names up to 51 characters; longer names
            // are kept whole, not cut.
            getProject().log("--- Executing: \"" + StringUtils.rightPad(targetName, 51) + "\" ---");
            getProject().log("------------------------------------------------------------------------");
            getProject().log(".");

            // Selected names carry '#'-separated fields. The first two are the component and
            // branch keys into existingMatchingMigrations, the fourth is the Ant target, and the
            // third is not used here. StringUtils.split drops empty fields, so an empty field
            // would shift these indexes.
            String[] targetInfos = StringUtils.split(targetName, "#");
            Project projectOwningTarget = existingMatchingMigrations.get(targetInfos[0]).get(targetInfos[1]);
            // Runs the target in the sub-project parsed earlier, so Ant first runs the targets it
            // depends on.
            projectOwningTarget.executeTarget(targetInfos[3]);
        }
    }

    /**
     * Builds a text that lists, for each component, its branches and, under each branch, the
     * dependency names of every migration target to revert. It shows the text in a modal dialog
     * with no parent window; the migration versions keying the innermost map are not printed.
     */
    private void _displayErrors(Map<String, Map<String, Map<String, List<String>>>> existingMatchingErrorsAsTargets)
    {
        getProject().log("Some versions have decreased with associated migrations to revert");

        // TODO i18n
        StringBuffer sb = new StringBuffer("Some versions have decreased. Please consider reversing the following migrations :\n");
        
        for (Entry<String, Map<String, Map<String, List<String>>>> entry : existingMatchingErrorsAsTargets.entrySet())
        {
            sb.append(entry.getKey());
            sb.append("\n");

            for (Entry<String, Map<String, List<String>>> entry2: entry.getValue().entrySet())
            {
                sb.append("    ");
                sb.append(entry2.getKey());
                sb.append("\n");
                for (Entry<String, List<String>> entry3: entry2.getValue().entrySet())
                {
                    for (String s : entry3.getValue())
                    {
                        sb.append("        ");
                        sb.append(s);
                        sb.append("\n");
                    }
                }
            }
        }
        JOptionPane.showMessageDialog(null, sb.toString());
    }

    /**
     * Adds to upgrades the kernel components that the listed components pull in, giving each the
     * same from/to entry so their migrations are searched too. If kernel entries are listed, their
     * 'to' versions must share one branch, whose dependencies are gathered. If none are listed,
     * the kernel is found through the first entry's dependency chain.
     */
    private void _addMissingKernel(Components components, Map<String, Map<String, String>> upgrades)
    {
            // New entries are collected separately and merged at the end, because putting into
            // upgrades while iterating its entrySet would throw ConcurrentModificationException.
            Map<String, Map<String, String>> newUpgrades = new HashMap<>();
            String kernelBranch = null;
            for (Entry<String, Map<String, String>> entry : upgrades.entrySet())
            {
                Component component = components.getComponentByName(entry.getKey());
                if ("kernel".equals(component.getType()))
                {
                    // Branch name is the 'to' version without its last dotted part plus .x, e.g.
                    // 3.11.0-SNAPSHOT gives 3.11.x.
                    String branchName = StringUtils.substringBeforeLast(entry.getValue().get("to"), ".") + ".x";
    
                    if (kernelBranch == null)
                    {
                        kernelBranch = branchName;
                    }
                    else if (!kernelBranch.equals(branchName))
                    {
                        // Every kernel entry must target one branch; a 3.11.x entry next to a
                        // 3.10.x one stops the run.
                        throw new IllegalStateException("Panic! Some kernel components are " + branchName + " and others are " + kernelBranch);
                    }
                    
                    Set<String> dep = _getKernelDependencies(components, component, component.getBranchByName(branchName));
                    for (String d : dep)
                    {
                        // Entries already in the file keep their own versions; only missing
                        // dependencies are added, all sharing this entry's map instance.
                        if (!upgrades.containsKey(d))
                        {
                            newUpgrades.put(d, entry.getValue());
                        }
                    }
                }
            }
            
            // No kernel was listed, so the search starts from the first entry in file order. An
            // empty data object makes next() throw NoSuchElementException, which execute turns
            // into a BuildException.
            if (kernelBranch == null)
            {
                // Let's try to find kernel deps;
                Entry<String, Map<String, String>> first = upgrades.entrySet().iterator().next();
                Pair<String, Map<String, String>> kernel = _seekKernel(components, Pair.of(first.getKey(), first.getValue()));
    
                // Adding the found one
                newUpgrades.put(kernel.getKey(), kernel.getValue());

                
                // Calculating the dependencies 
                Component component = components.getComponentByName(kernel.getKey());
                // The kernel's branch comes from the 'to' version that _seekKernel carried down
                // the chain.
                String branchName = StringUtils.substringBeforeLast(kernel.getValue().get("to"), ".") + ".x";
                
                Set<String> dep = _getKernelDependencies(components, component, component.getBranchByName(branchName));
                for (String d : dep)
                {
                    if (!upgrades.containsKey(d))
                    {
                        newUpgrades.put(d, kernel.getValue());
                    }
                }
            }


            // Adding the new upgrades
            upgrades.putAll(newUpgrades);
    }

    /**
     * Follows the first dependency of the component's branches until it reaches a component of
     * type kernel, then returns that name with the versions carried along. The from and to
     * branches must list the same first dependency, otherwise an IllegalStateException is thrown.
     */
    private Pair<String, Map<String, String>> _seekKernel(Components components, Pair<String, Map<String, String>> dependency)
    {
        Component component = components.getComponentByName(dependency.getKey());

        if ("kernel".equals(component.getType()))
        {
            // The component is a kernel, the dependency is the kernel
            return Pair.of(component.getName(), dependency.getValue());
        }

        // seek between from and to

        Branch fromBranch = component.getBranchByName(StringUtils.substringBeforeLast(dependency.getValue().get("from"), ".") + ".x");
        // Example: from 4.2.1 and to 4.3.0 read branches 4.2.x and 4.3.x; get(0) below needs each
        // branch to list at least one dependency.
        Branch toBranch = component.getBranchByName(StringUtils.substringBeforeLast(dependency.getValue().get("to"), ".") + ".x");

        Dependency firstFromDependency = fromBranch.getDependencies().get(0);
        Dependency firstToDependency = toBranch.getDependencies().get(0);
        
        if (!firstFromDependency.getName().equals(firstToDependency.getName()))
        {
            throw new IllegalStateException("Could not found direct nor indirect kernel branch");
        }


        Dependency d = firstFromDependency;
        // The next step takes the shared dependency's own from and to when set, falling back to
        // the caller's versions. Map.of builds an immutable map and throws on a null value.
        return _seekKernel(components, Pair.of(d.getName(), Map.of("from", StringUtils.defaultString(d.getFrom(), dependency.getValue().get("from")), "to", StringUtils.defaultString(d.getTo(), dependency.getValue().get("to")))));
    }

    /**
     * Collects, depth first in insertion order, everything a kernel component depends on at the
     * given branch, plus their dependencies on a branch of the same name. A non-kernel component
     * yields an empty set and a self-dependency is skipped. There is no visited set, so the graph
     * must have no other cycle.
     */
    private Set<String> _getKernelDependencies(Components components, Component component, Branch branch)
    {
        Set<String> kernelDependencies = new LinkedHashSet<>();
        
        for (Dependency dependency : branch.getDependencies())
        {
            if ("kernel".equals(component.getType()) && !StringUtils.equals(component.getName(), dependency.getName()))
            {
                kernelDependencies.add(dependency.getName());
                
                // Gather kernels deps depency to this dependency
                Component dependencyComponent = components.getComponentByName(dependency.getName());
                kernelDependencies.addAll(_getKernelDependencies(components, dependencyComponent, dependencyComponent.getBranchByName(branch.getName())));
            }
        }

        return kernelDependencies;
    }

    /**
     * Maps each upgraded component to branch -> parsed migration project. Every branch from the
     * 'from' branch to the 'to' branch inclusive is covered, when it has a script on the server.
     */
    private Map<String, Map<String, Project>> _getMatchingMigrations(Components components, Map<String, Map<String, String>> upgradesData) throws IOException
    {
        Map<String, Map<String, Project>> migrations = new HashMap<>();

        VersionComparator vc = new VersionComparator();
        for (Entry<String, Map<String, String>> upgrade : upgradesData.entrySet())
        {
            Component component = components.getComponentByName(upgrade.getKey());
            List<Branch> branches = component.getBranches();
            
            String fromVersion = upgrade.getValue().get("from");
            // A missing 'from' starts at the last listed branch and a missing 'to' ends at the
            // first, so a new component covers its whole branch list.
            String fromBranch = (fromVersion == null) ? branches.get(branches.size() - 1).getName() : component.getBranchByName(StringUtils.substringBeforeLast(fromVersion, ".") + ".x").getName();

            String toVersion = upgrade.getValue().get("to");
            String toBranch = (toVersion == null) ? branches.get(0).getName() : component.getBranchByName(StringUtils.substringBeforeLast(toVersion, ".") + ".x").getName();

            if (fromVersion == null || vc.compare(fromVersion, toVersion) > 0)
            {
                // upgrade: walk the branches from the oldest one, the order in which their migrations apply
                branches = new ArrayList<>(branches);
                // Reversing a copy leaves the component's own branch list untouched.
                Collections.reverse(branches);
            }
            
            // Branches before fromBranch are skipped; collection starts there and stops after
            // toBranch, so both ends are included. Example: walking 3.9.x, 3.10.x, 3.11.x from
            // 3.9.4 to 3.11.0 collects all three.
            boolean betweenFromAndTo = false;
            
            for (Branch branch : branches)
            {
                if (branch.getName() == fromBranch)
                {
                    betweenFromAndTo = true;
                }
                
                if (betweenFromAndTo)
                {
                    // A branch with no script on the server simply adds no entry.
                    String projectString = _getMigration(component, branch, false);
                    if (projectString != null)
                    {
                        Project migration = _antFileAsStringToProject(projectString);
                        // The per-component LinkedHashMap keeps the walk order, which later fixes
                        // the branch order in the frame and the alerts.
                        migrations.computeIfAbsent(component.getName(), n-> new LinkedHashMap<String, Project>()).put(branch.getName(), migration);
                    }
                }
                
                if (branch.getName() == toBranch)
                {
                    break;
                }
            }
        }

        return migrations;
    }
    
    /**
     * Parses Ant XML text into a new sub-project of the running build. It shares the base
     * directory, copies the ivy.settings and daltalia.tools properties, and has a logger that
     * forwards its output. The text goes through a temporary file, deleted when the JVM exits,
     * because configureProject reads from a File.
     */
    private Project _antFileAsStringToProject(String projectString) throws IOException
    {
        Project subProject = getProject().createSubProject();
        subProject.setBaseDir(getProject().getBaseDir());
        // init must come before configuring so Ant's built-in tasks and types are defined when the
        // script is parsed.
        subProject.init();
        subProject.addBuildListener(_createLogger());
        subProject.setProperty("ivy.settings", getProject().getProperty("ivy.settings"));
        subProject.setProperty("daltalia.tools", getProject().getProperty("daltalia.tools"));
        Path tmpFile = Files.createTempFile("migration-helper-", ".ant");
        tmpFile.toFile().deleteOnExit();
        Files.writeString(tmpFile, projectString);
        
        
        ProjectHelper.configureProject(subProject, tmpFile.toFile());
        return subProject;
    }

    private BuildLogger _createLogger()
    {
        // Each sub-project message is re-logged on this task's project with its priority and
        // exception, so it reaches the main build's listeners. DefaultLogger's other output goes
        // to System.out and System.err at info level.
        BuildLogger logger = new DefaultLogger()
        {
            @Override
            public void messageLogged(BuildEvent event)
            {
                getProject().log(event.getMessage(), event.getException(), event.getPriority());
            }
        };
        logger.setMessageOutputLevel(Project.MSG_INFO);
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        
        return logger;
    }
    
    /**
     * Returns the text of development/migration-helper/migration-<branch>.ant for a branch, or
     * null when there is none. Test mode reads it from the component's local checkout; otherwise
     * it is downloaded from the server's raw-file endpoint.
     */
    private String _getMigration(Component component, Branch branch, boolean testMode) throws IOException
    {
        String relativeFilePath = "development/migration-helper/migration-" + branch.getName() + ".ant";

        if (testMode)
        {
            File componentRootDirectory = Utils.getRootDirectory(new File(getProject().getProperty("daltalia.tools")), component, branch, false);
            if (componentRootDirectory.isDirectory())
            {
                File file = new File(componentRootDirectory, relativeFilePath);
                if (file.exists())
                {
                    return Files.readString(file.toPath());
                }
            }
            
            return null;
        }
        else
        {
    
            Matcher matcher = _URL_PATTERN.matcher(component.getUrl());
            if (!matcher.matches())
            {
                throw new IllegalArgumentException("Cannot determine url for " + component.getName());
            }
        
            
            String fileUrl = matcher.group(1) + "/projects/" + matcher.group(2) + "/repos/" + matcher.group(3) + "/raw/" + relativeFilePath;
            if (branch.isGITBranch())
            {
                // %2F is an encoded slash; a git branch is read at refs/heads/<path>.
                fileUrl = fileUrl +  "?at=refs%2Fheads%2F" + branch.getPath();
            }
            else
            {
                // Other branches are read at a tag made from the path without its last dotted part
                // plus .0, e.g. path 3.10.x gives tag 3.10.0.
                fileUrl = fileUrl + "?at=refs%2Ftags%2F" + StringUtils.substringBeforeLast(branch.getPath(), ".") + ".0";
            }
            
            
            // useSystemProperties makes the client follow the JVM's proxy and SSL settings;
            // try-with-resources closes both the response and the client.
            try (CloseableHttpClient httpclient = HttpClientBuilder.create().setDefaultRequestConfig(_REQUEST_CONFIG).useSystemProperties().build(); CloseableHttpResponse httpResponse = httpclient.execute(new HttpGet(fileUrl)))
            {
                // A body is accepted only with status 200 and a Content-Disposition header; any
                // other response returns null, as if the branch had no script.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK && (httpResponse.getFirstHeader("Content-Disposition") != null))
                {
                    return new BasicResponseHandler().handleResponse(httpResponse);
                }
            }
        }
        
        return null;
    }

    /**
     * A relative Path resolves against the process working directory, not the Ant base directory;
     * null means the file is absent.
     */
    private Map<String, Object> _readUpgrades() throws IOException 
    {
        Path migrationDataFile = Path.of("migration-helper.json");

        if (!Files.exists(migrationDataFile))
        {
            return null;
        }

        String fileContent = Files.readString(migrationDataFile);
        return convertJsonToMap(fileContent);
    }

    /**
     * When update is true, it first updates the tools checkout named by the daltalia.tools
     * property to master, then reads component descriptions from it.
     */
    private Components _getUpdatedCompontents(boolean update) throws Exception, IOException
    {
        File daltaliaToolsLocation = new File(getProject().getProperty("daltalia.tools"));
        if (update)
        {
            log("Pulling Daltalia Tools..");
            try (Git tools = Git.open(daltaliaToolsLocation))
            {
                Utils.updateRepository(tools, "master", null, null, true, getProject());
            }
        }

        return Utils.getDaltaliaComponents(daltaliaToolsLocation);
    }
    
    /**
     * Blank text gives an empty map. Text Jackson cannot read as an object throws
     * IllegalArgumentException carrying the text and the cause. LinkedHashMap keeps the file's key
     * order.
     */
    private Map<String, Object> convertJsonToMap(String jsonString)
    {
        try
        {
            if (StringUtils.isNotBlank(jsonString))
            {
                JsonParser jParser = new JsonFactory().createParser(new StringReader(jsonString));
                @SuppressWarnings("unchecked")
                Map<String, Object> map = new ObjectMapper().readValue(jParser, LinkedHashMap.class);
                return map;
            }
            else
            {
                return new LinkedHashMap<>();
            }
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("The json string " + jsonString + " can not be parsed as a Map.", e);
        }
    }

    /**
     * True when every path the commit touches starts with development/migration-helper; a commit
     * with an empty diff also returns true, since allMatch holds on no elements.
     */
    public static boolean isCommitOnlyAboutMigration(Git repo, RevCommit commit) throws IOException, GitAPIException
    {
        return _commitFiles(repo, commit)
                .stream()
                .allMatch(f -> f.startsWith("development/migration-helper"));
    }

    /**
     * Lists one path per diff entry of the commit. Additions, copies, modifications and renames
     * give the new path, and deletions give the old one, because JGit reports /dev/null as a
     * deleted file's new path.
     */
    private static List<String> _commitFiles(Git repo, RevCommit commit) throws IOException, GitAPIException
    {
        List<String> files = new ArrayList<>();

        List<DiffEntry> diff = MergeUtils.getDiff(repo.getRepository(), repo, commit);
        for (DiffEntry entry : diff)
        {
            String path = null;
            ChangeType changeType = entry.getChangeType();
            switch (changeType)
            {
                case ADD:
                case COPY:
                case MODIFY:
                case RENAME:
                    path = entry.getNewPath();
                    break;
                case DELETE:
                    path = entry.getOldPath();
                    break;
                default:
                    throw new IllegalArgumentException("unknown change type");
            }
            
            files.add(path);
        }
        
        return files;
    }
}
