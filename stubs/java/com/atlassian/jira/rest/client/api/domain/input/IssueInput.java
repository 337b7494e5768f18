/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.List;

/**
 * The fields of an issue to update
 */
public class IssueInput
{
    private final List<String> _fixVersionsNames;

    IssueInput(List<String> fixVersionsNames)
    {
        _fixVersionsNames = fixVersionsNames;
    }

    /**
     * @return the names of the fix versions
     */
    public List<String> getFixVersionsNames()
    {
        return _fixVersionsNames;
    }
}
