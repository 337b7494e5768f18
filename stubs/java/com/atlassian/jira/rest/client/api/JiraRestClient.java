/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import java.io.IOException;

/**
 * A client of the server
 */
public interface JiraRestClient
{
    /**
     * @return the client of the projects
     */
    ProjectRestClient getProjectClient();

    /**
     * @return the client of the versions
     */
    VersionRestClient getVersionRestClient();

    /**
     * @return the client of the issues
     */
    IssueRestClient getIssueClient();

    /**
     * @return the client of the searches
     */
    SearchRestClient getSearchClient();

    /**
     * Close the client
     * @throws IOException if it fails
     */
    void close() throws IOException;
}
