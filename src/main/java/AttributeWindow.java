/*
 * Shows one traced object in a frame with three tabs: a relations table, a statistics graph and a
 * scrolling attribute list. The constructor builds the layout, picks a type code and title prefix
 * from the concrete subclass, fills the table's fixed rows from the creation and last-update
 * events, registers with ViewHandler and then calls updateNow to fill the rest. Each updateNow
 * redraws the name, attributes, relations and last event and forwards to the graph; a pinned
 * window cleared by reset re-fetches its object on a later updateNow. Clicks on table cells act on
 * the BaseData or EventData stored as each cell's userdata. Pinning moves the window between
 * ViewHandler's pinned and unpinned lists.
 */
import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.Relationship;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;

import jclass.bwt.JCLabel;
import jclass.bwt.JCTabManager;
import jclass.bwt.JCTabManagerEvent;
import jclass.bwt.JCTabManagerListener;
import jclass.table.JCCellPosition;
import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.util.JCString;
import jclass.util.JCUtilConverter;

import symantec.itools.awt.ScrollingPanel;

public class AttributeWindow 
    extends FrameView
    implements ViewInterface,
    JCSelectListener
{
    /**
     * The object being shown; replaced by newObject, and by updateNow when a pinned window
     * re-fetches it after reset.
     */
    BaseData m_object;
    /**
     * Type code set in the constructor from the subclass; it picks the StatDialog object type, and
     * 20 (ThreadAttributeWindow) makes the last-activity row show the event's object instead of
     * its thread.
     */
    int m_type;
    protected ResizeableJCTable m_relTable;
    protected ObjectPopup m_relationsPopup;
    protected ObjectPopup m_objectPopup;
    protected EventPopup m_eventPopup;
    /**
     * Row count last given to the table by updateRelations; getStartAndLastEvents and reset set it
     * to 0 so the next updateRelations always calls setNumRows.
     */
    int m_relRows;
    /**
     * Rows 0 to 3 are the fixed creation and last-activity rows, so relation rows begin here.
     */
    final static int m_relStartRow = 4;

    /**
     * Shared singletons used by every window; the event database is read through m_edb and objects
     * are looked up through m_vtdb.
     */
    private static ColorDatabase m_cdb = ColorDatabase.getInstance();
    private static Font m_boldFont = Util.getBoldObjectFont();
    private static VTDatabase m_vtdb = VTDatabase.getInstance();
    private static EventDB m_edb = ProgramModel.getInstance().getEventDB();
    private static Color m_tableForeground =
	ColorDatabase.getTableForeground();
    /**
     * Graph on the Statistics tab; it receives the same updates as this window and is given the
     * new object by newObject and reset.
     */
    private StatisticsGraph m_statGraph;
    /**
     * True while the window is in ViewHandler's pinned list; toggled only by
     * pinnedButton_actionPerformed.
     */
    private boolean m_pinned;
    /**
     * False only between reset and the updateNow that finds the object in the database again;
     * while false, updateNow redraws nothing.
     */
    private boolean m_initialized;
    /**
     * Prepended to the object's name in the title by the constructor and newObject.
     */
    String m_titlePrefix;

    /**
     * Guards the one-time filling of the bold header strings below, which are static and shared by
     * the tables of every window.
     */
    private static boolean m_setupDone = false;
    private static JCString m_owner = new JCString("");
    private static JCString m_ownerTime = new JCString("");

    private static JCString m_waiter = new JCString("");
    private static JCString m_waitTime = new JCString("");

    private static JCString m_ownedBy = new JCString("");
    private static JCString m_ownedByTime = new JCString("");

    private static JCString m_waitingOn = new JCString("");
    private static JCString m_waitingOnTime = new JCString("");

    private static JCString m_reader = new JCString("");
    private static JCString m_readerTime = new JCString("");

    private static JCString m_initBy = new JCString("");
    private static JCString m_lastActivity = new JCString("");
    private static JCString m_eventTime = new JCString("");
    private static JCString m_associatedMutex = new JCString("");

    public AttributeWindow(BaseData object)
    {
	// The frame is a three-row GridBagLayout: topPanel with the name and pin button in row 0, the
	// tabbed mainPanel in row 1 and buttonPanel in row 2.
	this.setLayout(new GridBagLayout());

	setVisible(false);

	setSize(insets().left + insets().right + 421,
	    insets().top + insets().bottom + 357);
	topPanel = new Panel();
	GridBagLayout gbLayout1;
	gbLayout1 = new GridBagLayout();
	topPanel.setLayout(gbLayout1);
	topPanel.setBounds(insets().left + 10,
	    insets().top, 411, 42);
	GridBagConstraints gbc;
	gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = 0;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.fill = GridBagConstraints.BOTH;
	gbc.insets = new Insets(0, 10, 0, 0);
	((GridBagLayout) this.getLayout()).setConstraints(topPanel, gbc);
	this.add(topPanel);
	namePanel = new Panel();
	GridBagLayout gbLayout2;
	gbLayout2 = new GridBagLayout();
	namePanel.setLayout(gbLayout2);
	namePanel.setBounds(5, 8, 380, 34);
	GridBagConstraints gbc1;
	gbc1 = new GridBagConstraints();
	gbc1.gridx = 0;
	gbc1.gridy = 0;
	gbc1.weightx = 1;
	gbc1.weighty = 1;
	gbc1.anchor = GridBagConstraints.WEST;
	gbc1.fill = GridBagConstraints.HORIZONTAL;
	gbc1.insets = new Insets(8, 5, 0, 0);
	((GridBagLayout) topPanel.getLayout()).setConstraints(namePanel, gbc1);
	topPanel.add(namePanel);
	nameLabel = new Label("Object:");
	nameLabel.setBounds(5, 8, 50, 23);
	GridBagConstraints gbc2;
	gbc2 = new GridBagConstraints();
	gbc2.gridx = 0;
	gbc2.gridy = 0;
	gbc2.fill = GridBagConstraints.NONE;
	gbc2.insets = new Insets(5, 5, 0, 0);
	((GridBagLayout) namePanel.getLayout()).setConstraints(
	    nameLabel, gbc2);
	namePanel.add(nameLabel);
	m_objectName = new JCLabel();
	m_objectName.setAlignment(3);
	// Placeholder text; the first updateNow replaces it through updateNameAndState.
	m_objectName.setLabel("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
	m_objectName.setInsets(new Insets(2, 5, 2, 5));
	m_objectName.setBounds(60, 5, 203, 24);
	GridBagConstraints gbc3;
	gbc3 = new GridBagConstraints();
	gbc3.gridx = 1;
	gbc3.gridy = 0;
	gbc3.weightx = 50;
	gbc3.weighty = 50;
	gbc3.anchor = GridBagConstraints.WEST;
	gbc3.fill = GridBagConstraints.HORIZONTAL;
	gbc3.insets = new Insets(5, 5, 5, 0);
	((GridBagLayout) namePanel.getLayout()).setConstraints(
	    m_objectName, gbc3);
	namePanel.add(m_objectName);
	m_objectNameType = new Label("");
	m_objectNameType.setBounds(268, 5, 107, 23);
	GridBagConstraints gbc4;
	gbc4 = new GridBagConstraints();
	gbc4.gridx = 2;
	gbc4.gridy = 0;
	gbc4.weightx = 50;
	gbc4.weighty = 50;
	gbc4.anchor = GridBagConstraints.WEST;
	gbc4.fill = GridBagConstraints.HORIZONTAL;
	gbc4.insets = new Insets(5, 5, 5, 5);
	((GridBagLayout) namePanel.getLayout()).setConstraints(
	    m_objectNameType, gbc4);
	namePanel.add(m_objectNameType);
	pinnedPanel = new Panel();
	pinnedPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 5));
	pinnedPanel.setBounds(390, 5, 16, 32);
	GridBagConstraints gbc5;
	gbc5 = new GridBagConstraints();
	gbc5.gridx = 1;
	gbc5.gridy = 0;
	gbc5.weighty = 1;
	gbc5.gridheight = 2;
	gbc5.anchor = GridBagConstraints.EAST;
	gbc5.fill = GridBagConstraints.BOTH;
	gbc5.insets = new Insets(5, 5, 5, 5);
	((GridBagLayout) topPanel.getLayout()).setConstraints(
	    pinnedPanel, gbc5);
	topPanel.add(pinnedPanel);
	pinnedButton = new VTImageButton();
	// A veto of this property is ignored, and the button is used either way.
	try {
	    pinnedButton.setNotifyWhilePressed(true);
	} catch (PropertyVetoException  e) {
	    // Not to worry
	}
	pinnedButton.setBounds(5, 5, 6, 6);
	pinnedPanel.add(pinnedButton);
	mainPanel = new Panel();
	mainPanel.setLayout(new BorderLayout(0, 0));
	mainPanel.setBounds(insets().left,
	    insets().top + 42, 421, 282);
	GridBagConstraints gbc6;
	gbc6 = new GridBagConstraints();
	gbc6.gridx = 0;
	gbc6.gridy = 1;
	gbc6.weightx = 1;
	gbc6.weighty = 90;
	gbc6.anchor = GridBagConstraints.WEST;
	gbc6.fill = GridBagConstraints.BOTH;
	gbc6.insets = new Insets(0, 0, 0, 0);
	((GridBagLayout) this.getLayout()).setConstraints(mainPanel, gbc6);
	this.add(mainPanel);
	// Pages are added in the order relations, statistics, details, which matches the order of the
	// labels given to setTabLabels below.
	tabPanel1 = new JCTabManager();
	tabPanel1.setInsets(new Insets(0, 0, 0, 0));
	tabPanel1.setBounds(0, 0, 421, 282);
	mainPanel.add("Center", tabPanel1);
	relTabPanel = new Panel();
	GridBagLayout gbLayout15;
	gbLayout15 = new GridBagLayout();
	relTabPanel.setLayout(gbLayout15);
	relTabPanel.setVisible(false);
	relTabPanel.setBounds(1, 1, 419, 267);
	tabPanel1.add(relTabPanel);
	relPanel = new VTBorderPanel();
	relPanel.setLayout(new BorderLayout(0, 0));
	relPanel.setBounds(0, 0, 419, 267);
	GridBagConstraints gbc15;
	gbc15 = new GridBagConstraints();
	gbc15.gridx = 0;
	gbc15.gridy = 1;
	gbc15.weightx = 100;
	gbc15.weighty = 100;
	gbc15.gridwidth = 4;
	gbc15.fill = GridBagConstraints.BOTH;
	gbc15.insets = new Insets(0, 0, 0, 0);
	((GridBagLayout) relTabPanel.getLayout()).setConstraints(relPanel, gbc15);
	relTabPanel.add(relPanel);
	statTabPanel = new VTBorderPanel();
	GridBagLayout gbLayout17;
	gbLayout17 = new GridBagLayout();
	statTabPanel.setLayout(gbLayout17);
	statTabPanel.setVisible(false);
	statTabPanel.setBounds(1, 1, 419, 267);
	tabPanel1.add(statTabPanel);
	statPanel = new Panel();
	statPanel.setLayout(new BorderLayout(0, 0));
	statPanel.setBounds(0, 0, 400, 243);
	GridBagConstraints gbc19;
	gbc19 = new GridBagConstraints();
	gbc19.gridx = 0;
	gbc19.gridy = 1;
	gbc19.weightx = 100;
	gbc19.weighty = 100;
	gbc19.gridwidth = 3;
	gbc19.fill = GridBagConstraints.BOTH;
	gbc19.insets = new Insets(0, 0, 0, 0);
	((GridBagLayout) statTabPanel.getLayout()).setConstraints(statPanel, gbc19);
	statTabPanel.add(statPanel);
	scrollPanel = new ScrollingPanel();
	detailTabPanel = new AttrPanel(0, 0, 0);
	scrollPanel.add(detailTabPanel);
	tabPanel1.add(scrollPanel);
	statisticsSetupButton = new java.awt.Button("Setup...");
	// Enabled only while the Statistics tab is showing; TabAction switches it.
	statisticsSetupButton.setEnabled(false);
	dismissButton = new java.awt.Button("Dismiss");
	helpButton = new java.awt.Button("Help");
	buttonPanel = new ButtonPanel(dismissButton, statisticsSetupButton,
	    helpButton);
	GridBagConstraints gbc93;
	gbc93 = new GridBagConstraints();
	gbc93.gridx = 0;
	gbc93.gridy = 2;
	((GridBagLayout) this.getLayout()).setConstraints(buttonPanel, gbc93);
	this.add(buttonPanel);
	SymWindow aSymWindow;
	aSymWindow = new SymWindow(this);
	this.addWindowListener(aSymWindow);

	SymAction lAction = new SymAction();
	pinnedButton.addActionListener(lAction);
	statisticsSetupButton.addActionListener(lAction);
	dismissButton.addActionListener(lAction);
	helpButton.addActionListener(lAction);

	SymMouse aSymMouse = new SymMouse(this);
	m_objectName.addMouseListener(aSymMouse);

	TabAction act = new TabAction();
	tabPanel1.addTabManagerListener(act);
	m_object = object;

	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());
	nameLabel.setFont(Util.getBoldFont());
	Util.initImageButton(pinnedButton, Util.UNPINNED, "Pin to keep the object in this window");
	// The first subclass that matches sets the type code and the title prefix, e.g. a
	// ThreadAttributeWindow gets 20 and "Thread: "; a subclass not in this list keeps m_type at 0.
	if (this instanceof ThreadAttributeWindow) {
	    m_type = 20;
	    m_titlePrefix = "Thread: ";
	} else if (this instanceof MutexAttributeWindow) {
	    m_type = 18;
	    m_titlePrefix = "Mutex: ";
	} else if (this instanceof KeyAttributeWindow) {
	    m_type = 21;
	    m_titlePrefix = "Key: ";
	} else if (this instanceof RWLockAttributeWindow) {
	    m_type = 22;
	    m_titlePrefix = "Read/Write Lock: ";
	} else if (this instanceof CVAttributeWindow) {
	    m_type = 19;
	    m_titlePrefix = "Condition Variable: ";
	} else if (this instanceof SystemCallAttributeWindow) {
	    m_type = -9;
	    m_titlePrefix = "System Call: ";
	} else if (this instanceof CpuAttributeWindow) {
	    m_type = 39;
	    m_titlePrefix = "CPU: ";
	} else if (this instanceof RadAttributeWindow) {
	    m_type = 40;
	    m_titlePrefix = "RAD: ";
	}
	setTitle(m_titlePrefix + m_object.name());

        tabPanel1.setTabLabels(
	    JCUtilConverter.toStringList(new String("Relations,Statistics,Details")));
	// The window opens on the Relations tab.
	tabPanel1.setCurrentTab(0, true);
	m_relTable = new ResizeableJCTable();
	m_relTable.setLayout(null);
	m_relTable.setBounds(0, 0, 300, 200);
	relPanel.add("Center", m_relTable);
	// Column 0 holds an object name, column 1 a time and column 2 an event name, except on header
	// rows.
	m_relTable.setNumColumns(3);
	m_relTable.setNumRows(5);
	// m_relationsPopup serves meta-clicks on object cells in column 0; m_eventPopup serves other
	// meta-clicks and the plain clicks on columns 1 and 2.
	m_relationsPopup = new ObjectPopup(m_relTable,
	    true, true, true);
	m_eventPopup = new EventPopup(m_relTable, null, false, true, true);

	clearBorderSides();

	m_statGraph = new StatisticsGraph(m_type, m_object);
	statPanel.add("Center", m_statGraph);

	// The size comes from the setBounds above, so with 300 pixels the columns get 135, 90 and 300
	// - 225 = 75; column 1 keeps its width when the table is resized.
	Dimension d = m_relTable.getSize();
	int width0 = (int)(d.width * 0.45);
	int width1 = (int)(d.width * 0.3);
	m_relTable.setPixelWidth(0, width0);
	m_relTable.setPixelWidth(1, width1);
	m_relTable.fixedWidthColumn(1);
	m_relTable.setPixelWidth(2, d.width - (width0 + width1));
	m_relTable.addSelectListener(this);

	// Only the first window fills the shared header strings; later windows reuse them as they are.
	if (m_setupDone == false) {
	    m_owner.add(m_boldFont);
	    m_owner.add("Owner");
	    m_ownerTime.add(m_boldFont);
	    m_ownerTime.add("Time Owned");
	    m_waiter.add(m_boldFont);
	    m_waiter.add("Waiter");
	    m_waitTime.add(m_boldFont);
	    m_waitTime.add("Time Waiting");
	    m_waitingOn.add(m_boldFont);
	    m_waitingOn.add("Waiting On");
	    m_waitingOnTime.add(m_boldFont);
	    m_waitingOnTime.add("Time Waiting");
	    m_ownedBy.add(m_boldFont);
	    m_ownedBy.add("Owns");
	    m_ownedByTime.add(m_boldFont);
	    m_ownedByTime.add("Time Owned");
	    m_reader.add(m_boldFont);
	    m_reader.add("Reader");
	    m_readerTime.add(m_boldFont);
	    m_readerTime.add("Time Owned");
	    m_initBy.add(m_boldFont);
	    m_initBy.add("Intialized By");
	    m_lastActivity.add(m_boldFont);
	    m_lastActivity.add("Last Activity");
	    m_eventTime.add(m_boldFont);
	    m_eventTime.add("Time");
	    m_associatedMutex.add(m_boldFont);
	    m_associatedMutex.add("Associated Mutex");

	    m_setupDone = true;
	}

	// m_initialized must be true before updateNow, or updateNow would only switch repainting back
	// on; the fixed rows are filled before the first update draws the relations below them.
	m_pinned = false;
	m_initialized = true;
	ViewHandler.getInstance().addUnpinned(this);
	getStartAndLastEvents();
	ViewHandler.getInstance().register(this);
	updateNow(0, null, 0);
    }

    /**
     * Sets the border sides used for the table's rows; the constructor, updateRelations and reset
     * call it before header rows get their own borders from insertRelationshipHeader.
     */
    private void clearBorderSides() {
	m_relTable.setBorderSides(-998, -998, 8);
	m_relTable.setBorderSides(2, -998, 10);
    }

    /**
     * Reuses this frame for another object; repainting stays off while every row is rewritten, and
     * the old attributes are removed so that updateNow's updateAttributes adds only the new ones.
     */
    public void newObject(BaseData object)
    {
	m_relTable.setRepaint(false);
	m_object = object;
	setTitle(m_titlePrefix + m_object.name());
	getStartAndLastEvents();
	detailTabPanel.removeAll();
	m_statGraph.newObject(object);
	m_statGraph.updateNow(0, null, 0);
	updateNow(0, null, 0);
	m_relTable.setRepaint(true);
	validate();
    }

    /**
     * Rewrites row 3 from the object's last-update event, like the second half of
     * getStartAndLastEvents. Column 0 shows the event's thread unless this is a type 20 window and
     * the event names an object. If the lookup fails only column 0 becomes "...", so columns 1 and
     * 2 keep what they held before.
     */
    private void updateLastEvent() {
	EventData data;

	try {
	    long eventNum = m_object.lastUpdateEventNum();
	    data = m_edb.EventGetData(eventNum);
	    m_relTable.setCell(3, 2, data.m_eventName);
	    m_relTable.setForeground(3, 2,
		ColorDatabase.getDefObjectColor(0));
	    m_relTable.setCell(3, 1, Util.formatTime(data.m_time, 1));
	    m_relTable.setForeground(3, 1,
		ColorDatabase.getDefObjectColor(0));
	    BaseData currentObject = null;
	    if (m_type != 20 ||
		    data.m_object == 0L) {
		currentObject = m_vtdb.getThread(data.m_thread, false);
	    } else {
		currentObject = m_vtdb.getObject(data.m_object,
		    data.m_objectType);
	    }
	    m_relTable.setCell(3, 0, currentObject.bestName());
	    m_relTable.setUserdata(3, 0, currentObject);
	    m_relTable.setUserdata(3, 1, data);
	    m_relTable.setUserdata(3, 2, data);
	} catch (VTException e) {
	    m_relTable.setCell(3, 0, "...");
	}
    }

    /*
     * Rows 0-1 hold the creation event, rows 2-3 the last activity;
     * relations follow from m_relStartRow on.
     */
    private void getStartAndLastEvents()
    {
	// Also sets m_relRows to 0 and cuts the table to four rows, so the next updateRelations always
	// redraws every relation row and sets the row count again.
	EventData data = null;
	BaseData currentObject = null;

	m_relRows = 0;

	m_relTable.setCell(0, 0, m_initBy);
	m_relTable.setCell(0, 1, m_eventTime);
	try {
	    // The creation event's thread always fills column 0 of row 1; columns 1 and 2 both keep
	    // the EventData for selectBegin.
	    data = m_edb.EventGetData(m_object.m_creationEventNum);
	    m_relTable.setCell(1, 2, data.m_eventName);
	    m_relTable.setForeground(1, 2,
		ColorDatabase.getDefObjectColor(0));
	    m_relTable.setCell(1, 1, Util.formatTime(data.m_time, 1));
	    m_relTable.setForeground(1, 1,
		ColorDatabase.getDefObjectColor(0));
	    currentObject = m_vtdb.getThread(data.m_thread, false);
	    m_relTable.setCell(1, 0, currentObject.bestName());
	    m_relTable.setUserdata(1, 0, currentObject);
	    m_relTable.setUserdata(1, 1, data);
	    m_relTable.setUserdata(1, 2, data);
	} catch (VTException e) {
	    m_relTable.setCell(1, 0, "...");
	}
	m_relTable.setCell(2, 0, m_lastActivity);
	m_relTable.setCell(2, 1, m_eventTime);
	try {
	    long eventNum = m_object.lastUpdateEventNum();
	    data = m_edb.EventGetData(eventNum);
	    m_relTable.setCell(3, 2, data.m_eventName);
	    m_relTable.setForeground(3, 2,
		ColorDatabase.getDefObjectColor(0));
	    m_relTable.setCell(3, 1, Util.formatTime(data.m_time, 1));
	    m_relTable.setForeground(3, 1,
		ColorDatabase.getDefObjectColor(0));
	    // Same choice as in updateLastEvent: only a type 20 window with a nonzero event object
	    // shows that object instead of the thread.
	    if (m_type != 20 ||
		    data.m_object == 0L) {
		currentObject = m_vtdb.getThread(data.m_thread, false);
	    } else {
		currentObject = m_vtdb.getObject(data.m_object,
		    data.m_objectType);
	    }
	    m_relTable.setCell(3, 0, currentObject.bestName());
	    m_relTable.setUserdata(3, 0, currentObject);
	    m_relTable.setUserdata(3, 1, data);
	    m_relTable.setUserdata(3, 2, data);
	} catch (VTException e) {
	    m_relTable.setCell(3, 0, "...");
	}
	// Drops any relation rows; with no relations, updateRelations ends at row 4 and, as m_relRows
	// is 0, still calls setNumRows(4).
	m_relTable.setNumRows(4);
    }

    /**
     * Either exception leaves attrs null, and that value is still passed to addAttributes.
     */
    private void updateAttributes()
    {
	Attribute[] attrs = null;

	try {
	    attrs = m_object.getAttributes();
	} catch (NoSuchObjectException e) {
	} catch (OutOfScopeException e2) {
	}

	detailTabPanel.addAttributes(attrs);
	validate();
    }

    /**
     * Reloads the creation and last events and refreshes the window.
     */
    public void refresh() {
	getStartAndLastEvents();
	updateNow(0, null, 0);
    } 

    /**
     * The size is read before super.addNotify, because the insets are known only once the peer
     * exists; every child is then moved down and right by the insets. fComponentsAdjusted makes
     * this happen once, so a second addNotify does not shift the children again.
     */
    public void addNotify()
    {
	Dimension size = size();
	super.addNotify();
	if (fComponentsAdjusted)
	     return;
	// Adjust components according to insets
	setSize(insets().left + insets().right + size.width,
	    insets().top + insets().bottom + size.height);
	Component components[] = this.getComponents();
	for (int i = 0; i < components.length; i++) {
	    Point p = components[i].getLocation();
	    p.translate(insets().left, insets().top);
	    components[i].setLocation(p);
	}
	fComponentsAdjusted = true;
    }
    boolean fComponentsAdjusted = false;
    Panel topPanel;
    Panel namePanel;
    Label nameLabel;
    JCLabel m_objectName;
    Label m_objectNameType;
    Panel pinnedPanel;
    VTImageButton pinnedButton;
    Panel mainPanel;
    JCTabManager tabPanel1;
    Panel relTabPanel;
    VTBorderPanel relPanel;
    VTBorderPanel statTabPanel;
    Panel statPanel;
    AttrPanel detailTabPanel;
    ScrollingPanel scrollPanel;
    ButtonPanel buttonPanel;
    java.awt.Button statisticsSetupButton;
    java.awt.Button dismissButton;
    java.awt.Button helpButton;

    /**
     * A plain click on text acts at once: column 0 opens the stored object's attribute window,
     * creating it if needed, column 1 shows event details and column 2 goes to the event's source.
     * A meta-click opens a popup instead. Cells with no userdata, such as header rows, do nothing.
     */
    public void selectBegin(JCSelectEvent s) { 
	if (s.getStateChange() == 2) {
	    return;
	}

	ResizeableJCTable table = (ResizeableJCTable)s.getSource();
	if (Util.textClickedOn(s, table) == false) {
	    return;
	}
	Event event = s.getEvent();
	JCCellPosition position = table.eventToCell(event);
	if (position == null) {
	    return;
	}
	int row = position.row;
	int column = position.column;
	// A position past the last row is ignored, since it has no cell content.
	if (row >= table.getNumRows()) {
	    return;
	}
	Debug.out.println("\nSelect cell begin row=" + row + " col=" + column);

	if ((event.modifiers & Event.META_MASK) == 0) {
	    if (column == 0) {
		if (table == m_relTable) {
		    BaseData selectedObject =
			(BaseData)m_relTable.getUserdata(row, 0);
		    if (selectedObject != null) {
			FrameView aw =
			    selectedObject.getAttributeWindow();
			if (aw == null) {
			    aw = selectedObject.createAttributeWindow();
			}
			aw.setVisible(true);
		    }
		}
	    }
	    if (column == 2) {
		if (table == m_relTable) {
		    EventData data =
			(EventData)m_relTable.getUserdata(row, column);
		    if (data != null) {
			m_eventPopup.gotoSourceActionPerformed(data);
		    }
		}
	    }
	    if (column == 1) {
		if (table == m_relTable) {
		    EventData data =
			(EventData)m_relTable.getUserdata(row, column);
		    if (data != null) {
			m_eventPopup.showDetailsActionPerformed(data);
		    }
		}
	    }
	    // Plain clicks end here, so the popups below are shown only for meta-clicks.
	    return ;
	}

	EventData data;
	if (table == m_relTable && column == 0 &&
		getObject(m_relTable, row, column) != null) {
	    // Column 1 of the same row holds that row's EventData, which gives the relations popup its
	    // event number.
	    data = (EventData)m_relTable.getUserdata(row, 1);
	    if (data != null) {
		m_relationsPopup.setRelationEvent(data.m_eventNum);
	    }
	    m_relationsPopup.show(m_relTable, event.x, event.y,
		getObject(m_relTable, row, column));
	} else {
	    // Only create the popup menu for certain cells
	    data = (EventData)m_relTable.getUserdata(row, column);
	    if (table == m_relTable && data != null) {
		m_eventPopup.show(m_relTable, event.x, event.y, data,
		    data.m_eventName);
	    }
	}
    }

    public void selectEnd(JCSelectEvent s) {
    }

    /**
     * Only for column 0 cells: columns 1 and 2 hold EventData and the cast would fail. selectBegin
     * tests column == 0 before calling it.
     */
    BaseData getObject(ResizeableJCTable table, int row, int column) {
	return (BaseData)table.getUserdata(row, column);
    }
    void AttributeWindow_WindowClosing(WindowEvent e) {
	shutdown();
    }

    /**
     * After reset, a pinned window looks its object up again by sequence number and type, keeping
     * the old color. While the database has no creation event for it (number 0) the method returns
     * before repainting is switched off; a lookup failure is logged and leaves m_initialized
     * false, so nothing is redrawn.
     */
    public void updateNow(int flags, EventData data, int oldState) {
	BaseData realObject = null;
	try {
	    if (m_pinned == true && m_initialized == false) {
		Debug.out.println("Redoing the object...");
		realObject =
		    m_vtdb.getObject(m_object.m_seqNum, m_object.m_type);
		realObject.setColor(m_object.color());
		if (realObject.m_creationEventNum == 0L) {
		    /* The DB still doesn't have the object */
		    return;
		}
		m_relTable.setRepaint(false);
		m_object = realObject;
		getStartAndLastEvents();
		m_initialized = true;
	    }
	} catch (VTException e) {
	    Debug.out.println("No such object yet...");
	}
	if (m_initialized == true) {
	    m_relTable.setRepaint(false);
	    updateNameAndState();
	    updateAttributes();
	    updateRelations();
	    updateLastEvent();
	    this.validate();
	    // The graph gets the same flags, event and old state that this window received.
	    m_statGraph.updateNow(flags, data, oldState);
	}
	// Reached on every path except the early return, so repainting is on again after each update.
	m_relTable.setRepaint(true);
    }

    /**
     * Label texts follow the kind of best name; any other value leaves the previous text. Both
     * labels are invalidated so that updateNow's validate lays them out again.
     */
    private void updateNameAndState() {
	m_objectName.setLabel(Util.ObjectToHyperlink(m_object));
	switch (m_object.getTypeOfBestName()) {
	case 0:
	    nameLabel.setText("Setname Value:");
	    break;
	case 1:
	    nameLabel.setText("Object:");
	    break;
	case 2:
	    nameLabel.setText("Variable:");
	    break;
	case 3:
	    nameLabel.setText("System Call:");
	    break;
	}
	m_objectName.invalidate();
	nameLabel.invalidate();
    }
    /**
     * Relations are written from row 4, with a header row each time the type changes from the one
     * before. For types 2, 2, 1 this gives an Owner header at row 4, data at 5 and 6, a Waiter
     * header at 7 and data at 8, so the table gets 9 rows. oldType starts at 0, so the first
     * relation gets a header unless its type is 0.
     */
    private void updateRelations() {
	Relationship[] rela = null;
	int row = m_relStartRow;
	clearBorderSides();

	try {
	    rela = m_object.getRelations();
	} catch (NoSuchObjectException e) {
	}

	if (rela != null && rela.length > 0) {
	    int oldType = 0;
	    int i = 0;
	    BaseData otherObject = null;
	    for (i = 0; i < rela.length; i++) {
		// A null entry stops the loop; the rows written before it are kept and counted.
		if (rela[i] == null) {
		    Debug.out.println("AW:503 Assert Failed - " +
			"i = " + i + " length = " + rela.length);
		    break;
		}
		// A header row precedes each group of one relation type
		if (oldType != rela[i].m_relationType) {
		    oldType = rela[i].m_relationType;
		    insertRelationshipHeader(oldType, row);
		    row++;
		}
		JCString obj;
		otherObject = null;
		try {
		    otherObject = m_vtdb.getObject(rela[i].m_seqNum,
			rela[i].m_type);
		    obj = otherObject.bestName();
		} catch (NoSuchObjectException e) {
		    // For type -8 the cell first reads "Kernel" and is then replaced by the state of this
		    // window's object; if that lookup fails too, "Kernel" stays.
		    if (rela[i].m_type == -8) {
			obj = new JCString("Kernel");
			try {
			    obj = new JCString(m_edb.ObjectGetState(
				m_object.getObjectDataPart()));
			} catch (NoSuchObjectException ex) {
			}
		    } else {
			obj = new JCString("Object Unknown");
		    }
		}
		m_relTable.setCell(row, 0, obj);
		// otherObject is null when the lookup failed, so a click on this cell opens no window.
		m_relTable.setUserdata(row, 0, otherObject);
		String timeString = Util.formatTime(rela[i].m_time, 1);
		m_relTable.setCell(row, 1, timeString);
		m_relTable.setForeground(row, 1,
		    ColorDatabase.getDefObjectColor(0));
		try {
		    EventData eventData = m_edb.EventGetData(rela[i].m_eventNum);
		    m_relTable.setCell(row, 2, eventData.m_eventName);
		    m_relTable.setForeground(row, 2,
			ColorDatabase.getDefObjectColor(0));
		    m_relTable.setUserdata(row, 1, eventData);
		    m_relTable.setUserdata(row, 2, eventData);
		} catch (VTException e) {
		    // a reused row keeps no event of an earlier update
		    m_relTable.setCell(row, 2, "");
		    m_relTable.setUserdata(row, 1, null);
		    m_relTable.setUserdata(row, 2, null);
		}
		row++;
	    }
	}
	// setNumRows is called only when the count changed; it also removes rows left over from a
	// longer earlier list.
	if (m_relRows != row) {
	    m_relTable.setNumRows(row);
	    m_relRows = row;
	}
    }

    public BaseData getObject() {
	return m_object;
    }

    /**
     * Leaves ViewHandler first so the window gets no further updates, then detaches from its
     * object and frees the frame.
     */
    public void shutdown() {
	ViewHandler.getInstance().unregister(this);
	m_object.removeWindow();
	dispose();
    }
    /**
     * An unpinned window closes. A pinned one keeps its object but clears the creation event
     * number on that object and m_initialized, shows "Not yet initialized" rows, and waits for
     * updateNow to find the object in the database again.
     */
    public void reset() {
	if (m_pinned == false) {
	    shutdown();
	    return;
	}
	m_initialized = false;
	m_object.m_creationEventNum = 0L;
	m_statGraph.newObject(m_object);
	Attribute objectState = new Attribute("State", "Not yet initialized");
	detailTabPanel.addAttributeData(objectState);
	validate();
	clearBorderSides();
	// Drops every relation row; m_relRows is 0, so the next updateRelations sets the row count
	// again.
	m_relTable.setNumRows(m_relStartRow);
	m_relRows = 0;
	m_relTable.setForeground(1, -998, null);
	m_relTable.setForeground(3, -998, null);
	m_relTable.setCell(1, 0, "Not yet initialized");
	m_relTable.setCell(1, 1, "...");
	m_relTable.setCell(1, 2, "");
	m_relTable.setCell(3, 0, "...");
	m_relTable.setCell(3, 1, "...");
	m_relTable.setCell(3, 2, "");
	m_relTable.setUserdata(1, -998, null);
	m_relTable.setUserdata(3, -998, null);
    }
    public boolean isPinned() {
	return m_pinned;
    }
    /**
     * Writes a bold header for one relationship type into row position; column 2 and the row's
     * userdata are cleared so a click on the header does nothing. A type not listed here gets
     * "Unknown" and "Relationship".
     */
    public void insertRelationshipHeader(int relationshipType, int position)
    {
	m_relTable.setForeground(position, 0, m_tableForeground);
	m_relTable.setForeground(position, 1, m_tableForeground);
	m_relTable.setBorderSides(position, -998, 10);
	if (relationshipType == 2) {
	    m_relTable.setCell(position, 0, m_owner);
	    m_relTable.setCell(position, 1, m_ownerTime);
	} else if (relationshipType == 1) {
	    m_relTable.setCell(position, 0, m_waiter);
	    m_relTable.setCell(position, 1, m_waitTime);
	} else if (relationshipType == 4) {
	    m_relTable.setCell(position, 0, m_ownedBy);
	    m_relTable.setCell(position, 1, m_ownedByTime);
	} else if (relationshipType == 8) {
	    m_relTable.setCell(position, 0, m_waitingOn);
	    m_relTable.setCell(position, 1, m_waitTime);
	} else if (relationshipType == 16) {
	    m_relTable.setCell(position, 0, m_reader);
	    m_relTable.setCell(position, 1, m_readerTime);
	} else if (relationshipType == 32) {
	    m_relTable.setCell(position, 0, m_associatedMutex);
	    m_relTable.setCell(position, 1, m_eventTime);
	} else {
	    m_relTable.setCell(position, 0, "Unknown");
	    m_relTable.setCell(position, 1, "Relationship");
	}
	m_relTable.setCell(position, 2, null);
	m_relTable.setUserdata(position, -998, null);
    }
    /**
     * Routes a closing event from its own window to AttributeWindow_WindowClosing, which shuts the
     * window down.
     */
    static class SymWindow extends java.awt.event.WindowAdapter {
	public void windowClosing(java.awt.event.WindowEvent e) {
	    Object object = e.getSource();
	    if (object == attributeWindow)
		attributeWindow.AttributeWindow_WindowClosing(e);
	}

	SymWindow(AttributeWindow adaptee) {
	    attributeWindow = adaptee;
	}
	private AttributeWindow attributeWindow;
    }

    /**
     * Sends each button's action to its handler by comparing the event source.
     */
    class SymAction implements java.awt.event.ActionListener {
	public void actionPerformed(java.awt.event.ActionEvent event) {
	    Object object = event.getSource();
	    if (object == pinnedButton) {
		pinnedButton_actionPerformed(event);
	    } else if (object == statisticsSetupButton) {
		statisticsSetupButton_Action(event);
	    } else if (object == dismissButton) {
		dismissButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    }
	}
    }

    /**
     * Maps this window's type code to the object type passed to StatDialog, e.g. a mutex window
     * (18) passes 256; every type not listed, such as a condition variable, CPU or RAD window,
     * passes 1024.
     */
    void statisticsSetupButton_Action(java.awt.event.ActionEvent event)
    {
	int objectType = 0;
	if (m_type == 20) {
	    objectType = 128;
	} else if (m_type == 18) {
	    objectType = 256;
	} else if (m_type == 21) {
	    objectType = 4096;
	} else if (m_type == 22) {
	    objectType = 512;
	} else {
	    objectType = 1024;
	}

	(new StatDialog(this, true, objectType)).show();
    }

    void dismissButton_Action(java.awt.event.ActionEvent event)
    {
	shutdown();
    }

    void helpButton_Action(java.awt.event.ActionEvent event)
    {
	VTHelp.getInstance().display(583L);
    }

    /**
     * Toggles pinning; the button image and tooltip change with it, and the window moves from one
     * ViewHandler list to the other, so reset either clears it or closes it.
     */
    void pinnedButton_actionPerformed(java.awt.event.ActionEvent event) {
	if (m_pinned == true) {
	    m_pinned = false;
	    Util.initImageButton(pinnedButton, Util.UNPINNED, "Pin to keep the object in this window");
	    ViewHandler.getInstance().removePinned(this);
	    ViewHandler.getInstance().addUnpinned(this);
	} else {
	    m_pinned = true;
	    Util.initImageButton(pinnedButton,
		Util.PINNED, "Unpin to allow window reuse");
	    ViewHandler.getInstance().removeUnpinned(this);
	    ViewHandler.getInstance().addPinned(this);
	}
    }

    /**
     * Updates the graph with flags -1 both when the Statistics page is about to show and once it
     * shows, and enables the Setup button only while that page is current.
     */
    class TabAction implements JCTabManagerListener {
	public void tabManagerChangeBegin(JCTabManagerEvent e) {
	    if (e.getNextPage() == statTabPanel) {
		m_statGraph.updateNow(-1, null, 0);
	    }
	}
	public void tabManagerChangeEnd(JCTabManagerEvent e) {
	    if (e.getNextPage() == statTabPanel) {
		m_statGraph.updateNow(-1, null, 0);
		statisticsSetupButton.setEnabled(true);
	    } else {
		statisticsSetupButton.setEnabled(false);
	    }
	}
    }

    /**
     * Forwards presses on the object name label to objectName_MousePressed.
     */
    static class SymMouse extends java.awt.event.MouseAdapter {
	public void mousePressed(java.awt.event.MouseEvent event) {
	    Object object = event.getSource();
	    if (object == attributeWindow.m_objectName)
		attributeWindow.objectName_MousePressed(event);
	}
	SymMouse(AttributeWindow adaptee) {
	    attributeWindow = adaptee;
	}
	private AttributeWindow attributeWindow;
    }

    /**
     * The popup is created on the first press and reused after; it always gets the current
     * m_object, so after newObject it acts on the new object.
     */
    void objectName_MousePressed(java.awt.event.MouseEvent event) {
	if (m_objectPopup == null) {
	    m_objectPopup = new ObjectPopup (m_objectName, true, true, false);
	}
	m_objectPopup.show(m_objectName, event.getX(), event.getY(), m_object);
    }
}
