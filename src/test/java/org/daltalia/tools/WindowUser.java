/*
 * Plays the user of the windows that a build opens. When Ant reports the build start, it reads the
 * actions in the window.user property and runs them one after another on a thread of its own, so
 * the build goes on and can show the windows that are waited for. Each action polls the showing
 * windows through SwingDriver until its target appears, then acts on the event thread. Every other
 * listener callback does nothing.
 */
package org.daltalia.tools;

import java.awt.Window;

import javax.swing.AbstractButton;
import javax.swing.JTable;
import javax.swing.RootPaneContainer;

import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;

/**
 * The user in front of the windows that a build opens: given to Ant as -listener, it waits for each
 * window and acts on it as the system property "window.user" says, actions separated by ';':
 * "uncheck:&lt;text&gt;" unticks the table rows holding that text, "click:&lt;button&gt;" clicks a button.
 * Each click is made in the next window that shows such a button.
 */
public class WindowUser implements BuildListener
{
    @Override
    public void buildStarted(BuildEvent event)
    {
        // With the property unset, the empty string splits into one empty action that matches
        // neither kind, so nothing happens; unknown action names are skipped the same way.
        String actions = System.getProperty("window.user", "");
        // Acting from the build thread would hold the build while it waits for a window that only
        // the build can show, so the actions run here instead.
        Thread user = new Thread(() -> {
            try
            {
                for (String action : actions.split(";"))
                {
                    // The limit of 2 splits at the first colon only, so the text keeps any later
                    // colon: "click:Save: all" gives the button text "Save: all".
                    String[] parts = action.split(":", 2);
                    if ("click".equals(parts[0]))
                    {
                        // waitFor polls every 100 ms for up to 60 s. The button is then looked up
                        // again inside the event-thread call, because Swing components are read
                        // and clicked only there.
                        SwingDriver.waitFor(() -> _button(parts[1]) != null, "a window with " + parts[1]);
                        SwingDriver.onEdt(() -> _button(parts[1]).doClick());
                    }
                    else if ("uncheck".equals(parts[0]))
                    {
                        SwingDriver.waitFor(() -> _table() != null, "a table");
                        SwingDriver.onEdt(() -> {
                            JTable table = _table();
                            // Column 0 holds the check box; every other column is compared with
                            // equals, so only a cell whose value is exactly the text unticks its
                            // row, and every matching row is unticked.
                            for (int row = 0; row < table.getRowCount(); row++)
                            {
                                for (int column = 1; column < table.getColumnCount(); column++)
                                {
                                    if (parts[1].equals(table.getModel().getValueAt(row, column)))
                                    {
                                        table.getModel().setValueAt(false, row, 0);
                                    }
                                }
                            }
                        });
                    }
                }
            }
            catch (Exception e)
            {
                // A failure only prints and ends the remaining actions; the build itself is not
                // failed from here.
                e.printStackTrace();
            }
        });
        // As a daemon, the thread does not keep the JVM alive when the build ends with actions
        // still waiting.
        user.setDaemon(true);
        user.start();
    }

    /**
     * Searches the content pane of each showing window that has a root pane, in Window.getWindows
     * order, and returns the first button whose text is exactly the given one, or null.
     */
    private static AbstractButton _button(String text)
    {
        for (Window window : Window.getWindows())
        {
            if (window.isShowing() && window instanceof RootPaneContainer)
            {
                AbstractButton button = SwingDriver.button(((RootPaneContainer) window).getContentPane(), text);
                if (button != null)
                {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Same search as _button, taking the first table of any kind.
     */
    private static JTable _table()
    {
        for (Window window : Window.getWindows())
        {
            if (window.isShowing() && window instanceof RootPaneContainer)
            {
                JTable table = SwingDriver.find(((RootPaneContainer) window).getContentPane(), JTable.class, t -> true);
                if (table != null)
                {
                    return table;
                }
            }
        }
        return null;
    }

    @Override
    public void buildFinished(BuildEvent event)
    {
        // Nothing
    }

    @Override
    public void targetStarted(BuildEvent event)
    {
        // Nothing
    }

    @Override
    public void targetFinished(BuildEvent event)
    {
        // Nothing
    }

    @Override
    public void taskStarted(BuildEvent event)
    {
        // Nothing
    }

    @Override
    public void taskFinished(BuildEvent event)
    {
        // Nothing
    }

    @Override
    public void messageLogged(BuildEvent event)
    {
        // Nothing
    }
}
