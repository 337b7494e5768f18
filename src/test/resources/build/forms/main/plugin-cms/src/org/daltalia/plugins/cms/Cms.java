/*
 * Declares one public string constant, a title key, as build input.
 */
package org.daltalia.plugins.cms;

public class Cms
{
    public static final String TITLE = "PLUGINS_CMS_TITLE";
}
