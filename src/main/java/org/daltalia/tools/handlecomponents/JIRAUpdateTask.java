/*
 * Reconciles the versions of each component's project on a JIRA server with the versions published
 * for its branches, then moves unresolved tickets to later branches. execute loads the components
 * and handles each project key once, running _handleBranch on every branch of the first component
 * that uses that key. _handleBranch publishes or archives the branch's versions through
 * _checkJiraVersion and _needChange, removes leftover versions of obsolete branches, and moves the
 * "<n>.LATER" version to the end. It then retargets open tickets through _moveOpenedTickets and
 * _searchJSQLPaginated. Every change to the server is asked for first through Utils.confirm.
 */
package org.daltalia.tools.handlecomponents;

import com.atlassian.jira.rest.client.api.IssueRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClient;
import com.atlassian.jira.rest.client.api.JiraRestClientFactory;
import com.atlassian.jira.rest.client.api.ProjectRestClient;
import com.atlassian.jira.rest.client.api.SearchRestClient;
import com.atlassian.jira.rest.client.api.VersionRestClient;
import com.atlassian.jira.rest.client.api.domain.Issue;
import com.atlassian.jira.rest.client.api.domain.Project;
import com.atlassian.jira.rest.client.api.domain.SearchResult;
import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.IssueInputBuilder;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.api.domain.input.VersionPosition;
import com.atlassian.jira.rest.client.internal.async.AsynchronousJiraRestClientFactory;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.joda.time.DateTime;

/**
 * Update JIRA versions.
 */
public class JIRAUpdateTask extends Task 
{
	/**
	 * The four target states of a version, defined by its archived and released flags; toString
	 * gives the verb put into logs and prompts, e.g. "Do you want to archive/publish version ...".
	 */
	private enum Status
	{
		/** Version avec tickets uniquement ouvert */
		OPENED {
			@Override
			public String toString()
			{
				return "unpublish";
			}
		}, 
		/** Version avec tickets fermés non publiée  */
		ARCHIVED {
			@Override
			public String toString()
			{
				return "archive";
			}
		}, 
		/** Version avec tickets fermés publiée  */
		PUBLISHED {
			@Override
			public String toString()
			{
				return "publish";
			}
		}, 
		/** Version fermée et publiée */
		PUBLISHED_ARCHIVED {
			@Override
			public String toString()
			{
				return "archive/publish";
			}
		};
	}
	
	/**
	 * The credentials are only read by setJIRAUrl, so login and password must be set before the
	 * URL, or the client is built with whatever these fields held at that moment.
	 */
	private String _login;
	private String _password;
	
	/**
	 * Built by setJIRAUrl and shared by every method; execute needs it to be set, and closes it
	 * when done.
	 */
	private JiraRestClient _restClient;
	
	/**
	 * URL de connexion au serveur JIRA
	 * @param jiraURL url de connexion au serveur JIRA
	 * @throws URISyntaxException jiraURL incorrecte
	 */
	public void setJIRAUrl(String jiraURL) throws URISyntaxException
	{
		JiraRestClientFactory factory = new AsynchronousJiraRestClientFactory();
		URI jiraServerUri = new URI(jiraURL);
		_restClient = factory.createWithBasicHttpAuthentication(jiraServerUri, _login, _password);
	}
	
	/**
	 * Set the user login to access to JIRA using web services.
	 * @param login The login.
	 */
	public void setLogin(String login)
	{
		_login = login;
	}

	/**
	 * Set the user password to access to JIRA using web services.
	 * @param password The password.
	 */
	public void setPassword(String password)
	{
		_password = password;
	}
	
	@Override
	public void execute() throws BuildException
	{
		try
		{
			VersionRestClient versionRestClient = _restClient.getVersionRestClient();
			ProjectRestClient projectClient = _restClient.getProjectClient();

			List<String> handledJiraProject = new ArrayList<>();
			
			// Components are read from the grandparent of the project base directory.
			Components components = Utils.getDaltaliaComponents(getProject().getBaseDir().getParentFile().getParentFile());
			for (Component component : components.getComponents())
			{
				// Several components may share one project key; only the first one met reconciles
				// that project, and the branches of later ones are only logged and skipped.
				String jiraProjectKey = component.getJIRAKey();
				
				// If the jira project is already handled, then skip it
				if (!handledJiraProject.contains(jiraProjectKey))
				{
					Project jiraProject = projectClient.getProject(component.getJIRAKey()).claim();
					
					// versionNames keeps the server's version order as loaded and is never
					// updated, while jiraVersions also receives the versions created during the
					// run.
					List<String> versionNames = new ArrayList<String>();
					Map<String, Version> jiraVersions = new HashMap<>();
					jiraProject.getVersions().forEach(v -> {
						jiraVersions.put(v.getName(), v);
						versionNames.add(v.getName());
					});
					
					// Reset for each project, so each "<n>.LATER" version is moved at most once
					// per project even when several branches share the same first number.
					List<String> alreadyHandledLaterVersions = new ArrayList<String>();
					for (Branch branch : component.getBranches())
					{
						_handleBranch(component, branch, versionNames, jiraVersions, versionRestClient, alreadyHandledLaterVersions);
					}
					
					handledJiraProject.add(jiraProjectKey);
				}
				else
				{
					getProject().log("Not handling " + component.getName() + " because JIRA project " + jiraProjectKey + " has already been handled.");
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a branch name that does not match, ends the whole run;
			// changes already sent for earlier projects stay on the server.
			e.printStackTrace();
			throw new BuildException(e);
		}
		finally
		{
			try
			{
				_restClient.close();
			}
			catch (IOException e)
			{
				throw new BuildException(e);
			}
		}
	}

	private void _handleBranch(Component component, Branch branch, List<String> versionNames, Map<String, Version> jiraVersions, VersionRestClient versionRestClient, List<String> alreadyHandledLaterVersions) throws Exception
	{
		String name = branch.getName();
		getProject().log("Handling " + component.getName() + "/" + name);
		List<String> existingVersions = Utils.getExistingIvyVersions(getProject(), component.getIvyOrganization(), component.getIvyModule(), name, true).stream().map(Utils.Revision::getRevision).collect(Collectors.toList());
		List<String> futureVersions = _getNextVersionsInOtherBranches(component, branch);
		String maintenanceFutureVersion = Utils.getNextAvailableIvyVersion(getProject(), component, name, "");

		// Chains each version to the one before it, so that a newly created version is placed
		// right after its predecessor; the first version has no predecessor and is not moved.
		String previousVersion = null;
		for (String version : existingVersions)
		{
			_checkJiraVersion(version, branch.isObsolete() ? Status.PUBLISHED_ARCHIVED : Status.PUBLISHED, previousVersion, jiraVersions, component, branch);
			previousVersion = version;
		}
		// A live git branch gets its next maintenance version opened, created if missing; an
		// obsolete or non-git branch gets it archived, which never creates it.
		_checkJiraVersion(maintenanceFutureVersion, !branch.isObsolete() && branch.isGITBranch() ? Status.OPENED : Status.ARCHIVED, previousVersion, jiraVersions, component, branch);
		
		Matcher matcher = Utils.BRANCH_REGEXP.matcher(name);
		// The name is only checked after the versions were reconciled, so a branch with a
		// non-matching name still has its versions handled before the build fails.
		if (!matcher.matches())
		{
			throw new BuildException("Cannot determine version for '" + component.getName() + "/" + name + "'");
		}
		
		String versionPrefix = matcher.group(1);
		_removeUselessVersions(component, branch, existingVersions, jiraVersions, versionPrefix, versionRestClient);
		
		String firstNumber = matcher.group(2);
		// Example: if group 2 is "4", the version handled is "4.LATER".
		String laterVersionName = firstNumber + ".LATER";
		if (!alreadyHandledLaterVersions.contains(laterVersionName))
		{
			Version laterVersion = jiraVersions.get(laterVersionName);
			int position = versionNames.indexOf(laterVersionName);
			// The position comes from the snapshot taken when the project was loaded, so versions
			// created in this run are not counted; a version that is missing or already last is
			// left alone.
			if (laterVersion != null && position != -1 && position != versionNames.size() - 1)
			{
				getProject().log("Moving " + laterVersionName + " version in latest position");
				versionRestClient.moveVersion(laterVersion.getSelf(), VersionPosition.LAST).claim();
			}
			
			alreadyHandledLaterVersions.add(laterVersionName);
		}
		
		// Tickets move only when the branch has published versions and at least one later live git
		// branch exists; this also keeps the fix-version clause of the query from being empty.
		if (!existingVersions.isEmpty() && !futureVersions.isEmpty())
		{
			_moveOpenedTickets(component, branch, existingVersions, futureVersions, maintenanceFutureVersion);
		}
	}
	
	/**
	 * Only obsolete branches are cleaned: every project version whose name starts with the branch
	 * prefix and is not a published revision is offered for removal, including an existing next
	 * maintenance version. The map is only read here, so removals change the server but not
	 * jiraVersions.
	 */
	private void _removeUselessVersions(Component component, Branch branch, List<String> existingVersions, Map<String, Version> jiraVersions, String versionPrefix, VersionRestClient versionRestClient)
	{
		if (branch.isObsolete())
		{
			for (String jiraVersion : jiraVersions.keySet())
			{
				if (jiraVersion.startsWith(versionPrefix) && !existingVersions.contains(jiraVersion))
				{
					if (Utils.confirm(getProject(), "Do you want to remove useless version " + jiraVersion + " from obsolete branch component '" + component.getName() + "/" + branch.getName() + "'", "jira.vers.remove"))
					{
						versionRestClient.removeVersion(jiraVersions.get(jiraVersion).getSelf(), null, null).claim();
					}
				}
			}
		}
	}
	
	/**
	 * For every other non-obsolete git branch that Utils.isBranchBefore places after this one,
	 * collects the next version that branch would publish; these become the new fix versions of
	 * moved tickets.
	 */
	private List<String> _getNextVersionsInOtherBranches(Component component, Branch branch) throws Exception
	{
		List<String> nextBranches = new ArrayList<>();
		for (Branch moreRecentBranch : component.getBranches()) 
		{
			if (!StringUtils.equals(branch.getName(), moreRecentBranch.getName()) 
					&& !moreRecentBranch.isObsolete() 
					&& Utils.isBranchBefore(branch.getName(), moreRecentBranch.getName())
					&& moreRecentBranch.isGITBranch())
			{ 
				String nextVersion = Utils.getNextAvailableIvyVersion(getProject(), component, moreRecentBranch.getName(), "");
				nextBranches.add(nextVersion);
			}
		}
		return nextBranches;
	}

	private void _moveOpenedTickets(Component component, Branch branch, List<String> existingVersions, List<String> nextVersions, String maintenanceFutureVersionVersion)
	{
		IssueRestClient issueClient = _restClient.getIssueClient();

		// Recherche les tickets JIRA concernés
		String fixVersionsQuery = "(" + String.join(" OR ", existingVersions.stream().map(v -> "fixVersion = " + v).collect(Collectors.toList())) + ")";
		String jqlQuery = "project = " + component.getJIRAKey() + " AND resolution = Unresolved AND " + fixVersionsQuery;
		List<Issue> issues = _searchJSQLPaginated(jqlQuery);
		
		// Affiche les tickets JIRA concernés
		if (issues.size() > 0 && Utils.confirm(getProject(), "Do you want to move " + issues.size() + " issues from versions " + existingVersions + " of component '" + component.getName() + "/" + branch.getName() + "'", "jira.move"))
		{
			for (Issue issue : issues)
			{
				// Construit la liste des nouvelles versions
				List<String> fixVersions = StreamSupport.stream(issue.getFixVersions().spliterator(), false)
						.map(Version::getName)
						.collect(Collectors.toList());
				
				// The published versions of this branch are replaced by the next versions of the
				// later branches, and the ticket's other fix versions are kept.
				fixVersions.removeAll(existingVersions);
				fixVersions.addAll(nextVersions);
				
				// Au dessus d'une branche GIT, on ajoute systématiquement le ticket à la version de maintenance
				if (maintenanceFutureVersionVersion != null && issue.getIssueType().getId() == 1 && branch.isGITBranch() && !branch.isObsolete())
				{
					fixVersions.add(maintenanceFutureVersionVersion);
				}
				
				// Mise à jour du ticket
				IssueInputBuilder iib = new IssueInputBuilder();
				iib.setFixVersionsNames(fixVersions);
				// The built list replaces the ticket's fix versions; claim waits for each update,
				// so tickets are updated one at a time and a failed update stops the loop.
				issueClient.updateIssue(issue.getKey(), iib.build()).claim();
			}
		}
	}

	private List<Issue> _searchJSQLPaginated(String jqlQuery)
	{
		SearchRestClient searchClient = _restClient.getSearchClient();
		
		List<Issue> issues = new ArrayList<>();
		int page = 0;
		int pageSize = 100;
		// The total is taken from the first page only. Example: a total of 250 fetches offsets 0,
		// 100 and 200 and stops when page reaches 3; a total of 0 still makes one request.
		int totalCount = -1;
		do
		{
			SearchResult results = searchClient.searchJql(jqlQuery, pageSize, page * pageSize, null).claim();
			if (totalCount == -1)
			{
				totalCount = results.getTotal();
			}
			
			for (Issue issue : results.getIssues())
			{
				issues.add(issue);
			}

			page++;
		}
		while (page * pageSize < totalCount);
		
		return issues;
	}

	/**
	 * Creates a missing version only for OPENED or PUBLISHED. A created version starts unreleased
	 * and unarchived, so for PUBLISHED _needChange at once proposes publishing it. Declining the
	 * creation leaves jiraVersion null, which skips the update. Created versions go into
	 * jiraVersions so that later calls find them as predecessors.
	 */
	private void _checkJiraVersion(String versionName, Status versionStatus, String previousVersionName, Map<String, Version> jiraVersions, Component component, Branch branch)
	{
		VersionRestClient versionRestClient = _restClient.getVersionRestClient();
		
		Version jiraVersion = jiraVersions.get(versionName);
		if (jiraVersion == null && versionStatus != Status.ARCHIVED && versionStatus != Status.PUBLISHED_ARCHIVED)
		{
			getProject().log("Creating version '" + versionName + "' in jira project '" + component.getJIRAKey() + "' for '" + component.getName() + "/" + branch.getName() + "'");
			if (Utils.confirm(getProject(), "Do you want to create version '" + versionName + "' in the jira project '" + component.getJIRAKey() + "' for '" + component.getName() + "/" + branch.getName() + "'", "jira.vers.creation"))
			{
				jiraVersion = versionRestClient.createVersion(new VersionInput(component.getJIRAKey(), versionName, null, null, false, false)).claim();
				jiraVersions.put(versionName, jiraVersion);
				
				Version previousVersion = jiraVersions.get(previousVersionName);
				if (previousVersion != null)
				{
					versionRestClient.moveVersionAfter(jiraVersion.getSelf(), previousVersion.getSelf()).claim();
				}
			}
			else
			{
				getProject().log("...declined");
			}
		}
			
		if (_needChange(jiraVersion, versionStatus))
		{
			getProject().log("The publication state of version '" + versionName + "' in jira project '" + component.getJIRAKey() + "' for '" + component.getName() + "/" + branch.getName() + "' is incorrect should " + versionStatus.toString());
			if (Utils.confirm(getProject(), "Do you want to " + versionStatus.toString() + " version '" + versionName + "' in the jira project '" + component.getJIRAKey() + "' for '" + component.getName() + "/" + branch.getName() + "'", "jira.vers.creation"))
			{
				// The release date is set to now only when publishing; other states keep the
				// stored date. The archived and released flags follow the status, as in the enum.
				versionRestClient.updateVersion(jiraVersion.getSelf(), new VersionInput(component.getJIRAKey(), versionName, jiraVersion.getDescription(), versionStatus == Status.PUBLISHED ? DateTime.now() : jiraVersion.getReleaseDate(), versionStatus == Status.ARCHIVED || versionStatus == Status.PUBLISHED_ARCHIVED, versionStatus == Status.PUBLISHED || versionStatus == Status.PUBLISHED_ARCHIVED)).claim();
			}
			else
			{
				getProject().log("...declined");
			}
		}
	}

	/**
	 * Maps the two flags to a state and compares it with the wanted one: archived and released is
	 * PUBLISHED_ARCHIVED, archived only is ARCHIVED, released only is PUBLISHED, neither is
	 * OPENED; a null version never needs a change.
	 */
	private boolean _needChange(Version version, Status status)
	{
		if (version == null)
		{
			return false;
		}
		
		if (version.isArchived())
		{
			if (version.isReleased())
			{
				return status != Status.PUBLISHED_ARCHIVED;
			}
			else
			{
				return status != Status.ARCHIVED;
			}
		}
		else
		{
			if (version.isReleased())
			{
				return status != Status.PUBLISHED;
			}
			else
			{
				return status != Status.OPENED;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		super.finalize();
		// Closes the client of a task that was configured but never executed.
		_restClient.close();
	}
}
