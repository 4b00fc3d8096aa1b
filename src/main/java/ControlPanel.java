/*
 * Builds and drives the main window of a tool that runs, attaches to or replays a traced program.
 * The window shows state labels, a running graph, playback buttons, a speed slider and menus, and
 * SymAction routes every menu and button action to a handler method. One instance is kept in
 * m_instance. The constructor builds the widgets and must be followed by finishInit, which reads
 * GlobalState to configure the EventDB, the statistics and the graph rate, and only then sets
 * m_initComplete so callbacks take effect. setState maps each STATE_* value to label text and
 * enabled widgets, and updateNow turns incoming event notifications into state changes, logging
 * control, alerts and view updates.
 */
import com.dec.vt.lib.AckFailException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.LogFileException;
import com.dec.vt.lib.NoSymbolException;
import com.dec.vt.lib.ProcessException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.VTException;

import java.awt.CheckboxMenuItem;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FileDialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.StringTokenizer;

import jclass.bwt.JCLabel;

import symantec.itools.awt.HorizontalSlider;

/**
 * The constructor stores itself in m_instance. If an instance already exists, it shows an error
 * dialog and still replaces the reference, so getInstance returns the newest window.
 */
public class ControlPanel extends FrameView
		implements ViewInterface, VCRInterface {
    // The only instance of this class
    private static ControlPanel   m_instance;
    /**
     * The settings store: finishInit and loadStatSettings read it, and the statistics setters and
     * window closing write it.
     */
    private GlobalState           m_globalState;
    /**
     * Shows the formatted time of the last event, set by updateEventInfo and read back by
     * getApplicationTime.
     */
    private JCLabel               m_timeCounter;
    private RunningGraph	  m_graph;
    /**
     * Stays null until finishInit fetches it from ProgramModel, so every method that uses it needs
     * finishInit to have run first.
     */
    private EventDB               m_eventDB;
    /**
     * Event number of the last event shown. It is reset to 0 when the Attach menu is chosen.
     */
    private long                  m_numEvents;
    /**
     * Copied from resultSet[13] by gatherSystemInfo. When nonzero, debugMenu_Action shows the
     * "DebugSetUid" message before starting the debugger.
     */
    private long                  m_systemFlags;

    //slider code
    static class VTSpeedSlider extends HorizontalSlider {
	/**
	 * Drops any exception thrown by the library slider's paint, so a failed repaint of the slider
	 * does not propagate out of the paint call.
	 */
	public void paint(Graphics g) {
	    try { 
		super.paint(g); 
	    } catch (Exception e) { }
	}
	VTSpeedSlider (ControlPanel cp) {
	    super();
	    controlPanel = cp;
	}
	private ControlPanel controlPanel;
    }

    //event-related code
    static class SymWindow extends java.awt.event.WindowAdapter {
	/**
	 * Reacts only when the closing window is the control panel itself; other sources are ignored.
	 */
	public void windowClosing(java.awt.event.WindowEvent event) {

	    if (event.getSource() == controlPanel)
		controlPanel.ControlPanel_WindowClosing(event);
	}

	SymWindow(ControlPanel adaptee) {
	    controlPanel = adaptee;
	}

	private ControlPanel controlPanel;
    }


    /**
     * One instance is registered on every menu item, button and the slider in the constructor. The
     * source is matched by reference identity, so each branch fires for exactly one component.
     */
    class SymAction implements java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent event) {
	    // Do not process callback if it occurs during intialization.
	    if (!m_initComplete)
		return;

            // Menus are disabled by show() until finishInit re-enables them. The m_initComplete
            // check above also drops anything that slips through before then.
            Object   comp = event.getSource();

            if (comp == miAbout)
	    	miAbout_Action(event);
	    else if (comp == miExit)
	    	miExit_Action(event);
	    else if (comp == miCleanup)
	    	miCleanup_Action(event);
	    else if (comp == miRun)
	    	miRun_Action(event);
	    else if (comp == miAttach)
	    	miAttach_Action(event);
	    else if (comp == miReplay)
	    	miReplay_Action(event);
	    else if (comp == miRuleSetup)
	    	miRuleSetup_Action(event);
	    else if (comp == miEventWindow)
	    	miEventWindow_Action(event);
	    else if (comp == playButton)
	    	playButton_actionPerformed(event);
	    else if (comp == pauseButton)
	    	pauseButton_actionPerformed(event);
	    else if (comp == stopButton)
	    	stopButton_actionPerformed(event);
	    else if (comp == ffButton)
	    	ffButton_actionPerformed(event);
	    else if (comp == speedSlider)
	    	speedSlider_actionPerformed(event);
	    else if (comp == miOptions)
	    	miOptions_Action(event);
            else if (comp == miSourceDir)
                miSourceDir_Action(event);
	    else if (comp == objectBrowserMenu)
	    	objectBrowser_Action(event);
	    else if (comp == MonitorMenu)
	    	Monitor_Action(event);
	    else if (comp == summaryView)
	    	Summary_Action(event);
	    else if (comp == miThreadTransistions)
	    	ThreadTransitionsGraph_Action(event);
	    else if (comp == miCPUGraph)
	    	CPU_Action(event);
	    else if (comp == miTerminate)
	    	terminate_Action(event);
	    else if (comp == miIntro)
	    	intro_Action(event);
	    else if (comp == miDebug)
	    	debugMenu_Action(event);
	    else if (comp == statMenu)
		statMenu_Action(event);
	    else if (comp == miBasicTasks)
	    	miBasicTasks_Action(event);
	    else if (comp == miGettingStarted)
	    	miGettingStarted_Action(event);
	    else if (comp == miControlPanel)
	    	miControlPanel_Action(event);
	    else if (comp == miGlossary)
	    	miGlossary_Action(event);
		else if (comp == miTOTD)
	    	miTOTD_Action(event);
        }
    }

    class SymItem implements java.awt.event.ItemListener {
        public void itemStateChanged(java.awt.event.ItemEvent event) {
            event.getSource();
        }
    }

    /**
     * A minimum-priority thread that builds the RunDialog and then the ReplayDialog ahead of time.
     * The menu and play handlers create these lazily and reuse whatever is already stored in the
     * fields.
     */
    static class AutoLoader extends Thread {
	private ControlPanel controlPanel;

	public AutoLoader(ControlPanel cp) {
	    controlPanel = cp;
	    setName("VT Class Auto-Loader");
	    setPriority(Thread.MIN_PRIORITY);
	}

	public void run() {
	    // Each dialog is created only when the field is still null, so a dialog the user has
	    // already opened is kept.
	    if (controlPanel.m_runDialog == null)
	    	controlPanel.m_runDialog = new RunDialog(controlPanel);
	    Debug.out.println("RunDialog loaded");

            // yield between loads
	    Thread.yield();

	    if (controlPanel.m_replayDialog == null)
	    	controlPanel.m_replayDialog = new ReplayDialog(controlPanel);
	    Debug.out.println("ReplayDialog loaded");
	}
    }

    /**
     * Makes the Graph Interval checkbox items act as a radio group. current holds the one checked
     * item; choosing another item unchecks current, checks the new one and applies the interval
     * through updateGraphInterval.
     */
    class GraphSpeedListener implements ItemListener
    {
	CheckboxMenuItem current;

	/**
	 * Maps the checked item's label back to its row in m_graphSpeeds by exact string comparison;
	 * "1 sec" gives 3. Returns -1 when nothing is checked or no label matches.
	 */
	public int getSelectedIndex()
	{
	    if (current == null)
		return -1;

	    for (int i = 0; i < m_graphSpeeds.length; i++)
		if (current.getLabel().compareTo(m_graphSpeeds[i][0]) ==0)
		    return i;
	    return -1;
	}

	/**
	 * Marks the default item without calling updateGraphInterval. It runs inside the constructor
	 * before m_programModel is assigned, so applying the interval here would reach a null model.
	 */
	public void addDefault(CheckboxMenuItem cmi)
	{
	    current = cmi;
	    current.setState(true);
	}

	/**
	 * setState(true) on the clicked item also re-checks an item the user just unchecked, so
	 * clicking the checked item leaves it selected.
	 */
	public void itemStateChanged(ItemEvent event)
	{
	    if (current != null)
		current.setState(false);
	    
	    current = (CheckboxMenuItem)event.getSource();
	    current.setState(true);

	    updateGraphInterval();
	}
    }

    /**
     * Stays -1 until gatherSystemInfo reads resultSet[15]; reset() puts it back to -1.
     */
    private int			  m_rads = -1;
    /**
     * Default page size, used until gatherSystemInfo copies resultSet[17]; reset() restores 8192.
     */
    private int			  m_pagesize = 8192;

    /**
     * Used by updateNow to find the object whose name changed when a rename event (which bit 0x80)
     * arrives.
     */
    private VTDatabase            m_vtb;
    private ProgramModel          m_programModel;
    private VTHelp                m_vtHelp = VTHelp.getInstance();
    /**
     * The alarm shown for the last rule violation. setStarted and terminateProgram shut it down,
     * and clearAlarmDialog drops the reference.
     */
    private AlarmDialog           m_alarmDialog;
    /**
     * Guards dialogs by id: 0 run, 1 replay, 2 attach, 3 options, 4 rules. Each handler returns at
     * once while its id is marked in use, and marks it before showing.
     */
    private Useage                m_useage;
    /**
     * A separate frame used as the parent for error messages, alarm dialogs and image dialogs.
     * getFrame positions it and hands it out.
     */
    private FrameView             m_errorFrame = new FrameView();
    /**
     * Set when the user stops or terminates. An end-of-trace event then skips opening the summary
     * view; runProgram, replay and attachProgram clear it.
     */
    private boolean                 m_userTerminated;
    /**
     * Re-read from GlobalState before each prompt. The key constant is also passed to YesNoDialog,
     * which can set it so the prompt is not asked again.
     */
    private boolean               m_disableQueryTerminate;
    private final static String   DISABLE_QUERY_TERM = "DisableQueryTerminate";
    private boolean               m_disableQueryFF;
    private final static String   DISABLE_QUERY_FF = "DisableQueryFastForward";
    /**
     * False until the last step of finishInit. SymAction ignores callbacks before that, and window
     * closing saves settings only when it is true.
     */
    private boolean               m_initComplete = false;
    /**
     * Static, so it is shared by all callers of isMemoryLayoutAvailable. It turns true on the
     * first memory-change event (which bit 0x800) and false again in reset().
     */
    private static boolean        m_memoryLayoutAvailable = false;

    // communication between child and this
    String m_atomCommand;
    /**
     * Cleared before the run dialog is shown and set by showAtomResultsLater while it is up. The
     * caller checks it after show() returns to decide whether to open the results dialog.
     */
    boolean m_showAtomResults = false;
    String m_image;
    String m_argv[];
    String m_envp[];
    /**
     * Per-statistic bitmask, indexed in parallel with m_statisticNames and m_statsDefaultFlags.
     * All three are filled by loadStatSettings and stay null if fetching the names fails.
     */
    int    m_statsEnabled[];
    /**
     * Default flag words from the EventDB. Bit 4 marks a statistic that is on by default, and the
     * 0x1f80 part holds its default bits.
     */
    long   m_statsDefaultFlags[];
    String m_statisticNames[];

    // program state variables
    private int                   m_state;
    /**
     * True after a fast-forward marker event (which bit 0x400) while the graph is in fast-forward
     * display. The next event with which == 0, or ResetFFState, clears it.
     */
    private boolean               m_no_events;
    /**
     * Log file used while a program runs; updateNow starts or pauses recording through it when a
     * rule asks.
     */
    private LogFile               m_logfile;
    private static final String   m_readLabel = "Reading File:";
    private static final String   m_writeLabel = "Writing File:";

    /**
     * Values of m_state. They are only compared for equality, so the numbers' order carries no
     * meaning (STATE_PAUSED_REPLAY is 7).
     */
    public static final int		STATE_NONE = 1;
    public static final int		STATE_REPLAYING = 2;
    public static final int		STATE_RUN_PROGRAM = 3;
    public static final int		STATE_PAUSED_REPLAY = 7;
    public static final int		STATE_PAUSED_RUN = 4;
    public static final int		STATE_EOF = 5;
    public static final int		STATE_TERMINATED = 6;
    public static final int		STATE_FORWARDING_RUN = 8;

    // extra features are enabled when the "X" system property is set
    public static boolean m_extensions = (System.getProperty("X") != null);

    //overall program modes
    private int           m_runType = STATE_NONE;
    /**
     * True when a trace is loaded or has finished but has not been started. The play button then
     * goes through ReplayDialog instead of resuming the model.
     */
    private boolean         m_firstLoadReplay;
    /**
     * The run counterpart: true when a program is set up or has ended but not started, so play
     * calls RunDialog.runCurrentProgram.
     */
    private boolean         m_firstLoadRun;
    /**
     * Set first in window closing, so end-of-trace events that arrive during shutdown change
     * nothing.
     */
    private boolean         m_isExiting;
    /**
     * True between a successful StartFastForward and StopFastForward or ResetFFState.
     */
    private boolean         m_fastForwarding;
    /**
     * Becomes true only when an image-name event arrives while a program is running. The ffButton
     * handler refuses to fast-forward until then.
     */
    private boolean         m_fastForwardEnabled;
    /**
     * Set back to true by each run, replay and attach. resetAskAboutImages clears it, after which
     * missing-image events show no dialog.
     */
    private boolean         m_askAboutImages = true;

    // support classes that are always present and used by this class
    private ViewHandler     m_viewHandler;
    private	TipOfTheDay m_TOTD;

    // support classes that are opened on demand and used by this class
    private RunDialog             m_runDialog;
    /**
     * These dialogs and views are created on first use and reused afterwards. The reset* methods
     * null the graph fields so the next open builds a fresh window.
     */
    private AttachDialog	  m_attachDialog;
    private ReplayDialog          m_replayDialog;
    private VTUnixDirectoryDialog m_programFileDialog;
    private VTUnixDirectoryDialog m_logOpenFileDialog;
    private ObjectBrowser         m_browser;
    private SummaryView           m_summary;
    private CleanupDialog         m_cleanupDialog;
    private ThreadStateGraph      m_threadTransitionsGraph;
    private MemoryLayout          m_memoryLayoutGraph;
    private CpuGraph		  m_cpuGraph; 

    // graph info
    private GraphSpeedListener m_listener;
    /**
     * Rows of menu label and interval value. The value is the label's seconds times one million,
     * for example "0.1 sec" becomes 100000, and "OFF" gives 0.
     */
    private final String [][]  m_graphSpeeds =
          {{"OFF",      "0"},
           {"0.01 sec", "10000"},
           {"0.1 sec",  "100000"},
           {"1 sec",    "1000000"},
           {"10 sec",   "10000000"}};
    /**
     * Must equal one of the labels above exactly, because both the constructor and
     * getGraphInterval find it by compareTo.
     */
    private final String  m_defaultSpeed = "1 sec"; //index 3

    //GUI components
    Panel	programPanel;
    // text fields
    Label	StateLabel;
    Label	State;
    Label	programLabel;
    Label	programNameLabel;
    Label	EventsLabel;
    JCLabel	Events;
    Label	logFileLabel;
    Label	logfileNameLabel;
    Label	timeLabel;
    //buttons
    Panel    buttonPanel;
    VTImageButton       playButton;
    VTImageButton       pauseButton;
    VTImageButton	stopButton;
    VTImageButton       ffButton;
    //slider bar
    Panel	 sliderPanel;
    Label	 slowLabel;
    HorizontalSlider	 speedSlider;
    Label	 fastLabel;
    Panel	 borderPanel2;
    //menu bar
    MenuBar	mainMenuBar;
    Menu	fileMenu;
    MenuItem	miRun;
    MenuItem	miAttach;
    MenuItem	miReplay;
    MenuItem	miTerminate;
    MenuItem	miDebug;
    MenuItem	miCleanup;
    MenuItem	miExit;
    Menu	View;
    MenuItem	objectBrowserMenu;
    MenuItem	miEventWindow;
    MenuItem	MonitorMenu;
    Menu	GraphIntervalMenu;
    MenuItem	summaryView;
    MenuItem	miThreadTransistions;
    MenuItem	miCPUGraph;
    Menu	setupMenu;
    MenuItem	miRuleSetup;
    MenuItem    miSourceDir;
    MenuItem	statMenu;
    MenuItem	miOptions;
    Menu	helpMenu;
    MenuItem	miIntro;
    MenuItem	miBasicTasks;
    MenuItem	miGettingStarted;
    MenuItem	miControlPanel;
    MenuItem	miGlossary;
    MenuItem	miTOTD;
    MenuItem	miAbout;

    /**
     * Constructor - this will initialize the panel with all the widgets
     */
    public ControlPanel() {

        // The frame's own grid holds programPanel in row 0, the graph in row 2 and the button
        // panel in row 3.
        setLayout(new GridBagLayout());
	// start hidden until the layout is complete
        setVisible(false);

	// Top panel with its own grid: a rule line in row 0, State and Program in row 1, Events and
	// the log file in row 2.
	programPanel = new Panel();
	GridBagLayout gbl10 = new GridBagLayout();
	programPanel.setLayout(gbl10);
	programPanel.setBounds(getInsets().left+ 25, getInsets().top, 665, 46);
	GridBagConstraints gbc10 = new GridBagConstraints();
	gbc10.gridx = 0;
	gbc10.gridy = 0;
	gbc10.fill = GridBagConstraints.BOTH;
	gbc10.insets = new Insets(0,0,0,0);
	((GridBagLayout) getLayout()).setConstraints(programPanel, gbc10);
	add(programPanel);
	// Spans five columns of row 0 so it stretches above both label rows.
	VTLine line = new VTLine();
	GridBagConstraints gbc20 = new GridBagConstraints();
	gbc20.gridx = 0;
	gbc20.gridy = 0;
	gbc20.gridwidth = 5;
	gbc20.fill = GridBagConstraints.HORIZONTAL;
	gbc20.insets = new Insets(0,0,0,0);
	gbl10.setConstraints(line, gbc20);
	programPanel.add(line);
	// Captions sit in column 0 with a 25-pixel left inset; their values sit in columns 1 and 3.
	StateLabel = new java.awt.Label("State:");
	GridBagConstraints gbc0 = new GridBagConstraints();
	gbc0.gridx = 0;
	gbc0.gridy = 1;
	gbc0.fill = GridBagConstraints.NONE;
	gbc0.anchor = GridBagConstraints.WEST;
	gbc0.insets = new Insets(0,25,0,0);
	((GridBagLayout) programPanel.getLayout()).setConstraints(StateLabel, gbc0);
	
	programPanel.add(StateLabel);
	State = new java.awt.Label("");
	GridBagConstraints gbc1 = new GridBagConstraints();
	gbc1.gridx = 1;
	gbc1.gridy = 1;
	gbc1.weightx = 0.3;
	gbc1.anchor = GridBagConstraints.WEST;
	gbc1.fill = GridBagConstraints.BOTH;
	gbc1.insets = new Insets(0,0,0,0);
	
	((GridBagLayout) programPanel.getLayout()).setConstraints(State, gbc1);
	programPanel.add(State);
	programLabel = new java.awt.Label("Program:");
	GridBagConstraints gbc2 = new GridBagConstraints();
	gbc2.gridx = 2;
	gbc2.gridy = 1;
	gbc2.weighty = 1.0;
	gbc2.anchor = GridBagConstraints.WEST;
	gbc2.fill = GridBagConstraints.BOTH;
	gbc2.insets = new Insets(0,0,0,0);
         ((GridBagLayout) programPanel.getLayout()).setConstraints(programLabel, gbc2);
        programPanel.add(programLabel);
	programNameLabel = new java.awt.Label();
	GridBagConstraints gbc3 = new GridBagConstraints();
	gbc3.gridx = 3;
	gbc3.gridy = 1;
	gbc3.weightx = 1.0;
	gbc3.weighty = 1.0;
	gbc3.fill = GridBagConstraints.BOTH;
	gbc3.insets = new Insets(0,0,0,0);
	((GridBagLayout) programPanel.getLayout()).setConstraints(programNameLabel, gbc3);
	programPanel.add(programNameLabel);
	EventsLabel = new java.awt.Label("Events:");
	GridBagConstraints gbc4 = new GridBagConstraints();
	gbc4.gridx = 0;
	gbc4.gridy = 2;
	gbc4.anchor = GridBagConstraints.WEST;
	gbc4.fill = GridBagConstraints.NONE;
	gbc4.insets = new Insets(0,25,0,0);
	((GridBagLayout) programPanel.getLayout()).setConstraints(EventsLabel, gbc4);
	programPanel.add(EventsLabel);
	Events = new JCLabel();
	GridBagConstraints gbc5 = new GridBagConstraints();
	gbc5.gridx = 1;
	gbc5.gridy = 2;
	gbc5.weightx = 0.3;
	gbc5.anchor = GridBagConstraints.WEST;
	gbc5.fill = GridBagConstraints.BOTH;
	gbc5.insets = new Insets(0,0,0,0);
	
	((GridBagLayout) programPanel.getLayout()).setConstraints(Events, gbc5);
	programPanel.add(Events);
	logFileLabel = new java.awt.Label(m_readLabel);
	GridBagConstraints gbc6 = new GridBagConstraints();
	gbc6.gridx = 2;
	gbc6.gridy = 2;
	gbc6.weighty = 1.0;
	gbc6.fill = GridBagConstraints.BOTH;
	gbc6.insets = new Insets(0,0,0,0);
	((GridBagLayout) programPanel.getLayout()).setConstraints(logFileLabel, gbc6);
	programPanel.add(logFileLabel);
	logfileNameLabel = new java.awt.Label();
	GridBagConstraints gbc7 = new GridBagConstraints();
	gbc7.gridx = 3;
	gbc7.gridy = 2;
	gbc7.weightx = 1.0;
	gbc7.weighty = 1.0;
	gbc7.fill = GridBagConstraints.BOTH;
	gbc7.insets = new Insets(0,5,0,0);
	
	((GridBagLayout) programPanel.getLayout()).setConstraints(logfileNameLabel, gbc7);
	programPanel.add(logfileNameLabel);
	// Placed in row 2 of the frame, not of programPanel. With weight 1.0 in both directions it
	// takes all extra space when the window grows.
	m_graph = new RunningGraph();
	GridBagConstraints gbc8 = new GridBagConstraints();
	gbc8.gridx = 0;
	gbc8.gridy = 2;
	gbc8.weightx = 1.0;
	gbc8.weighty = 1.0;
	gbc8.fill = GridBagConstraints.BOTH;
	gbc8.insets = new Insets(0,10,0,10);
	((GridBagLayout) getLayout()).setConstraints(m_graph, gbc8);
	add(m_graph);
	buttonPanel = new Panel();
	// Left-aligned with 40-pixel gaps between the time box, the button group and the slider group.
	buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 40, 0));
	GridBagConstraints gbc9 = new GridBagConstraints();
	gbc9.gridx = 0;
	gbc9.gridy = 3;
	gbc9.weightx = 1.0;
	gbc9.anchor = GridBagConstraints.WEST;
	gbc9.fill = GridBagConstraints.HORIZONTAL;
	gbc9.insets = new Insets(0,10,0,0);
	((GridBagLayout) getLayout()).setConstraints(buttonPanel, gbc9);
	add(buttonPanel);
	borderPanel2 = new Panel();
	borderPanel2.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 5));
	buttonPanel.add(borderPanel2);
	timeLabel = new java.awt.Label("Time:");
	borderPanel2.add(timeLabel);
        // The preferred size keeps the time box from collapsing while its text is empty.
        m_timeCounter = new JCLabel("");
        m_timeCounter.setPreferredSize(70, 40);
	borderPanel2.add(m_timeCounter);
        Container buttonGroup1;
        buttonGroup1 = new Panel();
        buttonGroup1.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
	// The fast-forward button is always created, so listener registration and setEnabled calls
	// work. It is added to the panel only when BasicUtils.isVMS() is false.
	ffButton = new VTImageButton();
	if (!BasicUtils.isVMS())
	    buttonGroup1.add(ffButton);
	playButton = new VTImageButton();
	buttonGroup1.add(playButton);
	pauseButton = new VTImageButton();
	buttonGroup1.add(pauseButton);
	stopButton = new VTImageButton();
	buttonGroup1.add(stopButton);
        buttonPanel.add(buttonGroup1);
	// Starts disabled; updateNow enables it once an image-name event arrives in the running state.
	setFastForwardEnabled(false);
	sliderPanel = new Panel();
	sliderPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 5));
	buttonPanel.add(sliderPanel);
	slowLabel = new java.awt.Label("slow", java.awt.Label.RIGHT);
	sliderPanel.add(slowLabel);
	// Starts at 5. finishInit later sets it to 10 to match the speed it passes to ProgramModel.
	speedSlider = new VTSpeedSlider(this);
	// These setters declare PropertyVetoException; a veto is ignored and the slider keeps its
	// previous setting.
	try {speedSlider.setShowBorder(false); } catch (java.beans.PropertyVetoException e) {}
	try {speedSlider.setValue(5); } catch (java.beans.PropertyVetoException e) {}
	speedSlider.setBounds(40, 5, 87, 40);
	sliderPanel.add(speedSlider);
	fastLabel = new java.awt.Label("fast");
	sliderPanel.add(fastLabel);
	setTitle("Visual Threads");
	mainMenuBar = new MenuBar();
	fileMenu = new Menu("File");
	miRun = new MenuItem("Run...");
	fileMenu.add(miRun);
	miAttach = new MenuItem("Attach...");
	// Attach, Debug Program and Cleanup Files are created but left off the menu under the same
	// platform check as the fast-forward button.
	if (!BasicUtils.isVMS())
	    fileMenu.add(miAttach);
	miReplay = new MenuItem("Play Trace File...");
	fileMenu.add(miReplay);
	fileMenu.addSeparator();
	miTerminate = new MenuItem("Terminate Program");
	fileMenu.add(miTerminate);
	miDebug = new MenuItem("Debug Program");
	if (!BasicUtils.isVMS())
	    fileMenu.add(miDebug);
	fileMenu.addSeparator();
	miCleanup = new MenuItem("Cleanup Files...");
	if (!BasicUtils.isVMS())
	    fileMenu.add(miCleanup);
	miExit = new MenuItem("Exit");
	fileMenu.add(miExit);
	mainMenuBar.add(fileMenu);
	View = new Menu("View");
	objectBrowserMenu = new MenuItem("Object Browser");
	View.add(objectBrowserMenu);
	miEventWindow = new MenuItem("Events");
	View.add(miEventWindow);
	MonitorMenu = new MenuItem("Monitor");
	View.add(MonitorMenu);
	miCPUGraph = new MenuItem("CPU Utilization");
	miCPUGraph.setFont(Util.getDefaultFont());
	View.add(miCPUGraph);
	miThreadTransistions = new MenuItem("Thread Transitions");
	View.add(miThreadTransistions);
	miThreadTransistions.setFont(Util.getDefaultFont());
	GraphIntervalMenu = new Menu("Graph Interval");
	View.add(GraphIntervalMenu);

	// One listener serves all five interval items. The loop checks the item whose label equals
	// m_defaultSpeed.
	m_listener = new GraphSpeedListener();
	for (int i = 0; i < m_graphSpeeds.length; i++) {
	    CheckboxMenuItem mi = new CheckboxMenuItem(m_graphSpeeds[i][0]);
	    mi.setFont(Util.getDefaultFont());
	    mi.addItemListener(m_listener);
	    GraphIntervalMenu.add(mi);
	    if (m_graphSpeeds[i][0].compareTo(m_defaultSpeed) ==0)
		m_listener.addDefault(mi);
	}

	summaryView = new MenuItem("Summary");
	View.add(summaryView);
	mainMenuBar.add(View);
	setupMenu = new Menu("Setup");
	miRuleSetup = new MenuItem("Rules...");
	setupMenu.add(miRuleSetup);
	miSourceDir = new MenuItem("Source Directories...");
	setupMenu.add(miSourceDir);
	statMenu = new MenuItem("Statistics...");
	setupMenu.add(statMenu);
	miOptions = new MenuItem("Options...");
	setupMenu.add(miOptions);
	mainMenuBar.add(setupMenu);
	helpMenu = new Menu("Help");
	mainMenuBar.setHelpMenu(helpMenu);
	miIntro = new MenuItem("Contents, Index, and Find");
	helpMenu.add(miIntro);
	miGettingStarted = new MenuItem("Getting Started");
	helpMenu.add(miGettingStarted);
	miControlPanel = new MenuItem("On Main Window");
	helpMenu.add(miControlPanel);
	miBasicTasks = new MenuItem("Basic Tasks");
	helpMenu.add(miBasicTasks);
	miGlossary = new MenuItem("Glossary and Concepts");
	helpMenu.add(miGlossary);
	miTOTD = new MenuItem("Tip of the Day");
	helpMenu.add(miTOTD);
	miAbout = new MenuItem("About Visual Threads");
	helpMenu.add(miAbout);
	mainMenuBar.add(helpMenu);
	setMenuBar(mainMenuBar);

	// Routes window closing to ControlPanel_WindowClosing, which saves settings and exits the VM.
	SymWindow sw = new SymWindow(this);
	this.addWindowListener(sw);

	SymAction lSymAction = new SymAction();
	miAbout.addActionListener(lSymAction);
	miBasicTasks.addActionListener(lSymAction);
	miGettingStarted.addActionListener(lSymAction);
	miControlPanel.addActionListener(lSymAction);
	miGlossary.addActionListener(lSymAction);
	miTOTD.addActionListener(lSymAction);
	miIntro.addActionListener(lSymAction);
	miCleanup.addActionListener(lSymAction);
	miExit.addActionListener(lSymAction);
	miRun.addActionListener(lSymAction);
	miAttach.addActionListener(lSymAction);
	miReplay.addActionListener(lSymAction);
	miRuleSetup.addActionListener(lSymAction);
	miEventWindow.addActionListener(lSymAction);
	playButton.addActionListener(lSymAction);
	pauseButton.addActionListener(lSymAction);
	stopButton.addActionListener(lSymAction);
	ffButton.addActionListener(lSymAction);
	speedSlider.addActionListener(lSymAction);
	SymItem lSymItem = new SymItem();
	miOptions.addActionListener(lSymAction);
        miSourceDir.addActionListener(lSymAction);
	objectBrowserMenu.addActionListener(lSymAction);
	MonitorMenu.addActionListener(lSymAction);
	summaryView.addActionListener(lSymAction);
	miCPUGraph.addActionListener(lSymAction);
	miThreadTransistions.addActionListener(lSymAction);
	miTerminate.addActionListener(lSymAction);
	miDebug.addActionListener(lSymAction);
	statMenu.addActionListener(lSymAction);

	// Shared instances; setState and the play, pause and stop handlers depend on both being set.
	m_viewHandler = ViewHandler.getInstance();
	m_programModel = ProgramModel.getInstance();

	m_no_events = false;

	m_globalState = GlobalState.getInstance();

	// A second construction is reported but not prevented; the assignment below still replaces
	// m_instance.
	if (m_instance != null) {
	    ErrorDialog.show(this,"Programming Error: ControlPanel created multiple times.");
	}
	m_instance = this;

	// The tip window is told to show once this frame becomes visible.
	m_TOTD = new TipOfTheDay(this);
	m_TOTD.displayWhenVisible(this);	
	
	m_vtb = new VTDatabase();

	/* MessageHandler is set up in 'finishInit' because
	 * we don't know the locale at this time
	 */

	setSize(10,10);

	// Created here so that setState in the running branch can query its state.
	m_logfile = new LogFile();
	// Constructed only for its side effect; the reference is not kept, and updateNow later reaches
	// the dialog through LogDialog.getInstance().
	new LogDialog(this);	/* instantiate */
	// initialize image buttons 
	Util.initImageButton(playButton, Util.PLAY, "Start/Continue analysis");
	Util.initImageButton(pauseButton, Util.PAUSE, "Pause analysis");
	Util.initImageButton(stopButton, Util.STOP, "Stop analysis/application");
	Util.initImageButton(ffButton, Util.FF, "FastForward application");
     
	m_numEvents = 0;

	this.setBackground(ColorDatabase.getInstance().getBackground());
	this.setForeground(ColorDatabase.getInstance().getForeground());
	m_errorFrame.setBackground(ColorDatabase.getInstance().getBackground());
	m_errorFrame.setForeground(ColorDatabase.getInstance().getForeground());

	// set up labels.  We need to modify the labels to reflect what we're doing
	// (reading or writing a log file).
	logFileLabel.setText(m_readLabel);

	this.setFont(Util.getDefaultFont());
	m_errorFrame.setFont(Util.getDefaultFont());
	StateLabel.setFont(Util.getBoldFont());
	programLabel.setFont(Util.getBoldFont());
	EventsLabel.setFont(Util.getBoldFont());
	logFileLabel.setFont(Util.getBoldFont());
	timeLabel.setFont(Util.getBoldFont());
	Events.setAlignment(3); // right alignment
	Events.setDoubleBuffer(true); // for faster update
	m_timeCounter.setAlignment(3); // right alignment
	m_timeCounter.setDoubleBuffer(true);
	fileMenu.setFont(Util.getDefaultFont());
	miRun.setFont(Util.getDefaultFont());
	miAttach.setFont(Util.getDefaultFont());
	miReplay.setFont(Util.getDefaultFont());
	miDebug.setFont(Util.getDefaultFont());
	miTerminate.setFont(Util.getDefaultFont());
	miCleanup.setFont(Util.getDefaultFont());
	miExit.setFont(Util.getDefaultFont());
	View.setFont(Util.getDefaultFont());
	miEventWindow.setFont(Util.getDefaultFont());
	MonitorMenu.setFont(Util.getDefaultFont());
	objectBrowserMenu.setFont(Util.getDefaultFont());
	GraphIntervalMenu.setFont(Util.getDefaultFont());
	summaryView.setFont(Util.getDefaultFont());
	setupMenu.setFont(Util.getDefaultFont());
	miOptions.setFont(Util.getDefaultFont());
	miRuleSetup.setFont(Util.getDefaultFont());
        miSourceDir.setFont(Util.getDefaultFont());
	statMenu.setFont(Util.getDefaultFont());
	helpMenu.setFont(Util.getDefaultFont());
	miIntro.setFont(Util.getDefaultFont());
	miAbout.setFont(Util.getDefaultFont());
	miBasicTasks.setFont(Util.getDefaultFont());
	miGettingStarted.setFont(Util.getDefaultFont());
	miControlPanel.setFont(Util.getDefaultFont());
	miGlossary.setFont(Util.getDefaultFont());
	miTOTD.setFont(Util.getDefaultFont());

	// Gives the frame a starting size before pack() computes the real one from the components
	// added above.
	setSize(100,100);
	pack();  /* now have the components. */
	
	setLocation(150,150);

	/* Register with the view handler. */
	m_viewHandler.register(this);
	m_firstLoadReplay = false;
	m_firstLoadRun = false;
	// Restores the run type saved at the last exit; finishInit uses it to preload a trace or a
	// program.
	m_runType = m_globalState.getint("RunType");

	m_userTerminated = false;

	m_isExiting = false;

	m_useage = new Useage();

	m_fastForwarding = false;

	// Runs last because setState touches the labels, buttons and menu items built above, and it
	// also asks m_viewHandler for the current event window.
	setState(STATE_NONE);
    }

    /**
     * finishInit - this will finish initializing the panel (that is, it will
     * do the initialization that is dependent on GlobalState variables).
     */
    public void finishInit() {
	// MessageHandler is created here, once the locale is known. Message reporting through
	// MessageHandler.getInstance() relies on it from this point on.
	new MessageHandler(getLocale()); // locale now known

	int rate;
        int index;

	// graph update initalization
	index = getGraphInterval();
	m_programModel.setSpeed(10,index);
	// Moves the slider to the same speed 10 just given to the model, so the slider and the model
	// agree.
	try { speedSlider.setValue(10); } catch(java.beans.PropertyVetoException e) {}
	// Converts seconds to milliseconds; a setting of 2 becomes 2000.
	rate = m_globalState.getint("UpdateInterval");  /* seconds */
	m_programModel.setUpdateTime(rate * 1000);

	m_eventDB = ProgramModel.getEventDB();

	// Set Cache Size for large traces
	index = m_globalState.getint("EventCacheSize");
	// Only values above 1000 change the cache size; anything smaller leaves the EventDB default.
	if (index > 1000) {
	    m_eventDB.SetCacheSize(index);
	}

	//set the events reported by VTServer according to GlobalState settings
	int enableMask = 0xFFFF;
	    
	// The mask starts at 0xFFFF, and each disabled GlobalState option clears one bit: DoesTSE
	// 0x0040, DoesOnce 0x0020, DoesKey 0x0004, DoesLibc 0x1000. If only DoesKey is false, 0xFFFB
	// is sent.
	if (!m_globalState.getboolean("DoesTSE")) {
	    enableMask &= ~0x0040;
	}
	    
	if (!m_globalState.getboolean("DoesOnce")) {
	    enableMask &= ~0x0020;
	}
	    
	if (!m_globalState.getboolean("DoesKey")) {
	    enableMask &= ~0x0004;
	}
	    
	if (!m_globalState.getboolean("DoesLibc")) {
	    enableMask &= ~0x1000;
	}

	// A VTException from any of the three calls skips the remaining ones and reports "NoOptions".
	try {
	    m_eventDB.ProcessEnableEvents(enableMask);

	    /* Set event call depth if overridden by GlobalState */
	    index = GlobalState.getInstance().getint("CallDepth");
	    // -1 means no saved value, so the call depth defaults to 1.
	    if (index == -1)  index = 1;
	    m_eventDB.ProcessSetCollectedCalls(index);	

	    /* Set default disk buffer size */
	    index = m_globalState.getint("DiskSpace");
	    // With no saved value the disk buffer size defaults to 4.
	    if (index == -1)  index = 4;
	    m_eventDB.ProcessSetDiskBufferSize(index);

	} catch (VTException e) {
	    MessageHandler.getInstance()
		.handleMessage(this, new Message(0, 
						 "NoOptions"), e);
	}

	// Needs m_eventDB, so it runs after the EventDB is fetched above.
	loadStatSettings();

	//  if VISUAL PROCESS either attached to a run program or loaded up a run program,
	//  go immediately into run mode

	if (DETAdapter.getInstance().getDETMode() ==
	    DETAdapter.DETMODE_ATTACHED)
	    m_runType = STATE_RUN_PROGRAM;

	// Pre-load the rule setup dialog.
	new RuleSetupDialog( Util.isJava2() ? this : m_errorFrame);

	//load up initial data for replay or control
	if (m_runType == STATE_REPLAYING) {
	    // Each loader returns early without changing state if its file or image is missing.
	    loadForReplay();
	} else if (m_runType == STATE_RUN_PROGRAM) {
	    loadForRun();
	} 
	
	// Set only after loading, so widget callbacks during loading are still ignored by SymAction.
	m_initComplete = true;

	// Replaces the wait cursor that show() installed.
	setCursor(Cursor.getDefaultCursor());

	// Re-enables the menus that show() disabled.
	fileMenu.setEnabled(true);
	View.setEnabled(true);
	setupMenu.setEnabled(true);
	helpMenu.setEnabled(true);
    }

    /**
     * Returns the full state, including paused and forwarding values, unlike getRunType.
     */
    public int getAppState() {
	return m_state;
    }

    public String getStateString() {
	return State.getText();
    }

    /**
     * True when a program or trace is loaded or finished but not yet started.
     */
    public boolean isReadyToReplayOrRun() {
	if (m_firstLoadReplay || m_firstLoadRun)
	    return true;
	return false;
    }

    public int getRunType() {
	return m_runType;
    }

    public boolean isPlayingTraceFile() {
	// The run type takes only STATE_NONE, STATE_REPLAYING and STATE_RUN_PROGRAM, so the second
	// comparison never holds.
	if (m_runType == STATE_REPLAYING
	    || m_runType == STATE_PAUSED_REPLAY)
	    return true;
	return false;
    }

    public static boolean isMemoryLayoutAvailable() {
	return m_memoryLayoutAvailable;
    }

    public void setWritingFile(String s) {
        logfileNameLabel.setText(s);
        logFileLabel.setText(m_writeLabel);
    }

    public void setWritingFileEnable(boolean en) {
        logfileNameLabel.setEnabled(en);
        logFileLabel.setEnabled(en);
    }

    /**
     * True unless the program is running or forwarding, or is paused after it has actually
     * started. STATE_PAUSED_RUN with m_firstLoadRun still true counts as not running.
     */
    public boolean isNotRunning() {
        if (m_state != STATE_RUN_PROGRAM
	    && m_state != STATE_FORWARDING_RUN
	    && (m_state != STATE_PAUSED_RUN || m_firstLoadRun))
            return true;
        else
            return false; 
    }

    /**
     * loadForReplay loads in the controlpanel for reuse in replay mode.
     * (i.e., it loads in a logfile.  It does not actually start replaying.
     */
    public void loadForReplay() {
	// load in the log file for playback
	String s = m_globalState.getString("ReplayFile");
	// With no saved replay file nothing is loaded and the state stays as it was.
	if (s == null) 
	    return;

	// A LogFileException falls through, so the label and paused-replay state are still set. Any
	// other VTException returns with nothing changed.
	try {
	    m_eventDB.FileOpen(s);
	} catch (LogFileException e) {
	} catch (VTException e) {
	    return;
	}

	logfileNameLabel.setText(s);
	logFileLabel.setText(m_readLabel);
	// With this flag set, play goes through ReplayDialog, and setState(STATE_PAUSED_REPLAY)
	// disables Stop and Terminate.
	m_firstLoadReplay = true;
	setState(STATE_PAUSED_REPLAY);
    }

    /**
     * loadForRun loads in the controlpanel for reuse in run mode.
     * (i.e., it sets up the program image.  It does not actually start running.
     */
    public void loadForRun() {

	// load in the program name
	String s = null;
	// The PROGRAM property is split on whitespace: the first token is saved as RunFile and only
	// the next token as RunArgs. For "prog -a -b", RunFile is "prog" and RunArgs is "-a".
	String p = System.getProperty("PROGRAM");
	if (p != null && p.length() > 0) {
	    StringTokenizer st = new StringTokenizer(p);
	    s = st.nextToken();
	    if (s != null) {
		m_globalState.set("RunFile", s);
	    }
	    if (st.hasMoreTokens()) {
		String args = st.nextToken();
	    	m_globalState.set("RunArgs", args);
	    }
	} 
	// Without the property, the RunFile saved in GlobalState is used.
	if (s == null)
	    s = m_globalState.getString("RunFile");

	// In attached mode the executable reported by DETAdapter replaces any other choice.
	if (DETAdapter.getInstance().getDETMode() == DETAdapter.DETMODE_ATTACHED)
	    s = DETAdapter.getInstance().getExecutable();

	// With no image name, state and labels are left unchanged.
	if (s == null || s.equals(""))
	    return;
	// A NoSymbolException is tolerated and setup continues; any other VTException returns before
	// the display changes.
	try {
	    m_eventDB.ProcessSetImage(s);
	} catch (NoSymbolException e) {
	} catch (VTException e) {
	    return;
	}

	// initalize the logfile name to appear as if run is just starting
	// (i.e., the file is not actually set up until the program actually starts.
	String logName = m_globalState.getString("LogFile");
	// In attached mode the saved log file name is ignored, so m_logfile keeps its current name.
	if (DETAdapter.getInstance().getDETMode() ==
	    DETAdapter.DETMODE_ATTACHED)
	    logName = null;
	if (logName != null)
	    m_logfile.setFilename(logName);

	// update display
	programNameLabel.setText(s);
	logFileLabel.setText(m_writeLabel);
	// Marks the program as loaded but not started; play then goes through
	// RunDialog.runCurrentProgram.
	m_firstLoadRun = true;

	setState(STATE_PAUSED_RUN);
    }

    //-------------------------------------------------------------------------------------------------------
    protected void statUpdate(int stat, int mask)
    {
	// Combines the stored bits (0x1f80 part only), the extra mask and bit 1, then sends the result
	// to the EventDB. Stored 0x0080 with mask 0x0100 sends 0x0181. m_statsEnabled itself is not
	// changed.
	int enable;
	try { 
	    enable = statGetEnabled(stat);
	    enable |= mask;
	    enable |= 1; // there must always be a summary
	    m_eventDB.ObjectSetStatisticOptions(0, m_statisticNames[stat], enable);
	} catch (VTException e) { 
	    MessageHandler.getInstance().handleMessage(this, new Message(0, e));
	}
    }

    /**
     * Maps a type code to one bit from 128 to 4096. Type 0 gives 8064 (0x1f80), the OR of all six
     * bits, and any other code gives 0.
     */
    public int statGetMaskFromType(int type)
    {
	if (type == 20)
	    return 128;
        else if (type == 18)
            return 256;
        else if (type == 22)
            return 512;
        else if (type == 19)
            return 1024; 
        else if (type == -8)
            return 2048; 
        else if (type == 21)
            return 4096; 
	else if (type == 0) // ALL
	    return 8064; 

	return 0;
    }

    /**
     * Does nothing for a name that is not in m_statisticNames.
     */
    public void statMonitor(String objname, int type)
    {
	int snum = statGetIndex(objname);
	if (snum < 0)
	    return;

	// type 0 enables everything; otherwise only if not already enabled
	int mask = statGetMaskFromType(type);
	// Type 0 always updates. Other types update only when some bit of their mask is not yet
	// enabled. An unknown type has mask 0, so it never updates.
	if (type == 0 || (statGetEnabled(snum) & mask) != mask) {
	    statUpdate(snum,mask);
	    Debug.out.println("Monitoring: " + m_statisticNames[snum] + 
			       " Type:" + type);
	}
    }

    /**
     * Searches from the last entry down, so with duplicate names the highest index wins. Requires
     * loadStatSettings to have filled the names.
     */
    public int statGetIndex(String objname)
    {
    	for(int i = (m_statisticNames.length - 1); i >= 0; i--)
	{
	    if (objname.equals(m_statisticNames[i]))
		return i;
	}
	return -1;
    } 

    /**
     * Tests the default flags, not the current settings; returns true if any bit of type is set
     * there, and false for an unknown name.
     */
    public boolean statFlagSet(String objname, int type)
    {
	int snum = statGetIndex(objname);
	if (snum < 0)
	    return false;

	long outFlags = m_statsDefaultFlags[snum];

	// i.e., the default (enabled) for this option is OFF
	if ((outFlags&type) == 0)
	    return false;
	else
	    return true;
    }
	
    //-------------------------------------------------------------------------------------------------------

    public void statEnable(int stat, int enable)
    {
	// Stores the new bitmask, then pushes it with no extra mask so the summary bit is added on the
	// way to the EventDB.
	m_statsEnabled[stat] = enable;
	statUpdate(stat, 0);

	// GlobalState keys replace spaces with underscores, so a name "a b" is saved under "a_b".
	String stringname = m_statisticNames[stat].replace(' ', '_');
	// dont save the default
	if ((m_statsDefaultFlags[stat] & 4) != 0) {
	    // Only values that differ from the default are persisted. For a default-on statistic (flag
	    // bit 4) the key is removed when the setting equals the default bits; otherwise it is
	    // removed when the setting is 0.
	    if (m_statsEnabled[stat] == (m_statsDefaultFlags[stat] & 0x1f80)) {
		m_globalState.remove(stringname);
		return;
	    }
	} else if (m_statsEnabled[stat] == 0) {
	    m_globalState.remove(stringname);
	    return;
	}

	// save the current setting (integer == bitmask)
	m_globalState.set(stringname, m_statsEnabled[stat]);
    }

    /**
     * Returns only the 0x1f80 bits; a stored 0x0181 reads as 0x0180.
     */
    public int statGetEnabled(int stat)
    {
	int enable = m_statsEnabled[stat];
	enable &= 0x1f80;
	return enable;
    }
					   
    /**
     * Checks the stored bits against the type's mask; an unknown type has mask 0 and always
     * reports false.
     */
    public boolean statIsEnabled(int statIndex, int type) 
    {
	if((m_statsEnabled[statIndex]&statGetMaskFromType(type)) == 0)
	    return false;
	else
	    return true;
    }

    /**
     * The interval is saved under <name>_INTRVL only if the EventDB accepts it; loadStatSettings
     * reads that key back.
     */
    public void statSetInterval(int stat, int interval)
    {
	String stringname = m_statisticNames[stat].replace(' ', '_');

	try {
	    m_eventDB.ObjectSetStatisticInterval(m_statisticNames[stat],
						 interval);
	    m_globalState.set(stringname + "_INTRVL",
				    interval);
	} catch (VTException e) { 
	    MessageHandler.getInstance().handleMessage(this, new Message(0, e));
	}
    }

    /**
     * The threshold is applied to the EventDB, then saved under <name>_THRESHOLD narrowed to int.
     */
    public void statSetThreshold(int stat, long worst)
    {
	String stringname = m_statisticNames[stat].replace(' ', '_');

	m_eventDB.ObjectSetStatisticThreshold(m_statisticNames[stat],worst);
	m_globalState.set(stringname + "_THRESHOLD", (int)worst);
    }

    /**
     * Returns the internal array itself, so callers see the same entries that statGetIndex
     * searches.
     */
    public String[] statGetNames()
    {
	return m_statisticNames;
    }
    
    /**
     * Must run after m_eventDB is set. It builds the three parallel arrays and replays every saved
     * setting, interval and threshold to the EventDB.
     */
    private void loadStatSettings()
    {
	try {
	    // On failure the arrays stay null and no statistic is configured.
	    m_statisticNames = m_eventDB.ObjectGetStatisticNames(0,0);
	} catch (VTException e) {
	    MessageHandler.getInstance().handleMessage(this, new Message(0, e));
	    return;
	}

	m_statsEnabled = new int[m_statisticNames.length];
	m_statsDefaultFlags = m_eventDB.ObjectGetStatisticFlags();

	// Each statistic starts at 0. A saved "true…" enables all 0x1f80 bits, "false…" leaves 0, and
	// any other text is parsed as a bitmask, with non-numbers ignored.
	for (int i = 0; i < m_statisticNames.length; i++) {
	    m_statsEnabled[i] = 0;
	    try {
		String stringname = m_statisticNames[i].replace(' ', '_');
		String tmpstr = m_globalState.getString(stringname);
		if (tmpstr != null) {
		    if (tmpstr.startsWith("true")) {
			/* enable everything */
			m_statsEnabled[i] |= 0x1f80;
		    } else if (tmpstr.startsWith("false")) {
			;
		    } else {
			try {
			    m_statsEnabled[i] |= new Integer(tmpstr).intValue();
			} catch (NumberFormatException nfe) { }
		    }
		    /*
		     * Install the statistics individually since we need
		     * to pass the remembered bitmask. statUpdate adds
		     * the summary flag. */
		    statUpdate(i,0);
		} else {
		    // With nothing saved, only default-on statistics are enabled. statEnable then finds
		    // the value equal to the default and removes the key, so nothing is written back.
		    if ((m_statsDefaultFlags[i] & 4) != 0) {
			statEnable(i,(int)(m_statsDefaultFlags[i] & 0x1f80));
		    }
		}

		// Stats/Intervals
		int interval = m_globalState.getint(stringname + "_INTRVL" );
		// -1 means no saved interval; the same rule applies to the threshold below.
		if (interval != -1) {
		    Debug.out.println("Found Interval");
		    m_eventDB.ObjectSetStatisticInterval(m_statisticNames[i], interval);
		}
		// Stats/Worstcases
		int worst = m_globalState.getint(stringname + "_THRESHOLD" );
		if (worst != -1) {
		    Debug.out.println("Found Threshold");
		    m_eventDB.ObjectSetStatisticThreshold(m_statisticNames[i], worst);
		}
	    } catch (VTException e) { 
		// A failure on one statistic is reported and the loop moves on to the next.
		MessageHandler.getInstance().handleMessage(this, new Message(0, e));
	    }
	}

    }

    public void updateNow(int which, EventData eventData, int flag)
    {
	// EVENT_M_EOF and EVENT_M_PROCESS_TERMINATED both end the session: the first sets STATE_EOF and
	// the second STATE_TERMINATED. If both are set, EVENT_M_EOF wins. This branch always returns,
	// so none of the per-event handling below runs for the final event.
	if ((flag&(ProgramModel.EVENT_M_EOF|ProgramModel.EVENT_M_PROCESS_TERMINATED))
		!= 0) {
	    Debug.out.println("End of File");
	    // While the window is closing, end events are ignored entirely.
	    if (m_isExiting) {
		return;
	    }
	    if ((flag&ProgramModel.EVENT_M_EOF) != 0) {
		setState(STATE_EOF);
	    } else if ((flag&ProgramModel.EVENT_M_PROCESS_TERMINATED) != 0) {
		setState(STATE_TERMINATED);
	    }
	    if (eventData != null) {
		updateEventInfo(eventData);
		m_graph.updateNow(eventData, true); 
		if (m_threadTransitionsGraph != null)
		    m_threadTransitionsGraph.updateNow(eventData, true);
	    }

	    RuleSetupDialog.getInstance().recallDataProtectionState();

	    // The summary opens automatically only when the session ended without the user stopping
	    // it.
	    if (!m_userTerminated) {
		if (m_summary == null)
		    m_summary = new SummaryView(this);
		m_summary.setVisible(true);
	    }

	    // we need to reset all our flags to their base states.
	    if (m_runType == STATE_REPLAYING) {
		// Restores the loaded-but-not-started flag matching the run type; a run type other than
		// replaying sets the run flag.
		m_firstLoadReplay = true;
	    } else {
		m_firstLoadRun = true;
	    }
	    return;
	}

	// A null eventData with EVENT_M_PAUSING is a pure refresh request. The graphs get null and must
	// accept it.
	if (eventData == null) {
	    if ((flag&ProgramModel.EVENT_M_PAUSING) != 0){
		m_graph.updateNow(eventData, true); 
		if (m_threadTransitionsGraph != null)
		    m_threadTransitionsGraph.updateNow(eventData, true);
	    }
	    return;
	}

	// The event counter and time are updated before any of the which-bit handling below.
	updateEventInfo(eventData);

	// A nonzero m_violatedRule is used directly as the index into the rule list; the null check
	// covers an empty entry at that index.
	if (eventData.m_violatedRule != 0) { /* This is actually a Rule Id */
	    Rule rule = (Rule)RuleSetupDialog.getInstance().getRules().elementAt(eventData.m_violatedRule);
	    if (rule == null) {
		Debug.out.println("ControlPanel:updateNow cannot find a rule defintion which matches m_violatedRule.");
		return;
	    }
	    // Bit 0x01 shows an alarm and stops the model, 0x02 starts logging and 0x04 pauses it.
	    // With else-if, only the first of these bits that is set takes effect.
	    if ((which&0x01) != 0) {
		/* Display the alarm message and stop the program. */
		m_alarmDialog = new AlarmDialog(m_errorFrame, false, eventData, rule); 
		m_alarmDialog.show();
		m_programModel.stop();
	    } else if ((which&0x02) != 0) {
		// Logging control applies only to live runs, never while replaying a trace.
		if (m_state != STATE_REPLAYING && m_state != STATE_PAUSED_REPLAY) {
		    switch (m_logfile.getState()) {
		    case LogFile.NAMED:
		    case LogFile.VERIFIED:
			// Keeps asking through LogDialog until getFilenameAndOpen returns nonzero.
			for (;;) 
			    if (LogDialog.getInstance().getFilenameAndOpen() != 0)
				break;
			m_logfile.setLogging(true);
			setWritingFile(m_logfile.getFilename());
			setWritingFileEnable(true);
			break;
		    // A paused log resumes recording to the same file with no prompt.
		    case LogFile.PAUSED:
			setWritingFileEnable(true);
			m_logfile.setLogging(true);
			break;
		    }
		}
	    } else if ((which&0x04) != 0) {
		if (m_state != STATE_REPLAYING && m_state != STATE_PAUSED_REPLAY) {
		    switch(m_logfile.getState()) {
		    case LogFile.RECORDING: 
			// Only a log that is recording is paused; other log states are left alone.
			setWritingFileEnable(false);
			// we never actually close the logfile in the case where
			// a rule has stopped logging.
			m_logfile.setLogging(false);
			break;
		    }
		}
	    }
	}

	// A nonzero which is handled bit by bit below; which == 0 only ends a fast-forward display.
	if (which != 0) {
	    // image name (used to flag errors)
	    if ((which & 0x10) != 0) {
		// Bit 0x10 carries the image path as string argument 1. A symbol-load failure is reported;
		// any other exception in this block is dropped.
		try {
		    String image_name =
			m_eventDB.EventGetStringArg(eventData, 1);
		    programNameLabel.setText(image_name);
		    m_programModel.setProgramFile(image_name);
		    m_globalState.set("ImageName", image_name);
		    Debug.out.println("Image name " + image_name);
		    try {
			m_eventDB.FileVerifySymbolLoad(image_name);	
		    } catch (VTException e) {
			MessageHandler.getInstance()
			    .handleMessage(m_errorFrame, new Message(1), e);
		    }
		    // For a Java launcher image, rule template 1 is suppressed.
		    if (isJavaProgram(image_name)) {		
			RuleSetupDialog.getInstance().suppressTemplate(1);
		    }
		} catch (Exception e) { }

		// Gather Useful system Information
		gatherSystemInfo();

		// Fast forward becomes available only once the image is known and the program is running.
		if (m_state == STATE_RUN_PROGRAM)
		    setFastForwardEnabled(true);
	    }
	    // Bits 0x40, 0x1000 and 0x20 each show their own alert; several can fire for one event.
	    if ((which&0x40) != 0) {
		MessageHandler.getInstance()
		    .handleMessage(m_errorFrame, 
				   new Message(1, "OutOfMemory"));
	    }
	    // large memory problem
	    if ((which&0x1000) != 0) {
		MessageHandler.getInstance()
		    .handleMessage(m_errorFrame, 
				   new Message(1, "OutOfMemory2"));
	    }
	    if ((which&0x20) != 0) {
		MessageHandler.getInstance()
		    .handleMessage(m_errorFrame, 
				   new Message(1, 
					       "TimeMapAlert"));
	    }
	    //object name change
	    if ((which&0x80) != 0) {
		// Bit 0x80 renames an object to string argument 2. Objects unknown to m_vtb are skipped.
		BaseData data =
		    m_vtb.lookupObject(eventData.m_object, eventData.m_objectType);
		if (data != null) {
		    try {
			String new_name =
			    m_eventDB.EventGetStringArg(eventData, 2);
			data.setName(new_name);
			/* See if ThreadStateGraph is open */
			if (m_threadTransitionsGraph != null)
			    m_threadTransitionsGraph.newName(data);
		    } catch (VTException e) {
			MessageHandler.getInstance()
			    .handleMessage(m_errorFrame, 
					   new Message(0, e));
		    }
		}
	    }
	    /* Image Not Found. Only asked while m_askAboutImages is set. */
	    if ((which&0x08) != 0) {
		// Each missing-image event opens a dialog while m_askAboutImages is true.
		if (m_askAboutImages) {
		    ImageMissingDialog imageMissingDialog
			= new ImageMissingDialog(m_errorFrame,
						 true);
		    String image_name = "";
		    try {
			image_name =
			    m_eventDB.EventGetStringArg(eventData, 1);
			Debug.out.println("Image not found " + image_name);
		    } catch (Exception e) { }
		    // For events whose name starts with "thread.init", the dialog shows "for " plus the
		    // log file name instead of an image path.
		    if (eventData.m_eventName.startsWith("thread.init"))
			image_name = "for " + m_programModel.getLogFile();
		    imageMissingDialog.setImageName(image_name);
		    imageMissingDialog.show();
		    // Puts the model's program file back in the label after the dialog closes.
		    programNameLabel.setText(m_programModel.getProgramFile());
		}
	    }
	    //object ceated; we need to tell the ThreadTransitions
	    // window, if present, to monitor this thread.
	    if ((which&0x100) != 0) {
		// Bit 0x100 adds a column to the thread transitions view when it is open.
		if (m_threadTransitionsGraph != null)
		    m_threadTransitionsGraph.addColumn(eventData);
	    }
	    //memory change
	    if ((which&0x800) != 0) {
		// Bit 0x800 makes the memory layout available and forwards the unchanged which and flag to
		// an open layout view.
		m_memoryLayoutAvailable = true;
		if (m_memoryLayoutGraph != null)
		    m_memoryLayoutGraph.updateNow(which, eventData, flag);
	    }
	    ///If we encounter a fast forward msg, display no events until that time
	    if ((which&0x400) != 0) {
		// Bit 0x400 marks the start of a fast-forward stretch; the graph stays in fast-forward
		// display until an event with which == 0.
		m_no_events = true;
		m_graph.startFastForward();
	    }
	    //numa topology changed
	    if ((which&0x2000) != 0) {
		// Gather Useful system Information
		gatherSystemInfo();
		// Bit 0x2000 refreshes system information before an open CPU graph receives the event.
		Debug.out.println("***** Numa topology change");
		if (m_cpuGraph != null)
		    m_cpuGraph.updateNow(which, eventData, flag);
	    }		
	} else {
	    ///If we had previously encountered a fast forward message,
	    ///display events as usual
	    if (m_no_events == true) {
		// The first event with which == 0 after a fast-forward marker returns the graph to normal
		// display.
		m_no_events = false;
		m_graph.stopFastForward();
	    }
	}
	//make sure the graph is updated, even if no flags are set
	m_graph.updateNow(eventData, 
			  (flag&ProgramModel.EVENT_M_PAUSING) != 0 );
    }


    /**
     * Called from updateNow for each delivered event, including the final one when it carries
     * data.
     */
    public void updateEventInfo(EventData eventData) {
	/* Set event info */
	Events.setText(Long.toString(eventData.m_eventNum));
	m_numEvents = eventData.m_eventNum;
	String time = Util.formatTime(eventData.m_time, 4);
	int oldLen = m_timeCounter.getText().length();
	m_timeCounter.setText(time);
	// The label is laid out again only when the text grows, for example from 7 to 8 characters;
	// shorter text keeps the old layout.
	if (time.length() > oldLen) {
	    m_timeCounter.invalidate();
	    m_timeCounter.validate();
	}

    }
    
    public String getApplicationTime() {
	return m_timeCounter.getText();
    }
    
    public void clearAlarmDialog() {
	m_alarmDialog = null;
    }

    public void updateSummaryView() {
	if (m_summary != null)
	    m_summary.update_Action(null);
    }

    public void clearSummaryView() {    
	m_summary = null;
    }
	
    /**
     * Returns to the empty state: clears load and fast-forward flags, restores the system-info
     * defaults and the static memory flag.
     */
    public void reset() {
	setState(STATE_NONE);
	m_graph.reset();
	m_firstLoadReplay = false;
	m_firstLoadRun = false;
	m_fastForwarding = false;
	m_no_events = false;
	setFastForwardEnabled(false);
	m_rads = -1;
	m_pagesize = 8192;
	m_memoryLayoutAvailable = false;
    }

    public Window getWindowComponent() {
	return this;
    }

    public long getNumEvents() {
	return m_numEvents;
    }

    /**
     * Sets the flag to false, so no missing-image dialogs appear until the next run, replay or
     * attach sets it again.
     */
    public void resetAskAboutImages() {
	m_askAboutImages = false;
    }

    /**
     * Terminates the current program only if it was actually started, not merely loaded. setState
     * runs before go() so the widgets already show the running state.
     */
    public void runProgram() {
	if (m_state == STATE_RUN_PROGRAM && !m_firstLoadRun)
	    terminateProgram();
	
	m_askAboutImages = true;
	m_userTerminated = false;
	m_firstLoadRun = false;
	m_firstLoadReplay = false;
	m_runType = STATE_RUN_PROGRAM;
	setState(STATE_RUN_PROGRAM);
	m_programModel.go();
    }

    /**
     * Terminates a running program before switching to replay; a paused program is not terminated
     * here.
     */
    public void replay() {
	if (m_state == STATE_RUN_PROGRAM)
	    terminateProgram();

	m_askAboutImages = true;
	m_userTerminated = false;
	m_firstLoadRun = false;
	m_firstLoadReplay = false;
	m_runType = STATE_REPLAYING;
	setState(STATE_REPLAYING);
	m_programModel.go();
    }

    /**
     * Moves paused states to their active state and leaves others unchanged. The summary view is
     * refreshed with empty arguments.
     */
    public void setStarted() {
	if (m_alarmDialog != null)
	    m_alarmDialog.shutdown();
	if (m_state == STATE_PAUSED_RUN)
	    setState(STATE_RUN_PROGRAM);
	else if (m_state == STATE_PAUSED_REPLAY)
	    setState(STATE_REPLAYING);
	if (m_summary != null) {
	    m_summary.updateNow(0,null,0);
	}
    }
    
    /**
     * Moves active states to their paused state; forwarding and other states are left alone.
     */
    public void setStopped() {
	if (m_state == STATE_RUN_PROGRAM)
	    setState(STATE_PAUSED_RUN);
	else if (m_state == STATE_REPLAYING)
	    setState(STATE_PAUSED_REPLAY);
	if (m_summary != null) {
	    m_summary.updateNow(0,null,0);
	}
    }
    
    /**
     * Changes only the buttons; m_state and the menus keep their values.
     */
    public void setInvalid() {
	pauseButton.setEnabled(false);
	playButton.setEnabled(true);
	ffButton.setEnabled(false);
	stopButton.setEnabled(false);
    }

    /**
     * Like runProgram, but it also resets the thread transitions view and terminates whenever the
     * state is running.
     */
    public void attachProgram() {
	if (m_state == STATE_RUN_PROGRAM)
	    terminateProgram();
	
	m_askAboutImages = true;
	m_userTerminated = false;
	m_firstLoadRun = false;
	m_firstLoadReplay = false;
	m_runType = STATE_RUN_PROGRAM;
	setState(STATE_RUN_PROGRAM);

	if (m_threadTransitionsGraph != null)
	    m_threadTransitionsGraph.reset();
	m_programModel.go();
    }
    
    /**
     * oldState is kept only so STATE_EOF can tell whether the program was terminated. Each branch
     * sets only the widgets it names; STATE_NONE, for example, leaves Run, Attach and Replay as
     * they were.
     */
    public void setState(int state) {
	int oldState = m_state;
	m_state = state;

	EventWindow currentEventWindow =
	    m_viewHandler.getCurrentEventWindow();

	if (m_state == STATE_NONE) {
	    State.setText("");
	    Events.setText("");
	    programNameLabel.setText("");
	    logfileNameLabel.setText("");
	    miTerminate.setEnabled(false);
	    miDebug.setEnabled(false);
	    pauseButton.setEnabled(false);
	    playButton.setEnabled(false);
	    ffButton.setEnabled(false);
	    stopButton.setEnabled(false);
	    if (currentEventWindow != null)
		currentEventWindow.setInvalid();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setInvalid();
	} else if (m_state == STATE_REPLAYING) {
	    State.setText("Playing");
	    logfileNameLabel.setText(m_programModel.getLogFile());
	    logFileLabel.setText(m_readLabel);
	    programNameLabel.setText(m_programModel.getProgramFile());
	    speedSlider.setEnabled(true);
	    fastLabel.setEnabled(true);
	    slowLabel.setEnabled(true);
	    pauseButton.setEnabled(true);
	    playButton.setEnabled(false);
	    stopButton.setEnabled(true);
	    ffButton.setEnabled(false);
	    miRun.setEnabled(false);
	    miAttach.setEnabled(false);
	    miTerminate.setEnabled(true);
	    miReplay.setEnabled(false);
	    miDebug.setEnabled(false);

	    if (currentEventWindow != null)
		currentEventWindow.setStarted();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setStarted();
	}
	else if (m_state == STATE_RUN_PROGRAM) {
	    State.setText("Running");
	    // The log file name is shown only while recording or paused; otherwise the previous text
	    // stays.
	    if ( m_logfile.getState() == LogFile.RECORDING 
                || m_logfile.getState() == LogFile.PAUSED )
                logfileNameLabel.setText(m_logfile.getFilename());
	    programNameLabel.setText(m_programModel.getProgramFile());
	    logFileLabel.setText(m_writeLabel);
	    speedSlider.setEnabled(true);
	    fastLabel.setEnabled(true);
	    slowLabel.setEnabled(true);
	    pauseButton.setEnabled(true);
	    playButton.setEnabled(false);
	    stopButton.setEnabled(true);
	    // The fast-forward button follows m_fastForwardEnabled, which is false until an image-name
	    // event arrives.
	    if (m_fastForwardEnabled)
		ffButton.setEnabled(true);
	    else
		ffButton.setEnabled(false);
	    miRun.setEnabled(false);
	    miAttach.setEnabled(false);
	    miReplay.setEnabled(false);
	    miTerminate.setEnabled(true);
	    miDebug.setEnabled(true);
	    if (currentEventWindow != null)
		currentEventWindow.setStarted();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setStarted();
	}
	else if (m_state == STATE_PAUSED_REPLAY) {
	    State.setText("Paused");
	    pauseButton.setEnabled(false);
	    playButton.setEnabled(true);
	    ffButton.setEnabled(false);
	    miRun.setEnabled(true);
	    miAttach.setEnabled(true);
	    miReplay.setEnabled(true);
	    miDebug.setEnabled(false);

	    // For a trace that is only loaded, there is nothing to stop, so Stop and Terminate stay
	    // off.
	    if (!m_firstLoadReplay) {
		miTerminate.setEnabled(true);
		stopButton.setEnabled(true);
	    } else {
		miTerminate.setEnabled(false);
		stopButton.setEnabled(false);
	    }
	    if (currentEventWindow != null)
		currentEventWindow.setStopped();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setStopped();
	    ResetFFState();
	}
	else if (m_state == STATE_PAUSED_RUN) {
	    State.setText("Paused");
	    pauseButton.setEnabled(false);
	    playButton.setEnabled(true);
	    ffButton.setEnabled(false);
	    miRun.setEnabled(true);
	    miAttach.setEnabled(true);
	    miReplay.setEnabled(true);

	    if (!m_firstLoadRun) {
		miDebug.setEnabled(true);
		miTerminate.setEnabled(true);
		stopButton.setEnabled(true);
	    } else {
		miDebug.setEnabled(false);
		miTerminate.setEnabled(false);
		stopButton.setEnabled(false);
	    }
	    if (currentEventWindow != null)
		currentEventWindow.setStopped();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setStopped();
	    ResetFFState();
	}
	else if (m_state == STATE_EOF) {
	    // An end event after terminateProgram keeps the "Terminated" text instead of showing
	    // "Completed".
	    if ( oldState != STATE_TERMINATED )
		State.setText("Completed");
	    else
		State.setText("Terminated");
	    pauseButton.setEnabled(false);
	    playButton.setEnabled(false);
	    ffButton.setEnabled(false);
	    stopButton.setEnabled(false);
	    miRun.setEnabled(true);
	    miAttach.setEnabled(true);
	    miTerminate.setEnabled(false);
	    miReplay.setEnabled(true);
	    miDebug.setEnabled(false);

	    // Reset those rules which were auto-suppressed
	    RuleSetupDialog.getInstance().resetSuppressedRules();

	    //event windows
	    if (currentEventWindow != null)
		currentEventWindow.setInvalid();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setInvalid();
	    ResetFFState();
	}
	else if (m_state == STATE_TERMINATED) {
	    State.setText("Terminated");

	    pauseButton.setEnabled(false);
	    ffButton.setEnabled(false);
	    stopButton.setEnabled(false);
	    playButton.setEnabled(true);
	    miRun.setEnabled(true);
	    miAttach.setEnabled(true);
	    miTerminate.setEnabled(false);
	    miReplay.setEnabled(true);
	    miDebug.setEnabled(false);

	    // Reset those rules which were auto-suppressed
	    RuleSetupDialog.getInstance().resetSuppressedRules();

	    if (currentEventWindow != null)
		currentEventWindow.setInvalid();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setInvalid();
	    ResetFFState();
	} else if (m_state == STATE_FORWARDING_RUN) {
	    State.setText("Forwarding");
	    pauseButton.setEnabled(false);
	    ffButton.setEnabled(false);
	    stopButton.setEnabled(true);
	    playButton.setEnabled(true);
	    miRun.setEnabled(false);
	    miAttach.setEnabled(false);
	    miTerminate.setEnabled(true);
	    miReplay.setEnabled(false);
	    miDebug.setEnabled(true);

	    if (currentEventWindow != null)
		currentEventWindow.setForwarding();
	    if (m_threadTransitionsGraph != null)
		m_threadTransitionsGraph.setForwarding();
	}
    }

    public static ControlPanel getInstance() {
        return m_instance;
    }

    /**
     * Requires an existing instance; positions the error frame on each call before returning it.
     */
    public static Frame getFrame() {
	autoPosition(m_instance.m_errorFrame);
	return m_instance.m_errorFrame;
    }

    /*
     * show - the bar menus stay disabled and a wait cursor is shown
     * until finishInit enables them again.
     */
    public void show() {
	fileMenu.setEnabled(false);
	View.setEnabled(false);
	setupMenu.setEnabled(false);
	helpMenu.setEnabled(false);
	super.show();

	// The wait cursor stays until finishInit restores the default.
	setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
	setLocationReference(this);
    }

    /**
     * The event argument is not read, which is why miExit_Action can pass null.
     */
    void ControlPanel_WindowClosing(java.awt.event.WindowEvent event) {
	
	// Set first so end events raised by the termination below are ignored by updateNow.
	m_isExiting = true;
	// save the all the defaults if we started up successfully.
	if (m_initComplete) {
	    Rectangle r = getBounds();
	    r.width = r.width - getInsets().left - getInsets().right;
	    r.height = r.height - getInsets().top - getInsets().bottom;
	    // The saved run type lets the next start preload the same trace or program.
	    m_globalState.set("RunType", m_runType);

	    String logFilename = m_logfile.getFilename();
	    if (logFilename != null)
		m_globalState.set("LogFile", logFilename);

	    // A running, paused or forwarding program is terminated before the settings are saved.
	    if (m_state == STATE_RUN_PROGRAM || 
		m_state == STATE_PAUSED_RUN ||
		m_state == STATE_FORWARDING_RUN ) {
		terminateProgram();
	    }
	    // Settings are saved before the rules, and both before the server connection is closed.
	    m_globalState.save();
	    // we also need to save our default rules.
	    RuleSetupDialog.getInstance().saveDefaultRuleFile();
	}

	VTHelp.getInstance().shutDown();
		
	// We will close the connection last because the preceeding
	// operations may depend on it!
	try {
	    // A failure to end the server connection is ignored so shutdown continues.
	    m_eventDB.VTServerExit();
	} catch (Exception e) {
	}

	if (DETAdapter.getInstance().getDETMode() ==
	    DETAdapter.DETMODE_ATTACHED) {
	    // In attached mode, unless the adapter stopped it, this polls vtServerExited up to 10
	    // times at 500 ms.
	    if (!DETAdapter.getInstance().getStoppedByDET()) {
		// Wait up to 5 seconds for the VTServer to exit.
		for (int i = 0; 
		     !DETAdapter.getInstance().vtServerExited() && i < 10;
		     i++) {
		    try { Thread.sleep(500); } catch (Exception e) { }
		}
	    } else {
		// Calls VTServerExit repeatedly; the loop ends only when a call throws.
		try {
		    while(true)
			m_eventDB.VTServerExit();
		} catch (Exception e2) { }
	    }
	    
	    // close ToolKit and Toolbus connections
	    DETAdapter.getInstance().closeToolkit();
	}
	
	// The window is hidden and disposed, then the VM exits with status 0.
	setVisible(false);
	dispose();
	System.exit(0);
    }

    /**
     * Returns the interval value, not the index: "0.1 sec" gives 100000, and with nothing checked
     * the "1 sec" row gives 1000000.
     */
    private int getGraphInterval()
    {
	int index = m_listener.getSelectedIndex();

	if (index == -1)
	    for (int i = 0; i < m_graphSpeeds.length; i++) {
		if (m_graphSpeeds[i][0].compareTo(m_defaultSpeed) ==0) {
		    index = i;
		    break;
		}
	    }

	return Integer.valueOf(m_graphSpeeds[index][1]).intValue();
    }
    
    /**
     * Applies the interval to the graph and sends it to the model together with the slider's
     * current speed.
     */
    public void updateGraphInterval()
    {
	int interval = getGraphInterval();

	m_graph.setInterval(interval);
	m_programModel.setSpeed(speedSlider.getValue(),interval);
    }

    /******************** EVENT HANDLING STUFF **********************/

    void miAbout_Action(ActionEvent event) {
	AboutDialog about = new AboutDialog(this, true);
	about.show();
    }

    void intro_Action(java.awt.event.ActionEvent event) {
	m_vtHelp.display(VTHelpDefs.HELP_CONTENTS);
    }

    void miBasicTasks_Action(ActionEvent event) {
	m_vtHelp.display(VTHelpDefs.HLP_Basic_Tasks);
    }

    void miGettingStarted_Action(ActionEvent event) {
	m_vtHelp.display(1L);
    }

    void miControlPanel_Action(ActionEvent event) {
	m_vtHelp.display(VTHelpDefs.HLP_Control_Panel);
    }

    void miGlossary_Action(ActionEvent event) {
	m_vtHelp.display(VTHelpDefs.HLP_Glossary);
    }

	void miTOTD_Action(ActionEvent event)
	{
	    m_TOTD.display();
	}

    /**
     * Asks for confirmation only while running or forwarding. A paused program exits without a
     * question, though closing still terminates it.
     */
    void miExit_Action(ActionEvent event) {
	if (m_state == STATE_RUN_PROGRAM || m_state == STATE_FORWARDING_RUN) {
	    YesNoDialog really = new YesNoDialog(this,
						 "Really Exit?",
						 null,
						 "Exiting will terminate your program. Exit anyway?",
						 null,
						 null,
						 null,
						 null,
						 VTHelpDefs.HLP_Stop_a_Running_Application);
	    really.setVisible(true);
	    boolean quit = really.getAnswer();
	    really.dispose();

	    if (!quit)
		return;
	}
	
	// Reuses the window-closing path, which saves settings, ends the connection and exits.
	ControlPanel_WindowClosing(null);
    }

    void miCleanup_Action(ActionEvent event) {
	if (m_cleanupDialog == null) {
			m_cleanupDialog = new CleanupDialog(this);
	}
		
	m_cleanupDialog.show();
    }

    /**
     * Returns at once while dialog id 0 is in use.
     */
    void miRun_Action(ActionEvent event) {

	if (m_useage.inUse(0))
	    return;
	m_useage.setInUse(0);
	// Cleared before show() so only a request made during this dialog opens the results window.
	m_showAtomResults = false;
	if (m_runDialog == null)
	    m_runDialog = new RunDialog(this);
		
	m_runDialog.show();
	if (m_showAtomResults)	/* user specified the Atom run/execute option */
	    showAtomResultsNow();

    }

    void miAttach_Action(ActionEvent event) {
        // The event counter is reset even when the attach dialog is already in use and the method
        // returns.
        m_numEvents = 0;

	if (m_useage.inUse(2))
	    return;
	m_useage.setInUse(2);

	if (m_attachDialog == null)
	    m_attachDialog = new AttachDialog(this);
	
	m_attachDialog.show();

    }

    void miReplay_Action(java.awt.event.ActionEvent event) {
	if (m_useage.inUse(1))
	    return;
	m_useage.setInUse(1);
	if (m_replayDialog == null)
	    m_replayDialog = new ReplayDialog(this);

	m_replayDialog.show();
    }

    boolean replayDialogIsVisible() {
	if (m_replayDialog != null) {
	    return m_replayDialog.isVisible();
	}
	return false;
    }

    void miRuleSetup_Action(ActionEvent event) {
	if (m_useage.inUse(4))
	    return;
	m_useage.setInUse(4);
	RuleSetupDialog.getInstance().show();
    }

    /**
     * Reuses the current event window if there is one, otherwise creates a new one.
     */
    void miEventWindow_Action(java.awt.event.ActionEvent event) {
	
	FrameView ew = m_viewHandler.getCurrentEventWindow();
	if (ew == null) {
		ew = new EventWindow(); 
	} 
	
	ew.setVisible(true);
    }

    /**
     * A loaded trace is started through ReplayDialog and a loaded program through RunDialog.
     * Anything else resumes the model, leaving fast forward first if it is active.
     */
    void playButton_actionPerformed(ActionEvent event) {
	if (m_firstLoadReplay) {
	    if (m_replayDialog == null)
		m_replayDialog = new ReplayDialog(this);
	    m_replayDialog.replayButton_Action(null, true);
	} else if (m_firstLoadRun) {
	    m_showAtomResults = false;
	    if (m_runDialog == null)
		m_runDialog = new RunDialog(this);
	    // The play button is disabled only when the dialog reports that the program started.
	    if (m_runDialog.runCurrentProgram()) {
		playButton.setEnabled(false); // just in case
		if (m_showAtomResults)	/* user specified the Atom run/execute option */
		    showAtomResultsNow();
	    }
	} else {
	    if (FastForwarding())
		StopFastForward();

	    m_programModel.go();
	}
	return;
    }

    void pauseButton_actionPerformed(ActionEvent event) {
	m_programModel.stop();
    }

    /**
     * Returns for ended or empty states, where there is nothing to stop.
     */
    void stopButton_actionPerformed(ActionEvent event) {
	if ( m_state == STATE_EOF
	     || m_state == STATE_TERMINATED
	     || m_state == STATE_NONE ) {
	    return; // nothing to stop
	}

	// Only program states ask for confirmation, and only while the GlobalState flag is off. A
	// replay is terminated without asking.
	if (m_state == STATE_RUN_PROGRAM || m_state == STATE_PAUSED_RUN
	    || m_state == STATE_FORWARDING_RUN) {
	    m_disableQueryTerminate =
		m_globalState.getboolean(DISABLE_QUERY_TERM);

	    if (!m_disableQueryTerminate) {
		YesNoDialog really = new YesNoDialog(this,
						     "Really Terminate?",
						     null,
						     "This will terminate your program.",
						     null,
						     null,
						     "OK",
						     "Cancel",
						     VTHelpDefs.HLP_Stop_a_Running_Application,
						     DISABLE_QUERY_TERM);
		really.setVisible(true);
		boolean clear = really.getAnswer();
		really.dispose();
		
		if (!clear)
		    return;
	    }
	}

	// Marking a user stop keeps the summary from opening when the final end event arrives.
	m_userTerminated = true;
	terminateProgram();
    }

    /**
     * Refuses until an image-name event has enabled fast forward, and reports "AppInitializing".
     */
    void ffButton_actionPerformed(ActionEvent event) {
	if (!m_fastForwardEnabled) {
	    MessageHandler.getInstance()
		.handleMessage(m_errorFrame, new Message(0, "AppInitializing"));
	    return;
	}
	
	m_disableQueryFF = m_globalState.getboolean(DISABLE_QUERY_FF);
	// No confirmation is asked when fast forward is already active or the user turned the question
	// off.
	if (!m_fastForwarding && !m_disableQueryFF) {
	    YesNoDialog really = new YesNoDialog(this,
						 "Really FastForward?",
						 null,
						 "Fast forwarding the application will stop events and event analysis.",
						 "Many rules will also be suppressed for the entire run.",
						 null,
						 "OK",
						 "Cancel",
						 VTHelpDefs.HLP_Fast_Forward_Use,
						 DISABLE_QUERY_FF);
	    really.setVisible(true);
	    boolean clear = really.getAnswer();
	    really.dispose();
	    
	    if (!clear)
		return;
	}

	StartFastForward();
    }

    /**
     * Tells the EventDB to start fast forward with event classes 0 and flag 0, then switches the
     * graph and the state.
     */
    private void StartFastForward()
    {
	EventDB eventDB = ProgramModel.getEventDB();

	int eventClasses = 0;
	int flag = 0;

	// Only suppress false alarms if user has not explicitly modified 
	// the FF rules.
	String ffRules = eventDB.ProcessGetEnv("VT_FF_RULES");
	// Nine rule templates are suppressed only when VT_FF_RULES is empty; any value in it leaves
	// the rules untouched.
	if (!(ffRules.equals(""))) {
	    // do nothing
	} else {
	    // Suppress the following because they are pure false
	    // alarms during FastForward.
	    RuleSetupDialog.getInstance().suppressTemplate(1);
	    RuleSetupDialog.getInstance().suppressTemplate(34);
	    RuleSetupDialog.getInstance().suppressTemplate(2);
	    RuleSetupDialog.getInstance().suppressTemplate(13);
	    RuleSetupDialog.getInstance().suppressTemplate(3);
	    RuleSetupDialog.getInstance().suppressTemplate(12);
	    RuleSetupDialog.getInstance().suppressTemplate(36);
	    RuleSetupDialog.getInstance().suppressTemplate(16);
	    RuleSetupDialog.getInstance().suppressTemplate(17);
	}

	// On AckFailException or any other VTException the fast-forward flag and the state stay as
	// they were.
	try {
	    eventDB.ProcessStartFastForward(eventClasses, flag);
	} catch ( AckFailException e) {
	    MessageHandler.getInstance()
		.handleMessage(this, new Message(0, "IncompleteFastForward"));
	    return;
	} catch (VTException e) {
	    MessageHandler.getInstance()
		.handleMessage(this, new Message(0, "ErrFastForward"), e);
	    return;
	}

	// These are set only after the EventDB has accepted the request.
	m_fastForwarding = true;
	m_graph.startFastForward();
	setState(STATE_FORWARDING_RUN);
    }

    /**
     * Restarts normal collection using the event classes from GlobalState. On failure it reports
     * "ErrRestartFF" and stays in forwarding.
     */
    private void StopFastForward() {
	int enableMask = m_globalState.GetEventClasses();
	// IsSynched is sent as 1 or 0.
	int flag = m_globalState.getboolean("IsSynched") ? 1 : 0;

	try {
	    EventDB eventDB = ProgramModel.getEventDB();
	    eventDB.ProcessStopFastForward(enableMask, flag);
	} catch (VTException e) {
	    MessageHandler.getInstance()
		.handleMessage(this, new Message(0, "ErrRestartFF"), e);
	    return;
	}

	m_fastForwarding = false;
	m_graph.stopFastForward();
	setState(STATE_RUN_PROGRAM);
    }
    
    /**
     * Clears only the local flags and the graph display; it sends nothing to the EventDB.
     */
    private void ResetFFState() {
	if (FastForwarding() ||
	    m_no_events) {
	    m_fastForwarding = false;
	    m_no_events = false;
	    m_graph.stopFastForward();
	}
    }

    /**
     * Keeps the flag and the button in step.
     */
    void setFastForwardEnabled(boolean b) {
	m_fastForwardEnabled = b;
	ffButton.setEnabled(m_fastForwardEnabled);
    } 
		    
    public boolean FastForwarding() {return m_fastForwarding;}

    /**
     * Sends the new speed together with the current graph interval value.
     */
    void speedSlider_actionPerformed(ActionEvent event) {
	int rate = speedSlider.getValue();
	m_programModel.setSpeed(rate,getGraphInterval());
    }


    /**
     * Returns at once while dialog id 3 is in use.
     */
    void miOptions_Action(ActionEvent event) {

	if (m_useage.inUse(3))
	    return;

	m_useage.setInUse(3);
	
	// The options dialog is a singleton that is created on first use.
	if (OptionsDialog.getInstance() == null)
	    new OptionsDialog(this);

	OptionsDialog.getInstance().show();
    }

    void miSourceDir_Action(ActionEvent event) {
        SourceDirList.getInstance().showDialog(this);
    }

    void objectBrowser_Action(java.awt.event.ActionEvent event){

	// Created on first use and reused afterwards.
	if (m_browser == null)
	    m_browser = new ObjectBrowser("Object Browser");
		
	m_browser.setVisible(true);
    }


    /******************** END EVENT STUFF ************************/
    public void shutdown() {

    }

    public boolean isPinned() {
	return false;
    }

    /**
     * Each call opens a new Monitor window with argument 0.
     */
    void Monitor_Action(java.awt.event.ActionEvent event){
	Monitor mon;
	mon = new Monitor(0);
	mon.setVisible(true);
    }

	// point the dialog at the directory and file of the given path
	public static void initFileBrowser(FileDialog f, String name) {
	    // For an existing file, the dialog gets its parent directory and file name: "/tmp/a.log"
	    // gives "/tmp" and "a.log". Any other name is used whole as the directory with an empty
	    // file.
	    String file = "";
	    String dir = name;
	    File df = new File(name);
	    if (df.isFile()) {
		dir = df.getParent();
		
		file = df.getName();
	    }
	    f.setDirectory(dir);
	    f.setFile(file);
	}

	/**
	 * Created on first use; clearSummaryView drops it so the next call builds a new one.
	 */
	public void Summary_Action(java.awt.event.ActionEvent event) {
	    if (m_summary == null)
		m_summary = new SummaryView(this);
	    m_summary.setVisible(true);
	}

	public void ThreadTransitionsGraph_Action(java.awt.event.ActionEvent e) {
	    if (m_threadTransitionsGraph == null)
		m_threadTransitionsGraph = new ThreadStateGraph(this);
	    m_threadTransitionsGraph.setVisible(true);
	}

	/**
	 * Nulling the field makes the next menu call build a new thread transitions view.
	 */
	public void resetThreadStateGraph() {
	    m_threadTransitionsGraph = null;
	}

	/**
	 * Does nothing until a memory-change event has arrived. This method and showMemoryLayoutObject
	 * differ only in the flag passed to updateSelectedPage.
	 */
	public void showMemoryLayout(long selected) {
	    if (!ControlPanel.isMemoryLayoutAvailable()) {
		return;
	    }

	    if (m_memoryLayoutGraph == null)
		m_memoryLayoutGraph = new MemoryLayout(this);
	    m_memoryLayoutGraph.setVisible(true);
	    // A selection of 0 opens the view without selecting anything.
	    if (selected != 0)
		m_memoryLayoutGraph.updateSelectedPage(selected, true);
	}

	public void showMemoryLayoutObject(long selected) {
	    if (!ControlPanel.isMemoryLayoutAvailable()) {
		return;
	    }

	    if (m_memoryLayoutGraph == null)
		m_memoryLayoutGraph = new MemoryLayout(this);
	    m_memoryLayoutGraph.setVisible(true);
	    if (selected != 0)
		m_memoryLayoutGraph.updateSelectedPage(selected, false);
	}

	public void resetMemoryLayout() {    
	    m_memoryLayoutGraph = null;
	}

	/**
	 * If the CPU graph constructor throws a VTException, the field stays null and nothing is
	 * shown.
	 */
	public void CPU_Action(java.awt.event.ActionEvent e)
	{
	    try {
		if (m_cpuGraph == null)
		    m_cpuGraph = new CpuGraph(this);
		m_cpuGraph.setVisible(true);
	    } catch (VTException vte) {
		return;
	    }
	}
	
	public void resetCpuGraphLayout() {    
	    m_cpuGraph = null;
	}

	void terminate_Action(java.awt.event.ActionEvent event) {
	    m_userTerminated = true;
	    terminateProgram();
	}

	/**
	 * A ProcessException is reported, but the state is still set to terminated and the alarm shut
	 * down.
	 */
	public void terminateProgram() {
		try {
			m_programModel.terminateProgram();
		}catch(ProcessException e) {
			MessageHandler.getInstance()
				.handleMessage(this, new Message(0, "ProcessCommError"), e);
		}
		// An open alarm is shut down before the state changes.
		if (m_alarmDialog != null)
			m_alarmDialog.shutdown();
		 setState(STATE_TERMINATED);
	}

	/**
	 * A nonzero m_systemFlags shows the "DebugSetUid" message first, but the debugger is still
	 * started.
	 */
	void debugMenu_Action(java.awt.event.ActionEvent event) {
		if (m_systemFlags != 0)
		    MessageHandler.getInstance()
			.handleMessage(this, new Message(1, 
							 "DebugSetUid"));

		Point p = getLocation();
		// The debugger window is placed 100 pixels right of and below the control panel.
		m_eventDB.ProcessSetWindow(p.x + 100,
					   p.y + 100);
		boolean connected = false;
		boolean wait = true;
		// The first attempt waits. A VTException shows a question dialog: answer 0 gives up, any
		// other answer retries without waiting. Any call that does not throw returns, whatever its
		// result.
		while (! connected) {
			try {
		            connected = m_eventDB.ProcessDisplayDebug(0x01 | m_globalState.getint("DebugGUIFlag"), wait);
		    		return;
			} catch(ProcessException e) {
		    	MessageHandler.getInstance()
		    		.handleMessage(this, new Message(0, "DebugFailed"), e);
		    		return;
			} catch (VTException vte) {
				QuestionDialog q;

		    	String title = "Waiting for Debugger to Start";

				String msg[] = new String [5];
				msg[0] = new String("Debugger is not connected yet.");
				msg[1] = new String("The debugger is taking longer than expected to ");
				msg[2] = new String("connect to your program. You may continue analysis ");
				msg[3] = new String("with Visual Threads or wait for the debugger ");
				msg[4] = new String("to connect to your program.");

				String answer[] = new String[2];
				answer[0] = "Contiue";
				answer[1] = "Wait";

				String caption = null;
				q = new QuestionDialog(this,
									   title,
									   caption,
									   msg,
									   answer,
									   1,
									   VTHelpDefs.HLP_Error_DebuggerFailed);
				q.setVisible(true);

				// Answer index 1 is also passed as the dialog's default choice.
				int ans = q.getAnswer();
	    			
				if (ans == 0)
					return;
				wait = false;
			}
   		}
	}

	/**
	 * Reads system values from SummaryGet(32, 0): active CPUs at index 12, flags at 13, count at
	 * 15 and page size at 17. On VTException the previous values stay.
	 */
	private void gatherSystemInfo()
        {
	  long [] resultSet = null;

	  try {
	      resultSet =
		  m_eventDB.SummaryGet(32,
				       0);
	  } catch (VTException vte) {
	      return;
	  }
	  
	  /* active CPUs */
	  m_graph.setActiveCPUs((int)resultSet[12]);
	  /* system flags */
	  m_systemFlags = resultSet[13];
	  /* RADs */
	  m_rads = (int)resultSet[15];
	  /* page size */
	  m_pagesize = (int)resultSet[17];
	}

	/**
	 * Returns -1 until gatherSystemInfo has run.
	 */
	public int getNumberOfRADs() {
	    return m_rads;
	}

	public int getPagesize() {
	    return m_pagesize;
	}

	/**
	 * Stores the run parameters and sets m_showAtomResults. The run or play handler checks the
	 * flag after the dialog returns and then calls showAtomResultsNow.
	 */
	void showAtomResultsLater(String image, String argv[], String envp[],
				  String atomCommand) {
	    m_showAtomResults = true;
	    m_atomCommand = atomCommand;
	    m_image = image;
	    m_argv = argv;
	    m_envp = envp;
	}

	/**
	 * The results dialog runs on its own thread, which is started before the dialog is shown.
	 */
	private void showAtomResultsNow() {
		InstResultsDialog instRes =
		    new InstResultsDialog(this, true, m_image, m_argv, m_envp, m_atomCommand);
		    
		Thread instThread = new Thread(instRes, "AtomInst Results");
		instRes.setThread(instThread);
		instThread.start();
		instRes.show();
	}

    /**
     * A new statistics dialog is built on each call.
     */
    void statMenu_Action(java.awt.event.ActionEvent event) {
	StatDialog sd;
	sd = new StatDialog(this, true);
	sd.show();
    }

    /**
     * Built on first use and reused, so later calls return the same dialog object.
     */
    public VTUnixDirectoryDialog getLogFileDialog() {
	if (m_logOpenFileDialog == null) {
	    m_logOpenFileDialog = 
		new VTUnixDirectoryDialog("Trace File", this, true,
				VTUnixDirectoryDialog.FILES_AND_DIRS);
	}
	return m_logOpenFileDialog;
    }

    public VTUnixDirectoryDialog getProgramFileDialog() {
	if (m_programFileDialog == null) {
	    m_programFileDialog = 
		new VTUnixDirectoryDialog("Program to run", this, true,
				VTUnixDirectoryDialog.FILES_AND_DIRS);
	}
	return m_programFileDialog;
    }

    /**
     * With BasicUtils.isVMS() true, the check is a case-insensitive substring match on three
     * launcher names. Otherwise it is a case-sensitive suffix match.
     */
    public static final boolean isJavaProgram(String r)
    {
	if (BasicUtils.isVMS()) {
	    r = r.toUpperCase();
	    if (r.indexOf("JAVA.EXE") != -1
		|| r.indexOf("JAVA_G.EXE") != -1
                || r.indexOf("JAVA$JRE.EXE") != -1) 
		return true;
	    else
		return false;
	} else {
	    // "/usr/bin/java" and "/opt/jre" match, while "/usr/bin/javac" does not.
	    if (r.endsWith("java")
		|| r.endsWith("java_g")
		|| r.endsWith("java-taso")
		|| r.endsWith("java-taso_g")
		|| r.endsWith("jre")
		|| r.endsWith("jre_g"))
		return true;
	    else
		return false;
	}
    }

    public final RunningGraph getRunningGraph() {
        return m_graph;
    }
}
