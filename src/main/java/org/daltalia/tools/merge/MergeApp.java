/*
 * Shows a Swing window that lists, for one branch of a component, the commits that
 * MergeUtils.getUnmergedCommits returns against its merge-from branch, and lets the user tick each
 * commit for cherry-picking or blocking. Choosing a component fills the branch list. Choosing a
 * branch opens its Git repository, updates it and calls _refresh, which loads the
 * .git-daltalia-mergeinfo INI file and the commits into the table. The action buttons run
 * _blockMerge, which writes the blocked and merged commit ids to that file and cherry-picks the
 * merged ones, then optionally commits and pushes, and finally refreshes again. All handlers share
 * the open repository, the loaded configuration and the cached push credentials held in fields,
 * and table rows stay index-aligned with _commits.
 */
package org.daltalia.tools.merge;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.daltalia.tools.Branch;
import org.daltalia.tools.Component;
import org.daltalia.tools.Components;
import org.daltalia.tools.Utils;
import org.apache.commons.configuration2.INIConfiguration;
import org.apache.commons.configuration2.SubnodeConfiguration;
import org.apache.commons.configuration2.builder.FileBasedConfigurationBuilder;
import org.apache.commons.configuration2.builder.fluent.Parameters;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.CherryPickCommand;
import org.eclipse.jgit.api.CherryPickResult;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.merge.ResolveMerger;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;
import org.eclipse.jgit.util.SystemReader;

/**
 * GUI to merge or block commits coming from a parent branch
 */
public class MergeApp extends JFrame
{
    /**
     * Component and branch whose repository is currently open. BranchListener sets them together,
     * and _refresh, _commit and _computeCommitLabel read them.
     */
    Component _component;
    Branch _branch;
    /**
     * Commits shown in the table, in row order: row i is _commits.get(i), which _blockMerge and
     * CommitSelectionListener rely on.
     */
    List<RevCommit> _commits;

    /**
     * Repository and Git handle for the selected branch's root directory; BranchListener closes
     * the previous handle before opening a new one.
     */
    Repository _repository;
    Git _git;
    /**
     * Builder and configuration of the .git-daltalia-mergeinfo INI file at the repository root,
     * both recreated on every _refresh; _blockMerge edits _config and saves it through the
     * builder.
     */
    FileBasedConfigurationBuilder<INIConfiguration> _configurationBuilder;
    INIConfiguration _config;
    /**
     * Push credentials, both null until asked. Once entered they are kept for the rest of the
     * session and are also passed to Utils.updateRepository when a branch is selected.
     */
    String _login;
    String _password;

    /**
     * Canonical directory from which the components are read and repository roots are resolved.
     */
    File _toolsDirectory;
    JComboBox<SelectableComponent> _componentsList;
    JComboBox<SelectableBranch> _branchesList;
    CommitTableModel _tableModel;
    JEditorPane _commitPane;
    JButton _actionButton;
    JButton _actionCommitButton;
    JButton _actionPushButton;
    JButton _actionResetButton;

    private JButton _fastForward;
    private JButton _fastBackward;
    /**
     * The checkbox and the name are used only to compute _anyResult; the table still lists every
     * commit whatever the checkbox state.
     */
    private JCheckBox _meOnly;
    /**
     * Git user name read in _init from the user's Git configuration; null if it could not be read.
     */
    private String _meFilter;

    /**
     * True when the last _refresh found at least one commit matching the "Concerning me" filter,
     * or any commit when the filter is off; the fast navigation buttons stop on a branch where it
     * is set.
     */
    private boolean _anyResult;

    /**
     * Main method
     * @param args command line arguments
     * @throws Exception if an error occurs
     */
    public static void main(String[] args) throws Exception
    {
        MergeApp mergeApp = new MergeApp();
        // Uses the first argument as the tools directory, otherwise the working directory,
        // canonicalised either way.
        if (args.length > 0)
        {
            String dir = args[0];
            mergeApp._toolsDirectory = new File(dir).getCanonicalFile();
        }
        else
        {
            mergeApp._toolsDirectory = new File(".").getCanonicalFile();
        }

        // The tools directory must be set before _init, because _init reads the component list
        // from it.
        mergeApp._init();
        mergeApp.setVisible(true);
    }

    /**
     * Builds the whole window: the selector bar, the commit table with its linked checkbox
     * columns, the commit detail pane and the action buttons. Nothing is loaded until a component
     * and then a branch are chosen.
     */
    private void _init()
    {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(1200, 800); 
        setLocationRelativeTo(null);
        setTitle("Daltalia merge tool");

        Box mainBox = Box.createVerticalBox();
        setContentPane(mainBox);

        // Capping the maximum size at the preferred size stops the vertical Box from stretching
        // this bar to fill spare height; the two footers below do the same.
        JPanel panel = new JPanel() 
        {
            @Override
            public Dimension getMaximumSize() 
            {
                return getPreferredSize();
            }
        };
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        _componentsList = new JComboBox<SelectableComponent>();
        // Index 0 of the component list is a placeholder with a null component, which the fast
        // navigation buttons skip.
        _componentsList.addItem(new SelectableComponent(null));
        Components components = Utils.getDaltaliaComponents(_toolsDirectory);

        for (Component component : components.getComponents())
        {
            // Check at least one branch with mergeFrom
            boolean include = false;
            
            for (Branch branch : component.getBranches())
            {
                if (!branch.isObsolete() && branch.getMergeFrom() != null)
                {
                    // Include the component
                    include = true;
                    break;
                }
            }
            
            if (include)
            {
                _componentsList.addItem(new SelectableComponent(component));
            }
        }
        // The listener is attached only after the list is filled, so building the list triggers no
        // branch loading.
        _componentsList.addItemListener(new ComponentListener());
        
        panel.add(new JLabel("Component  "));
        panel.add(_componentsList);
        panel.add(Box.createHorizontalStrut(50));

        // The branch list holds a single placeholder until a component is selected.
        _branchesList = new JComboBox<SelectableBranch>(new SelectableBranch[]{new SelectableBranch(null, null)});
        _branchesList.addItemListener(new BranchListener());
        panel.add(new JLabel("Branch  "));
        panel.add(_branchesList);

        this._fastBackward = new JButton("<<");
        this._fastBackward.addActionListener(new FastBackwardActionListener());
        this._fastForward = new JButton(">>");
        this._fastForward.addActionListener(new FastForwardActionListener());
        panel.add(Box.createHorizontalStrut(50));
        panel.add(this._fastBackward);
        panel.add(this._fastForward);

        // Checked by default; its state is read only in _refresh, so toggling it takes effect on
        // the next refresh.
        this._meOnly = new JCheckBox("Concerning me", true);
        // Reads user.name from the user's global Git configuration. Any failure leaves _meFilter
        // null, and then no commit matches while the box is checked.
        FS fs = FS.DETECTED;
        FileBasedConfig config = SystemReader.getInstance().openUserConfig(null, fs);
        try
        {
            config.load();
            this._meFilter = config.getString("user", null, "name");
        }
        catch (Exception e)
        {
            // Don't care
        }
        panel.add(Box.createHorizontalStrut(20));
        panel.add(this._meOnly);

        mainBox.add(Box.createVerticalStrut(25));
        mainBox.add(panel);
        mainBox.add(Box.createVerticalStrut(25));

        // Create table
        _tableModel = new CommitTableModel();
        // Six model columns: merge flag, block flag, author, committer, date and short message,
        // matching the row arrays built in _refresh.
        _tableModel.setColumnCount(6);

        JTable table = new JTable(_tableModel);

        // Header renderer to check/uncheck all
        JTableHeader header = table.getTableHeader();
        header.setReorderingAllowed(false);
        // A click on the Merge or Block header sets that column true and the other false on every
        // row; for example, clicking Block marks all rows blocked and none merged. Reordering is
        // disabled above, so the view index from columnAtPoint equals the model index.
        header.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent event) {
                Point point = event.getPoint();
                int column = table.columnAtPoint(point);
                if (column == 0 || column == 1) 
                { // If the mouse click was made on the merge or block column
                    for (int c = 0; c < table.getRowCount(); c++) 
                    {
                        table.setValueAt(column == 0, c, 0);
                        table.setValueAt(column == 1, c, 1);
                    }
                }
            }
        });

        // Replaces the header text of the two flag columns with a label and the checkall.gif icon,
        // loaded from the classpath next to this class; the other columns keep the default header.
        header.setDefaultRenderer(new DefaultTableCellRenderer() {
            public java.awt.Component getTableCellRendererComponent(JTable jtable,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) 
            {
                if (column <= 1)
                {
                    JLabel jlabel = new JLabel();
                    jlabel.setText(column == 0 ? "Merge" : "Block");
                    jlabel.setIcon(new ImageIcon(getClass().getResource("checkall.gif")));
                    jlabel.setBackground(Color.WHITE);
                    jlabel.setOpaque(true);
                    return jlabel;
                }
                else 
                {
                    return super.getTableCellRendererComponent(jtable,
                        value, isSelected, hasFocus, row, column);
                }
            }
        });

        JCheckBox mergeChoice = new JCheckBox();
        JCheckBox blockChoice = new JCheckBox();

        // rows[0] and rows[1] hold the row last handed to the merge and block editors, so the
        // checkbox listeners below know which row to update.
        final int[] rows = new int[2];

        DefaultCellEditor mergeCellEditor = new DefaultCellEditor(mergeChoice)
        {
            @Override
            public java.awt.Component getTableCellEditorComponent(JTable jtable,
                Object value, boolean isSelected, int row, int column) 
            {
                rows[0] = row;
                return super.getTableCellEditorComponent(jtable, value, isSelected, row, column);
            }
        };
        DefaultCellEditor blockCellEditor = new DefaultCellEditor(blockChoice)
        {
            @Override
            public java.awt.Component getTableCellEditorComponent(JTable jtable,
                Object value, boolean isSelected, int row, int column) 
            {
                rows[1] = row;
                return super.getTableCellEditorComponent(jtable, value, isSelected, row, column);
            }
        };

        // Ticking a row's merge box sets that row's block cell to false, and ticking the block box
        // does the reverse, which keeps the two choices exclusive. Unticking a box leaves the
        // other column unchanged.
        mergeChoice.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    table.setValueAt(!((JCheckBox)e.getItemSelectable()).isSelected(), rows[0], 1);
                }
            }
        });
        blockChoice.addItemListener(new ItemListener()
        {
            @Override
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    table.setValueAt(!((JCheckBox)e.getItemSelectable()).isSelected(), rows[1], 0);
                }
            }
        });



        // The two flag columns use BooleanRenderer and the editors above. Columns 2 to 5 get
        // JTable's default renderers and, through CommitTableModel, cannot be edited.
        TableColumn mergeActionColumn = new TableColumn(0, 90, new BooleanRenderer(), mergeCellEditor);
        mergeActionColumn.setIdentifier("action-merge");

        TableColumn blockActionColumn = new TableColumn(1, 90, new BooleanRenderer(), blockCellEditor);
        blockActionColumn.setIdentifier("action-block");

        TableColumn authorColumn = new TableColumn(2, 200, null, null);
        authorColumn.setIdentifier("author");
        authorColumn.setHeaderValue("Author");

        TableColumn committerColumn = new TableColumn(3, 200, null, null);
        committerColumn.setIdentifier("committer");
        committerColumn.setHeaderValue("Committer");

        TableColumn dateColumn = new TableColumn(4, 200, null, null);
        dateColumn.setIdentifier("date");
        dateColumn.setHeaderValue("Date");

        TableColumn messageColumn = new TableColumn(5, 1000, null, null);
        messageColumn.setIdentifier("message");
        messageColumn.setHeaderValue("Message");

        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();
        columnModel.addColumn(mergeActionColumn);
        columnModel.addColumn(blockActionColumn);
        columnModel.addColumn(authorColumn);
        columnModel.addColumn(committerColumn);
        columnModel.addColumn(dateColumn);
        columnModel.addColumn(messageColumn);

        table.setColumnModel(columnModel);

        //Create the scroll pane and add the table to it.
        JScrollPane jScrollPane = new JScrollPane(table); 
        jScrollPane.setMinimumSize(new Dimension(100, 100));
        jScrollPane.setPreferredSize(new Dimension(200, 200));
        mainBox.add(jScrollPane);


        // Shows the HTML built by _computeCommitLabel for the selected row. Activated links open
        // in the desktop browser, and a failure to open one is rethrown unchecked.
        _commitPane = new JEditorPane("text/html", null);
        _commitPane.setEditable(false);
        _commitPane.setOpaque(false);
        _commitPane.addHyperlinkListener(new HyperlinkListener()
        {
            public void hyperlinkUpdate (HyperlinkEvent hle)
            {
                if (HyperlinkEvent.EventType.ACTIVATED.equals(hle.getEventType()))
                {
                    try
                    {
                        Desktop.getDesktop().browse(new URI(hle.getURL().toExternalForm()));
                    }
                    catch (Exception ex)
                    {
                        throw new RuntimeException(ex);
                    }
                }
            }
        });

        mainBox.add(Box.createVerticalStrut(10));
        mainBox.add(new JScrollPane(_commitPane));

        //Add listener to the table
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.getSelectionModel().addListSelectionListener(new CommitSelectionListener());

        JPanel footer = new JPanel() 
        {
            @Override
            public Dimension getMaximumSize() 
            {
                return getPreferredSize();
            }
        };
        footer.setLayout(new BoxLayout(footer, BoxLayout.X_AXIS));

        JPanel resetFooter = new JPanel() 
        {
            @Override
            public Dimension getMaximumSize() 
            {
                return getPreferredSize();
            }
        };
        resetFooter.setLayout(new BoxLayout(resetFooter, BoxLayout.X_AXIS));

        // BranchListener enables this button as soon as a real branch is picked, even when
        // updating that branch fails, so the branch can still be reset.
        _actionResetButton = new JButton("Hard reset branch");
        _actionResetButton.setEnabled(false);
        _actionResetButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    _hardReset();
                    MergeApp.this._refresh();
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });

        // The three action buttons differ only in their flags: no commit, commit, or commit and
        // push. Each one refreshes the table afterwards, even when nothing was done.
        _actionButton = new JButton("Block/merge");
        _actionButton.setEnabled(false);
        _actionButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    _blockMerge(table, false);
                    MergeApp.this._refresh();
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });
        _actionCommitButton = new JButton("Block/merge and commit");
        _actionCommitButton.setEnabled(false);
        _actionCommitButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    _blockMerge(table, true);
                    MergeApp.this._refresh();
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });
        _actionPushButton = new JButton("Block/merge, commit and push");
        _actionPushButton.setEnabled(false);
        _actionPushButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    // Pushes only when _blockMerge reports that something was blocked or merged
                    // successfully.
                    if (_blockMerge(table, true))
                    {
                        _push();
                    }
                    MergeApp.this._refresh();
                }
                catch (Exception ex)
                {
                    throw new RuntimeException(ex);
                }
            }
        });

        footer.add(_actionButton);
        footer.add(Box.createHorizontalStrut(100));
        footer.add(_actionCommitButton);
        footer.add(Box.createHorizontalStrut(100));
        footer.add(_actionPushButton);
        resetFooter.add(Box.createHorizontalStrut(550));
        resetFooter.add(_actionResetButton);

        mainBox.add(Box.createVerticalStrut(10));
        mainBox.add(footer);
        mainBox.add(Box.createVerticalStrut(10));
        mainBox.add(resetFooter);
        mainBox.add(Box.createVerticalStrut(10));
    }

    /**
     * Pushes the current branch with the cached credentials, prompting for them first if either is
     * missing. It shows one error dialog for each remote ref update whose status is neither OK nor
     * UP_TO_DATE.
     */
    void _push() throws Exception
    {
        if (_login == null || _password == null)
        {
            _askCredentials();
            if (_login == null || _password == null)
            {
                // Cancelled: the commits stay local
                return;
            }
        }

        for (PushResult result : _git.push()
        .add(_branch.getName())
        .setCredentialsProvider(new UsernamePasswordCredentialsProvider(_login, _password))
        .call())
        {
            for (RemoteRefUpdate update : result.getRemoteUpdates())
            {
                if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE)
                {
                    JOptionPane.showMessageDialog(null, update.getRemoteName() + ": " + update.getStatus() + (update.getMessage() != null ? "\n" + update.getMessage() : ""), "Push failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Repeats the dialog until both login and password are non-blank, because trimToNull turns
     * blank input into null. The login field is prefilled from the cached login or the
     * operating-system user name. Any choice other than OK, including closing the dialog, returns
     * and leaves the missing value null.
     */
    void _askCredentials()
    {
        while (_login == null | _password == null)
        {
            JPanel credentialsPanel = new JPanel(new BorderLayout(5, 5));

            JPanel label = new JPanel(new GridLayout(0, 1, 2, 2));
            label.add(new JLabel("Login", SwingConstants.RIGHT));
            label.add(new JLabel("Password", SwingConstants.RIGHT));
            credentialsPanel.add(label, BorderLayout.WEST);

            JPanel controls = new JPanel(new GridLayout(0, 1, 2, 2));
            JTextField username = new JTextField(_login != null ? _login : System.getProperty("user.name"));
            controls.add(username);
            JPasswordField pass = new JPasswordField(_password);
            controls.add(pass);
            credentialsPanel.add(controls, BorderLayout.CENTER);

            String[] options = new String[] {"OK", "Cancel"};
            int option = JOptionPane.showOptionDialog(null, credentialsPanel, "Enter your credentials", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
            if (option == 0)
            { 
                _login = StringUtils.trimToNull(username.getText());
                _password = StringUtils.trimToNull(new String(pass.getPassword()));
            }
            else
            {
                return;
            }
        }
    }

    /**
     * Delegates to Utils.hardReset on the open Git handle; the reset button calls _refresh
     * afterwards.
     */
    void _hardReset () throws Exception
    {
    	Utils.hardReset(_git);
    }

    /**
     * Collects the ticked rows and records blocked commits in the "blocked" section and merged
     * ones (through _merge) in the "merged" section of the mergeinfo file, then saves the file and
     * optionally commits it. Returns false when no row is ticked or the merge fails. On a failed
     * merge the file is not saved, and the next _refresh reloads it from disk, discarding the
     * edits held in memory.
     */
    boolean _blockMerge(JTable table, boolean doCommit) throws Exception
    {
        List<RevCommit> commitsToBlock = new ArrayList<RevCommit>();
        List<RevCommit> commitsToMerge= new ArrayList<RevCommit>();


        for (int i = 0; i < this._commits.size(); i++)
        {
            // Cells are looked up by model column converted to a view index, so the right flags
            // are read wherever the columns sit in the view.
            Boolean mergeAction = (Boolean) table.getValueAt(i, table.convertColumnIndexToView(0));
            Boolean blockAction = (Boolean) table.getValueAt(i, table.convertColumnIndexToView(1));

            // A row with both flags set is rejected before anything is written.
            if (mergeAction && blockAction)
            {
                throw new IllegalStateException("Cannot merge and block line " + i + " at once.");
            }
            else if (blockAction)
            {
                RevCommit commit = _commits.get(i);
                commitsToBlock.add(commit);
            }
            else if (mergeAction)
            {
                RevCommit commit = _commits.get(i);
                commitsToMerge.add(commit);
            }
        }

        if (commitsToMerge.isEmpty() && commitsToBlock.isEmpty())
        {
            return false;
        }

        SubnodeConfiguration section = _config.getSection("blocked");
        for (RevCommit commit : commitsToBlock)
        {
            // Only the key matters: the commit id is stored with an empty value.
            section.setProperty(commit.getName(), "");
        }

        boolean succeed = false;
        if (!commitsToMerge.isEmpty())
        {
            succeed = _merge(commitsToMerge, doCommit);
            
            if (!succeed)
            {
                return false;
            }
        }
        
        // A section left with no keys is removed, so no empty section header is written to the
        // file.
        if (!_config.getSection("blocked").getKeys().hasNext())
        {
            _config.clearTree("blocked");
        }

        if (!_config.getSection("merged").getKeys().hasNext())
        {
            _config.clearTree("merged");
        }
        // Writes the file chosen in _refresh, which is .git-daltalia-mergeinfo at the repository
        // root.
        _configurationBuilder.save();

        if (doCommit)
        {
            _commit(commitsToMerge.size(), commitsToBlock.size());
        }

        return true;
    }

    /**
     * Cherry-picks the commits in list order, committing each one when doCommit is true, and marks
     * them in the "merged" section before the cherry-pick runs. Without commit, only a single
     * commit is accepted. A CONFLICTING or FAILED result shows a dialog and returns false; any
     * other status counts as success.
     */
    boolean _merge(List<RevCommit> commitsToMerge, boolean doCommit) throws Exception 
    {
        if (commitsToMerge.size() > 1 && !doCommit)
        {
            JOptionPane.showMessageDialog(null, "It is not possible to merge several commits at once with this option", "", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        CherryPickCommand command = _git.cherryPick().setNoCommit(!doCommit);
        SubnodeConfiguration section = _config.getSection("merged");
        for (RevCommit commit : commitsToMerge)
        {
            command.include(commit);
            section.setProperty(commit.getName(), "");
        }

        CherryPickResult result = command.call();
        if (result.getStatus() == CherryPickResult.CherryPickStatus.CONFLICTING)
        {
            JOptionPane.showMessageDialog(null, "Merge conflicting.\nYou can hard reset the branch to rollback.", null, JOptionPane.ERROR_MESSAGE);
            return false;
        }
        else if (result.getStatus() == CherryPickResult.CherryPickStatus.FAILED)
        {
            // Lists each failing path with its reason, one per line.
            StringBuilder message = new StringBuilder();
            Map<String, ResolveMerger.MergeFailureReason> failingPaths = result.getFailingPaths();
            for (String path : failingPaths.keySet())
            {
                message.append(path + ": " + failingPaths.get(path) + "\n");
            }
            JOptionPane.showMessageDialog(null, message, "Merge failed", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        return true;
    }

    /**
     * Stages the mergeinfo file and commits it with a summary. For 2 merged, 1 blocked and a
     * merge-from branch named main, the message is "2 commit(s) merged  and 1 commit(s) blocked
     * from main", with two spaces before "and". With 0 merged, the message starts at the blocked
     * count.
     */
    void _commit(int nbMerged, int nbBlocked) throws Exception
    {
        _git.add().addFilepattern(".git-daltalia-mergeinfo").call();
        StringBuilder message = new StringBuilder();
        if (nbMerged > 0)
        {
            message.append(nbMerged).append(" commit(s) merged ");
        }
        if (nbBlocked > 0)
        {
            if (nbMerged > 0)
            {
                message.append(" and ");
            }
            message.append(nbBlocked).append(" commit(s) blocked ");
        }
        _git.commit().setMessage(message.append("from ").append(_branch.getMergeFrom()).toString()).call();
    }

    /**
     * Clears the table and disables every action button; used when no branch is selected or the
     * selected branch could not be updated.
     */
    void _reset()
    {
        _tableModel.setNumRows(0);
        _actionResetButton.setEnabled(false);
        _actionButton.setEnabled(false);
        _actionCommitButton.setEnabled(false);
        _actionPushButton.setEnabled(false);
    }

    /**
     * Reloads the mergeinfo configuration from the current branch's root and asks MergeUtils for
     * the unmerged commits between this branch and its merge-from branch, then lists them with
     * both flags false. It needs _component, _branch and _git set by BranchListener, and the
     * merge-from name must resolve to a branch of the component.
     */
    void _refresh() throws Exception
    {
        File repo = Utils.getRootDirectory(_toolsDirectory, _component, _branch, false);
        _configurationBuilder = new FileBasedConfigurationBuilder<INIConfiguration>(INIConfiguration.class);
        _configurationBuilder.configure(new Parameters().fileBased().setFile(new File(repo, ".git-daltalia-mergeinfo")));
        _config = _configurationBuilder.getConfiguration();

        _tableModel.setNumRows(0);

        String branchName = this._branch.getMergeFrom();
        Branch mergeFromBranch = this._component.getBranchByName(branchName);
        this._commits = MergeUtils.getUnmergedCommits(this._repository, this._git, this._config, this._branch.getPath(), mergeFromBranch.getPath());
        this._anyResult = false;

        for (RevCommit commit : this._commits)
        {
            int time = commit.getCommitTime();
            // Commit time is in seconds since the epoch, hence the factor of 1000 for Date.
            String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(1000L * time));
            _tableModel.addRow(new Object[] {Boolean.FALSE, Boolean.FALSE, commit.getAuthorIdent().getName(), commit.getCommitterIdent().getName(), date, commit.getShortMessage()});
            // Only _anyResult depends on the filter: a commit counts when the box is off, or when
            // its author or committer name exactly equals _meFilter.
            if (!this._meOnly.isSelected() 
                    || commit.getAuthorIdent().getName().equals(this._meFilter) || commit.getCommitterIdent().getName().equals(this._meFilter))
            {
                this._anyResult = true;
            }
        }
        
        _actionButton.setEnabled(true);
        _actionCommitButton.setEnabled(true);
        _actionPushButton.setEnabled(true);
    }

    /**
     * Builds the HTML for the detail pane: committer, date and commit id, then the full message
     * with line breaks turned into br tags, then one line per changed path from
     * MergeUtils.getDiff.
     */
    String _computeCommitLabel(RevCommit commit) throws Exception
    {
        StringBuilder label = new StringBuilder("<html>");

        int time = commit.getCommitTime();
        String date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(1000L * time));
        
        String uri = null;
        // A URL of the form scheme, server, /scm/, project, repository, .git becomes a web link of
        // the form scheme, server, /projects/, project, /repos/, repository, /commits/ and the
        // commit id. Project and repository names with digits or capitals do not match, and the id
        // is then shown as plain text.
        Pattern gitPattern = Pattern.compile("(https?)://(.*)/scm/([a-z\\-_]+)/([a-z\\-_]+).git");
        Matcher matcher  = gitPattern.matcher(_component.getUrl());

        if (matcher.matches()) 
        {
            String scheme = matcher.group(1);
            String server = matcher.group(2);
            String project = matcher.group(3);
            String repo = matcher.group(4);
            uri = scheme + "://" + server + "/projects/" + project + "/repos/" + repo + "/commits/" + commit.getName();
        } 
        
        
        label.append(commit.getCommitterIdent().getName() + " | " + date + " | " + (uri != null ? "<a href=\"" + uri + "\">" + commit.getName() + "</a>" : commit.getName()));
        // Without multiline mode, ^ matches only at the start of the whole message, so only an
        // issue key that opens the message becomes a tracker link. For example, ABC-123 followed
        // by a space or by the end of the message is linked.
        label.append("<br><br>" + commit.getFullMessage().replaceAll("\\n", "<br>").replaceAll("^([A-Z0-9]{2,10}-[0-9]{1,6})($|\\s)", "<a href=\"https://issues.example/browse/$1\">$1</a>$2"));

        label.append("<br><br>Changes:");

        List<DiffEntry> diff = MergeUtils.getDiff(_repository, _git, commit);

        for (DiffEntry entry : diff)
        {
            String path = null;

            DiffEntry.ChangeType changeType = entry.getChangeType();

            // Deleted files are shown by their old path and the other listed change types by their
            // new path; any other type is rejected.
            switch (changeType) 
            {
                case ADD:
                case COPY:
                case MODIFY:
                case RENAME:
                {
                    path = entry.getNewPath();
                    break;
                }

                case DELETE:
                {
                    path = entry.getOldPath();
                    break;                  
                }

                default:
                    throw new IllegalArgumentException("unknown change type");
            }
            label.append("<br>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + entry.getChangeType() + " " + path);
        }

        return label.append("</html>").toString();
    }

    /**
     * Reacts to a branch selection: the placeholder clears the view, while a real branch switches
     * the open repository, updates it and refreshes the table.
     */
    class BranchListener implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            // JComboBox also fires DESELECTED for the previous item; only the new selection is
            // handled.
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                SelectableBranch selectableBranch = (SelectableBranch) _branchesList.getSelectedItem();
                Component component = selectableBranch._component;
                Branch branch = selectableBranch._branch;

                if (branch != null)
                {
                    _actionResetButton.setEnabled(true);

                    try
                    {
                        File repo = Utils.getRootDirectory(_toolsDirectory, component, branch, false);
                        if (_git != null)
                        {
                            _git.close();
                        }
                        _git = Git.open(repo);
                        _repository = _git.getRepository();

                        // The fields are set before the update so that, if it fails, the reset
                        // button acts on this branch's repository.
                        _component = component;
                        _branch = branch;

                        try
                        {
                            // Uses the cached credentials, which may still be null at this point.
                            Utils.updateRepository(_git, _branch.getPath(), _login, _password, false, null);
                        }
                        catch (IllegalStateException ex)
                        {
                            // The commits and actions of the previous branch do not apply here; a hard reset refreshes them
                            _reset();
                            _actionResetButton.setEnabled(true);
                            JOptionPane.showMessageDialog(null, ex.getMessage() + "\n\nConsider hard reseting the branch", "", JOptionPane.WARNING_MESSAGE);
                            return;
                        }

                        _refresh();
                    }
                    catch (Exception ex)
                    {
                        throw new RuntimeException(ex);
                    }   
                }
                else
                {
                    _reset();
                }
            }           
        }
    }

    /**
     * Rebuilds the branch list for the selected component using the same filter as _init:
     * non-obsolete branches that have a merge-from branch. Index 0 is a placeholder, which the
     * fast navigation buttons rely on.
     */
    class ComponentListener implements ItemListener
    {
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            if (e.getStateChange() == ItemEvent.SELECTED)
            {
                Component selected = ((SelectableComponent)_componentsList.getSelectedItem())._component;
                _branchesList.removeAllItems();
                if (selected == null)
                {
                    _branchesList.addItem(new SelectableBranch(null, null));
                }
                else
                {
                    _branchesList.addItem(new SelectableBranch(selected, null));
                    for (Branch branch : selected.getBranches())
                    {
                        if (!branch.isObsolete() && branch.getMergeFrom() != null)
                        {
                            _branchesList.addItem(new SelectableBranch(selected, branch));
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the details of the selected commit; the selection index maps directly into _commits
     * because rows are never sorted or filtered.
     */
    class CommitSelectionListener implements ListSelectionListener
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            int index = ((ListSelectionModel) e.getSource()).getMinSelectionIndex();
            // A negative index means the selection was cleared, for example when the table is
            // emptied, so there is nothing to show.
            if (index < 0)
            {
                return;
            }

            RevCommit commit = _commits.get(index);
            try
            {
                _commitPane.setText(_computeCommitLabel(commit));
                _commitPane.setCaretPosition(0);
            }
            catch (Exception ex)
            {
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * Moves to the next branch, or to the first branch of the next component at the end of the
     * list, until a branch has _anyResult set or the last branch of the last component is reached.
     * Each setSelectedIndex runs the combo listeners synchronously, so _refresh has updated
     * _anyResult by the time it is read.
     */
    private final class FastForwardActionListener implements ActionListener
    {
        public FastForwardActionListener() 
        {
            // Nothing
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            boolean find = false;

            while (!find)
            {
                if (_branchesList.getSelectedIndex() < _branchesList.getItemCount() - 1)
                {
                    _branchesList.setSelectedIndex(_branchesList.getSelectedIndex() + 1);
                    find = MergeApp.this._anyResult;
                }
                else if (_componentsList.getSelectedIndex() < _componentsList.getItemCount() - 1)
                {
                    _componentsList.setSelectedIndex(_componentsList.getSelectedIndex() + 1);
                    // Index 1 is the first real branch, just after the placeholder.
                    _branchesList.setSelectedIndex(1);
                    find = MergeApp.this._anyResult;
                }
                else 
                {
                    find = true;
                    JOptionPane.showMessageDialog(null, "No more results");
                }
            }
        }
    }

    /**
     * Mirrors the forward search. Index 1 is the lowest real branch and the lowest real component,
     * so once the branch index reaches 1 the search steps to the previous component's last branch.
     */
    private final class FastBackwardActionListener implements ActionListener
    {
        public FastBackwardActionListener() 
        {
            // Nothing
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            boolean find = false;

            while (!find)
            {
                if (_branchesList.getSelectedIndex() > 1)
                {
                    _branchesList.setSelectedIndex(_branchesList.getSelectedIndex() - 1);
                    find = MergeApp.this._anyResult;
                }
                else if (_componentsList.getSelectedIndex() > 1)
                {
                    _componentsList.setSelectedIndex(_componentsList.getSelectedIndex() - 1);
                    // Selects the last branch of the newly selected component.
                    _branchesList.setSelectedIndex(_branchesList.getItemCount() - 1);
                    find = MergeApp.this._anyResult;
                }
                else 
                {
                    find = true;
                    JOptionPane.showMessageDialog(null, "No more results");
                }
            }

        }
    }

    /**
     * Combo box entry wrapping a component, whose toString supplies the displayed text; a null
     * component is the placeholder.
     */
    static class SelectableComponent
    {
        Component _component;

        public SelectableComponent(Component component)
        {
            _component = component;
        }

        @Override
        public String toString()
        {
            return (_component != null ? _component.getIDEName() : "-- Select a component --");
        }
    }
    
    /**
     * Branch entry that also keeps its component. It shows the component placeholder when there is
     * no component, the branch placeholder when there is a component but no branch, and otherwise
     * the branch name.
     */
    static class SelectableBranch
    {
        Component _component;
        Branch _branch;

        public SelectableBranch(Component component, Branch branch)
        {
            _component = component;
            _branch = branch;
        }

        @Override
        public String toString()
        {
            return _component == null ? "-- Select a component --" : (_branch != null ? _branch.getName() : "-- Select a branch --");
        }
    }

    /**
     * Draws the flag cells as a checkbox aligned left and top, using the table's selection colours
     * when the row is selected.
     */
    static class BooleanRenderer extends JCheckBox implements TableCellRenderer, UIResource 
    {
        private static final Border NOFOCUSBORDER = new EmptyBorder(1, 1, 1, 1);

        public BooleanRenderer() 
        {
            super();
            setHorizontalAlignment(JCheckBox.LEFT);
            setVerticalAlignment(JCheckBox.TOP);
            setBorderPainted(true);
        }

        @Override
        public java.awt.Component getTableCellRendererComponent(JTable table,
            Object value, boolean isSelected, boolean hasFocus,
            int row, int column) 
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

            // A null cell value is drawn unchecked.
            setSelected(value != null && (Boolean) value);

            // The focused cell gets the look-and-feel focus border; other cells get a one-pixel
            // empty border so their content does not shift.
            if (hasFocus) 
            {
                setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
            }
            else 
            {
                setBorder(NOFOCUSBORDER);
            }

            return this;
        }
    }

    /**
     * Table model in which only the merge and block columns can be edited.
     */
    static class CommitTableModel extends DefaultTableModel
    {
        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) 
        {
            return columnIndex == 0 || columnIndex == 1;
        }
    }
}
