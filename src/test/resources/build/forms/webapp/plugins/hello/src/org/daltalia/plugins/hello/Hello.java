/*
 * Greets with the text of Version.get, so compiling this class needs Version available to the
 * compiler.
 */
package org.daltalia.plugins.hello;

import org.daltalia.runtime.Version;

public class Hello
{
    public String greet()
    {
        return "Hello from runtime " + Version.get();
    }
}
