/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain;

/**
 * The type of an issue
 */
public class IssueType
{
    private final Long _id;

    /**
     * Create a type
     * @param id its id
     */
    public IssueType(Long id)
    {
        _id = id;
    }

    /**
     * @return its id
     */
    public Long getId()
    {
        return _id;
    }
}
