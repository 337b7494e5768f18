/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import java.net.URI;

/**
 * Creates clients
 */
public interface JiraRestClientFactory
{
    /**
     * Create a client authenticated by login and password
     * @param serverUri the server's URL
     * @param username the login
     * @param password the password
     * @return the client
     */
    JiraRestClient createWithBasicHttpAuthentication(URI serverUri, String username, String password);
}
