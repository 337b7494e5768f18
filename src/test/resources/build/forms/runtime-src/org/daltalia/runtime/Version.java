/*
 * Returns a fixed version string, which Hello concatenates into its greeting.
 */
package org.daltalia.runtime;

public class Version
{
    public static String get()
    {
        return "4.8.0";
    }
}
