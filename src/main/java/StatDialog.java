/*
 * Shows a dialog where the user picks, for each object type, which statistics are graphed, and
 * edits each statistic's averaging interval or analysis threshold. At construction it reads the
 * statistic names, descriptions, intervals, thresholds and type flags from the event database, and
 * the enabled masks from the control panel, into parallel arrays indexed by statistic number. It
 * then builds an outliner with one folder per object type. Selecting a node fills the right-hand
 * panel; checkbox changes, icon clicks and default-action events edit only the local enabled
 * masks, and the text field is parsed back into the interval or threshold arrays when the
 * selection moves or OK is pressed. Only OK pushes changed entries to the control panel and
 * refreshes the attribute windows; Cancel and closing the window just dispose the dialog.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

import jclass.bwt.JCActionEvent;
import jclass.bwt.JCActionListener;
import jclass.bwt.JCItemEvent;
import jclass.bwt.JCItemListener;
import jclass.bwt.JCLabel;
import jclass.bwt.JCOutliner;
import jclass.bwt.JCOutlinerFolderNode;
import jclass.bwt.JCOutlinerNode;
import jclass.bwt.JCOutlinerNodeStyle;
import jclass.util.JCString;

/**
 * Registers itself for outliner default-action events and for mouse clicks on the outliner
 * surface; both end in toggleStat for the node involved.
 */
public class StatDialog extends Dialog implements JCActionListener, MouseListener {
    protected EventDB m_edb;
    protected ControlPanel m_cp = ControlPanel.getInstance();

    /**
     * Parallel arrays indexed by statistic number; the old* copies keep the values read at
     * construction so that OK sends only entries that changed.
     */
    String[]        m_names;
    String[]        m_descriptions;
    long[]            m_intervals;
    long[]            m_oldIntervals;
    long[]            m_thresholds;
    long[]            m_oldThresholds;
    long[]            m_flags;
    /**
     * Per statistic, a bit mask of the object types whose graph is enabled, using the folder type
     * values that getSelectedObjectType returns (128 for Thread, 256 for Mutex, and so on).
     */
    int[]                m_enabled;
    /**
     * Width of the enabled icon, used by mouseClicked to find the icon's area to the left of a
     * node's label.
     */
    int                m_iconWidth;
    int				   m_numStats;

    VTBorderPanel        m_mainPanel;
    JCOutliner        m_statList;
    JCLabel            m_statName;
    JCLabel            m_statDesc;
    Checkbox        m_enabledBox;
    Label            m_textLabel;
    VTComboBox            m_textField;

    /**
     * Index of the statistic shown in the right-hand panel; it stays 0 until the first selection
     * event, while m_selectedNode is still null.
     */
    int                m_selected;
    /**
     * The selected node, not just its index, is needed because one statistic can appear in several
     * folders and the folder decides which enabled bit applies.
     */
    JCOutlinerNode    m_selectedNode;
    int                m_objType;

    /**
     * Static styles are shared by every instance and rebuilt each time a dialog runs
     * createStatButtons.
     */
    static JCOutlinerNodeStyle    m_enabledStyle;
    static JCOutlinerNodeStyle    m_disabledStyle;
    static JCOutlinerNodeStyle    m_implicitEnabledStyle;

    VTBorderPanel m_panel;
    ButtonPanel buttonPanel;
    Button okButton;
    Button cancelButton;
    Button helpButton;

    public StatDialog(Frame parent, boolean modal) {

        // 128 is the Thread folder's type value, so this constructor opens with the Thread folder
        // expanded.
        this(parent, modal, 128);
    }

    /**
     * @param   parent    parent frame
     * @param   modal    modal flag
     * @param   type    object type whose statistics are shown first
     */
    public StatDialog(Frame parent, boolean modal, int type) {
        super(parent, modal);

        setLayout(new BorderLayout(0,0));
        setVisible(false);

        m_objType = type;

        m_mainPanel = new VTBorderPanel(5,1);
        m_mainPanel.setLayout(new BorderLayout(0,0));
        add("Center",m_mainPanel);

        m_panel = new VTBorderPanel();
        GridBagLayout gblPanel = new GridBagLayout();
        m_panel.setLayout(gblPanel);
        m_mainPanel.add("Center",m_panel);

        setTitle("Statistics");

        okButton     = new Button("OK");
        cancelButton = new Button("Cancel");
        helpButton   = new Button("Help");

        buttonPanel = new ButtonPanel(okButton, cancelButton, helpButton);

        add("South", buttonPanel);

        SymWindow aSymWindow = new SymWindow(this);
        this.addWindowListener(aSymWindow);
        SymAction lSymAction=new SymAction();
        okButton.addActionListener(lSymAction);
        helpButton.addActionListener(lSymAction);
        cancelButton.addActionListener(lSymAction);

        m_selected = 0;

        // Must run after m_mainPanel and m_panel exist, because it adds the outliner and the
        // detail widgets into them.
        createStatButtons();
        setSize(650,400);
    }

    private void createStatButtons() {
        m_edb   = ProgramModel.getEventDB();

        // The control panel's name list fixes the statistic count; the arrays from the event
        // database are indexed in step with it.
        m_names = m_cp.statGetNames();
        m_intervals = null;
        m_flags = null;
	m_numStats = m_names.length;

        try {
            // If this throws, every statistic is shown without a description.
            m_descriptions = m_edb.ObjectGetStatisticNames(0, 64);
        } catch (BadValueException e) {
            m_descriptions = new String[m_numStats];
            java.util.Arrays.fill(m_descriptions, "");
        }
        m_intervals   = m_edb.ObjectGetStatisticIntervals();
        m_oldIntervals   = new long[m_numStats];
        m_oldThresholds   = new long[m_numStats];
        m_enabled   = new int[m_numStats];
        m_thresholds  = m_edb.ObjectGetStatisticThresholds();
        m_flags = m_edb.ObjectGetStatisticFlags();
        // Snapshot of the starting values; OK compares against these to decide which intervals and
        // thresholds to send.
        for(int i = 0; i < m_numStats; i++) {
            m_oldIntervals[i] = m_intervals[i];
            m_oldThresholds[i] = m_thresholds[i];
            m_enabled[i] = m_cp.statGetEnabled(i);
        }

        m_statList = new JCOutliner();
        m_statList.getOutliner().setBackground(ColorDatabase.getInstance().getTableBackground());
        m_statList.getOutliner().setForeground(ColorDatabase.getInstance().getTableForeground());
        m_statList.addItemListener(new StatDialog.JCItemEventHandler());
        m_statList.getOutliner().addMouseListener(this);
        m_statList.addActionListener(this);
        m_statList.setDefaultShortcut(true);
        m_statList.setPreferredSize(270, 200);

        // The disabled and implicit styles are copied from the enabled style, so the three differ
        // only in their icons.
        m_enabledStyle = new JCOutlinerNodeStyle(m_statList.getDefaultNodeStyle());
        Image icon = Util.getImage(Util.ENABLE_ON);
        m_iconWidth = icon.getWidth(null);
        m_enabledStyle.setItemIcon(icon);
        m_enabledStyle.setItemSelectedIcon(icon);
        m_enabledStyle.setBackgroundSelected(ColorDatabase.getInstance().getTableHighLight());
        m_enabledStyle.setForegroundSelected(ColorDatabase.getInstance().getTableForeground());

        m_disabledStyle = new JCOutlinerNodeStyle(m_enabledStyle);
        icon = Util.getImage(Util.ENABLE_OFF);
        m_disabledStyle.setItemIcon(icon);
        m_disabledStyle.setItemSelectedIcon(icon);

        m_implicitEnabledStyle = new JCOutlinerNodeStyle(m_enabledStyle);
        icon = Util.getImage(Util.ENABLE_SUPPRESSED);
        m_implicitEnabledStyle.setItemIcon(icon);
        m_implicitEnabledStyle.setItemSelectedIcon(icon);

        m_mainPanel.add("West", m_statList);

        m_statName = new JCLabel();
        m_statName.setAlignment(0);
        m_statName.addMouseListener(new StatDialog.SymMouse(this));
        // Detail layout: name in row 0 across two columns, description in row 1 indented further,
        // checkbox in row 2, interval label and field side by side in row 3, and a padding label
        // in row 4.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0; gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.weighty = 0.0;
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(0,10,0,0);
        ((GridBagLayout) m_panel.getLayout()).setConstraints(m_statName, gbc);
        m_panel.add(m_statName);

        m_statDesc = new JCLabel();
        m_statDesc.setFont(Util.getDefaultFont());
        m_statDesc.setAlignment(0);
        gbc.gridy = 1;
        gbc.insets = new Insets(0,30,0,0);
        ((GridBagLayout) m_panel.getLayout()).setConstraints(m_statDesc, gbc);
        m_panel.add(m_statDesc);

        // This initial label is replaced by displayStatInfo once a statistic is selected.
        m_enabledBox = new Checkbox("Display graph in Object Details");
        gbc.gridy = 2;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(6,10,0,0);
        ((GridBagLayout) m_panel.getLayout()).setConstraints(m_enabledBox, gbc);
        m_panel.add(m_enabledBox);
        // Need to record whenever this changes.
        m_enabledBox.addItemListener(new StatDialog.ItemEventHandler());

        m_textLabel = new Label("Averaging interval (seconds)");
        gbc.gridy = 3;
        gbc.gridx = 0;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(6,10,0,0);
        ((GridBagLayout) m_panel.getLayout()).setConstraints(m_textLabel, gbc);
        m_panel.add(m_textLabel);

        // Used as the editable value field; displayStatInfo hides it when a statistic has neither
        // an interval nor a threshold to edit.
        m_textField = new VTComboBox("", 10);
        gbc.gridy = 3;
        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.insets = new Insets(6,0,0,0);
        ((GridBagLayout) m_panel.getLayout()).setConstraints(m_textField, gbc);
        m_panel.add(m_textField);

        Label padding = new Label();
        gbc.gridy = 4;
        // Only the padding row takes vertical weight, so extra height collects below the controls
        // and they stay at the top.
        gbc.weighty = 1;
        ((GridBagLayout) m_panel.getLayout()).setConstraints(padding, gbc);
        m_panel.add(padding);

        JCOutlinerFolderNode root = new JCOutlinerFolderNode(null, "Statistics");

        m_statList.setRootNode(root);
        m_statList.setRootVisible(false);

        // Folders other than the requested object type start collapsed.
        JCOutlinerFolderNode threadFolder = root.addFolderNode("Thread");
        if (m_objType != 128)
            threadFolder.setState(1);
        JCOutlinerFolderNode mutexFolder = root.addFolderNode("Mutex");
        if (m_objType != 256)
            mutexFolder.setState(1);
        JCOutlinerFolderNode condFolder = root.addFolderNode("Condition Variable");
        if (m_objType != 1024)
            condFolder.setState(1);
        JCOutlinerFolderNode rwFolder = root.addFolderNode("Read-Write Lock");
        if (m_objType != 512)
            rwFolder.setState(1);
        JCOutlinerFolderNode keyFolder = root.addFolderNode("Key");
        if (m_objType != 4096)
            keyFolder.setState(1);
        JCOutlinerFolderNode summaryFolder = root.addFolderNode("Summary");
        if (m_objType != 2048)
            summaryFolder.setState(1);

        JCOutlinerNode selectedNode = null, addedNode = null;
        m_selectedNode = null;

        // A statistic with flags 0x180 is added to both the Thread and Mutex folders, and
        // addedNode ends up holding the Mutex node because that folder is added last.
        for (int i = 0; i < m_names.length; i++) {

            addedNode = null;

            // One statistic may carry several type bits; it is then added to each matching folder.
            if ((m_flags[i] & 0x80) != 0) {
                addedNode = addNode(threadFolder, i, 128);
            }
            if ((m_flags[i] & 0x100) != 0) {
                addedNode = addNode(mutexFolder, i, 256);
            }
            if ((m_flags[i] & 0x400) != 0) {
                addedNode = addNode(condFolder, i, 1024);
            }
            if ((m_flags[i] & 0x200) != 0) {
                addedNode = addNode(rwFolder, i, 512);
            }
            if ((m_flags[i] & 0x800) != 0) {
                addedNode = addNode(summaryFolder, i, 2048);
            }
            if ((m_flags[i] & 0x1000) != 0) {
                addedNode = addNode(keyFolder, i, 4096);
            }
            /*
             * Select the first statistic of the appropriate type, in that type's folder (where it
             * was just added last).
             */
            if (selectedNode == null && (m_flags[i] & m_objType) != 0)
                selectedNode = (JCOutlinerNode)(m_objType == 128 ? threadFolder : m_objType == 256 ? mutexFolder
                    : m_objType == 1024 ? condFolder : m_objType == 512 ? rwFolder
                    : m_objType == 2048 ? summaryFolder : keyFolder).getChildren().lastElement();
        }
        // selectedNode stays null when no statistic carries the requested type bit.
        m_statList.setFocusNode(selectedNode, null);
    }

    /**
     * Chooses the icon style in priority order. For m_enabled 0x180 and objType 256 the result is
     * the enabled style. For objType 512, with flag 8 set and profiling on, it is the implicit
     * style; otherwise it is the disabled style.
     */
    protected JCOutlinerNodeStyle getStyle(int index, int objType) {
        if ((m_enabled[index] & objType) != 0) {
            /* We explicitly enabled this */
            return m_enabledStyle;
        } else if (isProfileEnabled(index, objType)) {
            /* This is enabled because profiling is enabled */
            return m_implicitEnabledStyle;
        }
        return m_disabledStyle;
    }

    /* True if the statistic is not enabled here, is a lock statistic
     * for this object type, and the control panel has not enabled it
     * for this type.
     */
    protected boolean isImplicitlyEnabled(int index, int objType) {
        // A statistic enabled locally for this type is never counted as implicitly enabled.
        if ((m_enabled[index] & objType) != 0) {
            return false;
        }
        // Needs both bit 1 and the type bit in the flags, and checks the control panel's current
        // mask rather than the local m_enabled array.
        if (((m_flags[index] & (1|objType)) == (1|objType))
            && ((m_cp.statGetEnabled(index) & objType) == 0)) {

            return true;
        }
        return false;
    }

    /* True if the statistic is not explicitly enabled but is
     * enabled automatically while lock profiling is on.
     */
    protected boolean isProfileEnabled(int index, int objType) {

        if ((m_enabled[index] & objType) != 0) {
            return false;
        }
        // The global profiling flag is read on every call, so a style reflects its value only at
        // the moment the style was chosen.
        if (!GlobalState.getInstance().getboolean("ProfileEnabled"))
            return false;
        // Flag 8 is the same bit that displayStatInfo describes as enabled automatically when lock
        // activity is profiled.
        if ((m_flags[index] & 8) == 0) {
            return false;
        }
        return true;

    }

    protected JCOutlinerNode addNode(JCOutlinerFolderNode parent, int index, int objType) {
        JCOutlinerNode curNode = parent.addNode(m_names[index]);
        // The statistic index is kept as user data; folder nodes are never given user data here,
        // which lets toggleStat and the selection handler skip them.
        curNode.setUserData(new Integer(index));

        /* The style's icon shows whether the statistic is enabled */
        curNode.setStyle(getStyle(index, objType));

        return curNode;
    }




    /**
     * Rebuilds the right-hand panel from m_selected and m_selectedNode. It only reads the arrays,
     * and the checkbox shows just the enabled bit for the selected node's folder, so with no node
     * it is unchecked.
     */
    protected void displayStatInfo() {

        JCString statName = new JCString();
        statName.add(ColorDatabase.getInstance().getDefObjectColor(0));
        statName.add(JCString.UNDERLINE);
        statName.add(m_names[m_selected]);
        m_statName.setLabel(statName);
        m_statName.invalidate();

        StringBuffer text = new StringBuffer(m_descriptions[m_selected]);
        if ((m_flags[m_selected] & 8) != 0) {
            text.append("\n\nThis statistic is automatically enabled when profiling lock activity.");
        }
        // Wraps the description at 45 columns before it is set on the label.
        StaticMethodsForRuleText.wrapLine(text, 45);
        m_statDesc.setLabel(text.toString());
        m_statDesc.invalidate();

        /*
         * Determine if object is enabled for selected type
         */
        m_enabledBox.setState((m_enabled[m_selected] & getSelectedObjectType(m_selectedNode)) != 0);

        String enableLabel = "Graph this statistic in Object Details";

        if (m_selectedNode != null) {

            // The label names the folder the node sits in, because the checkbox controls only that
            // type's bit.
            enableLabel = "Graph this statistic in the " +
            m_selectedNode.getParent().getLabelString()
            + " window.";
        }
        m_enabledBox.setLabel(enableLabel);
        m_enabledBox.invalidate();

        String labelString = null;
        String labelLabel = "";

        // An interval wins over a threshold; a threshold is shown only when the interval is 0 and
        // flag 0x20 is set. An interval of 2500000 shows as "2.5" seconds and a threshold of
        // 150000 as "1.5". With neither, the label is empty and the field is hidden.
        if ((m_intervals[m_selected] != 0) ||
            ((m_flags[m_selected] & 0x20) != 0)) {
            if (m_intervals[m_selected] != 0) {
                labelLabel = "Averaging interval (seconds)";
                labelString = Double.toString((new Long(m_intervals[m_selected])).
                                doubleValue()/1000000.0);
            } else {
                labelString = Double.toString((new Long(m_thresholds[m_selected])).
                                doubleValue()/100000.0);
                labelLabel = "Threshold for analysis";
            }
        }

        m_textLabel.setText(labelLabel);
        m_textLabel.invalidate();

        m_textField.setText(labelString);
        m_textField.setVisible(labelString != null);

        // Lays the panel out again, since label text lengths and field visibility may have
        // changed.
        m_panel.validate();

    }

    /**
     * Maps a node to its type bit by its parent folder's label, so these strings must match the
     * ones used when the folders were created; a null node or any other label gives 0.
     */
    protected int getSelectedObjectType(JCOutlinerNode node) {
        if (node == null) {
            return 0;
        }

        String objectString =
            node.getParent().getLabelString();

        if (objectString.equals("Thread"))
            return 128;
        if (objectString.equals("Mutex"))
            return 256;
        if (objectString.equals("Read-Write Lock"))
            return 512;
        if (objectString.equals("Condition Variable"))
            return 1024;
        if (objectString.equals("Summary"))
            return 2048;
        if (objectString.equals("Key"))
            return 4096;
        return 0;
    }

    /**
     * Copies the checkbox state into the selected folder's enabled bit, restyles the node, and
     * rewrites the field from the arrays. Any typed text that validateInterval has not yet stored
     * is replaced, so the selection handler and OK validate before calling this.
     */
    protected void saveStatInfo() {

        if (m_selectedNode == null) {
            return;
        }
        int selectedType = getSelectedObjectType(m_selectedNode);

        if  (m_enabledBox.getState()) {
            m_enabled[m_selected] |= selectedType;
        } else {
            if (selectedType != 0) {
                m_enabled[m_selected] &= ~(selectedType);
            }
        }
        /* When someone checks or unchecks a box,
         * then its style changes.
         */
        if (m_selectedNode != null) {
            m_selectedNode.setStyle(getStyle(m_selected, selectedType));
        }
        String labelString = null;
        String labelLabel = "";

        if ((m_intervals[m_selected] != 0) ||
            ((m_flags[m_selected] & 0x20) != 0)) {
            if (m_intervals[m_selected] != 0) {
                labelLabel = "Averaging interval (seconds)";
                labelString =
                    Double.toString(
                                    (new Long(m_intervals[m_selected])).
                    doubleValue()/1000000.0);
            } else {
                labelLabel = "Threshold for analysis";
                labelString = Double.toString(
                                              (new Long(m_thresholds[m_selected])).
                                              doubleValue()/100000.0);
            }
        }
        /*
         * Update text label & field for selected type
         */
        m_textLabel.setText(labelLabel);
        m_textField.setText(labelString);
        m_textField.setVisible(labelString != null);
    }

    /**
     * Presses are ignored; only a completed click can toggle a statistic.
     */
    public void mousePressed(MouseEvent e) {
        return;
    }

    /*
     * Toggles the statistic when its icon is clicked.
     */
    public void mouseClicked(MouseEvent e) {
        // eventToNode takes an old-style AWT Event, so one is built from the click's source, time,
        // id, position and modifiers.
        Event evt = new Event(e.getSource(), e.getWhen(), e.getID(), e.getX(), e.getY(), 0, e.getModifiers());
        JCOutlinerNode node = m_statList.eventToNode(evt);
        if (node == null)
            return;
        Rectangle icon = new Rectangle();
        m_statList.getBounds(node, icon);
        // Moves from the node's bounds to just left of its label. With indent 16, level 2, bounds
        // x 30 and icon width 12, the icon area starts at 30 + 16 - 12 = 34 and is 12 wide.
        icon.x += m_statList.getNodeIndent()*(node.getLevel() - 1);
        icon.x -= m_iconWidth;
        icon.width = m_iconWidth;

        // Clicks on the label text, rather than the icon, leave the statistic unchanged.
        if (!icon.contains(e.getX(), e.getY())) {
            return;
        }

        toggleStat(node);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * Flips the node's folder-type bit in the local mask. Folder nodes and nodes outside the known
     * folders are ignored.
     */
    public void toggleStat(JCOutlinerNode node) {

        if (node.getUserData() == null)
            return;
        int cur = ((Integer)node.getUserData()).intValue();
        int selectedType = getSelectedObjectType(node);
        if (selectedType == 0)
            return;
        /* Save the current selection before toggling. */

        saveStatInfo();

        if ((m_enabled[cur] & selectedType) == 0) {
            m_enabled[cur] |= selectedType;
        } else {
            m_enabled[cur] &= ~(selectedType);
        }
        /* When someone checks or unchecks a box,
         * then its style changes.
         */
        node.setStyle(getStyle(cur, selectedType));
        // The panel is redrawn only when the toggled node is the one it shows, so the checkbox
        // keeps matching the mask.
        if (m_selectedNode == node) {
            displayStatInfo();
        }
    }

    /**
     * The outliner's default action, such as a keyboard shortcut, toggles the selected node just
     * as an icon click would.
     */
    public void actionPerformed(JCActionEvent e) {
        JCOutlinerNode node = m_statList.getSelectedNode();
        toggleStat(node);
    }

    class ItemEventHandler implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Stores each checkbox change at once, so the node's icon follows the box.
            saveStatInfo();
        }
    }

    class JCItemEventHandler implements JCItemListener {
        public void itemStateChanged(JCItemEvent e) {
            // Only selection events are handled; deselection events are ignored.
            if (e.getStateChange()!=ItemEvent.SELECTED)
                return;
            if (m_selectedNode != null) {
                // If the field does not parse, m_selected and m_selectedNode keep the previous
                // statistic and the panel keeps showing it.
                if (!validateInterval()) {
                    return;
                }
                saveStatInfo();
            }
            JCOutlinerNode statButton = (JCOutlinerNode)e.getItem();
            // Selecting a folder stores the previous statistic's edits but leaves the panel and
            // selection state as they were.
            if (statButton.getUserData() == null)
                return;
            m_selected = ((Integer)statButton.getUserData()).intValue();
            m_selectedNode = statButton;
            displayStatInfo();

        }
    }

    public StatDialog(Frame parent, String title, boolean modal) {
        this(parent, modal);
        setTitle(title);
    }

    public void show() {
        // Positions the dialog before the window is shown.
        FrameView.autoPosition(this);
        super.show();
    }

    void Dialog1_WindowClosing(WindowEvent event) {
        this.dispose();
    }

    static class SymWindow extends WindowAdapter {
        private StatDialog dialog;

        SymWindow(StatDialog aDialog) {
            this.dialog=aDialog;
        }

        /**
         * Closing the window disposes the dialog without sending any changes.
         */
        public void windowClosing(WindowEvent event) {
            Object object = event.getSource();
            if (object == dialog)
                dialog.Dialog1_WindowClosing(event);
        }
    }

    class SymAction implements ActionListener {

        /**
         * Sends each button's event to its handler by comparing the source with the three buttons.
         */
        public void actionPerformed(ActionEvent event) {
            Object object = event.getSource();
            if (object==okButton)
                okButton_Action(event);
            else if (object == helpButton)
                helpButton_Action(event);
            else if (object==cancelButton)
                cancelButton_Action(event);
        }
    }

    /**
     * Validates first so typed text is stored, then saves the checkbox, then sends each
     * statistic's changes.
     */
    void okButton_Action(ActionEvent event) {
        if (!validateInterval()) {
            return;
        }
        saveStatInfo();

	GlobalState.getInstance();

        for(int i = 0; i < m_numStats; i++) {
            // Enabled masks are compared with the control panel's current values, while intervals
            // and thresholds are compared with the snapshot taken at construction; the long values
            // are cast to int when sent.
            if (m_enabled[i] != m_cp.statGetEnabled(i)) {
                m_cp.statEnable(i, m_enabled[i]);
            }
            if (m_intervals[i] != m_oldIntervals[i]) {
                m_cp.statSetInterval(i, (int)m_intervals[i]);
            }
            if (m_thresholds[i] != m_oldThresholds[i]) {
                m_cp.statSetThreshold(i, (int)m_thresholds[i]);
            }

        }
	// Every open AttributeWindow view is told to update so it reflects the new settings.
	Enumeration views = ViewHandler.getViews();
	while (views.hasMoreElements()) {
	    ViewInterface tmp = (ViewInterface)views.nextElement();
	    if (tmp instanceof AttributeWindow) {
		tmp.updateNow(0, null, 0);
	    }
	}

        dispose();
    }

    /**
     * Parses the field and stores it scaled back to internal units: an interval in seconds times
     * 1000000, a threshold times 100000. A hidden field or no selection passes without change.
     */
    boolean validateInterval() {
        if (m_selectedNode == null) {
            // With no selection there is no field to check.
            return true;
        }
        if (m_textField.isVisible()) {
            String text = m_textField.getText().trim();
            try {
                Double tmpdouble = Double.valueOf(text);
                // Uses the same test as the display: a nonzero stored interval means the field
                // held an interval.
                if (m_intervals[m_selected] != 0) {
                    m_intervals[m_selected] = (new Double(tmpdouble.doubleValue()*1000000.0)).longValue();
                    // A tiny entry such as "0.0000001" scales to 0 and is raised to 1, so the
                    // interval stays nonzero and the statistic keeps showing an interval field.
                    if (m_intervals[m_selected] == 0) {
                        m_intervals[m_selected] = 1;
                    }
                } else {
                    m_thresholds[m_selected] = (new Double(tmpdouble.doubleValue()*100000.0)).longValue();
                }
            } catch (NumberFormatException e) {
                // Empty or non-numeric text, such as "abc", ends up here; the beep, message and
                // refocus leave the user in the field, and false tells the caller to stop.
                Toolkit.getDefaultToolkit().beep();
                MessageHandler.getInstance().handleMessage(m_cp,
                    new Message(0, "NotNumber", text));
                m_textField.requestFocus();
                return false;
            }
        }
        return true;
    }

    void helpButton_Action(ActionEvent event) {
        VTHelp vthelp = VTHelp.getInstance();
        // Opens a fixed help topic for the dialog as a whole.
        vthelp.display(579L);
    }

    void cancelButton_Action(ActionEvent event) {
        this.dispose();
    }

    /**
     * Mouse listener class to handle clicks on the statistic name label.
     *
     */
    static class SymMouse extends MouseAdapter {
        /**
         * Pressing on the statistic's name label opens help for the statistic shown, looked up by
         * its name.
         */
        private StatDialog dialog;

        /* mousePressed handler -- Get help ID from the current statistic's
         * definition and display the appropriate help text.
         */
        public void mousePressed(MouseEvent event) {
            // Uses m_selected, which is 0 until a statistic has been selected.
            long helpid = dialog.m_edb.ObjectGetStatisticHelpID(dialog.m_names[dialog.m_selected]);
            VTHelp vthelp = VTHelp.getInstance();
            vthelp.display(helpid);
        }

        SymMouse(StatDialog dialog) {
            this.dialog = dialog;
        }
    }
}
