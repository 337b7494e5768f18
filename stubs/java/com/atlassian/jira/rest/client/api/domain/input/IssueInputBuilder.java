/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fields of an issue to update
 */
public class IssueInputBuilder
{
    private final List<String> _fixVersionsNames = new ArrayList<>();

    /**
     * Set the fix versions
     * @param names their names
     * @return this
     */
    public IssueInputBuilder setFixVersionsNames(Iterable<String> names)
    {
        _fixVersionsNames.clear();
        names.forEach(_fixVersionsNames::add);
        return this;
    }

    /**
     * @return the fields
     */
    public IssueInput build()
    {
        return new IssueInput(new ArrayList<>(_fixVersionsNames));
    }
}
