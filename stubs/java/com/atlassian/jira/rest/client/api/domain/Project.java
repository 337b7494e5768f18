/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain;

import java.util.List;

/**
 * A project
 */
public class Project
{
    private final List<Version> _versions;

    /**
     * Create a project
     * @param versions its versions, in order
     */
    public Project(List<Version> versions)
    {
        _versions = versions;
    }

    /**
     * @return the versions, in order
     */
    public Iterable<Version> getVersions()
    {
        return _versions;
    }
}
