/*
 * Stand-in for the JIRA REST Java client (not served by any registry here): only the members that
 * the Daltalia tools call. It talks over HTTP to the JIRA stand-in server org.daltalia.stubs.JiraServer.
 */
package com.atlassian.jira.rest.client.api.domain.input;

/**
 * Where a version moves among those of its project
 */
public enum VersionPosition
{
    /** After every other version */
    LAST
}
