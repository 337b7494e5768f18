/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import java.util.Set;

import com.atlassian.jira.rest.client.api.domain.SearchResult;

/**
 * The searches of issues by JQL
 */
public interface SearchRestClient
{
    /**
     * Search the issues, the first page of the server's size
     * @param jql the query
     * @return the issues found
     */
    Promise<SearchResult> searchJql(String jql);

    /**
     * Search a page of issues
     * @param jql the query
     * @param maxResults the page size, or null for the server's
     * @param startAt the first issue, or null for 0
     * @param fields the fields to get, or null for all
     * @return the issues found
     */
    Promise<SearchResult> searchJql(String jql, Integer maxResults, Integer startAt, Set<String> fields);
}
