/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain;

import java.util.List;

/**
 * A page of the issues a search found
 */
public class SearchResult
{
    private final int _total;
    private final List<Issue> _issues;

    /**
     * Create a result
     * @param total how many issues the search found in all
     * @param issues the issues of this page
     */
    public SearchResult(int total, List<Issue> issues)
    {
        _total = total;
        _issues = issues;
    }

    /**
     * @return how many issues the search found in all
     */
    public int getTotal()
    {
        return _total;
    }

    /**
     * @return the issues of this page
     */
    public Iterable<Issue> getIssues()
    {
        return _issues;
    }
}
