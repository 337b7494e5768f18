/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

/**
 * The result of a call to the server. The stand-in does each call when it is made, so the result is
 * already there.
 * @param <T> the type of the result
 */
public interface Promise<T>
{
    /**
     * Wait for the result
     * @return the result
     */
    T claim();
}
