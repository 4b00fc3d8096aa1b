/*
 * A non-modal AWT dialog that searches the event database for the next event matching a thread
 * pattern, an event-type pattern and an object pattern, moving up or down from the last position,
 * then highlights the hit in the current event window. A Find button or a combo-box action sets
 * the direction, and makeFind builds one EventRef filter in EventDB, disables the inputs and
 * starts a background thread whose run calls gofindUp or gofindDown. These scan blocks of
 * m_searchsize events from m_upIndex or m_downIndex, combine them with the event window's own
 * filter when it has one, move the window to the hit, and update both indices and lastEvent for
 * the next search. The filter id m_findFilter is shared by these paths and released by
 * DeleteFindFilter on a new search, a stop, an error, a cancel or a close. If the application is
 * running, Find first offers to pause it and saves the control panel state so that cancel or close
 * can restore it.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.EventRef;
import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jclass.bwt.JCActionEvent;
import jclass.bwt.JCActionListener;
import jclass.bwt.JCButton;

/**
 * Runnable so the dialog itself is the body of findThread; run reads m_goingUp, which the UI
 * listeners set before the thread starts.
 */
public class EventWindowFindDialog extends Dialog implements Runnable {
  private GridBagLayout gbLayout;
  private GridBagConstraints gbConstraints;

  private JCButton  m_findupButton;
  private JCButton  m_finddownButton;
  public Button cancelButton;
  private Button stopButton;
  private Button helpButton;

  private Thread findThread;

  private VTBorderPanel findPanel;
  private Panel buttonPanel;
  private VTBorderPanel statusPanel;

  private Label statusLineLabel;

  private Label threadLabel;
  private VTComboBox m_threadFind;
  private Label eventLabel;
  private VTComboBox m_eventFind;
  private Label objectLabel;
  private VTComboBox m_objectFind;
  private Choice m_objectChoice;

  private Panel         eventButtonPanel;

  /**
   * Events per database query. It starts at 100, and gofindUp can shrink it to 1 or to the
   * distance to the last event. No code here resets it, so a shrunk size carries into later
   * searches in both directions.
   */
  private int m_searchsize = 100;
  /**
   * The event window's filter id, read again at each search; a nonzero value makes the search pass
   * both filters to EventFindMatches.
   */
  private int m_filterFilter;
  /**
   * Id returned by FilterCreate; only values above 0 count as live, and DeleteFindFilter resets it
   * to 0.
   */
  private int m_findFilter;
  /**
   * End index of the next block to query in each direction, seeded from the display list bounds
   * and reset around each hit.
   */
  private long   m_upIndex;
  private long   m_downIndex;
  /**
   * Index of the last hit, -1 until the first one; while it is -1 makeFind reloads the indices,
   * and gofindDown drops a block whose first index equals it.
   */
  private long   lastEvent = -1;
  private boolean m_hitTop = false;
  private boolean m_hitBottom = false;
  private boolean m_goingUp;
  /**
   * Set by run on the find thread; cleared on each exit of the searches, and read by the stop and
   * cancel handlers.
   */
  private boolean m_findInProgress;
  private EventDB   m_eventDB;
  private EventList m_eventDisplayList;
  /**
   * Control panel state saved when this dialog paused the application; boolStateChanged tells
   * cancel or close to restore it, once.
   */
  private int oldCPState;
  private boolean boolStateChanged = false;

  /**
   * Backs the hidden m_objectChoice: a choice index is an index into this array, and makeFind
   * passes the value as the object type for any index above 0.
   */
  private final ObjTypeVal objVal [] = {
    new ObjTypeVal("Any", -1),
    new ObjTypeVal("Thread",  20),
    new ObjTypeVal("Mutex",  18),
    new ObjTypeVal("R/W Lock", 22),
    new ObjTypeVal("Cond Var", 19),
    new ObjTypeVal("Key", 21)
  };

  class ObjTypeVal {
    String name;
    int    value;
    ObjTypeVal (String name, int value) {
      this.name = name;
      this.value = value;
    }
  }

  /**
   * Both grid-bag panels share one layout and one constraints object; the search indices come from
   * the current event window, so one must exist when the dialog is created.
   */
  public EventWindowFindDialog(Frame aFrame, EventDB eventDB)  {
    super (aFrame, "Find...", false);

    gbLayout = new GridBagLayout ();
    setLayout(new BorderLayout(5, 10));

    gbConstraints = new GridBagConstraints();

    findPanel = new VTBorderPanel(5, 2, 2);
    buttonPanel = new Panel();
    statusPanel = new VTBorderPanel(2, 0, 2);

    // The same GridBagLayout serves both panels; it stores constraints per component, so
    // addComponent must be called for each component before it is added.
    findPanel.setLayout (gbLayout);
    buttonPanel.setLayout (gbLayout);
    statusPanel.setLayout(new BorderLayout(0, 5));

    threadLabel = new Label("Causal Thread");
    eventLabel = new Label("Event Type");
    objectLabel = new Label("Related Information");

    m_threadFind = new VTComboBox("*", 15);
    m_threadFind.setHistorySize(5);
    m_threadFind.setPropertyMgr("EventWindowFilterThreads",
                                GlobalState.getInstance());

    m_eventFind = new VTComboBox("*", 15);
    m_eventFind.setHistorySize(15);
    Util.populateComboEvents(m_eventFind);
    m_eventFind.setPropertyMgr("EventWindowFilterEvents", GlobalState.
                                getInstance());

    m_objectFind = new VTComboBox("*", 15);
    m_objectFind.setHistorySize(5);
    m_objectFind.setPropertyMgr("EventWindowFilterObjects",
                                GlobalState.getInstance());

    m_objectChoice = new Choice();
    for (int i = 0;  i < objVal.length; i++) {
      m_objectChoice.add(objVal[i].name);
    }
    // The choice is hidden and never added to a panel, but makeFind still reads its selected
    // index.
    m_objectChoice.setVisible(false);

    m_findupButton  = new JCButton ("Find", Util.getImage(Util.NAV_UP, this), 0);
    m_findupButton.setEnabled(true);
    // UpDownPressedAction compares this command string to choose the direction.
    m_findupButton.setActionCommand("Find Up");

    m_finddownButton= new JCButton ("Find", Util.getImage(Util.NAV_DOWN, this), 0);
    m_finddownButton.setEnabled(true);
    m_finddownButton.setActionCommand("Find Down");

    stopButton = new Button("Stop Find") ;
    cancelButton= new Button ("Cancel");
    helpButton= new Button ("Help");

    statusLineLabel = new Label();

    // add status label
    statusPanel.add(statusLineLabel);

    // add labels
    addComponent(threadLabel,0, 0, 1, 1, 0.0, 0.3);
    findPanel.add (threadLabel);
    // addComponent takes the row before the column, so the labels fill column 0 of rows 0 to 2 and
    // the combo boxes fill column 1.
    addComponent(eventLabel, 1, 0, 1, 1, 0.0, 0.3);
    findPanel.add (eventLabel);
    addComponent(objectLabel,2, 0, 1, 1, 0.0, 0.3);
    findPanel.add (objectLabel);

    // add combo boxes
    addComponent(m_threadFind, 0, 1, 1, 1, 0.0, 0.3);
    findPanel.add (m_threadFind);
    addComponent(m_eventFind, 1, 1, 1, 1, 0.0, 0.3);
    findPanel.add (m_eventFind);
    addComponent(m_objectFind, 2, 1, 1, 1, 0.0, 0.3);
    findPanel.add (m_objectFind);

    // This fill stays on the shared constraints because addComponent never resets it, so it
    // applies to the buttons below but not to the fields above.
    gbConstraints.fill = GridBagConstraints.BOTH;

    // add command buttons
    addComponent(m_findupButton, 0, 0, 2, 1, 1.0, 0.0);
    buttonPanel.add (m_findupButton);
    // The buttons stack in rows 0 to 4 of column 0, each spanning two columns with weightx 1.
    addComponent(m_finddownButton, 1, 0, 2, 1, 1.0, 0.0);
    buttonPanel.add (m_finddownButton);
    addComponent(stopButton, 2, 0, 2, 1, 1.0, 0.0);
    buttonPanel.add (stopButton);
    // Stop is enabled only while a search method runs; setEnableObjects disables it again.
    stopButton.setEnabled(false);
    addComponent(cancelButton, 3, 0, 2, 1, 1.0, 0.0);
    buttonPanel.add (cancelButton);
    addComponent(helpButton, 4, 0, 2, 1, 1.0, 0.0);
    buttonPanel.add (helpButton);

    // add panels
    add(findPanel, BorderLayout.WEST);
    add(buttonPanel, BorderLayout.EAST);
    add(statusPanel, BorderLayout.SOUTH);

    m_eventDB = eventDB;

    setResizable (false);
    pack ();

    m_findupButton.addActionListener(new UpDownPressedAction());
    m_finddownButton.addActionListener(new UpDownPressedAction());

    this.addWindowListener(new SymWindow(this));

    SymAction lSymAction = new SymAction();
    m_threadFind.addActionListener(lSymAction);
    m_eventFind.addActionListener(lSymAction);
    m_objectFind.addActionListener(lSymAction);

    // Acts only while a search is flagged: it stops the find thread, releases the filter, then
    // restores the inputs and the cursor.
    stopButton.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
          if(EventWindowFindDialog.this.m_findInProgress) {
            EventWindowFindDialog.this.findThread.stop();
            EventWindowFindDialog.this.DeleteFindFilter();
            EventWindowFindDialog.this.statusLineLabel.setText(
                "Search canceled");
            EventWindowFindDialog.this.statusLineLabel.setVisible(true);
            EventWindowFindDialog.this.m_findInProgress = false;
            setEnableObjects();
            setCursor(Cursor.getDefaultCursor());
          }

      }
    });
    cancelButton.addActionListener(lSymAction);
    helpButton .addActionListener(lSymAction);

    FrameView.autoPosition (this, aFrame);

    m_eventDisplayList = ViewHandler.getInstance().getCurrentEventWindow().
        getEventDisplayList();
    // The down search starts from the display list's lower bound and the up search from its upper
    // bound.
    m_downIndex = m_eventDisplayList.m_lowerEvent;
    m_upIndex = m_eventDisplayList.m_upperEvent;

  }

  /**
   * Runs on the AWT event thread from the listeners; it creates the filter and hands the search
   * itself to a new thread.
   */
  private void makeFind() {

    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

    /*
     *  if there still is a filter, get rid of it...
     */
    if (m_findFilter > 0)
      DeleteFindFilter();

    // Until a first hit the search starts from the list as it is now, not as it was when the
    // dialog opened: a running replay adds events meanwhile.
    if (lastEvent == -1) {
      m_eventDisplayList = ViewHandler.getInstance().getCurrentEventWindow().
          getEventDisplayList();
      m_downIndex = m_eventDisplayList.m_lowerEvent;
      m_upIndex = m_eventDisplayList.m_upperEvent;
    }

    /*
     *  get and check thread filter...
     */
    String tmpstring = m_threadFind.getText().trim();
    // An empty pattern becomes "*", the default the combo boxes start with, and is written back so
    // the field shows what was searched.
    if (tmpstring.equals(""))
    {
      tmpstring = "*";
      m_threadFind.setText(tmpstring);
    }

    ObjectRef thread = new ObjectRef();
    // Type 20 is the value objVal pairs with "Thread"; expression type 7 is used for every
    // ObjectRef built here.
    thread.m_objectType = 20;
    thread.m_expression = tmpstring;
    thread.m_expressionType = 7;

    /*
     *  get and check event type filter...
     */
    tmpstring = m_eventFind.getText().trim();
    // tmpstring now holds the event-type pattern, which becomes the first EventRef argument.
    if (tmpstring.equals("")) {
      tmpstring = "*";
      m_eventFind.setText(tmpstring);
    }

    /*
     *  get and check object filter...
     */
    String tmpobject = m_objectFind.getText().trim();
    if (tmpobject.equals("")) {
      tmpobject = "*";
      m_objectFind.setText(tmpobject);
    }
    int objectType = m_objectChoice.getSelectedIndex();


    // FilterCreate takes an array of refs; this single ref combines all three patterns.
    EventRef tmpEvent[] = new EventRef[1];
    // Index 0 ("Any") gets object type 0 instead of the table's -1; any other index takes the
    // table value, so index 2 gives 18.
    if (objectType == 0) {
        ObjectRef tmpObject = new ObjectRef();
        tmpObject.m_objectType = 0;
        tmpObject.m_expression = tmpobject;
        tmpObject.m_expressionType = 7;
        tmpEvent[0] = new EventRef(tmpstring, thread, tmpObject);
    } else {
        ObjectRef tmpObject = new ObjectRef();
        tmpObject.m_objectType = objVal[objectType].value;
        tmpObject.m_expression = tmpobject;
        tmpObject.m_expressionType = 7;
        tmpEvent[0] = new EventRef(tmpstring, thread, tmpObject);
    }

    // The new id is kept in the shared field, read by the find thread and released by
    // DeleteFindFilter.
    m_findFilter = m_eventDB.FilterCreate(tmpEvent);

    // The inputs are disabled before the thread starts; setEnableObjects re-enables them when the
    // search ends or is stopped.
    m_findupButton.setEnabled(false);
    m_finddownButton.setEnabled(false);
    m_threadFind.setEnabled(false);
    m_eventFind.setEnabled(false);
    m_objectFind.setEnabled(false);

    // A fresh Thread is made for each search, because a Thread object cannot be started twice.
    findThread = new Thread (this, "Find Thread");
    findThread.start();

  }

  /**
   * Runs on the find thread. It refuses to search while the window's search bar is searching,
   * scans backward block by block from m_upIndex, takes the first nonzero index of the matching
   * block, shows that event, then resets the indices for the next search.
   */
  public void gofindUp() {

    stopButton.setEnabled(true);
    statusLineLabel.setText("Searching...");
    statusLineLabel.setVisible(true);

    EventWindow eventWindow = ViewHandler.getInstance().
        getCurrentEventWindow();

    ///////////check if filter is in progress
    if(eventWindow.m_searchBar.getSearchState() == EventWindow.SearchBar.SEARCHING) {
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("Filter search in progress. Can not find until complete");
      statusLineLabel.setVisible(true);
      m_findInProgress = false;
      setEnableObjects();
      setCursor(Cursor.getDefaultCursor());
      return;
    }

    // Read on each search, so a filter changed in the window between finds is used.
    m_filterFilter = eventWindow.m_filterBar.getFilter();

    m_eventDisplayList = eventWindow.getEventDisplayList();

     if(m_eventDisplayList == null){
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("No Events are present");
      statusLineLabel.setVisible(true);
      m_findInProgress = false;
      setEnableObjects();
      setCursor(Cursor.getDefaultCursor());
      return;
    }

    long hitindex;
    boolean found = false;
    hitindex = m_upIndex;


    // look for hit...
    long[] returnedIndices = null;
    // lastIndex is read once and used only after a hit, to clamp m_downIndex.
    long lastIndex = m_eventDB.EventLast();
    // Example: with m_upIndex 500 and block size 100 and no matches, the queries end at 500, 400,
    // and so on down to 0; hitindex -100 then ends the loop and "did not find" is reported.
    while (!found && hitindex >= 0) {
      // look for event...

      try {
        // With a window filter, EventFindMatches gets both filter ids; without one,
        // EventGetPrevMatches gets only the find filter. Both take the block size and the block's
        // end index.
        if (m_filterFilter != 0) {
          returnedIndices = m_eventDB.EventFindMatches(m_filterFilter,
              m_findFilter,
              m_searchsize,
              hitindex);
        }
        else {
          returnedIndices = m_eventDB.EventGetPrevMatches(m_findFilter,
              m_searchsize,
              hitindex);
        }

      }
      catch (VTException ex) {
        // On a database error the filter is released and the UI restored before the find thread is
        // stopped.
        DeleteFindFilter();
        m_findInProgress = false;
        statusLineLabel.setText("");
        statusLineLabel.setVisible(true);
        setEnableObjects();
        setCursor(Cursor.getDefaultCursor());
        Debug.out.println(ex);
            findThread.stop();
       break;
      }

      // An empty array means no match in this block. A non-empty one counts as found even if its
      // entries are 0; if every entry is 0, no event is shown and the status is only cleared.
      if (returnedIndices.length == 0) {    // adjust offset into log for next try.
        hitindex -= m_searchsize;
      }
      else {
        found = true;
      }
      // Yielding between queries lets the UI thread run during a long scan.
      Thread.yield();
    }
    // On a hit, the up branch takes the first non-zero entry, nearest to the start of the block.
    if (found == true) {
      boolean hitfound = false;
      int offset = 0;
      int count = 0;
      // find enabled entry...

      while (count<returnedIndices.length && !hitfound) {
          // On zero entries, count and offset advance together, so count bounds offset.
          if (returnedIndices[offset] != 0) {
              hitindex = returnedIndices[offset];
              // Once lastEvent is set, makeFind keeps the indices from this hit instead of
              // reloading them from the display list.
              lastEvent = hitindex;
              m_eventDisplayList.getEventAt(offset);
              hitfound = true;
          }
          else{
            count++;
          }
          offset++;
      }

      if (hitfound) {

          EventWindow currentWindow = ViewHandler.getInstance().
              getCurrentEventWindow();
          // Without a current window, a new EventWindow is created to show the hit.
          if (currentWindow == null) {
            currentWindow = new EventWindow();
          }
          EventData eventdata;
          try {
              eventdata = m_eventDB.EventGetData(hitindex);
          }
          catch (VTException ex) {
          DeleteFindFilter();
          m_findInProgress = false;
          statusLineLabel.setText("");
          statusLineLabel.setVisible(true);
          setEnableObjects();
          setCursor(Cursor.getDefaultCursor());
          Debug.out.println(ex);
              findThread.stop();
          return;
          }
          currentWindow.hilightEvent(eventdata);
          currentWindow.positionToEvent(hitindex);

          // Example: for a hit at 350, block size 100 and lastIndex 420, m_upIndex becomes 349;
          // m_downIndex would be 450, which is past 420, so it becomes 351 and m_searchsize
          // becomes 71. A hit at 1 gives up 0, down 0 and size 1.
          m_upIndex = hitindex - 1 ;
          if(m_upIndex == 0){
            m_downIndex = 0;
            m_searchsize = 1;
          }
          else {    // update down index
            m_downIndex = hitindex + m_searchsize;
            if(m_downIndex > lastIndex) {   // calculate correct values
              m_downIndex = hitindex + 1;
              // The cast size is the count of indices from the hit to lastIndex, both included.
              m_searchsize = (int)(lastIndex - hitindex) + 1;
            }
          }
      }
      statusLineLabel.setText("");
      statusLineLabel.setVisible(true);
    }
    else {
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("Did not find any matches in up direction");
      statusLineLabel.setVisible(true);
    }
    // The flag, inputs and cursor are restored after the status is set, whether or not there was a
    // hit.
    m_findInProgress = false;
    setEnableObjects();
    setCursor(Cursor.getDefaultCursor());
    findThread.stop();
  }

  /**
   * Mirrors gofindUp, except that the block end moves forward, the last nonzero entry is taken, a
   * block starting at lastEvent is dropped, and m_downIndex is not clamped after a hit.
   */
  private void gofindDown(){
    stopButton.setEnabled(true);
    statusLineLabel.setText("Searching...");
    statusLineLabel.setVisible(true);

    EventWindow eventWindow = ViewHandler.getInstance().
        getCurrentEventWindow();

    ///////////check if filter is in progress
    if(eventWindow.m_searchBar.getSearchState() == EventWindow.SearchBar.SEARCHING) {
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("Filter search in progress. Can not find until complete");
      statusLineLabel.setVisible(true);
      m_findInProgress = false;
      setEnableObjects();
      setCursor(Cursor.getDefaultCursor());
      return;
    }

     m_eventDisplayList = eventWindow.getEventDisplayList();
    m_filterFilter = eventWindow.m_filterBar.getFilter();

    if(m_eventDisplayList == null){
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("No Events are present");
      statusLineLabel.setVisible(true);
      setEnableObjects();
      setCursor(Cursor.getDefaultCursor());
      m_findInProgress = false;
      return;
    }

    long hitindex;
    long currentEventIndex = 0;
    boolean found = false;
    // The scan starts at the block ending at m_downIndex.
    hitindex = m_downIndex;

    // look for hit...
    long[] returnedIndices = null;
    long lastIndex = m_eventDB.EventLast();
    // Moves forward block by block until a block yields indices or the block (the m_searchsize
    // events ending at hitindex) lies wholly past the last event index read once before the loop.
    while (!found && hitindex - m_searchsize < lastIndex) {
      // look for event...


      try {
        if (m_filterFilter != 0) {
          returnedIndices = m_eventDB.EventFindMatches(m_filterFilter,
              m_findFilter,
              m_searchsize,
              hitindex);
        }
        else {
          // The same block query as the up search is used; only the block end moves forward
          // between tries.
          returnedIndices = m_eventDB.EventGetPrevMatches(m_findFilter,
              m_searchsize,
              hitindex);
        }

      }
      catch (VTException ex) {
        DeleteFindFilter();
        m_findInProgress = false;
        statusLineLabel.setText("");
        statusLineLabel.setVisible(true);
        setEnableObjects();
        setCursor(Cursor.getDefaultCursor());
        Debug.out.println(ex);
            findThread.stop();
       break;
      }

      if (returnedIndices.length == 0) {    // adjust offset into log for next try.
        // Example: with m_downIndex 450, block size 100 and lastIndex 420, an empty block makes
        // hitindex 550; 550 - 100 = 450 is not below 420, so the loop ends without a match.
        hitindex += m_searchsize;
      }
      else {
        found = true;
      }
      Thread.yield();
    }

      // currentEventIndex stays 0 when nothing came back, and lastEvent is -1 before any hit, so
      // the first search never drops a block this way.
      if(returnedIndices != null && returnedIndices.length != 0)
        currentEventIndex = returnedIndices[0];
      // skip a hit that is the same as the previous one
      if(currentEventIndex == lastEvent) found = false;

    if (found == true) {
      boolean hitfound = false;
      // The scan runs from the end, so the nonzero entry at the highest offset wins.
      int offset = returnedIndices.length-1;
      // find enabled entry...
      while (returnedIndices.length !=0 && offset >= 0 && !hitfound) {

          if (returnedIndices[offset] != 0) {
              hitindex = returnedIndices[offset];
              lastEvent = hitindex;
              hitfound = true;
          }
          else{
            offset--;
          }

      }

      if (hitfound) {

          EventWindow currentWindow = ViewHandler.getInstance().
              getCurrentEventWindow();
          if (currentWindow == null) {
            currentWindow = new EventWindow();
          }
          EventData eventdata;
          try {
            eventdata = m_eventDB.EventGetData(hitindex);
          }
          catch (VTException ex) {
          DeleteFindFilter();
          m_findInProgress = false;
          statusLineLabel.setText("");
          statusLineLabel.setVisible(true);
          setEnableObjects();
          setCursor(Cursor.getDefaultCursor());
          Debug.out.println(ex);
                findThread.stop();
          return;
          }
          currentWindow.hilightEvent(eventdata);
          currentWindow.positionToEvent(hitindex);

          // Example: for a hit at 430 with block size 100, m_upIndex becomes 429 and m_downIndex
          // becomes 530.
          m_upIndex = hitindex - 1 ;
          m_downIndex = hitindex + m_searchsize;
      }
      statusLineLabel.setText("");
      statusLineLabel.setVisible(true);
    }
    else{
      Toolkit.getDefaultToolkit().beep();
      statusLineLabel.setText("Did not find any matches in Down direction");
      statusLineLabel.setVisible(true);
    }
    m_findInProgress = false;
    setEnableObjects();
    setCursor(Cursor.getDefaultCursor());

    findThread.stop();
  }

  /**
   * Returns the controls to their idle state; the cursor and status line are left to the caller.
   */
  private void setEnableObjects() {
    m_findupButton.setEnabled(true);
    m_finddownButton.setEnabled(true);
    stopButton.setEnabled(false);
    m_threadFind.setEnabled(true);
    m_eventFind.setEnabled(true);
    m_objectFind.setEnabled(true);
  }

  /**
   * The id of the current find filter, or 0 when none is live.
   */
  public int getFilter(){
    return m_findFilter;
  }

  /**
   * Starts the thread made by the last makeFind; it fails if that thread was already started.
   */
  public void start() {
    findThread.start();
  }

  /**
   * The in-progress flag is set here on the find thread; m_goingUp, set by the listener before
   * makeFind, picks the direction.
   */
  public void run() {
      m_findInProgress = true;
      if (m_goingUp) {
          gofindUp();
      }
      else {
          gofindDown();
      }
  }

  /**
   * Stops any running search and, if this dialog paused the application, calls play and then
   * restores the saved state. It releases the filter and hides the dialog without disposing it, so
   * it can be shown again.
   */
  void cancelButton_ActionPerformed(ActionEvent event) {

      if (m_findInProgress) {
          findThread.stop();
          m_findInProgress = false;
      }

   if(boolStateChanged){
      ControlPanel cp = ControlPanel.getInstance();

      cp.playButton_actionPerformed(event);

      cp.setState(oldCPState);

      boolStateChanged = false;
    }

    DeleteFindFilter();
    setVisible(false);

  }

  void helpButton_ActionPerformed(ActionEvent event) {
    // Opens a help topic by its numeric id.
    VTHelp.getInstance().display(154L);
  }

  /**
   * Restores the control panel like cancel does, but sets the saved state before calling play with
   * a null event; it then releases the filter, hides the dialog and disposes of it.
   */
  void FindDialog_WindowClosing(WindowEvent event) {

    if(boolStateChanged){
      ControlPanel cp = ControlPanel.getInstance();

      cp.setState(oldCPState);

      cp.playButton_actionPerformed(null);
      boolStateChanged = false;

    }

    DeleteFindFilter();
    this.setVisible(false);
    this.dispose();

  }

  /**
   * Releases the filter only when its id is above 0 and zeroes the id, so repeated calls do
   * nothing. On BadValueException the error is logged and the id is kept.
   */
  void DeleteFindFilter(){
    try{
      if (m_findFilter > 0) {
        m_eventDB.FilterDelete(m_findFilter);
        m_findFilter = 0;
      }
    }
    catch (BadValueException ex){
      Debug.out.println("bad value " + ex);
    }
  }

  /**
   * The direction comes from the action command, and the combo histories are saved first. In the
   * terminated, paused-replay, EOF and paused-run states the search starts at once; otherwise the
   * user is asked to pause.
   */
  public class UpDownPressedAction implements JCActionListener {
    public void actionPerformed(JCActionEvent e){
      if(e.getActionCommand().equals("Find Up"))
        m_goingUp = true;
      else
        m_goingUp = false;

      m_threadFind.saveState();
      m_eventFind.saveState();
      m_objectFind.saveState();

      ControlPanel cp = ControlPanel.getInstance();
      int oldstate = cp.getAppState();

      if(oldstate == ControlPanel.STATE_TERMINATED
          || oldstate == ControlPanel.STATE_PAUSED_REPLAY
          || oldstate == ControlPanel.STATE_EOF
          || oldstate == ControlPanel.STATE_PAUSED_RUN){
        makeFind();
        return;
      }

      int choice = Util.showQuestionDialog((Frame)EventWindowFindDialog.this.getParent(),
                                           "Application is running",
                                           null,
                                           new String[]{"The application is in a running state; Find is more effective if application is in a paused state. Would you like to pause the application ?"},
                                           new String[]{"OK"},
                                           0,
                                           -1L);

      // On 0 the state is saved and the application paused, and the method returns without
      // searching, so Find must be pressed again. Any other result clears the flag and does not
      // search.
      if(choice == 0) {

        oldCPState = cp.getAppState();//save the old state

        boolStateChanged = true;

        cp.setState(ControlPanel.STATE_PAUSED_RUN);

        cp.pauseButton_actionPerformed(e);

        return;

      }

      boolStateChanged = false;

    }

  }

  /**
   * Routes each action by its source; an action from any of the three combo boxes always starts an
   * upward search.
   */
  class SymAction implements ActionListener {
    public void actionPerformed(ActionEvent event) {
      Object object = event.getSource();
      if (object == cancelButton)
        cancelButton_ActionPerformed(event);
      else if (object == helpButton)
        helpButton_ActionPerformed(event);
      else if (object == m_threadFind ||
               object == m_eventFind ||
               object == m_objectFind){
        m_threadFind.setEnabled(false);
        m_eventFind.setEnabled(false);
        m_objectFind.setEnabled(false);
        m_goingUp = true;
        makeFind();
      }
    }
  }

  /**
   * Static, so it holds the dialog explicitly, and it forwards only closing events whose source is
   * that dialog.
   */
  static class SymWindow extends WindowAdapter {
    private EventWindowFindDialog dialog;

    public void windowClosing( WindowEvent event ) {
      if ( event.getSource() == dialog )
        dialog.FindDialog_WindowClosing(event);
    }

    SymWindow(EventWindowFindDialog adapter) {
      this.dialog = adapter;
    }
  }

  /**
   * Fills the shared constraints and registers them for the component in gbLayout; row goes to
   * gridy and column to gridx. Insets of 5 and a WEST anchor are set on every call, but fill keeps
   * its last value.
   */
  private void addComponent(Component component,
                            int row,
                            int column,
                            int width,
                            int height,
                            double weightx,
                            double weighty) {
    gbConstraints.insets = new Insets(5, 5, 5, 5);
    gbConstraints.gridx = column;
    gbConstraints.gridy = row;
    gbConstraints.gridwidth = width;
    gbConstraints.gridheight = height;
    gbConstraints.weightx = weightx;
    gbConstraints.weighty = weighty;
    gbConstraints.anchor = GridBagConstraints.WEST;
    gbLayout.setConstraints(component, gbConstraints);
  }

}
