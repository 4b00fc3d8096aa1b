/*
 * Builds the Run Program dialog: program, arguments and working-directory fields with history, a
 * fold-out environment variable table, and the analysis choices (standard or detailed functional
 * analysis, performance, NUMA, synchronisation). show() loads defaults from the global state and
 * the rule setup and takes a snapshot, so Cancel or closing the window restores it. Run, Enter in
 * any field and runCurrentProgram all go through runButton_Action. That method checks the
 * directory and program, splits the arguments keeping quoted groups whole, and saves the choices
 * to the global state. It then sets up the event database, validates rules, and either hands off
 * to an instrumentation dialog or starts the program directly. Two flags, m_actionStarted and
 * m_hideRunBox, block events during a run and decide whether the dialog closes afterwards.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.StringTokenizer;

import jclass.bwt.JCActionEvent;
import jclass.bwt.JCActionListener;
import jclass.bwt.JCButton;
import jclass.bwt.JCCheckbox;
import jclass.bwt.JCCheckboxGroup;
import jclass.util.JCString;

public  class RunDialog extends AbstractRunDialog 
{
    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built
     * dialog, or null if none has been built yet.
     */
    static RunDialog m_instance;
    
    // Dialog state when shown, restored on cancel
    String pmProgInit;
    String progInit;
    String argsInit;
    String wdInit;
    boolean synchInit;
    boolean performanceInit;
    boolean standardInit;
 
    /**
     * Separator placed between the working directory and a relative program name in setProgram;
     * computed once when the class loads.
     */
    public static String FILESEP;
    static {
	// A remote run always uses "/" whatever the local platform's separator is; on VMS the
	// separator is then replaced by an empty string, so the two parts are joined with nothing
	// between them.
	if (ProgramModel.getInstance().runningRemotely() ) {
	    FILESEP = "/";
	 } else {
	     FILESEP = File.separator;
	 }
	if(BasicUtils.isVMS())
	   FILESEP = "";
    }
    /**
     * True while the environment panel is folded out; flipped by envDownButtonAction.
     */
    boolean m_envDisplayed = false;
    /**
     * Starts true, so runButton_Action refuses to run until show() or runCurrentProgram clears it.
     * A run sets it true up front and puts it back to false on every failure path, so the dialog
     * stays open; the finally block in runButton_Action hides the dialog when it is still true.
     */
    boolean m_hideRunBox = true;
    /**
     * While true, SymAction drops every button and Enter event, so a second run or cancel cannot
     * start mid-action. Set by a run and by cancel; cleared by show() and at the end of a run.
     */
    boolean m_actionStarted = false;
    /**
     * Instrumentation command for the current run; reset to empty at the start of each run and
     * filled only when the event database says instrumentation is needed.
     */
    String m_atomCommand;
    
    EventDB m_eventDB;
    boolean m_numa = false;

    protected Image m_downArrow = Util.getImage(Util.FOLDOUT_DOWN, this);
    protected Image m_upArrow = Util.getImage(Util.FOLDOUT_UP, this);
    private GlobalState m_globalState = GlobalState.getInstance();
    private Frame m_parent;	// Parent frame, for the options dialog

    VTBorderPanel programPanel;
    VTBorderPanel analysisPanel;
    Label programLabel;
    VTComboBox programComboBox;
    Button programDotsButton;
    Label argsLabel;
    VTComboBox argsComboBox;
    Label wdLabel;
    VTComboBox wdComboBox;
    Button wdDotsButton;
    JCButton envDownButton;
    JCButton envUpButton;
    Label functionalLabel;
    JCCheckboxGroup functionalRadioGroup;
    JCCheckbox standardCheckbox;
    JCCheckbox detailedCheckbox;
    JCCheckbox performanceCheckbox;
    JCCheckbox numaCheckbox;
    JCCheckbox synchCheckbox;
    ButtonPanel buttonPanel;
    Button runButton;
    Button cancelButton;
    Button helpButton;
    EnvVarPanel envPanel;
    
    /*==========================================================================
     * =====================Constructor =========================================
     * ================= =====================================================*/
    public RunDialog(Frame parent)
    {
	super(parent);
	m_parent = parent;      
	m_instance = this;
	m_eventDB = ProgramModel.getEventDB();
	// The NUMA checkbox is shown and NUMA options are sent only when the event database reports
	// two or more of these; with fewer, m_numa stays false.
	if (m_eventDB.ProcessGetNUMARads() >=2)
	   m_numa = true;
	
	// This one GridBagLayout object is installed on the dialog and, below, on the program and
	// analysis panels as well; constraints are stored per component, so each add is preceded by
	// setConstraints for that component.
	GridBagLayout g = new GridBagLayout();
	setLayout(g);
	
	/*---------------------------------------------------------------------------
	 * ------------------------------------
	 * Creating Program panel
	 * --------------------------------------------------------------------------
	 * ----*/
	programPanel = new VTBorderPanel("Program to analyze");
	programPanel.setLayout(g);	
	
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 1.0;
	// Main grid weights: program panel 0.7, analysis 0.2, expert panel 0.1, buttons 0, so most
	// extra height goes to the program panel.
	c.weighty = .7;
	c.anchor = GridBagConstraints.NORTH;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(2,0,0,0);
	g = (GridBagLayout)getLayout();
	g.setConstraints(programPanel,c);
	add(programPanel);
	
	/*---------------------------------------------------------------------------
	 * --------- 
	 * Inside Program panel
	 * ----------------------------------------------------------------------
	 * --------------*/
	 // vms has more spacing inside program panel 
	 double progWeight=.05, argsWeight=.05, envButtonWeight=.05, 
	 envPanelWeight=.8;
	 // On VMS the environment controls are hidden, so their rows get no weight and the spare
	 // height goes to the program and arguments rows (0.34 and 0.33).
	 if(BasicUtils.isVMS()){
	    progWeight=.34; argsWeight=.33; 
	      envButtonWeight=0.0; envPanelWeight=0.0;
	 }
	 programLabel = new Label("Program");
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(3,10,0,0);
	 c.weighty = progWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(programLabel,c);
	 programPanel.add(programLabel);   
	 
	 programComboBox = new VTComboBox();
	 c = new GridBagConstraints();
	 c.gridx = 1;
	 c.gridy = 0;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.insets = new Insets(3,0,0,0);
	 c.weighty = progWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(programComboBox,c);
	 programPanel.add(programComboBox); 
	 
	 programDotsButton = new Button();
	 programDotsButton.setLabel("...");
	 c = new GridBagConstraints();
	 c.gridx = 3;
	 c.gridy = 0;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(3,10,0,10);
	 c.weighty = progWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(programDotsButton,c);
	 programPanel.add(programDotsButton);   

	 argsLabel = new Label("Arguments");
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 1;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(3,10,0,0);
	 c.weighty = argsWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(argsLabel,c);
	 programPanel.add(argsLabel);   
	 
	 argsComboBox = new VTComboBox();
	 c = new GridBagConstraints();
	 c.gridx = 1;
	 c.gridy = 1;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.insets = new Insets(3,0,0,0);
	 c.weighty = argsWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(argsComboBox,c);
	 programPanel.add(argsComboBox); 
	 
	 
	 wdLabel = new Label("Directory");
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 2;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(3,10,0,0);
	 c.weighty = argsWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(wdLabel,c);
	 programPanel.add(wdLabel);   
	 
	 wdComboBox = new VTComboBox();
	 c = new GridBagConstraints();
	 c.gridx = 1;
	 c.gridy = 2;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.HORIZONTAL;
	 c.insets = new Insets(3,0,0,0);
	 c.weighty = argsWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(wdComboBox,c);
	 programPanel.add(wdComboBox); 
	 
	 wdDotsButton = new Button();
	 wdDotsButton.setLabel("...");
	 
	 c = new GridBagConstraints();
	 c.gridx = 3;
	 c.gridy = 2;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(3,10,0,10);
	 c.weighty = argsWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(wdDotsButton,c); 
	 programPanel.add(wdDotsButton);   
	 
	 
	 // Rows 0 to 2 hold label, combo box and (for program and directory) a "..." browse button in
	 // column 3; row 3 holds the fold-out toggle spanning two columns.
	 envDownButton = new JCButton("Environment Variables", m_downArrow, 0);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 3;
	 c.gridwidth = 2;
	 c.anchor = GridBagConstraints.WEST;
	 // put space above the environment button
	 c.insets = new Insets(7,10,0,0);
	 c.weighty = envButtonWeight;
	 g = (GridBagLayout)programPanel.getLayout();
	 g.setConstraints(envDownButton,c);
	 programPanel.add(envDownButton);
	 if(BasicUtils.isVMS())
	   envDownButton.setVisible(false);
	 // The up button reuses the same constraints as the down button, so both sit in one cell;
	 // exactly one of the pair is made visible at a time by envDownButtonAction.
	 envUpButton = new JCButton("Environment Variables", m_upArrow, 0);
	 g.setConstraints(envUpButton,c);
	 programPanel.add(envUpButton);
	 envUpButton.setVisible(false);
	 // Row 4 spans all four columns and gets most of the panel's weight, but stays hidden until
	 // the user folds it out.
	 envPanel = new EnvVarPanel();
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 4;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.BOTH;
	 c.weightx = 1.0;
	 c.gridwidth = 4;
	 c.weighty = envPanelWeight;
	 c.insets = new Insets(0,10,0,10);
	 g = (GridBagLayout) programPanel.getLayout();
	 g.setConstraints(envPanel, c);
	 envPanel.setVisible(false);
	 programPanel.add(envPanel);   
	 // Loads the saved variables once here; show() reloads them each time the dialog opens.
	 envPanel.readProperties();
	 
	 /*---------------------------------------------------------------------------
	  * -------------------------------------- 
	  * Creating analysis panel
	  * --------------------------------------------------------------------------
	  * -----*/
	 analysisPanel = new VTBorderPanel("Analysis");
	 // g still refers to the shared layout object, so the analysis panel uses the same
	 // GridBagLayout as well.
	 analysisPanel.setLayout(g);	
	 
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 2;
	 c.weighty = .2;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.BOTH;
	 c.insets = new Insets(5,0,0,0);
	 g = (GridBagLayout)getLayout();
	 g.setConstraints(analysisPanel,c);
	 add(analysisPanel);
	    
	 /*---------------------------------------------------------------------------
	  * -------- 
	  * Inside Analysis panel
	  * ----------------------------------------------------------------------
	  * -------------*/
	 // vms runs do not need functional analysis checkbox
	 int analysisRows = 2;
	 // Counts visible rows: 2 always (performance and sync), 3 more off VMS (label, standard,
	 // detailed), 1 more when NUMA applies off VMS, giving 2, 5 or 6.
	 if( !BasicUtils.isVMS())
	    analysisRows+=3;
	 if(m_numa && !BasicUtils.isVMS())
	    ++analysisRows;
	 // Integer division truncates before scaling: 5 rows gives 1000/5 = 200, then 0.2; 6 rows
	 // gives 166, then 0.166; 2 rows gives 500, then 0.5.
	 double addWeight = 1000/analysisRows;
	 addWeight /= 1000.0;
	 // confine all additional weight to synch box when resizing contraints
	 double synchCheckboxWeight = addWeight+(1.0-(addWeight*(analysisRows)));
	 functionalLabel = new Label("Functional analysis");
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 0;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,10,0,0);
	 c.weighty = addWeight;
	 // On VMS the label and both radio checkboxes are still created but never added, so they stay
	 // out of the layout; show() and the run path still read and set their states.
	 if( !BasicUtils.isVMS()){
	    g = (GridBagLayout)analysisPanel.getLayout();
	    g.setConstraints(functionalLabel,c);
	    analysisPanel.add(functionalLabel);   
	 }
	 // Standard and detailed share one group, so selecting one clears the other; standard starts
	 // selected (state 1).
	 functionalRadioGroup = new JCCheckboxGroup();
	 standardCheckbox = new JCCheckbox("Standard (recommended first step)", 1, 
	  functionalRadioGroup);
	 standardCheckbox.setIndicator(2);
	 
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 1;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,30,0,0);
	 c.weighty = addWeight;
	 if( !BasicUtils.isVMS()){
	    g = (GridBagLayout)analysisPanel.getLayout();
	    g.setConstraints(standardCheckbox,c);
	    analysisPanel.add(standardCheckbox);   
	 }
	 // The label mixes text with an inline image, which is why a JCString is built instead of a
	 // plain string.
	 JCString detailString = new JCString("Detailed (");
	 detailString.add(Util.getImage(Util.ATOM));
	 detailString.add(" requires instrumentation)");
  
	 detailedCheckbox = new JCCheckbox(detailString, 0, 
	  functionalRadioGroup);
	 detailedCheckbox.setIndicator(2);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 2;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,30,0,0);
	 c.weighty = addWeight;
	 if( !BasicUtils.isVMS()){
	    g = (GridBagLayout)analysisPanel.getLayout();
	    g.setConstraints(detailedCheckbox,c);
	    analysisPanel.add(detailedCheckbox);   
	 }
	 
	 // Performance analysis is added on every platform, unlike the functional-analysis rows.
	 performanceCheckbox = new JCCheckbox("Performance analysis");
	 performanceCheckbox.setIndicator(1);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 3;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,10,0,0);
	 c.weighty = addWeight;
	 g = (GridBagLayout)analysisPanel.getLayout();
	 g.setConstraints(performanceCheckbox,c);
	 analysisPanel.add(performanceCheckbox);   
	 
	 JCString numaString = new JCString("NUMA data locality analysis (");
	 numaString.add(Util.getImage(Util.ATOM));
	 numaString.add(" requires instrumentation)");
	 numaCheckbox = new JCCheckbox(numaString);
	 numaCheckbox.setIndicator(1);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 4;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,10,0,0);
	 c.weighty = addWeight;
	 g = (GridBagLayout)analysisPanel.getLayout();
	 g.setConstraints(numaCheckbox,c);
	 analysisPanel.add(numaCheckbox);   
	 // The NUMA checkbox always occupies row 4 but is hidden unless NUMA applies and the platform
	 // is not VMS; its state is only read when m_numa is true.
	 if(!m_numa || BasicUtils.isVMS())
	    numaCheckbox.setVisible(false);
	 // Row 5 takes synchCheckboxWeight, so resizing grows the space under the last option rather
	 // than spreading the other rows.
	 synchCheckbox = new JCCheckbox("Synchronize analysis with program, to enable alarm debugging");
	 synchCheckbox.setIndicator(1);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 5;
	 c.weightx = 1.0;
	 c.anchor = GridBagConstraints.WEST;
	 c.fill = GridBagConstraints.NONE;
	 c.insets = new Insets(0,10,0,0);
	 c.weighty = synchCheckboxWeight;
	 g = (GridBagLayout)analysisPanel.getLayout();
	 g.setConstraints(synchCheckbox,c);
	 analysisPanel.add(synchCheckbox);   
	 /*---------------------------------------------------------------------------
	  * ---- Creating expert buttons panel rows 3 in main grid -----
	  * ---------------------------------------------------------------------------
	  * ------*/
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 3;
	 c.weighty = .1;
	 c.anchor = GridBagConstraints.NORTH;
	 c.fill = GridBagConstraints.BOTH;
	 c.insets = new Insets(5,0,0,0);
	 g = (GridBagLayout)getLayout();
	 // expertPanel is placed in main row 3 between the analysis panel and the buttons; it is not
	 // created in this class.
	 g.setConstraints(expertPanel,c);
	 add(expertPanel);
	 /*---------------------------  Run and Cancel Buttons------------*/ 
	 runButton = new Button("Run");
	 cancelButton = new Button("   Cancel    ");
	 helpButton = new Button("Help");
	 buttonPanel = new ButtonPanel(50, runButton, cancelButton, helpButton);
	 c = new GridBagConstraints();
	 c.gridx = 0;
	 c.gridy = 4;
	 c.gridwidth = 4;
	 c.weighty = 0.0;
	 c.insets = new Insets(0,10,0,10);
	 g = (GridBagLayout)getLayout();
	 g.setConstraints(buttonPanel,c);
	 add(buttonPanel); 
	 // The title names the remote host whenever the program model reports one.
	 String remoteHost = ProgramModel.getInstance().getRemoteHost();
	 if (remoteHost!= null) {
	     setTitle("Run Program  -- Remote Host: "+remoteHost);
	 } else {
	     setTitle("Run Program");
	 }
	 
	 addWindowListener(new SymWindow(this));
	 
	 // A single SymAction handles all buttons and combo boxes; Enter in any of the three combo
	 // boxes runs the program just like the Run button.
	 SymAction lSymAction = new SymAction();
	 cancelButton.addActionListener(lSymAction);
	 programDotsButton.addActionListener(lSymAction);
	 wdDotsButton.addActionListener(lSymAction);
	 runButton.addActionListener(lSymAction);
	 programComboBox.addActionListener(lSymAction);
	 argsComboBox.addActionListener(lSymAction);
	 wdComboBox.addActionListener(lSymAction);
	 addComponentListener(new SymComponent(this));
	 envDownButtonAction envB = new envDownButtonAction();
	 envDownButton.addActionListener(envB);
	 envUpButton.addActionListener(envB);
	 helpButton.addActionListener(new
	 ActionListener(){public void
	 actionPerformed(ActionEvent e){VTHelp.getInstance().display(500L);}});
	 // combo boxes keep their history in the global state
	 programComboBox.setPropertyMgr("RunFile", m_globalState);
	 argsComboBox.setPropertyMgr("RunArgs", m_globalState);   
	
	 wdComboBox.setPropertyMgr("RunWD", m_globalState);
		
	 // When the adapter is attached, the fields are prefilled from it; otherwise they come from
	 // the saved global values, and the directory falls back to the event database's working
	 // directory only when the saved value is null, not when it is empty.
	 if(m_DETAdapter.getDETMode() == DETAdapter.DETMODE_ATTACHED){
	   String runFile = m_DETAdapter.getExecutable();
	   programComboBox.setText(runFile);
	   String args = m_DETAdapter.getArgs();
	   argsComboBox.setText(args);
	   String wd = m_DETAdapter.getWorkingDir();
	   wdComboBox.setText(wd);
	 }
	 else {
	   programComboBox.setText( m_globalState.getString ("RunFile"));
	   argsComboBox.setText (m_globalState.getString ("RunArgs") );
	   wdComboBox.setText (m_globalState.getString ("RunWD") );
	   if(wdComboBox.getText() == null)
	       wdComboBox.setText(m_eventDB.getWorkingDirectory() );
	 }
	 // pack() then resizes the dialog to its components' preferred sizes.
	 setSize(500,300);
	 pack();
    }
    public static RunDialog getInstance(){
	return m_instance;
    }
    /**
     * Shows a wait cursor on the parent while the native peers are created, then restores the
     * default cursor.
     */
    public void addNotify(){
	getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	super.addNotify();
	getParent().setCursor(Cursor.getDefaultCursor());
    }
    /**
     * Each showing clears both run flags, reloads sync and performance from the global state, and
     * sets detailed or standard from the rule dialog's data-protection default, before the
     * snapshot is taken.
     */
    public void show()
    {	 
	FrameView.autoPosition(this);
	m_hideRunBox=false;
	m_actionStarted=false;
	synchCheckbox.setState(m_globalState.getboolean("IsSynched")?1:0);
	performanceCheckbox.setState(m_globalState.getboolean("ProfileEnabled")?1:0);
	boolean udrDefault = RuleSetupDialog.getInstance().dataProtectRunDefault();
	detailedCheckbox.setState(udrDefault?1:0);
	standardCheckbox.setState(udrDefault?0:1);
        programComboBox.setSelected ();
        envPanel.initializeTable();
        envPanel.readProperties();
 	// Taken after the defaults are loaded and before the dialog appears, so Cancel returns to
 	// exactly the values shown on opening.
 	rememberInitialState();
	super.show();	// Show this dialog
    }

    /**
     * Closing the window behaves exactly like pressing Cancel.
     */
    void RunDialog_WindowClosing(WindowEvent event)
    {
	CancelButton_Action(null);
    }

    /**
     * Forwards window closing to the dialog, ignoring events from any other source.
     */
    static class SymWindow extends WindowAdapter
    {
	private RunDialog dialog;

	SymWindow(RunDialog dialog){
	    this.dialog = dialog;
	}

	public void windowClosing(WindowEvent event){
	    if (event.getSource() == dialog)
		dialog.RunDialog_WindowClosing(event);
	}
    }

    /**
     * Forwards componentShown so the program field gets focus each time the dialog appears.
     */
    static class SymComponent extends ComponentAdapter
    {
	private RunDialog dialog;

	SymComponent(RunDialog dialog){
	    this.dialog = dialog;
	}

	public void componentShown(ComponentEvent event){
	    if (event.getSource() == dialog)
		dialog.RunDialog_ComponentShown(event);
	}
    }
  
    /**
     * Dispatches by event source; nothing is dispatched while a run or cancel is in progress.
     */
    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event){
	    if (m_actionStarted)
	      return;
	    Object object = event.getSource();
	    if(object == cancelButton)
		CancelButton_Action(event);
	    else if(object == programDotsButton)
		programDotsButton_Action(event);
	    else if(object == wdDotsButton)
		wdDotsButton_Action(event);
	    else if(object == runButton)
		runButton_Action(event);
	    else if(object == programComboBox)
		EnterHit(event);
	    else if(object == argsComboBox)
		EnterHit(event);
	    else if(object == wdComboBox)
		EnterHit(event);
	}
    }
    
    /**
     * Saves the sync choice, then checks the working directory by setting it on the event
     * database; on a missing or protected directory it shows a message and returns before RunWD is
     * saved or the options dialog opens.
     */
    void optionsButton_Action(ActionEvent e)
    {	
	m_globalState.set("IsSynched",synchCheckbox.getState()==1);
	// An empty directory field means the event database's current working directory is used.
	String workingDir = new String(wdComboBox.getText().trim());
	if (workingDir.length() == 0)	// No cd directory? Use current.
	  workingDir = m_eventDB.getWorkingDirectory();	
	// Make sure the directory exists and is accessible
        try {
	    m_eventDB.ProcessSetWorkingDir(workingDir);
        } catch(com.dec.vt.lib.FileNotFoundException exception) {
           MessageHandler.getInstance().handleMessage( this,
                     new Message(0, "UnknownWD", workingDir), exception);
	   return;
	} catch (com.dec.vt.lib.SecurityException exception) {
	   MessageHandler.getInstance().handleMessage( this,
                new Message(0, "ProtectedDir", workingDir), exception);
	   return;
	}
	m_globalState.set("RunWD",workingDir);
	// The options dialog can change IsSynched, so the checkbox is refreshed from the global state
	// afterwards.
	m_cp.miOptions_Action(e);
	// update local option checks changed during dialog setup
	synchCheckbox.setState(m_globalState.getboolean("IsSynched")?1:0);
    }
  
    /**
     * Pushes the detailed/standard choice into the rule setup and caches that state before the
     * rule dialog opens, then reads the rule back, because the dialog may turn the unguarded data
     * rule on or off.
     */
    void ruleButton_Action(ActionEvent e) {
	boolean udrOn = detailedCheckbox.getState()==1;
	// enable udr rule
	RuleSetupDialog.getInstance().enableUnguardedDataRule(udrOn);
	// remember the current data protection state
	RuleSetupDialog.getInstance().cacheDataProtectionState();
	// rule dialog processes old rules, potentially changes udr state
	super.ruleButton_Action(e);
	udrOn = RuleSetupDialog.getInstance().unguardedDataIsOn();
	detailedCheckbox.setState(udrOn?1:0);
	standardCheckbox.setState(udrOn?0:1);
    }
  
   /**
    * Marks an action as started so later events are ignored until show() clears the flag, then
    * restores the snapshot and hides the dialog.
    */
   void CancelButton_Action(ActionEvent e)
   {
      m_actionStarted=true;
      // not in use by command line if we back out
      Useage.getInstance().clearInUse(0);
      resetInitialState();
      m_eventDB.OutputFileClose();
      setVisible(false);
   }
  
   /**
    * Records the field texts and checkbox states as they are when the dialog opens;
    * resetInitialState puts them back.
    */
   protected void rememberInitialState()
   {
      super.rememberInitialState();
      pmProgInit = m_pm.getProgramFile();
      progInit = programComboBox.getText();
      argsInit = argsComboBox.getText();
      wdInit = wdComboBox.getText();
      synchInit = (synchCheckbox.getState()==1);
      performanceInit = performanceCheckbox.getState()==1;
      standardInit = standardCheckbox.getState()==1;
   }
  
  
   /**
    * The base class receives the current program text before the fields are overwritten, so this
    * call must stay first. RunWD is restored too, because optionsButton_Action may have saved a
    * new directory while the dialog was open.
    */
   protected void resetInitialState()
   {
      super.resetInitialState(programComboBox.getText());

      programComboBox.setText(progInit);
      argsComboBox.setText(argsInit);
      wdComboBox.setText(wdInit);
      m_globalState.set("RunWD",wdInit);
      synchCheckbox.setState(synchInit?1:0);
      performanceCheckbox.setState(performanceInit?1:0);
      standardCheckbox.setState(standardInit?1:0);
   }
  
  
  
   /**
    * Opens the shared program chooser limited to executables, starting from the program text or,
    * if that is blank, the directory text. A chosen file fills the program field, and the
    * chooser's directory fills the working directory only when that field is empty.
    */
   void programDotsButton_Action(ActionEvent e)
   {
     VTUnixDirectoryDialog programFileDialog = m_cp.getProgramFileDialog();
     programFileDialog.setOnlyExecutables(true);
     FrameView.autoPosition(programFileDialog, this);
     String currentSelection = new String(programComboBox.getText().trim());
     if(currentSelection.length() == 0)
        currentSelection = new String(wdComboBox.getText().trim());

     String selectedProgram = programFileDialog.displayDialog("Program to Run", currentSelection, "*");
     if(selectedProgram != null) {
        programComboBox.setText(selectedProgram);
        if (wdComboBox.getText().length() == 0)
             wdComboBox.setText(programFileDialog.getDirectory());
     }
   }
  
  
   /**
    * Created on first use and reused afterwards, so the directory chooser keeps its state between
    * openings.
    */
   private VTUnixDirectoryDialog m_filechooser;
  
   void wdDotsButton_Action(ActionEvent e)
   {
     if(m_filechooser==null) m_filechooser = 
	 new VTUnixDirectoryDialog("Directory", Util.getParentFrame(this), true, VTUnixDirectoryDialog.DIRS_ONLY);

     // Only a non-null result replaces the directory field's text.
     String selectedDir = m_filechooser.displayDialog(wdComboBox.getText(), "*");
     if(selectedDir!=null)
        wdComboBox.setText(selectedDir);
   }
   /** Runs the current program with default settings, without user interaction. */
   boolean runCurrentProgram() {
     // Reset defaults and run with current rules - no GUI interactions
     synchCheckbox.setState(m_globalState.getboolean("IsSynched")?1:0);
    // Resets sync and the detailed/standard choice to their defaults, as show() does, without
    // showing the dialog. Clearing m_hideRunBox lets the guard in runButton_Action pass even
    // though the dialog is not visible.
    boolean udrDefault = RuleSetupDialog.getInstance().dataProtectRunDefault();
    detailedCheckbox.setState(udrDefault?1:0);
    standardCheckbox.setState(udrDefault?0:1);
    m_hideRunBox=false;
    return runButton_Action(null);
}

   /** Handles the Run button, Enter in a combo box, or a direct call. */
   boolean runButton_Action(ActionEvent e)
   {
      // Unsaved environment edits that fail to commit stop the run here, before either flag is
      // touched.
      if (!envPanel.commitEdits()) //leave rundialog if user not committing
         return false;

      // Refuses a second run while one is under way or before the dialog has been prepared by
      // show() or runCurrentProgram.
      if(m_hideRunBox) return false;
      m_hideRunBox=true;
      m_actionStarted=true;
      m_atomCommand = "";
      boolean done = true;

      String workingDir = new String(wdComboBox.getText().trim());
      wdComboBox.saveState();
      if(workingDir.length() == 0)	// No cd directory? Use current.
         workingDir = m_eventDB.getWorkingDirectory();	
      // Make sure the directory exists and is accessible
      try {
         // Setting the working directory doubles as a check that it exists and is accessible; on
         // failure both flags are reset so the dialog stays usable.
         m_eventDB.ProcessSetWorkingDir(workingDir);
      } catch (com.dec.vt.lib.FileNotFoundException exception) {
	  MessageHandler.getInstance().handleMessage( this,
                new Message(0, "UnknownWD", workingDir), exception);
	  m_actionStarted=false;
	  m_hideRunBox=false;
	  return false;
      } catch (com.dec.vt.lib.SecurityException exception) {
	  MessageHandler.getInstance().handleMessage( this,
                new Message(0, "ProtectedDir", workingDir), exception);
	  m_actionStarted=false;
	  m_hideRunBox=false;
	  return false;
      }

      String program;
      // setProgram returns null after reporting an invalid program, and the run is abandoned with
      // the dialog left open.
      program = setProgram();	// Check that program specified is valid
      if (program == null){              // Return on invalid user selection
         m_actionStarted=false;
         m_hideRunBox=false;
         return false;
      }
      // successful program set
      programComboBox.saveState();
      // Whitespace tokens are regrouped so a quoted phrase becomes one argument with its quotes
      // kept. For example, a "b  c" d gives a, "b c", d; runs of spaces inside quotes collapse to
      // one space.
      final int PLAIN=0;
      final int SINGLE_QUOTE=1;
      final int DOUBLE_QUOTE=2;
      final int SINGLE_Q = '\'';
      final int DOUBLE_Q = '"';
      int quoteState=PLAIN;

      // Get args typed by user
      String args = new String(argsComboBox.getText());
      argsComboBox.saveState();
      // Convert arguments to array:
      StringTokenizer p = new StringTokenizer(args);
      // One slot more than the raw token count; merging quoted tokens leaves unused trailing
      // entries null.
      String argv[] = new String[p.countTokens()+1];

      String quotedArg=null; 
      int i=0;
      // build up quoted lines as single argument
      while (p.hasMoreTokens()) {
         String tok = p.nextToken();
         if (quoteState==PLAIN) {
            // StringTokenizer never returns an empty token, so charAt(0) is safe. A token that
            // both starts and ends with the quote, such as "x", opens and closes in the same pass
            // and is stored whole.
            if (tok.charAt(0)==DOUBLE_Q) {
               quoteState=DOUBLE_QUOTE;
               quotedArg="";
            } else if (tok.charAt(0)==SINGLE_Q) {
               quoteState=SINGLE_QUOTE;
               quotedArg="";
            }
         }
         if (quoteState==PLAIN){
            argv[i++] = tok;
         }
         // in quoted state - scan for trailing terminator.
         // if so, save last token and update name
         // else add token and preserve blank space from parser
         else if (quoteState==DOUBLE_QUOTE) {
            // The closing token is appended without a trailing space; earlier tokens of the group
            // each got one space.
            if (tok.charAt(tok.length()-1)==DOUBLE_Q) {
               quoteState=PLAIN;
               argv[i++]=quotedArg.concat(tok); 
               quotedArg="";
            } else
               quotedArg=quotedArg+tok+" ";
         } else if (quoteState==SINGLE_QUOTE) {
            if (tok.charAt(tok.length()-1)==SINGLE_Q) {
               quoteState=PLAIN;
               argv[i++]=quotedArg.concat(tok); 
               quotedArg="";
            } else
               quotedArg=quotedArg+tok+" ";
         }
      }
      // A quote left open still passes what it gathered as one argument.
      if (quoteState!=PLAIN)
         argv[i++]=quotedArg.trim();

      Useage.getInstance().clearInUse(0);	// Always clear old in use state
	
      // new program requires to kill any pinned views 
      if(!m_globalState.getString("RunFile").equals(program))
          ViewHandler.getInstance().shutdownPinned();
      // Save selections to global data so they will default next time
      m_globalState.set("RunFile", program);
      // Saved values become the defaults for the next showing and restore the combo boxes' text.
      m_globalState.set("RunArgs", args);
      m_globalState.set("RunWD", workingDir);
      // write out dialog values for env var panel
      envPanel.writeProperties();

      // Enable profiling if requested
      if (performanceCheckbox.getState() == 1) {
	  // If profiling cannot be enabled, a message is shown and ProfileEnabled is stored as false,
	  // but the run carries on.
	  m_globalState.set("ProfileEnabled", true);
	  try {
	      ProgramModel.getEventDB().ProfileEnable("All",0xffff);
	  } catch(BadValueException  exn) {
	      MessageHandler.getInstance().handleMessage( this,
		 new Message(0), exn);
	      m_globalState.set("ProfileEnabled",false);
	  }
      } else
	  m_globalState.set("ProfileEnabled",false);
      // allow gui and cmd line to enable user data protection
      RuleSetupDialog.getInstance().enableUnguardedDataRule( detailedCheckbox.getState() == 1);
      // note current rule number setting as start config
      RuleSetupDialog.getInstance().cacheDataProtectionState();

      // Places the program's window 100 pixels right of and below the main window's location.
      Point loc = m_cp.getLocation();
      m_eventDB.ProcessSetWindow(loc.x+100, loc.y+100);
    
		
      // Get env vars typed by user
      int nbEnvVars = this.envPanel.getCount();
      // add three slots for java vars
      String[] envArray = new String[nbEnvVars+3];  
      // User variables come first, in table order; the last three slots are always filled below.
      for(int ii = 0; ii < nbEnvVars; ii++)
         envArray[ii] = envPanel.getVarAt(ii);
      // Pass X resource dir, Java home and class path to the program
      String resDir = System.getProperty("XAPPLRESDIR");
      // A missing system property becomes an empty value, so each entry is still written, for
      // example "JAVA_HOME=".
      if (resDir == null)
	  resDir = "";
      String javaHome = System.getProperty("JAVA_HOME");
      if (javaHome == null)
	  javaHome = "";
      String classPathArg = System.getProperty("CLIENT_CLASSPATH");
      if (classPathArg == null)
	  classPathArg = "";
      envArray[nbEnvVars]="XAPPLRESDIR="+resDir;
      envArray[nbEnvVars+1]="JAVA_HOME="+javaHome;
      envArray[nbEnvVars+2]="CLASSPATH="+classPathArg;

 
      // Set synch option only if user wants it
      try{ 
	 // Synchronised events are enabled with 0xffff or disabled with 0; on failure a message is
	 // shown and the run continues without updating IsSynched.
	 m_eventDB.ProcessEnableSynchEvents(synchCheckbox.getState()==1?0xffff:0);
         m_globalState.set("IsSynched", synchCheckbox.getState()==1);
      }catch(VTException e2){
         MessageHandler.getInstance().handleMessage( this,
                    new Message(0, "NoOptions"), e2);
         m_actionStarted=false;
      }	
      int warnings =0; 
      // Any non-zero count asks before running: 1 gives "One rule fails...", 3 gives "3 rules
      // fail...". Only the "Run Now" answer (index 0) continues; anything else abandons the run
      // with the dialog left open.
      warnings = RuleSetupDialog.getInstance().validateRulesByTable();
      if (warnings != 0) {  // ask before running with invalid rules
         String msg = (warnings== 1) ? "One rule fails validation against this program:" :
		warnings + " rules fail validation against this program:" ;
         if(Util.showQuestionDialog(this, "Invalid Rules", Util.getImage(Util.TEMPLATE_FLAGGED_BIG),
              new String[]{msg,
                         program, "Edit rules before running if you want to see violations."},
              new String[]{"Run Now","Cancel"}, 
              0, //default to run Now
              99L) != 0){
            m_actionStarted=false;
            m_hideRunBox=false;
            return false;
         }
      }

      // Created on demand because loggingOptions is called on the instance right after.
      if(OptionsDialog.getInstance()==null)
         new OptionsDialog(m_parent);
      // enable logging
      OptionsDialog.getInstance().loggingOptions(true);
      if(RuleSetupDialog.getInstance().needLogFile()){
         // Make sure the log file is named and open
	  LogFile lf = LogFile.getInstance();
	  LogDialog ld = LogDialog.getInstance();
         // Only when the log file is neither recording nor paused is the user prompted, and the
         // prompt repeats until it returns a non-zero value.
         if(lf.getState()!=LogFile.RECORDING && lf.getState()!=LogFile.PAUSED) {
            // prompt until a log file is opened
            while(ld.getFilenameAndOpen()==0)
	       ld.invalidate();
         }
      }// done getting name
      // The NUMA option value sent is 2, or 3 when the NUMA checkbox is ticked.
      if (m_numa)
      {
          int options = 2;
          if(numaCheckbox.getState()== 1)
              options |= 1;
          m_eventDB.ProcessSetNUMAOptions(options);
      }

      try{
         // When instrumentation is needed, the previous command is reused if the program is
         // already instrumented, else the default command is used. The instrumentation dialog then
         // receives all the run settings gathered above.
         if(m_eventDB.ProcessNeedsInstrumentation())       {
             boolean alreadyInstrumented;
             if (m_eventDB.ProcessAlreadyInstrumented()) {
		 // reuse the previous instrumentation command
		 m_atomCommand = m_eventDB.ProcessGetPreviousInstrumentation();
		 alreadyInstrumented = true;
             } else {
   		 m_atomCommand = m_eventDB.ProcessGetDefaultInstrumentation();
                 alreadyInstrumented = false;
             }
             // instrumentation dialog gets the command, program and run settings
             AtomInstDialog d = new AtomInstDialog((Frame)getParent(), this,
                 true, alreadyInstrumented, m_atomCommand, program, workingDir,
                argv, envArray);
             // The instrumentation dialog's result decides whether this dialog is hidden in the
             // finally block.
             m_hideRunBox = d.displayDialog();
            }
         else {// run directly without instrumentation
            // Wait cursors are set here and always cleared in the finally block, even if starting
            // the program throws.
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR)); 
            ViewHandler.getInstance().setWaitCursor(true);
            m_pm.runProgram(this, program, argv, envArray);
            m_cp.runProgram();
            }
      } catch(VTException e2){
            MessageHandler.getInstance().handleMessage( this,
                       new Message(0, "CannotRun", program), e2);
            // A failed start keeps the dialog open and makes the method return false.
            m_hideRunBox=false;
            done = false;
      }
      finally
      {	// Restore main window to original cursor
         setCursor(Cursor.getDefaultCursor());
         ViewHandler.getInstance().setWaitCursor(false);
         if(m_hideRunBox)
            setVisible(false);
      }
      // Cleared on every path that reaches the end, so SymAction accepts events again.
      m_actionStarted=false;
      return done;
   }

   void EnterHit(ActionEvent e)
   {
      runButton_Action(e);
   }
    
   void RunDialog_ComponentShown(ComponentEvent event)
   {
      programComboBox.requestFocus();
   }
   /**
    * Trims the program text, passes an empty name straight to the base class, and otherwise
    * translates the path first. A translation failure reports the unknown program and returns
    * null. A relative result not starting with ~ is prefixed with the working directory when one
    * is typed: "/home/u" and "a.out" give "/home/u/a.out" with "/" as FILESEP.
    */
   public String setProgram()
   {
      String program = new String(programComboBox.getText().trim());
      // If program specification is a slash or ~/, then keep it, else
      // prepend it with the working directory

      if (program.length() == 0)
	  return super.setProgram(program);
      try {
	  program = m_eventDB.TranslatePath(program, true);
      } catch (FileNotFoundException e) {
	  MessageHandler.getInstance().handleMessage( this,
                  new Message(0, "UnknownProg", program), e);
	  return null;
      }
      File tempFile = new File(program);
      if(!tempFile.isAbsolute() && tempFile.toString().charAt(0)!='~') {
	  String wd = new String(wdComboBox.getText().trim());
	  if(wd.length()> 0) {
	      program = wd+FILESEP+program;
	  }
      }
      return super.setProgram(program);
  }


    /**
     * Toggles the environment panel. Opening grows the height by the panel's layout height and
     * packs twice around the panel's own layout. Closing first requires valid edits and undoes the
     * toggle if they fail.
     */
    public  class envDownButtonAction implements JCActionListener{
	public void actionPerformed(JCActionEvent e){
           m_envDisplayed=!m_envDisplayed;
	   if (m_envDisplayed) {
	       envPanel.setVisible(true);
	       envUpButton.setVisible(true);
	       envDownButton.setVisible(false);
	       setSize (new Dimension(getSize().width,
				      getSize().height+envPanel.getLayoutHeight() ));
	       programPanel.invalidate ();
	       envPanel.invalidate ();
	       pack();
	       envPanel.doLayout( );
	       envPanel.invalidate ();
	       programPanel.invalidate ();
	       pack();
	   } else { 
	         //only close panel for valid input 
              if (!envPanel.commitEdits()) {
                 m_envDisplayed=!m_envDisplayed;
                 return;
              }
	      envPanel.setVisible(false);
	       envUpButton.setVisible(false);
	       envDownButton.setVisible(true);
	       programPanel.validate ();
	       // The width from before pack is reapplied, with the packed height, so the dialog keeps
	       // its width while its height shrinks back.
	       int newWidth = getSize().width;
	       pack();
	       //don't let height creep up
	       setSize (new Dimension(newWidth, getSize().height ));
	   }
	}
    } 

}
