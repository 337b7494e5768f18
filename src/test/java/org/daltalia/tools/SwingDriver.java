package org.daltalia.tools;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows as a user does: finds the components shown, and acts on the event thread.
 */
public final class SwingDriver
{
    private SwingDriver()
    {
        // Nothing
    }

    /**
     * Run on the event thread and wait
     * @param action what to do
     * @throws Exception if it fails
     */
    public static void onEdt(Runnable action) throws Exception
    {
        SwingUtilities.invokeAndWait(action);
    }

    /**
     * Wait for a condition, checked on the event thread
     * @param condition the condition
     * @param what what is waited for, for the failure message
     * @throws Exception if it does not come within 60 seconds
     */
    public static void waitFor(BooleanSupplier condition, String what) throws Exception
    {
        boolean[] met = new boolean[1];
        for (int i = 0; i < 600 && !met[0]; i++)
        {
            onEdt(() -> met[0] = condition.getAsBoolean());
            if (!met[0])
            {
                Thread.sleep(100);
            }
        }
        if (!met[0])
        {
            throw new AssertionError("Waited in vain for " + what);
        }
    }

    /**
     * The first component of a type, matching a condition, in a container, or null
     * @param <T> the type
     * @param root the container
     * @param type the type
     * @param condition the condition
     * @return the component
     */
    public static <T> T find(Container root, Class<T> type, Predicate<T> condition)
    {
        for (Component child : root.getComponents())
        {
            if (type.isInstance(child) && condition.test(type.cast(child)))
            {
                return type.cast(child);
            }
            if (child instanceof Container)
            {
                T found = find((Container) child, type, condition);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The button with a text
     * @param root the container
     * @param text the text
     * @return the button
     */
    public static AbstractButton button(Container root, String text)
    {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /**
     * Wait for a visible window
     * @param <T> its type
     * @param type its type
     * @return the window
     * @throws Exception if none shows
     */
    public static <T extends Window> T window(Class<T> type) throws Exception
    {
        Object[] found = new Object[1];
        waitFor(() -> {
            for (Window window : Window.getWindows())
            {
                if (type.isInstance(window) && window.isShowing())
                {
                    found[0] = window;
                    return true;
                }
            }
            return false;
        }, "a " + type.getSimpleName());
        return type.cast(found[0]);
    }
}
