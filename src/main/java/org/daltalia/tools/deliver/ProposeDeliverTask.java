/*
 * Proposes which component branches to deliver and writes the proposal as a properties file, as an
 * Ant task. execute picks the kernel branch and whether this is a release or milestone delivery,
 * prompting the user where there is a choice, then walks every component's branches. For each
 * eligible branch it builds a Situation from two reasons: Git commits since the last published Ivy
 * tag, and Jira issues fixed for the next version. _adjustSituation then aligns related components
 * so they deliver together or hold back together. _handle renders each entry as a comment plus a
 * numbered delivery line, commented out when nothing justifies a delivery.
 */
package org.daltalia.tools.deliver;

import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClientFactory;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Dependency;
import org.daltalia.tools.Utils;
import org.daltalia.tools.Utils.Revision;
import org.daltalia.tools.project.migration.MigrationSystemTask;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Input;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * Analyze components to determine the ones to deliver.
 */
public class ProposeDeliverTask extends Task
{
    /**
     * Destination of the generated proposal, written once at the end of execute; Files.write
     * without options creates or truncates it, so a previous proposal is replaced.
     */
    private File _deliverProperties;
    /**
     * Used both for Jira basic authentication in setJIRAUrl and for the repository updates done in
     * _getCommitDiff.
     */
    private String _login;
    private String _password;
    /**
     * Created by setJIRAUrl and shared by every _getJIRAReason call, so one client serves all
     * analysed branches.
     */
    private JiraRestClient _restClient;
    /**
     * Holds full commit ids, one per line; matching commits are counted as ignored instead of as
     * delivery reasons.
     */
    private File _ignoreCommitsFile;
    /**
     * Holds issue keys, one per line; matching issues are counted as ignored instead of as
     * delivery reasons.
     */
    private File _ignoreIssuesFile;

    /**
     * Sets the login
     * @param login The login
     */
    public void setLogin (String login)
    {
        _login = login;
    }
    
    /**
     * Sets the password
     * @param password The password
     */
    public void setPassword (String password)
    {
        _password = password;
    }
    
    /**
     * Sets the JIRA URL. This will be used to search the resolved issues.<br>
     * The <tt>login</tt> and <tt>password</tt> attributes must be set before.
     *
     * @param jiraURL The url to JIRA
     * @throws URISyntaxException IF jiraURL is not valid
     */
    public void setJIRAUrl (String jiraURL) throws URISyntaxException
    {
        // The client is built now rather than lazily, so the Ant attribute order matters.
        JiraRestClientFactory factory = new AsynchronousJiraRestClientFactory();
        // A malformed URL raises URISyntaxException here, which Ant reports while configuring the
        // task.
        URI jiraServerUri = new URI(jiraURL);
        // _login and _password are read at this moment, so the login and password attributes must
        // already be applied; otherwise the client keeps whatever those fields held at that time.
        _restClient = factory.createWithBasicHttpAuthentication(jiraServerUri, _login, _password);
    }
    
    /**
     * The properties file that will contains the result of the analysis.
     * @param deliverProperties The deliver properties
     */
    public void setToFile (File deliverProperties)
    {
        _deliverProperties = deliverProperties;
    } 
    
    /**
     * Commits to ignore if they are the only ones that will be delivered
     * @param ignoreCommitsFile The file
     */
    public void setIgnorecommits(File ignoreCommitsFile)
    {
        // A path that is not an existing regular file is treated as an empty list by
        // _readStuffToIgnore.
        _ignoreCommitsFile = ignoreCommitsFile;
    }

    /**
     * Issues to ignore if they are the only ones that will be delivered
     * @param ignoreIssuesFile The file
     */
    public void setIgnoreissues(File ignoreIssuesFile)
    {
        // As with the commits file, a missing file means no issue is ignored.
        _ignoreIssuesFile = ignoreIssuesFile;
    }

    @Override
    public void execute() throws BuildException
    {
        try
        {
            // The workspace root is two directories above the Ant base directory; _getCommitDiff
            // resolves repositories from the same root.
            Components components = Utils.getDaltaliaComponents(getProject().getBaseDir().getParentFile().getParentFile());

            // The kernel branch is resolved first because _determineReleaseOnly compares it with
            // the first branch of the first component; either call may prompt the user.
            String kernelBranch = _determineKernelBranch(components);
            boolean releaseOnly = _determineReleaseOnly(components, kernelBranch);

            StringBuilder output = new StringBuilder();

            output.append("# The version qualifier for delivery (ex: M1, RC1, beta... or empty for greatest release)" + "\n");
            // In release mode the qualifier stays empty; otherwise it is derived from the last
            // milestone, so a last qualifier of M3 proposes M4.
            output.append("project.version.qualifier=" + (releaseOnly ? "" : _tryToGuessQualifier(components, kernelBranch)) + "\n");
            output.append("# The kind of Ivy release: integration, snapshot, milestone, release" + "\n");
            // Releases and milestones differ only in this status and the qualifier above; the
            // per-branch analysis also receives releaseOnly to choose which published versions
            // count.
            output.append("project.status=" + (releaseOnly ? "release" : "milestone") + "\n");
            output.append("# Should remove the last version to redeliver the same?" + "\n");
            output.append("# To remove the last version before redelivering, call deliver with 'remove' argument and enter the days limitation (0 = do not remove, 1 = today, 2 = yesterday...)" + "\n");
            // Always proposed as 0; the user edits the generated file to change it.
            output.append("removeBeforeDeliver=0" + "\n");
            output.append("\n");
            output.append("kernelBranch=" + kernelBranch + "\n");
            output.append("\n");
            output.append("\n");
            output.append("# Daltalia Tools version. To uncomment to deliver tools." + "\n");
            // The tools line is emitted commented out and carries no index, so it never collides
            // with the numbered component lines below.
            output.append("# 000.deliver.tools.branch=master" + "\n");

            // Both lists are read once and shared by every branch analysis.
            List<String> commitsToIgnore = _readStuffToIgnore(_ignoreCommitsFile);
            List<String> issuesToIgnore = _readStuffToIgnore(_ignoreIssuesFile);
            
            // Insertion order is component order, then branches from last to first, and that order
            // drives both _adjustSituation's choice of the first deliverable per group and the
            // numbering of output lines.
            Map<Utils.ComponentAndBranch, Situation> stuffToPropose = new LinkedHashMap<>();
            // Iterate over every component
            for (Component component : components.getComponents())
            {
                // Iterate over every branch in reverse order, remembering the previously iterated branch
                Branch previousBranch = null;
                // Walking backwards means previousBranch is the branch at index i+1, the one
                // visited just before this one.
                for (int i = component.getBranches().size() - 1; i >= 0; i--)
                {
                    Branch branch = component.getBranches().get(i);
                    
                    // Compute only relevant branches:
                    // - only on git branches
                    // - skip obsolete and outoforder branches
                    // - kernel version is valid for the branch
                    if (branch.isGITBranch() && !branch.isObsolete() && !Utils.isRecursivelyOutOfOrder(components, component, branch) && 
                        Utils.isBranchBefore(
                            Utils.getKernelBranchInDependency(components, component, branch, false).getBranch().getName(),
                            kernelBranch
                        ) &&
                        
                        Utils.isBranchBefore(
                            kernelBranch,
                            Utils.getKernelBranchInDependency(components, component, branch, true).getBranch().getName()
                        ))
                    {
                        // Each call may update a repository and run a Jira search, so this loop
                        // holds most of the task's running time.
                        stuffToPropose.put(new Utils.ComponentAndBranch(component, branch), _computeSituation(component, branch, previousBranch, releaseOnly, commitsToIgnore, issuesToIgnore));
                    }
                    
                    // Updated even when the branch was skipped, so previousBranch is always the
                    // adjacent branch in the list, not the last analysed one.
                    previousBranch = branch;
                }
            }
            
            // Analyse all situations to anticipate if they should be delivered or not
            _adjustSituation(components, stuffToPropose);

            // App outputs
            Integer index = 1;
            // The index grows for every entry, including commented-out ones, so line numbers stay
            // contiguous and follow the map order.
            for (Entry<Utils.ComponentAndBranch, Situation> entry : stuffToPropose.entrySet()) {
                output.append(_handle(entry.getKey().getComponent(), entry.getKey().getBranch(), entry.getValue(), index++));
            }

            // Encoded as UTF-8 so component names with non-ASCII characters survive.
            Files.write(Paths.get(_deliverProperties.getAbsolutePath()), output.toString().getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            // Any failure on any branch aborts the whole task before the file is written, so a
            // partial proposal is never produced.
            e.printStackTrace();
            throw new BuildException(e);
        }
    }
    
    /**
     * Returns trimmed lines that do not begin with "#"; the test runs before trimming, so "  #
     * note" is kept as "# note", and blank lines become empty strings.
     */
    private List<String> _readStuffToIgnore(File ignoreStuffFile) throws IOException
    {
        if (ignoreStuffFile != null && ignoreStuffFile.isFile())
        {
            List<String> file = Files.readAllLines(ignoreStuffFile.toPath());
            return file.stream().filter(l -> !l.startsWith("#")).map(String::trim).collect(Collectors.toList());
        }
        else
        {
            // An immutable empty list, so contains checks simply never match.
            return List.of();
        }
    }

    /**
     * Gives the lower bound for the Jira resolved-date filter, taken from the last published
     * version of this component on the branch, or null when nothing was published yet.
     */
    private String _getLastMilestoneDate(Component component, String kernelBranch) throws Exception
    {
        // The false flag includes milestone versions, so the bound follows the most recent
        // milestone and not only the last release.
        Revision lastRevision = _getLast(Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), kernelBranch, false));
        
        if (lastRevision != null)
        {
            return lastRevision.getPublicationPlusOne();
        }
        else
        {
            return null;
        }
    }

    /**
     * Guesses the next milestone qualifier from the first component's last published version on
     * the kernel branch; with no published version it returns M1.
     */
    private String _tryToGuessQualifier(Components components, String kernelBranch) throws Exception
    {
        // Look at the last version of the first component on the kernel branch to guess the qualifier to deliver
        Component runtimeComponent = components.getComponents().iterator().next();
        // The first component is treated as the runtime, the same assumption made by
        // _determineKernelBranch and _determineReleaseOnly.
        Revision lastRevision = _getLast(Utils.getExistingIvyVersions(getProject(), runtimeComponent.getIvyOrganization(), runtimeComponent.getIvyModule(), kernelBranch, false));
        
        if (lastRevision != null)
        {
            String qualifier = lastRevision.getQualifier();
            // The whole qualifier must be letters followed by digits, case-insensitive; RC2
            // becomes RC3, M9 becomes M10, and M01 becomes M2 because the number is reparsed.
            Pattern pattern = Pattern.compile("([a-z]+)([0-9]+)", Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(qualifier);
            if (matcher.matches())
            {
                return matcher.group(1) + (Integer.parseInt(matcher.group(2)) + 1);
            }
            else
            {
                // A qualifier without a trailing number, such as "beta", stops the task instead of
                // guessing.
                throw new IllegalStateException("Cannot parse existing qualifier '" + qualifier + "' on branch " + runtimeComponent.getName() + "/" + kernelBranch);
            }
        }
        
        // If there is no ivy revision number yet
        return "M1";
    }

    /**
     * Chooses the kernel branch among the first component's branches that are Git branches,
     * neither obsolete nor out of order.
     */
    private String _determineKernelBranch(Components components)
    {
        List<String> kernelBranches = components.getComponents().iterator().next().getBranches().stream()
                .filter(b -> !b.isObsolete() && b.isGITBranch() && !b.isOutOfOrder())
                .map(b -> b.getName())
                .collect(Collectors.toList());

        // An empty candidate list stops the task, since every later filter compares against the
        // kernel branch.
        if (kernelBranches.size() == 0)
        {
            throw new IllegalStateException("The first component (that must be a kernel) has no branch to deliver (nor obsolete, nor tag branch, not not outoforder)");
        }
        // One branch -> no choice
        else if (kernelBranches.size() == 1)
        {
            return kernelBranches.get(0);
        }
        // Multiple branches -> ask the user
        else
        {
            // Ant's input task restricts answers to the listed branches and defaults to the first
            // candidate; the answer comes back through the kernel-branch property.
            Input inputTask = (Input) getProject().createTask("input");
            inputTask.setMessage("Which kernel version do you want to deliver?");
            inputTask.setValidargs(String.join(",", kernelBranches));
            inputTask.setDefaultvalue(kernelBranches.get(0));
            inputTask.setAddproperty("kernel-branch");
            inputTask.execute();

            // Ant properties cannot be overwritten, so a kernel-branch value defined before this
            // call takes precedence over the typed answer.
            return getProject().getProperty("kernel-branch");
        }
    }

    /**
     * Only the first component's branch at index 0 offers a milestone; any other kernel branch
     * forces a release-only delivery without asking.
     */
    private boolean _determineReleaseOnly(Components components, String kernelBranch)
    {
        Component runtimeComponent = components.getComponents().iterator().next();
        if (kernelBranch.equals(runtimeComponent.getBranches().get(0).getName()))
        {
            Input inputTask = (Input) getProject().createTask("input");
            inputTask.setMessage("Which kind of version do you want to deliver?");
            inputTask.setValidargs("Release,Milestone");
            inputTask.setDefaultvalue("Milestone");
            inputTask.setAddproperty("release-or-milestone");
            inputTask.execute();

            // Any answer other than exactly "Release" means milestone, including the default.
            return "Release".equals(getProject().getProperty("release-or-milestone"));
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Returns the last element, which callers treat as the latest revision, or null for a null or
     * empty list.
     */
    private <T> T _getLast(List<T> list)
    {
        return (list != null && list.size() != 0) ? list.get(list.size() - 1) : null;
    }

    /**
     * Per component and branch, keeps the proposed version, the commit and Jira reasons as (should
     * deliver, text) pairs, and the two markers _adjustSituation sets to force or block delivery.
     */
    private static final class Situation
    {
        private String _versionToDeliver;
        private Pair<Boolean, String> _commitReason;
        private Pair<Boolean, String> _jiraReason;
        
        /**
         * Set when this entry has no reason of its own but its group has one; names the entry it
         * follows.
         */
        private Utils.ComponentAndBranch _forcedDeliverBy;
        /**
         * Set when the " site" counterpart exists but is not proposed; it overrides any reason or
         * forced delivery in _handle.
         */
        private Utils.ComponentAndBranch _forcedNotDeliverBy;

        /**
         * Both reasons are required and non-null; _adjustSituation and _handle read their left and
         * right parts without checks.
         */
        private Situation(String versionToDeliver, Pair<Boolean, String> commitReason, Pair<Boolean, String> jiraReason)
        {
            super();
            this._versionToDeliver = versionToDeliver;
            this._commitReason = commitReason;
            this._jiraReason = jiraReason;
        }

        /**
         * @param forcedNotDeliverBy the forcedNotDeliverBy to set
         */
        public void setForcedNotDeliveryBy(Utils.ComponentAndBranch forcedNotDeliverBy)
        {
            _forcedNotDeliverBy = forcedNotDeliverBy;
        }

        /**
         * @param forcedDeliverBy the forcedDeliverBy to set
         */
        public void setForcedDeliverBy(Utils.ComponentAndBranch forcedDeliverBy)
        {
            _forcedDeliverBy = forcedDeliverBy;
        }

        /**
         * @return the versionToDeliver
         */
        private String getVersionToDeliver()
        {
            return _versionToDeliver;
        }

        /**
         * @return the commitReason
         */
        private Pair<Boolean, String> getCommitReason()
        {
            return _commitReason;
        }
        
        /**
         * @return the jiraReason
         */
        private Pair<Boolean, String> getJIRAReason()
        {
            return _jiraReason;
        }
    
    
        /**
         * @return the forcedDeliverBy
         */
        private Utils.ComponentAndBranch getForcedDeliverBy()
        {
            return _forcedDeliverBy;
        }

        /**
         * @return the forcedNotDelivery
         */
        private Utils.ComponentAndBranch getForcedNotDelivery()
        {
            return _forcedNotDeliverBy;
        }
    }
    
    private Situation _computeSituation(Component component, Branch branch, Branch previousBranch, boolean releaseOnly, List<String> commitsToIgnore, List<String> issuesToIgnore) throws Exception
    {
        // Computed before the reasons because the Jira search uses it as the fixVersion; the empty
        // qualifier asks for the plain version number.
        String versionToDeliver = Utils.getNextAvailableIvyVersion(getProject(), component, branch.getName(), "");
        // Reasons are computed independently; one true reason is enough to propose delivery.
        Pair<Boolean, String> commitReason = _getCommitReason(component, branch, previousBranch, releaseOnly, commitsToIgnore);
        Pair<Boolean, String> jiraReason = _getJIRAReason(component, branch, versionToDeliver, releaseOnly, issuesToIgnore);
        
        return new Situation(versionToDeliver, commitReason, jiraReason);
    }
    
    /**
     * Adjust each situation depending on the other situations of its group. Can set forced deliveries and forced non-deliveries
     * @param components the components
     * @param situations the situations by component and branch
     */
    private void _adjustSituation(Components components, Map<Utils.ComponentAndBranch, Situation> situations)
    {
        // Maps each group name to the first entry, in map order, that has its own reason to
        // deliver.
        Map<String, Utils.ComponentAndBranch> shouldDeliverByGroup = new HashMap<>();
        // Caches each entry's group so the second pass does not recompute names.
        Map<Utils.ComponentAndBranch, String> groupsByCompontentAndBranch = new HashMap<>();
        
        // Identify groups and what are the first component/branch to deliver in these groups
        for (Entry<Utils.ComponentAndBranch, Situation> entry : situations.entrySet())
        {
            Utils.ComponentAndBranch componentAndBranch = entry.getKey();
            Situation situation = entry.getValue();
            
            // Group names merge redirectors, " site" pairs and templates, so related components
            // move together.
            String groupName = _getComponentAndBranchGroupName(components, componentAndBranch);
            groupsByCompontentAndBranch.put(componentAndBranch, groupName);
            // No group and one cb of the component must be delivered
            if (!shouldDeliverByGroup.containsKey(groupName) && (situation.getCommitReason().getLeft() || situation.getJIRAReason().getLeft()))
            {
                // containsKey keeps the first deliverable entry; later ones in the same group do
                // not replace it.
                shouldDeliverByGroup.put(groupName, componentAndBranch);
            }
        }
        
        // Runs only after the first loop has seen every entry, because forcing needs the complete
        // group table.
        situations.entrySet().stream().forEach(es -> {
            Utils.ComponentAndBranch componentAndBranch = es.getKey();
            Situation situation = es.getValue();
            
            // should not be delivered, not delivered yet, and group members are shared
            if (!situation.getCommitReason().getLeft() && !situation.getJIRAReason().getLeft())
            {
                String group = groupsByCompontentAndBranch.get(componentAndBranch);
                // Groups with no deliverable member are absent, so their idle entries stay
                // undelivered.
                if (shouldDeliverByGroup.containsKey(group))
                {
                    situation.setForcedDeliverBy(shouldDeliverByGroup.get(group));
                }
            }
            
            // Checked after forcing, so an entry forced to deliver can still be held back by its
            // counterpart.
            if (situation.getCommitReason().getLeft() || situation.getJIRAReason().getLeft() || situation.getForcedDeliverBy() != null)
            {
                // A null result means the component has no " site" counterpart.
                Utils.ComponentAndBranch dudeComponentAndBranch = _getDudeComponentAndBranch(components, componentAndBranch);
                // The counterpart may exist yet be absent from the map because it was filtered out
                // in execute; get then returns null.
                if (dudeComponentAndBranch != null && situations.get(dudeComponentAndBranch) == null)
                {
                    // The equivalent component/branch is not proposed for delivery, so keep the same version as it
                    situation.setForcedNotDeliveryBy(dudeComponentAndBranch);
                }
            }
        });
    }
    
    /**
     * Method to reduce related components to the same group name (so versions cannot be miss shared between them)
     * <li>plugins whose first dependency has no version range (redirectors) are merged with the group of this dependency
     * <li>plugins having an equivalent " site" component are merged with it
     * <li>templates are merged with the kernel
     * @param components the components
     * @param componentAndBranch the component and branch
     * @return the group name
     */
    private String _getComponentAndBranchGroupName(Components components, Utils.ComponentAndBranch componentAndBranch)
    {
        // The group type
        if ("plugins".equals(componentAndBranch.getComponent().getType()))
        {
            // A plugin whose first dependency has neither lower nor upper bound is grouped with
            // that dependency.
            List<Dependency> dependencies = componentAndBranch.getBranch().getDependencies();
            if (dependencies.size() > 0 && StringUtils.isBlank(dependencies.get(0).getFrom()) && StringUtils.isBlank(dependencies.get(0).getTo()))
            {
                // Redirectors should be inject into their user guides
                Component c = components.getComponentByName(dependencies.get(0).getName());
                // The dependency is read on the branch with the same name, and the recursion
                // continues while such dependencies chain.
                Branch b = c.getBranchByName(componentAndBranch.getBranch().getName());
                return _getComponentAndBranchGroupName(components, new Utils.ComponentAndBranch(c, b));
            }
            else if (_getDudeComponentAndBranch(components, componentAndBranch) != null)
            {
                // case where component "A fily site" has no new commit but fully follow a component "A fily" which receives new commit and needs to be delivered
                return "plugins:" + StringUtils.removeEnd(componentAndBranch.getComponent().getName(), " site");
            }
            else
            {
                // An ordinary plugin gets its own group, so it is forced only by itself.
                return  "plugins:" + componentAndBranch.getComponent().getName();
            }
        }
        else if ("templates".equals(componentAndBranch.getComponent().getType()))
        {
            // same group as the kernel since they are delivered together
            return "kernel";
        }
        else
        {
            // Non-plugin components share one group per type, so a reason on any of them forces
            // every proposed component of that type; templates join whatever has type "kernel".
            return componentAndBranch.getComponent().getType();
        }
    }
    
    /**
     * Get "Plugin-XXX" and "Plugin-XXX site" equivalent couple
     * @param components the components
     * @param componentAndBranch the component and branch
     * @return the equivalent component and branch, or null if there is none
     */
    private Utils.ComponentAndBranch _getDudeComponentAndBranch(Components components, Utils.ComponentAndBranch componentAndBranch)
    {
        // Pairs a component named "X" with "X site" and the reverse, on the branch with the same
        // name.
        Component c;
        if (StringUtils.endsWith(componentAndBranch.getComponent().getName(), " site"))
        {
            c = components.getComponentByName(StringUtils.removeEnd(componentAndBranch.getComponent().getName(), " site"));
        }
        else
        {
            // Only the lookup of "X site" treats an IllegalArgumentException as having no
            // counterpart; the reverse lookup lets it propagate.
            try
            {
                c = components.getComponentByName(componentAndBranch.getComponent().getName() + " site");
            }
            catch (IllegalArgumentException e)
            {
                // No equivalent dude duo
                return null;
            }
        }
        
        // The counterpart is expected to carry a branch with the same name.
        Branch b = c.getBranchByName(componentAndBranch.getBranch().getName());
        
        return new Utils.ComponentAndBranch(c, b);
    }

    /**
     * Renders one entry as a comment stating the decision and reasons, followed by its numbered
     * delivery property.
     */
    private String _handle(Component component, Branch branch, Situation situation, Integer index)
    {
        StringBuilder output = new StringBuilder();
        // A forced non-delivery wins over everything; otherwise any own reason or a forced
        // delivery is enough.
        boolean shouldDeliver = situation.getForcedNotDelivery() == null && (situation.getCommitReason().getLeft() || situation.getJIRAReason().getLeft() || situation.getForcedDeliverBy() != null);

        output.append("\n# Project ");
        output.append(component.getName());
        output.append(" ");
        output.append(branch.getName());
        output.append(" => ");
        output.append(situation.getVersionToDeliver());
        output.append(":");
        // The branches follow the same priority as shouldDeliver, so each entry prints exactly one
        // decision phrase.
        if (situation.getForcedNotDelivery() != null)
        {
            // The project must not be delivered to follow the delivery of another component
            output.append(" should not deliver to keep the same version as " + situation.getForcedNotDelivery().getComponent().getName() + "/" + situation.getForcedNotDelivery().getBranch().getName());
            
            if (situation.getForcedDeliverBy() != null)
            {
                // Shows a conflict: the group would force delivery, but the counterpart keeps it
                // back.
                output.append(" even if it should be delivered to keep the same version as " + situation.getForcedDeliverBy().getComponent().getName() + "/" + situation.getForcedDeliverBy().getBranch().getName());
            }
        }
        else if (!shouldDeliver)
        {
            // No reason to deliver
            output.append(" no reason to deliver");
        }
        else if (situation.getForcedDeliverBy() != null)
        {
            // Force deliver
            // The project must be delivered to follow the delivery of another component
            output.append(" deliver to keep the same version as " + situation.getForcedDeliverBy().getComponent().getName() + "/" + situation.getForcedDeliverBy().getBranch().getName());
        }
        // Both reason texts are always appended; non-empty ones start with a space, so ignored
        // counts still appear on undelivered lines.
        output.append(situation.getCommitReason().getRight() + situation.getJIRAReason().getRight());
        output.append("\n");
        // The delivery is commented out if it should not be delivered
        if (!shouldDeliver)
        {
            // Undelivered entries keep their line but commented out, so the user can enable one by
            // removing the prefix.
            output.append("# ");
        }
        // Pads to three digits, so index 7 gives "007"; indexes of 1000 or more keep all their
        // digits.
        output.append(StringUtils.leftPad(Integer.toString(index), 3, '0'));
        output.append(".deliver.");
        output.append(component.getType());
        output.append(".");
        output.append(component.getPath());
        output.append(".branch=");
        // Uses the branch path, not its name; with type "plugins", path "foo", branch path
        // "master" and index 7 the line reads 007.deliver.plugins.foo.branch=master.
        output.append(branch.getPath());
        output.append("\n");

        return output.toString();
    }

    /**
     * Get the reason by JIRA delivering (or not)
     * @param component the component to deliver
     * @param branch the branch to deliver
     * @param versionToDeliver the version to deliver
     * @param releaseOnly If only release are delivered for this delivery
     * @param issuesToIgnore the keys of the issues to ignore
     * @return true and the reason why if issues were resolved, or false and the ignored issues or an empty String.
     * @throws Exception If the JIRA search failed
     */
    private Pair<Boolean, String> _getJIRAReason(Component component, Branch branch, String versionToDeliver, boolean releaseOnly, List<String> issuesToIgnore) throws Exception
    {
        // Declared outside the try so the error message can show the query, which stays empty if
        // the failure happens before it is built.
        String query = "";
        
        try
        {
            SearchRestClient searchClient = _restClient.getSearchClient();
    
            String dateQuery = "";
            String dateText = "";
            // Release deliveries search every fixed issue of the version; milestones only count
            // issues resolved since the last published milestone.
            if (!releaseOnly)
            {
                // Search JIRA from the previous milestone date to almost now
                String lastMilestoneDate = _getLastMilestoneDate(component, branch.getName());
                
                if (StringUtils.isNotBlank(lastMilestoneDate))
                {
                    // Without a previous milestone the date filter is left out, so every fixed
                    // issue of the version counts.
                    dateQuery = " AND resolved >= " + lastMilestoneDate;
                    dateText = " after the " + lastMilestoneDate + " included";
                }
            }
            
            // Gives for example: project = KEY AND resolution = Fixed AND fixVersion = 1.2.0, plus
            // the optional resolved filter.
            query = "project = " + component.getJIRAKey() + " AND resolution = Fixed AND fixVersion = " + versionToDeliver + dateQuery;
            
            int total = 0;
            int totalToIgnore = 0;
            
            // claim blocks until the asynchronous search completes.
            SearchResult results = searchClient.searchJql(query).claim();
            for (Issue issue : results.getIssues())
            {
                // Keys are compared exactly against the trimmed lines of the ignore file.
                if (issuesToIgnore.contains(issue.getKey()))
                {
                    totalToIgnore++;
                }
                else
                {
                    total++;
                }
            }
            
            // Any issue that is not ignored is a reason to deliver; issues that are only ignored
            // give no reason but are reported in the text.
            if (total > 0)
            {
                return Pair.of(true, " " + total + " issues resolved (with tag " + versionToDeliver + dateText + ")" + (totalToIgnore > 0 ? " + " + totalToIgnore + " issues ignored" : ""));
            }
            else if (totalToIgnore > 0)
            {
                return Pair.of(false, " " + totalToIgnore + " issues ignored");
            }
            else
            {
                return Pair.of(false, "");
            }
        }
        catch (Exception e)
        {
            // Every failure, including one from _getLastMilestoneDate, is rethrown with the query
            // so the log shows what ran.
            throw new IllegalArgumentException("Exception executing jql query: " + query + "\n" + e.getMessage(), e);
        }
    }

    private Pair<Boolean, String> _getCommitReason(Component component, Branch branch, Branch previousBranch, boolean releaseOnly, List<String> commitsToIgnore) throws Exception
    {
        // Look for the last version in this branch
        Revision lastRev = _getLast(Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), branch.getName(), releaseOnly));
        // The tag name is the revision immediately followed by the qualifier, with no separator,
        // and must match a tag in the repository.
        String lastDeliverdVersionInBranch = lastRev != null ? lastRev.getRevision() + lastRev.getQualifier() : null;

        if (lastDeliverdVersionInBranch != null)
        {
            // Counts commits between that tag and the remote branch.
            return _getCommitDiff(component, branch, "refs/tags/" + lastDeliverdVersionInBranch, commitsToIgnore);
        }
        else
        {
            // No version delivered yet in this branch

            if ("master".equals(branch.getPath()))
            {
                // A master with nothing published is compared with the previous branch's first
                // release, which marks where that branch started.
                if (previousBranch != null)
                {
                    // Look for the versions delivered in the previous branch
                    List<Revision> existingIvyVersions = Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), previousBranch.getName(), true);
                    // If there is no delivered qualifier in previous branch, do not need to continue checking because no visibility on the first tag of the branch... so consider it has to have diff
                    if (existingIvyVersions.size() == 0)
                    {
                        // Without any release on the previous branch there is no reference point,
                        // so the master is proposed with a warning.
                        return Pair.of(true, "/!\\ Cannot determine if the master of the project needs to be delivered since the previous branch is not delivered either");
                    }
                    
                    // Look for the first tag of the previous branch to detect a potential diff with the master
                    String firstDeliverdVersionInPreviousBranch = existingIvyVersions.get(0).getRevision();
                    // Only the revision is used, since the list holds releases only, so the tag
                    // has no qualifier.
                    return _getCommitDiff(component, branch, "refs/tags/" + firstDeliverdVersionInPreviousBranch, commitsToIgnore);
                }
                else
                {
                    // No previous branch: this is the first iterated branch of the component
                    return Pair.of(true, "The project was never released yet");
                }
            }
            else
            {
                // Compare with the remote branch
                return _getCommitDiff(component, branch, "refs/remotes/origin/" + branch.getPath(), commitsToIgnore);
            }
        }
    }

    /**
     * Opens the component's repository, refreshes it, and counts commits between the remote branch
     * and the given ref, returning the same (should deliver, text) shape as the Jira reason.
     */
    private Pair<Boolean, String> _getCommitDiff(Component component, Branch branch, String refToCompareWith, List<String> commitsToIgnore) throws Exception
    {
        File rootDirectory = Utils.getRootDirectory(getProject().getBaseDir().getParentFile().getParentFile(), component, branch, false);
        // Run per analysed branch, so each branch opens its own repository handle.
        Pair<Long, Long> commits;
        try (Git repo = Git.open(rootDirectory))
        {
            // Update the repository to avoid bad surprises
            getProject().log("Updating '" + component.getName() + "/" + branch.getName() + "'...");
            // Updated before counting so the remote-tracking ref reflects the server; the same
            // credentials as Jira are used.
            Utils.updateRepository(repo, branch.getPath(), _login, _password, true, getProject());

            String firstRef = "refs/remotes/origin/" + branch.getPath();

            // addRange counts commits reachable from the second ref and not from the first, so this
            // pass counts commits present in refToCompareWith but absent from the branch.
            commits = _countWorthyCommits(repo, firstRef, refToCompareWith, commitsToIgnore);
        
            // Only when the first pass finds nothing, counted or ignored, is the other direction
            // counted; a tag three commits behind the branch tip gives 0 first, then 3.
            if (commits.getLeft() + commits.getRight() == 0)
            {
                commits = _countWorthyCommits(repo, refToCompareWith, firstRef, commitsToIgnore);
            }
        }

        // Any commit that is not ignored is a reason; ignored ones are only reported.
        if (commits.getLeft() > 0)
        {
            // The label after the last slash keeps only the tag or branch tail, so refs/tags/1.0.0
            // shows 1.0.0.
            return Pair.of(true, " " + commits.getLeft() + " commits done (since " + StringUtils.substringAfterLast(refToCompareWith, "/") + ")" + (commits.getRight() > 0 ? " + " + commits.getRight() + " commits ignored" : ""));
        }
        else if (commits.getRight() > 0)
        {
            return Pair.of(false, " " + commits.getRight() + " commits ignored (since " + StringUtils.substringAfterLast(refToCompareWith, "/") + ")");
        }
        else
        {
            return Pair.of(false, "");
        }
    }
    
    /**
     * Returns (counted, ignored) for commits in ref2 and not in ref1, skipping branching,
     * blocked-only merge messages and migration-only commits.
     */
    private Pair<Long, Long> _countWorthyCommits(Git repo, String ref1, String ref2, List<String> commitsToIgnore) throws Exception
    {
        long commits = 0, ignoredCommits = 0;
        
        // Both refs are resolved to the object they finally point at, so annotated tags resolve to
        // their commit.
        Iterator<RevCommit> iterator = repo.log().addRange(_getActualRefObjectId(repo, ref1), _getActualRefObjectId(repo, ref2)).call().iterator();
        while (iterator.hasNext())
        {
            RevCommit commit = iterator.next();

            String shortMessage = commit.getShortMessage();
            // Messages containing "commit(s) blocked" are skipped unless they also contain
            // "commit(s) merged"; messages starting with "Branching" are always skipped.
            if (!shortMessage.startsWith("Branching") && (!shortMessage.contains("commit(s) blocked") || shortMessage.contains("commit(s) merged")))
            {
                // Migration-only commits are excluded before the ignore check, so they count as
                // neither kind.
                if (!MigrationSystemTask.isCommitOnlyAboutMigration(repo, commit))
                {
                    // Compared with the full hexadecimal id, so the ignore file must list complete
                    // ids.
                    if (commitsToIgnore.contains(commit.getId().name()))
                    {
                        ignoredCommits ++;
                    }
                    else
                    {
                        commits ++;
                    }
                }
            }
        }
        return Pair.of(commits, ignoredCommits);
    }

    /**
     * Resolves a full ref name to an object id usable by the log range, peeling annotated tags.
     */
    private AnyObjectId _getActualRefObjectId(Git repo, String stringRef) throws Exception
    {
        try
        {
            Ref ref = repo.getRepository().exactRef(stringRef);
            Ref repoPeeled = repo.getRepository().getRefDatabase().peel(ref);
            
            // Annotated tags peel to their commit; for other refs the peeled id is null and the
            // ref's own id is used.
            if (repoPeeled.getPeeledObjectId() != null)
            {
                return repoPeeled.getPeeledObjectId();
            }
            else
            {
                return ref.getObjectId();
            }
        }
        catch (Exception e)
        {
            // Any failure is rethrown with the ref name so the log shows which ref could not be
            // resolved.
            throw new Exception(stringRef + " failed", e);
        }
    }
}
