import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.Relationship;
import com.dec.vt.lib.WarpData;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Vector;

import jclass.bwt.JCLabel;
import jclass.table.JCCellPosition;
import jclass.table.JCCellValueListener;
import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.table.JCValueEvent;
import jclass.util.JCString;

@SuppressWarnings({"serial"})
public class ThreadState extends FrameView implements ViewInterface, JCSelectListener, JCCellValueListener {

  protected int          m_warp;
  protected boolean      m_pinned;
  protected EventDB      m_edb;
  protected VTDatabase   m_vtdb;
  protected WarpData     m_values;
  protected EventData    m_event;

  ResizeableJCTable m_table;        // scrolling table that contains the data
  VTBorderPanel             m_centerPanel;  // the center panel (surrounds the table just like a border panel)

  ObjectPopup m_popup;			// popup window used to display object information
  ObjectPopup m_popupWithRelations;	// popup window used to display object information

  protected EventPopup m_eventPopup;	// popup that displays additional options for the event

  boolean m_sortAscending = true;
  int m_maxCol;

  JCCellPosition m_selectedCell;	// the cell position that was selected by the user

  // Event information
  Label m_timeLabel;
  JCLabel m_timeValue;
  Label m_eventLabel;
  JCLabel m_eventValue;
  VTImageButton pinnedButton;

  // The bottom panel with all the buttons
  ButtonPanel buttonPanel;
  Button helpButton;
  Button nextButton;
  Button dismissButton;
  Panel bottomPanel;

  Label objectCountLabelLabel;
  Label totalLabelLabel;
  Label objectCountNumberLabel;
  Label totalNumberLabel;


  public ThreadState() {
    ProgramModel pmodel = ProgramModel.getInstance();
    m_edb = pmodel.getEventDB();
    m_vtdb = VTDatabase.getInstance();
    m_table = null;

    m_warp = 0;
    m_event = null;

    setLayout(new BorderLayout(0, 0));

    setVisible(false);
    setSize(675, 225);

    // No menus in Thread window

    // The Event information panel
    Panel infoPanel = new Panel();
    add(infoPanel, BorderLayout.NORTH);

    m_timeLabel = new Label("Time:");
    m_timeLabel.setFont(Util.getBoldFont());

    m_timeValue = new JCLabel();
    m_timeValue.setForeground(ColorDatabase.getDefObjectColor(0));
    m_timeValue.setAlignment(3);

    m_eventLabel = new Label("Event:");
    m_eventLabel.setFont(Util.getBoldFont());

    m_eventValue = new JCLabel();
    m_eventValue.setForeground(ColorDatabase.getDefObjectColor(0));
    m_eventValue.setAlignment(3);

    pinnedButton = new VTImageButton();
    Util.initImageButton(pinnedButton, Util.UNPINNED, "Pin to keep the event in this window");
    m_pinned = false;

    GridBagLayout layout = new GridBagLayout();
    infoPanel.setLayout(layout);

    GridBagConstraints c = new GridBagConstraints();
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 5, 0, 0);
    layout.setConstraints(m_timeLabel, c);
    infoPanel.add(m_timeLabel);

    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.BOTH;
    layout.setConstraints(m_timeValue, c);
    infoPanel.add(m_timeValue);

    c.weightx = 0.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.NONE;
    layout.setConstraints(m_eventLabel, c);
    infoPanel.add(m_eventLabel);

    c.weightx = 1.0;
    c.anchor = GridBagConstraints.WEST;
    c.fill = GridBagConstraints.BOTH;
    layout.setConstraints(m_eventValue, c);
    infoPanel.add(m_eventValue);

    c.anchor = GridBagConstraints.EAST;
    c.fill = GridBagConstraints.NONE;
    c.insets = new Insets(5, 0, 5, 5);
    layout.setConstraints(pinnedButton, c);
    infoPanel.add(pinnedButton);

    m_centerPanel = new VTBorderPanel(5, 1);
    m_centerPanel.setLayout(new BorderLayout(0, 0));
    add("Center", m_centerPanel);

    bottomPanel = new Panel();
    bottomPanel.setLayout(new GridBagLayout());
    dismissButton = new Button("Dismiss");
    nextButton = new Button("Next Snapshot");
    helpButton = new Button("Help");
    buttonPanel = new ButtonPanel(dismissButton, nextButton, helpButton);
    GridBagConstraints c1 = new GridBagConstraints();
    c1.gridx = 2;
    c1.gridy = 0;
    c1.gridheight = 2;
    c1.weightx = 2.0;
    c1.anchor = GridBagConstraints.CENTER;
    c1.insets = new Insets(0, 0, 0, 0);
    ((GridBagLayout)bottomPanel.getLayout()).setConstraints(buttonPanel, c1);
    bottomPanel.add(buttonPanel);
    add("South", bottomPanel);

    setBackground(ColorDatabase.getBackground());
    setForeground(ColorDatabase.getForeground());
    setFont(Util.getDefaultFont());

    createCenterTable();

    m_eventPopup = new EventPopup(this, null, false, true, true);

    SymMouse aSymMouse = new SymMouse(this);
    m_eventValue.addMouseListener(aSymMouse);
    m_timeValue.addMouseListener(aSymMouse);

    addWindowListener(new SymWindow(this));

    SymAction lSymAction = new SymAction();
    nextButton.addActionListener(lSymAction);
    pinnedButton.addActionListener(lSymAction);
    dismissButton.addActionListener(lSymAction);
    helpButton.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(java.awt.event.ActionEvent event) {
          VTHelp help = VTHelp.getInstance();
          help.display(114L);
        }
      });

    // Add the new view to the view handler
    ViewHandler.getInstance().register(this);
  }

  static class SymWindow extends java.awt.event.WindowAdapter {
    private ThreadState owner;

    public void windowClosing(java.awt.event.WindowEvent event) {
      java.lang.Object object = event.getSource();
      if (object == owner)
	owner.FrameView1_WindowClosing(event);
    }

    SymWindow(ThreadState owner) {
      this.owner = owner;
    }
  }

  static class SymMouse extends MouseAdapter {
    private ThreadState owner;

    public void mousePressed(MouseEvent event) {
      // Clicks are ignored until the window holds an event. A right-click opens the event menu. A
      // left-click on the time shows details, and a left-click on the event name goes to its
      // source.
      if (owner.m_event == null) {
	return;
      }

      Object object = event.getSource();

      if (object == owner.m_timeValue) {
	if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
	  owner.m_eventPopup.show(owner.m_timeValue, event.getX(), event.getY(), owner.m_event, owner.m_timeValue.getText());
	} else {
	  owner.m_eventPopup.showDetailsActionPerformed(owner.m_event);
	}
      } else if (object == owner.m_eventValue) { 
	if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
	  owner.m_eventPopup.show(owner.m_eventValue, event.getX(), event.getY(), owner.m_event, owner.m_event.m_eventName);
	} else {
	  owner.m_eventPopup.gotoSourceActionPerformed(owner.m_event);
	}
      }
    }

    SymMouse(ThreadState owner) {
      this.owner = owner;
    }
  }

  class SymAction implements java.awt.event.ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == nextButton) {
	nextButton_Action(event);
      } else if (object == dismissButton) {
	cancelButton_Action(event);
      } else if (object == pinnedButton) {
	pinnedButton_Action(event);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////
  // These methods are used by the ViewHandler.
  //////////////////////////////////////////////////////////////////////

  static void display(EventData event, Component parent) {
    ThreadState window = null;
    
    Enumeration<ViewInterface> views = ViewHandler.getViews();
    while (views.hasMoreElements()) {
      ViewInterface view = views.nextElement();
      if (view instanceof ThreadState) {
	ThreadState existing = (ThreadState)view;
	// A window already showing this exact event is brought to the front and reused as it is. This
	// assumes every registered ThreadState has a non-null m_event. The constructor registers
	// before update sets the event, so that gap matters.
	if (existing.m_event.m_eventNum == event.m_eventNum) {
	  existing.show();
	  return;
	}
      }
    }

    views = ViewHandler.getViews();
    while (views.hasMoreElements()) {
      ViewInterface view = views.nextElement();
      // Otherwise the first unpinned thread window is reused for the new event. A new window is
      // created only when all of them are pinned.
      if (!view.isPinned() && view instanceof ThreadState) {
	window = (ThreadState)view;
	break;
      }
    }

    if (window == null) {
      window = new ThreadState();
    }

    try {
      window.update(event);
      window.show();
    } catch (OutOfScopeException e) {
      window.shutdown();
      MessageHandler.getInstance().handleMessage(parent, new Message(0), e);
    }
  }

  // Frees the current warp, if any. A warp id of 0 means no warp is held. Errors on delete are
  // ignored, and the id is always reset so that the warp is not deleted twice.
  public void deleteWarp() {
    if (m_warp != 0) {
      try {
	m_edb.WarpDelete(m_warp);
      } catch (BadValueException e) {
      }
      m_warp = 0;
    }
  }

  // Called when an existing view needs to know about an event before being
  // displayed by any views.
  public void update(EventData event) throws OutOfScopeException {
    // The previous warp is released and any expanded cell is collapsed before the new snapshot
    // replaces the row data.
    deleteWarp();
    clearSelectedObjectInfo();

    // Bit 1 includes system events and bit 2 includes deleted objects in the warp.
    int srb_flags = 0;
    GlobalState gs = GlobalState.getInstance();
    if (gs.getboolean("ShowSystemEvents")) {
      srb_flags |= 1;
    }

    if (gs.getboolean("ShowDeletedObjects")) {
      srb_flags |= 2;
    }

    m_warp = m_edb.WarpCreate(event.m_eventNum, srb_flags);
    
    setTitle("Thread Snapshot at " + Util.formatTime(event.m_time, 1));
    m_timeValue.setLabel(Util.formatTime(event.m_time, 1));
    m_eventValue.setLabel(event.m_eventName);

    // m_event is set only after WarpCreate succeeds, so an out-of-scope event leaves the old event
    // in place.
    m_event = event;
    updateTable();
  }

  // Called when an existing view needs to know about an event after being
  // displayed by any views.
  public void updateNow(int eventScope, EventData event, int updateType) {
    // Nothing is done here, because thread snapshots are changed only by update or by Next
    // Snapshot.
    return;
  }

  // Called when the database is reset
  public void reset() {
    shutdown();
  }

  // Called to update the display of some global state information such as a 
  // change in font.
  public void refresh() {
    updateTable();
  }

  //////////////////////////////////////////////////////////////////////
  // Internal methods
  //////////////////////////////////////////////////////////////////////

  void createCenterTable() {
    // Rebuilding replaces the old table in the panel and makes new popups bound to the new table.
    if (m_table != null) {
      m_centerPanel.remove(m_table);
    }

    m_table = createTable();
    m_centerPanel.add("Center", m_table);
    m_centerPanel.invalidate();
    m_table.invalidate();
    m_centerPanel.validate();

    m_table.initiateFlyovers();
    m_table.setHorizSBDisplay(0);

    m_popup = new ObjectPopup(m_table, true, false, false);

    m_popupWithRelations = new ObjectPopup(m_table, true, false, true);

  }

  ResizeableJCTable createTable() {
    ResizeableJCTable table = new ResizeableJCTable();
    Vector<String> labels = new Vector<String>();

    labels.addElement("Thread");
    labels.addElement("State");
    labels.addElement("Owned");
    table.setNumColumns(3);
    table.setColumnLabels(labels);

    // Per-cell userdata is used: column 0 holds the thread, column 1 the wait relation, and
    // columns 2 and up the other relations.
    table.setBorderSides(-998, -998, 8);

    // Set the width for all visible columns
    table.setPixelWidth(0, 150);
    table.fixedWidthColumn(0);
    table.setPixelWidth(1, 200);
    table.fixedWidthColumn(1);
    table.setPixelWidth(2, 200);

    table.addSelectListener(this);
    table.addCellValueListener(this);

    return table;
  }

  void updateTable() {
    // An expanded cell is collapsed while its row still has the data it was filled from.
    clearSelectedObjectInfo();
    // If the data cannot be fetched, the table is left empty with repaint turned back on. m_values
    // stays null, and selectBegin and cellValue then ignore the rows.
    m_values = null;
    try {
      m_values = m_edb.WarpGetData(m_warp);
    } catch (BadValueException e) {
      MessageHandler.getInstance().handleMessage(this, new Message(0), e);
    }

    m_table.setRepaint(false);

    // Column 2 is unfixed before the cells are cleared, so that its width can be redone for the
    // new column count below.
    m_table.fixedWidthColumn(2, false);
    m_table.setCells(null);
    m_table.setUserdata(-998, -998, null);

    if (m_values == null) {
      m_table.setRepaint(true);
      return;
    }

    // Set the number of rows and columns in the table
    m_table.setNumColumns(3);

    // Find the maximum number of relations for all the threads
    int maxRelations = 1;
    for (int i = 0; i < m_values.m_threadData.length; i++) {
      if (m_values.m_threadData[i].m_relations != null &&
	  maxRelations < m_values.m_threadData[i].m_relations.length) {
	maxRelations = m_values.m_threadData[i].m_relations.length;
      }
    }

    // Set the number of columns for the table
    // NOTE:  There is always a column for the calling thread and a column
    //  	for the wait relationship.
    m_maxCol = maxRelations + 2;
    // The extra relation columns get a fixed 150-pixel width and no border. With exactly three
    // columns, column 2 keeps the width set in createTable, and the loop is skipped.
    if (m_maxCol > 3) {
      for (int i = 2; i < m_maxCol; i++) {
	m_table.setBorderSides(-998, i, 0);
	m_table.setPixelWidth(i, 150);
	m_table.fixedWidthColumn(i);
      }
    }

    m_table.setNumColumns(m_maxCol);
    m_table.setNumRows(m_values.m_threadData.length);

    // Repaint is turned back on and the table is reshaped to its own bounds. This forces a
    // relayout after the row and column counts change.
    Rectangle r = m_table.getBounds();
    m_table.setRepaint(true);
    m_table.reshape(r.x, r.y, r.width, r.height);
  }

  // Determines the object represented by cell (row, col)
  // If the object has not already been retrieved, it is fetched from the database
  BaseData getObject(ResizeableJCTable table, int row, int col) {
    BaseData object;

    // Extract object information from the table
    Object userdata = table.getUserdata(row, col);
    if (userdata == null) {
      return null;
    }

    if (userdata instanceof BaseData) {
      object = (BaseData)userdata;
      return object;
    }

    // Any userdata that is not BaseData is taken to be a Relationship. The object is fetched each
    // time, and a bare BaseData stands in when the lookup fails.
    Relationship relation = (Relationship)userdata;
    try {
      object = m_vtdb.getObject(relation.m_seqNum, relation.m_type);
    } catch (NoSuchObjectException e) {
      object = new BaseData(relation.m_seqNum, relation.m_type);
    }
    return object;
  }

  // This method is like getObject, but for relations.
  // Returns 0 if there is no related event.
  long getRelationEvent(ResizeableJCTable table, int row, int col) {

    // Extract object information from the table
    Object userdata = table.getUserdata(row, col);
    if (userdata == null) {
      return 0;
    }

    if (userdata instanceof BaseData) {
      return 0;
    }

    // Relationship cells carry the event that created the relation. Thread cells hold BaseData and
    // so report 0.
    return ((Relationship)userdata).m_eventNum;
  }

  // Fills in one row of the table displaying the thread's name, state, and relations
  void updateTableRow(int row) {

    // Calling thread
    BaseData threadObj = null;
    try {
      // Type 20 is used here to look up the thread object. When the lookup fails, a bare BaseData
      // stands in so that the row still shows a name.
      threadObj = m_vtdb.getObject(m_values.m_threadData[row].m_seqNum, 20);
    } catch (NoSuchObjectException e) {
      threadObj = new BaseData();
    }
    // NOTE:  The thread object itself is stored in the table as userdata.
    m_table.setUserdata(row, 0, threadObj);
    m_table.setCell(row, 0, threadObj.bestName());
    m_table.setCell(row, 1, new JCString(m_values.m_threadData[row].m_state));

    // Erase the existing cell relations (if any)
    for (int col = 2; col < m_maxCol; col++) {
      m_table.setCell(row, col, "");
    }

    // Related objects
    int col = 2;		// Col 0 is the thread, Col 1 is its state
    Relationship[] relations = m_values.m_threadData[row].m_relations;
    if (relations != null && relations.length > 0) {

      String waitname = null;
      Color waitcolor = null;
      for (int i = 0; i < relations.length; i++) {
	// Only the first wait relationship is shown. It is merged into the state column as "Blocked on
	// <object>", with "Suspended, " in front when state flag 0x40 is set.
	if (isWaitRelationship(relations[i].m_relationType)) {
	  JCString state = new JCString();
	  if ((m_values.m_threadData[row].m_stateFlags & 0x40) != 0) {
	    state.add("Suspended, ");
	  }
	  
	  state.add("Blocked on ");
	  
	  try {
	    BaseData bd = m_vtdb.getObject(relations[i].m_seqNum,
					   relations[i].m_type);
	    waitname = bd.name();
	    waitcolor = bd.color();
	  } catch (NoSuchObjectException e) {
	    waitname = "Unknown Object";
	    waitcolor = null;
	    // For type -8, the thread's own state text is used as the wait name when no object is
	    // found.
	    if (relations[i].m_type == -8) {
	      waitname = m_values.m_threadData[row].m_state;
	    }
	  }
	  if (waitcolor != null) {
	    state.add(waitcolor);
	  }
	  state.add(waitname);

	  // Type -8 stores no userdata in the state cell, so clicking that cell opens no popup and
	  // does not expand.
	  if (relations[i].m_type == -8) {
	    m_table.setUserdata(row, 1, null);
	  } else {
	    m_table.setUserdata(row, 1, relations[i]);
	  }
	  m_table.setCell(row, 1, state);

	  break;
	}
      }
      
      for (int i = 0; i < relations.length; i++) {
	if (!isWaitRelationship(relations[i].m_relationType)) {
	  try {
	    BaseData bd = m_vtdb.getObject(relations[i].m_seqNum,
					   relations[i].m_type);
	    // Unknown objects get display text but no userdata, so they cannot be selected or popped
	    // up. Columns still advance, which keeps the relations in order.
	    m_table.setUserdata(row, col, relations[i]);
	    m_table.setCell(row, col++, bd.bestName());
	  } catch (NoSuchObjectException e) {
	    m_table.setCell(row, col++, "Unknown Object");
	  }
	}
      }
    }
  }

  boolean isWaitRelationship(int relationType) {
    if (relationType == 8) {
      return true;
    }
    return false;
  }

  //////////////////////////////////////////////////////////////////////////
  // Select callbacks - These are JClass callbacks used by the spreadsheet
  //////////////////////////////////////////////////////////////////////////

  public void selectBegin(JCSelectEvent event) {
    // State change 2 is the deselect half of a selection change. Only the selecting half is
    // handled.
    if (event.getStateChange() == 2) {
      return;
    }
    // Without data (the fetch failed) the rows are empty: there is nothing to sort or open.
    if (m_values == null) {
      return;
    }

    int row = event.getRow();
    int col = event.getColumn();

    // A single click on a column label sorts by that column
    if (row == -1 && event.getEvent().clickCount < 2) {
      clearSelectedObjectInfo();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      // "fixup" before attempting the resort
      for (int temp = m_table.getNumRows() - 1; temp >=0; temp--) {
	if (m_table.getCell(temp, 0) == null) {
	  updateTableRow(temp);
	}
      }
      // Rows are filled from m_values by row number, so the data is put in the sorted rows'
      // order; each row is known by the thread object that updateTableRow stored in it.
      Object[] threads = new Object[m_values.m_threadData.length];
      for (int temp = 0; temp < threads.length; temp++) {
	threads[temp] = m_table.getUserdata(temp, 0);
      }

      if (m_sortAscending) {
	m_table.sortByColumn(event.getColumn(), null, 0);
	m_sortAscending = false;
      } else {
	m_table.sortByColumn(event.getColumn(), null, 1);
	m_sortAscending = true;
      }
      WarpData.ThreadData[] sorted = new WarpData.ThreadData[threads.length];
      for (int temp = 0; temp < threads.length; temp++) {
	for (int j = 0; j < threads.length; j++) {
	  if (m_table.getUserdata(temp, 0) == threads[j]) {
	    sorted[temp] = m_values.m_threadData[j];
	  }
	}
      }
      m_values.m_threadData = sorted;

      setCursor(Cursor.getDefaultCursor());
    }

    Event awtEvent = event.getEvent();
    // Ignore rows beyond the current data
    if (row >= m_values.m_threadData.length) {
      return;
    }

    if ((awtEvent.modifiers & InputEvent.BUTTON3_MASK) != 0) {

      BaseData bd = getObject(m_table, row, col);
      long seqNum = getRelationEvent(m_table, row, col);
      ObjectPopup popup = m_popup;
      // A cell with a relation event opens the popup variant that lists relations, and the event
      // number is passed to it first.
      if (seqNum != 0) {
	popup = m_popupWithRelations;
	m_popupWithRelations.setRelationEvent(seqNum);
      }
      if (bd != null) {
	popup.show(m_table, awtEvent.x, awtEvent.y, bd);
      }
      return;
    }

    // If you select the same cell as is already open, collapse it.
    if (m_selectedCell != null) {
      if (m_selectedCell.row == row && m_selectedCell.column == col) {
	clearSelectedObjectInfo();
	return;
      }
    }

    // It is a new cell or no other cell is selected.
    // Freeze the m_table and collapse the previous cell.
    m_table.setRepaint(false);

    clearSelectedObjectInfo();
    displaySelectedObjectInfo(row, col);

    m_table.setRepaint(true);
  }

  public void selectEnd(JCSelectEvent event) {}

  protected void clearSelectedObjectInfo() {
    if (m_selectedCell == null) {
      return;
    }

    // The cell value and component are cleared before the row is filled again. This removes the
    // expanded label and restores the normal text and a one-line height.
    m_table.setCell(m_selectedCell.row, m_selectedCell.column, null);
    m_table.setComponent(m_selectedCell.row, m_selectedCell.column, null);
    updateTableRow(m_selectedCell.row);
    m_table.setCharHeight(m_selectedCell.row, 1);
    m_selectedCell = null;
  }

  // This function displays the selected current cell in an expanded state.
  // It does this by getting the object associated with the current cell
  // and obtaining the object's information.  
  protected void displaySelectedObjectInfo(int row, int col) {
    // The expanded cell is three lines tall: the name, the ID and the variable. A fourth line is
    // added when the object has a type label.
    int charheight = 3;
    BaseData bd = getObject(m_table, row, col);
    if (bd == null) {
      return;
    }

    // This assumes the selected cell holds a JCString. Plain String cells, such as the blank
    // relation cells, would fail this cast.
    JCString info = JCString.parse(null, ((JCString)m_table.getCell(row, col)).toString2());
    info.add(" ");
    info.add(JCString.NEWLINE);
    info.add(JCString.DEFAULT_COLOR);
    info.add(bd.typeName(false) + " ID: " + bd.id() + " ");
    info.add(JCString.NEWLINE);
    info.add("Variable: " + bd.variableName() + " ");
    String type = bd.objectTypeLabel();
    if (type != null) {
      info.add(JCString.NEWLINE);
      info.add(type + bd.objectType());
      charheight = 4;
    }

    JCLabel label = new JCClickableLabel(this, info);
    label.setAlignment(0);
    m_table.setComponent(row, col, label);
    m_table.setCharHeight(row, charheight);

    m_selectedCell = new JCCellPosition(row, col);
  }

  //
  // The JCTable in the ThreadState panel can not handle mouse clicks normally
  // because the mouse is clicked over a label component,  the component eats 
  // the event.  We need the clicks to reach the table.
  // 

  private static class JCClickableLabel extends JCLabel {
    private final ThreadState owner;

    public JCClickableLabel(ThreadState owner, JCString label ) {
      super(label);
      this.owner = owner;

      enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
    }

    // Handle the MouseDown event.
    public boolean mouseDown(Event e, int x, int y) {
      // Events are forwarded only while a cell is expanded, since the offset comes from
      // m_selectedCell.
      if (owner.m_selectedCell == null) {
	return false;
      }

      java.awt.Rectangle b = new java.awt.Rectangle();
      owner.m_table.getBounds(-1, 0, b);
      Point p = owner.m_table.getPosition(owner.m_selectedCell.row, owner.m_selectedCell.column, null);
      if (p != null)  {
	x += p.x;
	e.x = x;
	y += p.y + b.height;
	e.y = y;
      }
      e.target = getParent();	// send message up one parent level (the JCTable)
      return owner.m_table.mouseDown(e, x, y);
    }

    // Handle the MouseUp extracted from events.
    public boolean mouseUp(Event e, int x, int y) {
      if (owner.m_selectedCell == null) {
	return false;
      }

      java.awt.Rectangle b = new java.awt.Rectangle();
      owner.m_table.getBounds(-1, 0, b);
      Point p = owner.m_table.getPosition(owner.m_selectedCell.row, owner.m_selectedCell.column, null);
      if (p != null) {
	x += p.x;
	e.x = x;
	y += p.y + b.height;
	e.y = y;
      }
      e.target = getParent();	// send message up one parent level (the JCTable)
      return owner.m_table.mouseUp(e, x, y);
    }

    // Handle the MouseMove extracted from events.
    public boolean mouseMove(Event e, int x, int y) {
      if (owner.m_selectedCell == null) {
	return false;
      }

      java.awt.Rectangle b = new java.awt.Rectangle();
      owner.m_table.getBounds(-1, 0, b);
      Point p = owner.m_table.getPosition(owner.m_selectedCell.row, owner.m_selectedCell.column, null);
      if (p != null) {
	x += p.x;
	e.x = x;
	y += p.y + b.height;
	e.y = y;
      }
      e.target = getParent();	// send message up one parent level (the JCTable)
      return owner.m_table.mouseMove(e, x, y);
    }
  }

  //////////////////////////////////////////////////////////////////////
  // Window callbacks
  //////////////////////////////////////////////////////////////////////

  void FrameView1_WindowClosing(WindowEvent e) {
    shutdown();
  }

  void pinnedButton_Action(ActionEvent event) {
    if (m_pinned) {
      m_pinned = false;
      Util.initImageButton(pinnedButton, Util.UNPINNED, "Pin to keep this state in this window");
    } else {
      m_pinned = true;
      Util.initImageButton(pinnedButton, Util.PINNED, "Unpin to allow window reuse");
    }
  }

  void cancelButton_Action(ActionEvent event) {
    shutdown();
  }

  void nextButton_Action(ActionEvent event) {
    try {
      m_edb.WarpAdvance(m_warp);
      // The snapshot is now as of the next event: the title, time and event follow it.
      EventData next = m_edb.EventGetData(m_event.m_eventNum + 1);
      setTitle("Thread Snapshot at " + Util.formatTime(next.m_time, 1));
      m_timeValue.setLabel(Util.formatTime(next.m_time, 1));
      m_eventValue.setLabel(next.m_eventName);
      m_event = next;
    } catch (com.dec.vt.lib.IOException e) {
      MessageHandler.getInstance().handleMessage(this, new Message(0), e);
    } catch (BadValueException e) {
      MessageHandler.getInstance().handleMessage(this, new Message(0), e);
    } catch (OutOfScopeException e) {
      MessageHandler.getInstance().handleMessage(this, new Message(0), e);
    }
    // The table is filled again even when the advance fails, so the display shows whatever the
    // warp now holds.
    updateTable();
  }

  // Releases the warp, unregisters the view and closes the window
  public void shutdown() {
    deleteWarp();
    ViewHandler.getInstance().unregister(this);
    dispose();
  }

  //////////////////////////////////////////////////////////////////////
  // ViewInterface interface methods
  //////////////////////////////////////////////////////////////////////

  public boolean isPinned() {
    return m_pinned;
  }


  //////////////////////////////////////////////////////////////////////
  // JCCellValueListener interface methods
  //////////////////////////////////////////////////////////////////////

  public void cellValue(JCValueEvent event) {
    // Rows are filled lazily. The table asks for each row's value here, and updateTableRow fetches
    // the thread and its relations only then. Rows past the current count are ignored, since a
    // late request can arrive after the row count has shrunk.
    int row = event.getRow();
    if (m_values == null || row >= m_table.getNumRows()) {
      return;
    }

    updateTableRow(row);
  }

}
