/*
 * Rewrites saved JIRA filters through the JIRA REST API from within an Ant build. execute first
 * updates the per-kernel "validate" filter pairs and then the single backlog filter. Both steps
 * read the component list from the directory two levels above the project base directory and take
 * kernel versions from the first component's live Git branches. They turn each JIRA project's
 * published Ivy revisions into JQL and send it with _updateFilter, which uses the URL and
 * credentials given through the setters. The static maps link a kernel branch name to a filter id,
 * and an unknown name stops the build.
 */
package org.daltalia.tools.handlecomponents;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.daltalia.tools.Utils.Revision;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task used to update the filter on JIRA site
 */
public class UpdateJIRAFiltersTask extends Task
{
    /**
     * Backlog filter ids keyed by kernel branch name; _updateBacklogFilters looks up only the
     * first live kernel branch, so that branch must have an entry here.
     */
    private static final Map<String, String> __JIRA_BACKLOG_FILTERS = new HashMap<>();
    /**
     * Filter ids for the reporter-restricted variant of the validate filter, keyed by kernel
     * branch name; every live kernel version needs an entry here and in the validate map.
     */
    private static final Map<String, String> __JIRA_VALIDATE_BY_REPORTER_FILTERS = new HashMap<>();
    /**
     * Filter ids for the validate filter of each kernel branch; a live version with no id makes
     * _updateValidateFilters throw before any of that version's filters is sent.
     */
    private static final Map<String, String> __JIRA_VALIDATE_FILTERS = new HashMap<>();

    static
    {
        // Warning : these values should be manually computed by looking to existing filters on JIRA ...
        __JIRA_BACKLOG_FILTERS.put("4.7.x", "14023");
        __JIRA_VALIDATE_FILTERS.put("4.7.x", "14320");
        __JIRA_VALIDATE_FILTERS.put("4.6.x", "14021");
        __JIRA_VALIDATE_FILTERS.put("4.5.x", "13821");
        __JIRA_VALIDATE_FILTERS.put("4.4.x", "13444");
        __JIRA_VALIDATE_FILTERS.put("4.3.x", "13222");
        __JIRA_VALIDATE_BY_REPORTER_FILTERS.put("4.7.x", "14321");
        __JIRA_VALIDATE_BY_REPORTER_FILTERS.put("4.6.x", "14022");
        __JIRA_VALIDATE_BY_REPORTER_FILTERS.put("4.5.x", "13822");
        __JIRA_VALIDATE_BY_REPORTER_FILTERS.put("4.4.x", "13445");
        __JIRA_VALIDATE_BY_REPORTER_FILTERS.put("4.3.x", "13223");
        
    }
    
    /**
     * Ant fills these three fields from the task's attributes through the setters; _updateFilter
     * reads them for every request, so they must be set before execute.
     */
    private String _login;
    private String _password;
    private String _url;
    
    /**
     * Set the JIRA URL to use in order to update the filters
     * @param jiraURL The JIRA URL
     * @throws URISyntaxException if the JIRA URL syntax is wrong 
     */
    public void setJIRAUrl(String jiraURL) throws URISyntaxException
    {
        // Stored as given; _updateFilter appends "/rest/api/2/filter/" and the filter id directly
        // to this value.
        _url = jiraURL;
    }
    
    /**
     * Set the login to use to access to JIRA
     * @param login The login
     */
    public void setLogin(String login)
    {
        _login = login;
    }

    /**
     * Set the password to use to access to JIRA
     * @param password The password
     */
    public void setPassword(String password)
    {
        _password = password;
    }
    
    /**
     * Validate filters are updated before the backlog filter; a BuildException from the first step
     * means the backlog filter is not touched.
     */
    @Override
    public void execute() throws BuildException
    {
        _updateValidateFilters();

        _updateBacklogFilters();
    }

    /**
     * For each live kernel version, builds one JQL clause per distinct JIRA project and writes two
     * filters: the resolved-issues filter and the same filter restricted to the current user as
     * reporter.
     */
    private void _updateValidateFilters () throws BuildException
    {
        Project p = getProject();
        try
        {
            // getParentFile returns null when the base directory has fewer than two parents; the
            // resulting exception is wrapped by the catch below.
            Components components = Utils.getDaltaliaComponents(p.getBaseDir().getParentFile().getParentFile());
            // Only non obsolete
            
            List<String> kernelVersions = components.getComponents().iterator().next().getBranches().stream()
                                                                                                   .filter(b -> !b.isObsolete() && b.isGITBranch() && !b.isOutOfOrder())
                                                                                                   .map(Branch::getName)
                                                                                                   .collect(Collectors.toList());
            // Only the first version in branch order gets the clause for the unreleased release
            // version in _handleFilter; it is cleared at the end of each iteration.
            boolean topKernelVersion = true;
            for (String kernelVersion : kernelVersions)
            {
                p.log("Build JIRA filter for version kernel " + kernelVersion);
                List<String> filters = new ArrayList<>();
                // Components sharing a JIRA key add only one clause per kernel version, and the
                // first component in iteration order decides that clause.
                Set<String> jiraAlreadyHandled = new HashSet<>();
    
                String jiraFilterByReporterId = __JIRA_VALIDATE_BY_REPORTER_FILTERS.get(kernelVersion);
                String jiraFilterId = __JIRA_VALIDATE_FILTERS.get(kernelVersion);
                if (StringUtils.isBlank(jiraFilterByReporterId) || StringUtils.isBlank(jiraFilterId))
                {
                    throw new IllegalStateException("This code does not know the JIRA filter identifier for kernel versions '" + kernelVersion + "'. Please edit the class " + UpdateJIRAFiltersTask.class.getName());
                }
                
                for (Component component : components.getComponents())
                {
                    if (!jiraAlreadyHandled.contains(component.getJIRAKey()))
                    {
                        jiraAlreadyHandled.add(component.getJIRAKey());
                        
                        _handleFilter(p, components, topKernelVersion, kernelVersion, filters, component);
                    }
                }
                
                String order = " ORDER BY priority DESC, created ASC";
                // With clauses "(project = A ...)" and "(project = B ...)" this gives "(status =
                // Resolved AND ((project = A ...) OR (project = B ...)))"; with no clauses the
                // inner part is an empty "()".
                String filter = "(status = Resolved AND (" + String.join(" OR ", filters) + "))";
                p.log("Updating JIRA filter(" + jiraFilterId + ") : " + filter + order);
                _updateFilter(jiraFilterId, filter + order);
                
                // The reporter condition is added before the ordering because ORDER BY has to end
                // the JQL.
                filter += " AND reporter = currentUser()" + order;
                p.log("Updating JIRA filter(" + jiraFilterByReporterId + ") : " + filter);
                _updateFilter(jiraFilterByReporterId, filter);
                topKernelVersion = false;
            }
        }
        catch (Exception ex)
        {
            // Any failure, including one in a later kernel version, stops the loop; filters
            // already sent for earlier versions stay updated.
            ex.printStackTrace();
            throw new BuildException(ex);
        }
    }

    /**
     * Adds at most one clause for the component's JIRA project to filters, combining published
     * fixVersions with, for the top kernel version, the next release whose issues were resolved
     * before its latest milestone publication.
     */
    private void _handleFilter(Project p, Components components, boolean topKernelVersion, String kernelVersion, List<String> filters, Component component) throws IOException, ParseException, Exception
    {
        List<String> versions = new ArrayList<>();
        String currentVersion = null;
        String currentVersionDate = null ;
        
        // IllegalStateException from the Utils calls is swallowed, but versions collected from
        // earlier branches are kept and still produce a clause.
        try
        {
            // TODO FIXME should use the branch of currently cliked in JIRA, but we given it by a JIRA select custom field ...
            List<Branch> compatibleBranches = Utils.getCompatibleBranches(components, component, kernelVersion, kernelVersion);
            for (Branch branch : compatibleBranches)
            {
                List<Revision> existingIvyVersions = Utils.getExistingIvyVersions(p, component.getIvyOrganization(), component.getIvyModule(), branch.getName(), true);
                versions.addAll(existingIvyVersions.stream().map(Revision::getRevision).collect(Collectors.toList()));
                
                // Milestone lookup is done only for the top kernel version and only on Git
                // branches.
                if (topKernelVersion && branch.isGITBranch())
                {
                    List<Revision> existingMilestoneIvyVersions = Utils.getExistingIvyVersions(p, component.getIvyOrganization(), component.getIvyModule(), branch.getName(), false);
                    // cv is the name the next release of this branch will get; milestones are
                    // matched against it as a prefix.
                    String cv = Utils.getNextAvailableIvyVersion(p, component, branch.getName(), "release");
                    Comparator<Revision> rv = new RevisionDateComparator();
                    // With cv "2.3" this keeps "2.3" and "2.3-rc1" but drops "2.30", since the
                    // text after the prefix must not start with a digit; the latest publication
                    // wins.
                    Optional<Revision> maxRevision = existingMilestoneIvyVersions.stream().filter(rev -> rev.getRevision().startsWith(cv) && !rev.getRevision().substring(cv.length()).matches("[0-9].*"))
                                                                                          .max(rv);
                    
                    // When several Git branches match, the last one processed overwrites
                    // currentVersion and its date.
                    if (maxRevision.isPresent())
                    {
                        currentVersion = cv;
                        // We use the max publication revision plus one millisecond so that we can use a < date in the filter in order to avoid to select the Jira already referenced in that revision
                        currentVersionDate = maxRevision.get().getPublicationPlusOne();
                    }
                }
            }
        }
        catch (IllegalStateException e)
        {
            // Ignore component not versionned in kernel branch
        }
        // Three cases: published versions plus current release gives an OR of both conditions,
        // only published versions gives a plain fixVersion list, and only a current release gives
        // the date-bounded clause; with neither nothing is added.
        if (versions.size() > 0 && currentVersion != null)
        {
            filters.add("(project = " + component.getJIRAKey() + " AND (fixVersion in (" + String.join(", ", versions) + ") OR (fixVersion = " + currentVersion + " AND resolutionDate < " + currentVersionDate + ")))");
        }
        else if (versions.size() > 0)
        {
            filters.add("(project = " + component.getJIRAKey() + " AND fixVersion in (" + String.join(", ", versions) + "))");
        }
        else if (currentVersion != null)
        {
            filters.add("(project = " + component.getJIRAKey() + " AND fixVersion = " + currentVersion + " AND resolutionDate < " + currentVersionDate + ")");
        }
    }

    /**
     * Builds one backlog filter for the first live kernel version, covering every JIRA project's
     * published versions plus the next release of each of its Git branches.
     */
    private void _updateBacklogFilters() throws BuildException
    {
        Project p = getProject();
        List<String> filters = new ArrayList<>();
        Set<String> jiraAlreadyHandled = new HashSet<>();
        try
        {
            Components components = Utils.getDaltaliaComponents(p.getBaseDir().getParentFile().getParentFile());
            // Takes the first live Git branch of the first component; if there is none, get throws
            // and the catch turns it into a BuildException.
            String kernelVersion = components.getComponents().iterator().next().getBranches()
                                                                              .stream()
                                                                              .filter(b -> !b.isObsolete() && b.isGITBranch() && !b.isOutOfOrder())
                                                                              .findFirst()
                                                                              .get()
                                                                              .getName();
            String jiraFilterId = __JIRA_BACKLOG_FILTERS.get(kernelVersion);
            if (StringUtils.isBlank(jiraFilterId))
            {
                throw new IllegalStateException("This code does not know the JIRA filter identifier for kernel versions '" + kernelVersion + "'. Please edit the class " + UpdateJIRAFiltersTask.class.getName());
            }
            
            for (Component component : components.getComponents())
            {
                if (!jiraAlreadyHandled.contains(component.getJIRAKey()))
                {
                    jiraAlreadyHandled.add(component.getJIRAKey());
                    List<String> versions = new ArrayList<>();

                    // TODO FIXME should use the branch of currently cliked in JIRA, but we given it by a JIRA select custom field ...
                    List<Branch> compatibleBranches = Utils.getCompatibleBranches(components, component, kernelVersion, kernelVersion);
                    for (Branch branch : compatibleBranches)
                    {
                        List<Revision> existingIvyVersions = Utils.getExistingIvyVersions(p, component.getIvyOrganization(), component.getIvyModule(), branch.getName(), true);
                        versions.addAll(existingIvyVersions.stream().map(Revision::getRevision).collect(Collectors.toList()));
    
                        // Unlike the validate filter, every Git branch adds its next release
                        // version here, not only those of the top kernel version.
                        if (branch.isGITBranch())
                        {
                            // Add the next version of the branch, which is not published yet
                            String jiraVersion = Utils.getNextAvailableIvyVersion(p, component, branch.getName(), "release");
                            versions.add(jiraVersion);
                        }
                    }
    
                    if (versions.size() > 0)
                    {
                        // Each clause starts with " OR " so that joining with an empty separator
                        // appends them to the base clause, e.g. "((project in (DELIVER, DOC) AND
                        // Sprint is not EMPTY) OR (project = A AND fixVersion in (1.0, 1.1)))
                        // ORDER BY Rank ASC".
                        String filter = " OR (project = " + component.getJIRAKey() + " AND fixVersion in (" + String.join(", ", versions) + "))";
                        filters.add(filter);
                    }
                }
            }
            
            String filter = "((project in (DELIVER, DOC) AND Sprint is not EMPTY)" + String.join("", filters) + ") ORDER BY Rank ASC";
            p.log("Updating JIRA backlog filter(" + jiraFilterId + ") : " + filter);
            _updateFilter(jiraFilterId, filter);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            throw new BuildException(ex);
        }
    }

    /**
     * Replaces the JQL of the given filter id by sending a PUT with a JSON body and basic
     * authentication built from the login and password fields.
     */
    private void _updateFilter(String number, String filter) throws Exception
    {
        HttpURLConnection connection = null;
        try
        {
            URL url = new URL(_url + "/rest/api/2/filter/" + number);
            
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf8");
            
            String authString = _login + ":" + _password;
            // getBytes uses the platform default charset, so non-ASCII credentials are encoded
            // accordingly.
            String authStringEncoded = Base64.encodeBase64String(authString.getBytes());
            connection.setRequestProperty("Authorization", "Basic " + authStringEncoded);
            
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            // Closing the writer at the end of this block finishes the request body before the
            // response code is read.
            try(OutputStreamWriter wr = new OutputStreamWriter(connection.getOutputStream()))
            {
                // The JQL is JSON-escaped so quotes and backslashes in it keep the body valid.
                String jsonData = "{\"jql\": \"" + StringEscapeUtils.escapeJson(filter) + "\"}";
                wr.write(jsonData);
            }
            
            int responseCode = connection.getResponseCode();
            // Only status 200 counts as success; any other code, including other 2xx codes,
            // throws.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                throw new IllegalStateException("Update jira filter " + number + " failed with code " + connection.getResponseCode());
            }
        }
        finally
        {
            if (connection != null)
            {
                // Runs on success and on failure so the connection is released either way.
                connection.disconnect();
            }
        }
    }
    
    /**
     * Orders revisions by comparing their publication strings as text, with a null publication
     * treated as empty and so sorting first; the order matches time only when all strings share
     * one sortable format.
     */
    protected static final class RevisionDateComparator implements Comparator<Revision>
    {
        @Override
        public int compare(Revision o1, Revision o2)
        {
            return StringUtils.defaultString(o1.getPublication()).compareTo(StringUtils.defaultString(o2.getPublication()));
        }
    }
}
