/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain.input;

import org.joda.time.DateTime;

/**
 * The values of a version to create or update
 */
public class VersionInput
{
    private final String _projectKey;
    private final String _name;
    private final String _description;
    private final DateTime _releaseDate;
    private final boolean _archived;
    private final boolean _released;

    /**
     * Create the values
     * @param projectKey the project key
     * @param name the name
     * @param description the description, or null
     * @param releaseDate the release date, or null
     * @param isArchived is it archived
     * @param isReleased is it released
     */
    public VersionInput(String projectKey, String name, String description, DateTime releaseDate, boolean isArchived, boolean isReleased)
    {
        _projectKey = projectKey;
        _name = name;
        _description = description;
        _releaseDate = releaseDate;
        _archived = isArchived;
        _released = isReleased;
    }

    /**
     * @return the project key
     */
    public String getProjectKey()
    {
        return _projectKey;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return the description, or null
     */
    public String getDescription()
    {
        return _description;
    }

    /**
     * @return the release date, or null
     */
    public DateTime getReleaseDate()
    {
        return _releaseDate;
    }

    /**
     * @return is it archived
     */
    public boolean isArchived()
    {
        return _archived;
    }

    /**
     * @return is it released
     */
    public boolean isReleased()
    {
        return _released;
    }
}
