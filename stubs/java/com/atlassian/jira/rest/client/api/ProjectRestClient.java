/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import com.atlassian.jira.rest.client.api.domain.Project;

/**
 * The projects
 */
public interface ProjectRestClient
{
    /**
     * Get a project with its versions
     * @param key the project key
     * @return the project
     */
    Promise<Project> getProject(String key);
}
