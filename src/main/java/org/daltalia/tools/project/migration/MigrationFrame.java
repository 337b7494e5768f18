/*
 * Shows a nested map of components, branches, milestones and task names as a flat five-column
 * table with a checkbox on every row, and hands the checked tasks to a callback. _init stores the
 * map and callback and builds the layout, and building the table also fills its rows, so _init
 * must run before the frame is shown. Both the checkbox editor and the Migrate button depend on
 * the row order that _fillData produces: each header row is followed by all of its descendants.
 * Migrate joins each checked task with its enclosing names as "component#branch#milestone#task",
 * passes the list to the callback and closes the window.
 */
package org.daltalia.tools.project.migration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;

/**
 * Frame to select the migration tasks to apply
 */
public class MigrationFrame extends JFrame
{

    /** Migration tasks table scroll pane */
    private JScrollPane _antTargetsTableScrollPane;

    /**
     * Column 0 holds a Boolean check state, and columns 1 to 4 hold the component, branch,
     * milestone and task names.
     */
    private DefaultTableModel _antTargetsTableModel;

    /**
     * Nested as component, then branch, then milestone, then task names, and the iteration order
     * of these maps sets the table's row order.
     */
    private Map<String, Map<String, Map<String, List<String>>>> _fullMigrationTasks;

    /**
     * Receives the "component#branch#milestone#task" strings for the checked tasks.
     */
    private Consumer<List<String>> _callback;

    /**
     * Must be called once before the frame is shown, because the table model and callback stay
     * null until then.
     */
    void _init(Map<String, Map<String, Map<String, List<String>>>> fullMigrationTasks, Consumer<List<String>> callback)
    {
        _fullMigrationTasks = fullMigrationTasks;
        _callback = callback;

        // Closing only hides the frame, so the WINDOW_CLOSING event sent after Migrate hides it
        // rather than disposing it.
        setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

        setSize(700, 500);

        setLocationRelativeTo(null);

        setTitle("Daltalia migration tool");

        Box mainBox = Box.createVerticalBox();
        setContentPane(mainBox);

        mainBox.add(Box.createVerticalStrut(10));
        mainBox.add(new JLabel("Tasks to apply"));
        mainBox.add(Box.createVerticalStrut(10));
        // Creating the table also fills it from _fullMigrationTasks, which is why the map has to
        // be assigned above first.
        mainBox.add(_createMigrationTasksTable());
        mainBox.add(Box.createVerticalStrut(10));

        mainBox.add(_createFooter());
        mainBox.add(Box.createVerticalStrut(10));
    }

    /**
     * Flattens the map depth first with every row checked; for example, {core: {main: {m1: [a,
     * b]}}} gives the rows core, main, m1, a and b.
     */
    private void _fillData()
    {
        // Clears any earlier rows so that a second call does not duplicate them.
        _antTargetsTableModel.setNumRows(0);

        // Put data
        for (Map.Entry<String, Map<String, Map<String, List<String>>>> component : _fullMigrationTasks.entrySet())
        {
            _antTargetsTableModel.addRow(new Object[] {true, component.getKey(), null, null, null});
            // Branches
            for (Map.Entry<String, Map<String, List<String>>> branch : component.getValue().entrySet())
            {
                _antTargetsTableModel.addRow(new Object[] {true, null, branch.getKey(), null, null});
                // Milestones
                for (Map.Entry<String, List<String>> milestone : branch.getValue().entrySet())
                {
                    _antTargetsTableModel.addRow(new Object[] {true, null, null, milestone.getKey(), null});
                    // Tasks
                    for (String task : milestone.getValue())
                    {
                        _antTargetsTableModel.addRow(new Object[] {true, null, null, null, task});
                    }
                }
            }
        }
    }

    private Component _createFooter()
    {
        JPanel footer = new JPanel()
        {
            // Capping the maximum size at the preferred size stops the vertical Box from
            // stretching the footer, so the table's scroll pane takes the spare height.
            @Override
            public Dimension getMaximumSize()
            {
                return getPreferredSize();
            }
        };
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));

        // Apply migration
        final JFrame migrationFrame = this;
        final JButton actionButton = new JButton("Migrate");
        actionButton.addActionListener(e -> {
            try
            {
                List<String> targets = new ArrayList<>();
                // Only header rows carry names, so the most recent component, branch and milestone
                // are carried forward to the task rows that follow them.
                String lastComponentName = null;
                String lastBranchName = null;
                String lastMilestoneName = null;
                for (int cursor = 0; cursor < _antTargetsTableModel.getRowCount(); cursor++)
                {
                    // The cast depends on column 0 always holding a Boolean, which both _fillData
                    // and the checkbox editor store.
                    boolean checked = (Boolean) _antTargetsTableModel.getValueAt(cursor, 0);
                    String targetName = (String) _antTargetsTableModel.getValueAt(cursor, 4);
                    String componentName = (String) _antTargetsTableModel.getValueAt(cursor, 1);
                    String branchName = (String) _antTargetsTableModel.getValueAt(cursor, 2);
                    String milestoneName = (String) _antTargetsTableModel.getValueAt(cursor, 3);

                    // Header rows only update the carried names, and their own checkboxes are
                    // ignored here, so a task is included purely on its own check state; for
                    // example, the rows core, main, m1 and a checked give "core#main#m1#a".
                    if (StringUtils.isNotBlank(componentName))
                    {
                        lastComponentName = componentName;
                    }
                    else if (StringUtils.isNotBlank(branchName))
                    {
                        lastBranchName = branchName;
                    }
                    else if (StringUtils.isNotBlank(milestoneName))
                    {
                        lastMilestoneName = milestoneName;
                    }
                    else if (checked)
                    {
                        if (StringUtils.isNotBlank(targetName))
                        {
                            targets.add(lastComponentName + "#" + lastBranchName + "#" + lastMilestoneName + "#" + targetName);
                        }
                    }
                }

                // If nothing is checked, the callback is not called and the window stays open.
                if (targets.size() > 0)
                {
                    // Hand the selected tasks over
                    _callback.accept(targets);

                    // Close this displayer
                    migrationFrame.dispatchEvent(new WindowEvent(migrationFrame, WindowEvent.WINDOW_CLOSING));
                }
            }
            catch (Exception ex)
            {
                // Any failure is wrapped and rethrown on the event dispatch thread instead of
                // being swallowed.
                throw new RuntimeException(ex);
            }
        });
        footer.add(actionButton);

        return footer;
    }

    /**
     * Create the migration tasks table
     * @return The created table scroll pane
     */
    private JComponent _createMigrationTasksTable()
    {

        _antTargetsTableModel = new DefaultTableModel()
        {
            // Only the checkbox column can be edited, so names are read-only.
            public boolean isCellEditable(int rowIndex, int columnIndex)
            {
                switch (columnIndex)
                {
                    case 0:
                        return true;
                    default:
                        return false;
                }
            }
        };

        _antTargetsTableModel.setColumnCount(5);

        JTable antTargetsTable = new JTable(_antTargetsTableModel);

        JTableHeader header = antTargetsTable.getTableHeader();

        header.setReorderingAllowed(false);

        // A one-element array lets the editor subclass record the edited row and lets the listener
        // read it, since lambdas can only capture effectively final locals.
        final int[] rows = {0};

        // Editor case
        JCheckBox jCheckBox = new JCheckBox();
        // Cascades a toggle downwards. A component row sets every following row up to the next
        // component row, a branch row stops at the next component or branch row, and a milestone
        // row stops at any header row. A task row changes only itself.
        jCheckBox.addItemListener(e -> {

            Boolean newValue = e.getStateChange() == ItemEvent.SELECTED;

            // Holds the column of the clicked row's name; it stays 4 for a task row and is used
            // below to find the enclosing rows.
            int columnClick = 4;
            if (_antTargetsTableModel.getValueAt(rows[0], 1) != null)
            {
                // Component clicked
                columnClick = 1;
                // select all targets of the component
                for (int cursor = rows[0] + 1; cursor < _antTargetsTableModel.getRowCount() && _antTargetsTableModel.getValueAt(cursor, 1) == null; cursor++)
                {
                    // Writing through the model fires a table change, so the affected checkboxes
                    // repaint.
                    _antTargetsTableModel.setValueAt(newValue, cursor, 0);
                }
            }
            else if (_antTargetsTableModel.getValueAt(rows[0], 2) != null)
            {
                // Branch clicked
                columnClick = 2;
                // select all targets of the branch
                for (int cursor = rows[0] + 1; cursor < _antTargetsTableModel.getRowCount() && _antTargetsTableModel.getValueAt(cursor, 1) == null && _antTargetsTableModel
                        .getValueAt(cursor, 2) == null; cursor++)
                {
                    _antTargetsTableModel.setValueAt(newValue, cursor, 0);
                }
            }
            else if (_antTargetsTableModel.getValueAt(rows[0], 3) != null)
            {
                // milestone clicked
                columnClick = 3;
                // select all targets of the milestone
                for (int cursor = rows[0] + 1;
                        cursor < _antTargetsTableModel.getRowCount()
                                && _antTargetsTableModel.getValueAt(cursor, 1) == null
                                && _antTargetsTableModel.getValueAt(cursor, 2) == null
                                && _antTargetsTableModel.getValueAt(cursor, 3) == null;
                        cursor++)
                {
                    _antTargetsTableModel.setValueAt(newValue, cursor, 0);
                }
            }

            // When unchecking, also uncheck the enclosing rows
            if (!newValue)
            {
                // Starting from the parent's column, this walks upwards and unchecks the first row
                // whose name is in that column, then moves one level up. For example, unchecking a
                // task gives column 3 and finds its milestone, then column 2 for the branch, then
                // column 1 for the component, and stops at 0. A component row starts at 0, so
                // nothing above it changes, and checking a row never checks its parents.
                int cursor = rows[0] - 1;
                columnClick--;
                while (columnClick > 0 && cursor >= 0)
                {
                    if (_antTargetsTableModel.getValueAt(cursor, columnClick) != null)
                    {
                        _antTargetsTableModel.setValueAt(newValue, cursor, 0);
                        columnClick--;
                    }
                    cursor--;
                }
            }
        });
        // The subclass only records which row is being edited before delegating, so the item
        // listener knows where the toggle came from.
        DefaultCellEditor cellEditor = new DefaultCellEditor(jCheckBox)
        {
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
            {
                rows[0] = row;
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }
        };

        // The check column uses the custom renderer and the checkbox editor, and it is fixed at 25
        // pixels.
        TableColumn actionAntTargetsColumn = new TableColumn(0, 25, new BooleanRenderer(), cellEditor);
        actionAntTargetsColumn.setMinWidth(25);
        actionAntTargetsColumn.setMaxWidth(25);
        actionAntTargetsColumn.setIdentifier("action-grouptasks");

        // The component, branch and milestone columns have fixed widths, while the task column
        // sets only a minimum, so it absorbs any extra width.
        TableColumn componentsAntTargetsColumn = new TableColumn(1, 120);
        componentsAntTargetsColumn.setMinWidth(120);
        componentsAntTargetsColumn.setMaxWidth(120);
        componentsAntTargetsColumn.setIdentifier("component-task");
        componentsAntTargetsColumn.setHeaderValue("Component");

        TableColumn branchAntTargetsColumn = new TableColumn(2, 60);
        branchAntTargetsColumn.setMinWidth(60);
        branchAntTargetsColumn.setMaxWidth(60);
        branchAntTargetsColumn.setIdentifier("group-task");
        branchAntTargetsColumn.setHeaderValue("Branch");

        TableColumn groupsAntTargetsColumn = new TableColumn(3, 75);
        groupsAntTargetsColumn.setMinWidth(75);
        groupsAntTargetsColumn.setMaxWidth(75);
        groupsAntTargetsColumn.setIdentifier("group-task");
        groupsAntTargetsColumn.setHeaderValue("Milestone");

        TableColumn singleAntTargetsColumn = new TableColumn(4, 375);
        singleAntTargetsColumn.setMinWidth(375);
        singleAntTargetsColumn.setIdentifier("task");
        singleAntTargetsColumn.setHeaderValue("Task");

        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(actionAntTargetsColumn);
        columnModel.addColumn(componentsAntTargetsColumn);
        columnModel.addColumn(branchAntTargetsColumn);
        columnModel.addColumn(groupsAntTargetsColumn);
        columnModel.addColumn(singleAntTargetsColumn);
        // Replacing the column model binds each column to its model index as given above, so
        // columns are not generated automatically from the model.
        antTargetsTable.setColumnModel(columnModel);

        antTargetsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Must come after the model is created above, because _fillData writes into it.
        _fillData();

        _antTargetsTableScrollPane = new JScrollPane(antTargetsTable);

        // Limit the initial size of the scroll pane
        _antTargetsTableScrollPane.setMinimumSize(new Dimension(100, 100));
        // The small preferred size is only a starting point, because the vertical Box grows the
        // scroll pane to fill the frame's height.
        _antTargetsTableScrollPane.setPreferredSize(new Dimension(200, 200));

        return _antTargetsTableScrollPane;
    }

    /**
     * Draws the Boolean cells as left- and top-aligned checkboxes, using the table's own colours
     * for selected and unselected rows.
     */
    static class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource
    {
        /**
         * Used as the border whenever the cell does not have focus, in place of the look-and-feel
         * focus highlight.
         */
        private static final Border NOFOCUSBORDER = new EmptyBorder(1, 1, 1, 1);

        public BooleanRenderer()
        {
            setHorizontalAlignment(SwingConstants.LEFT);
            setVerticalAlignment(SwingConstants.TOP);
            setBorderPainted(true);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            if (isSelected)
            {
                setForeground(table.getSelectionForeground());
                super.setBackground(table.getSelectionBackground());
            }
            else
            {
                setForeground(table.getForeground());
                setBackground(table.getBackground());
            }
            // Unboxing needs a non-null Boolean; every row from _fillData starts as true.
            setSelected((Boolean) value);

            if (hasFocus)
            {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else
            {
                setBorder(NOFOCUSBORDER);
            }

            // The same component instance is returned for every cell, which is why colours, check
            // state and border are all reset on each call.
            return this;
        }
    }
}
