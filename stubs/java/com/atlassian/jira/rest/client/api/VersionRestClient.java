/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api;

import java.net.URI;

import com.atlassian.jira.rest.client.api.domain.Version;
import com.atlassian.jira.rest.client.api.domain.input.VersionInput;
import com.atlassian.jira.rest.client.api.domain.input.VersionPosition;

/**
 * The versions of the projects
 */
public interface VersionRestClient
{
    /**
     * Create a version, last of its project
     * @param version the version
     * @return the created version
     */
    Promise<Version> createVersion(VersionInput version);

    /**
     * Update a version
     * @param versionUri the version's URI
     * @param version the new values
     * @return the updated version
     */
    Promise<Version> updateVersion(URI versionUri, VersionInput version);

    /**
     * Remove a version
     * @param versionUri the version's URI
     * @param moveFixIssuesToVersionUri where its fixed issues go, or null
     * @param moveAffectedIssuesToVersionUri where its affected issues go, or null
     * @return nothing
     */
    Promise<Void> removeVersion(URI versionUri, URI moveFixIssuesToVersionUri, URI moveAffectedIssuesToVersionUri);

    /**
     * Move a version after another
     * @param versionUri the version's URI
     * @param afterVersionUri the URI of the version to follow
     * @return the moved version
     */
    Promise<Version> moveVersionAfter(URI versionUri, URI afterVersionUri);

    /**
     * Move a version to a position
     * @param versionUri the version's URI
     * @param position the position
     * @return the moved version
     */
    Promise<Version> moveVersion(URI versionUri, VersionPosition position);
}
