/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.input.IssueInput;

/**
 * The issues
 */
public interface IssueRestClient
{
    /**
     * Update the fields of an issue
     * @param issueKey the issue key
     * @param issue the new fields
     * @return nothing
     */
    Promise<Void> updateIssue(String issueKey, IssueInput issue);
}
