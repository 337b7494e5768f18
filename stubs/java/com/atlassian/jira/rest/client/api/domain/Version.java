/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import org.joda.time.DateTime;

/**
 * A version of a project
 */
public class Version
{
    private final URI _self;
    private final String _name;
    private final String _description;
    private final boolean _archived;
    private final boolean _released;
    private final DateTime _releaseDate;

    /**
     * Create a version
     * @param self its URI
     * @param name its name
     * @param description its description
     * @param archived is it archived
     * @param released is it released
     * @param releaseDate its release date, or null
     */
    public Version(URI self, String name, String description, boolean archived, boolean released, DateTime releaseDate)
    {
        _self = self;
        _name = name;
        _description = description;
        _archived = archived;
        _released = released;
        _releaseDate = releaseDate;
    }

    /**
     * @return its URI
     */
    public URI getSelf()
    {
        return _self;
    }

    /**
     * @return its name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @return its description
     */
    public String getDescription()
    {
        return _description;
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

    /**
     * @return its release date, or null
     */
    public DateTime getReleaseDate()
    {
        return _releaseDate;
    }
}
