/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain;

import java.util.List;

/**
 * An issue
 */
public class Issue
{
    private final String _key;
    private final IssueType _issueType;
    private final List<Version> _fixVersions;

    /**
     * Create an issue
     * @param key its key
     * @param issueType its type
     * @param fixVersions its fix versions
     */
    public Issue(String key, IssueType issueType, List<Version> fixVersions)
    {
        _key = key;
        _issueType = issueType;
        _fixVersions = fixVersions;
    }

    /**
     * @return its key
     */
    public String getKey()
    {
        return _key;
    }

    /**
     * @return its type
     */
    public IssueType getIssueType()
    {
        return _issueType;
    }

    /**
     * @return its fix versions
     */
    public Iterable<Version> getFixVersions()
    {
        return _fixVersions;
    }
}
