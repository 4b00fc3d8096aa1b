import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.BrokenConnectException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.ProcessException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jclass.bwt.JCLabel;

/**
 * The InstResultsDialog lets the user see the output from Atom.
 */
public class InstResultsDialog extends Dialog implements Runnable {

    String m_image;
    String[] m_argv;
    String[] m_envp;
    String m_command;
    /**
     * This flag is written on the AWT thread in addNotify and polled by the text thread in run(),
     * so it is volatile.
     */
    volatile boolean m_peerCreated;
    Thread m_textThread;
    Thread m_timerThread;
    EventDB m_eventDB;
    
    /**
     * SymWindow handles window events
     */
    static class SymWindow extends WindowAdapter {
	private InstResultsDialog dialog;
	
	public void windowClosing(WindowEvent event) {
	    
	    Object object = event.getSource();
	    if (object == dialog)
		dialog.InstResultsDialog_WindowClosing(event);
	}

	SymWindow(InstResultsDialog adaptee) {
	    dialog = adaptee;
	}	
    }

    /**
     * SymAction handles Action events
     */
    class SymAction implements ActionListener {
	public void actionPerformed(ActionEvent event) {
	    Object object = event.getSource();

	    if (object == dismissButton)
		dismissButton_Action(event);
	    else if (object == runButton)
		runButton_Action(event);
	    else if (object == stopButton)
		stopButton_Action(event);
	    else if (object == helpButton)
		helpButton_Action(event);
	}
    }

    /**
     * While true, closing the window asks for confirmation instead of hiding the dialog.
     */
    boolean m_duringInst = true;
    TextArea textArea;
    Panel timePanel;
    Label dynTimeLabel;
    Checkbox runCheckbox;
    Panel buttonPanel;
    Button stopButton;
    Button runButton;
    Button dismissButton;
    Button helpButton;
    Image image1;
    Image image2;
    JCLabel imagePanel;
    
    /**
     * this constructor initializes a new Instrument Results Dialog box
     * @param parent parent window
     * @param modal a boolean value
     * @param image image name
     * @param args instrumentation arguments 
     * @param envp environment variables
     * @param command the command string used for instrumentation
     */
    public InstResultsDialog(Frame parent, boolean modal, String image, String args[], String envp[], String command) {
	super(parent, modal);

	m_image = image;
	m_argv = args;
	m_envp = envp;
	m_command = command;
	m_peerCreated = false;

	m_eventDB = ProgramModel.getEventDB();

	// specify the layout
	setLayout(new GridBagLayout());
	
	// dialog is not visible
	setVisible(false);

	// The fixed sizes and bounds are starting values. GridBagLayout recomputes the component
	// positions when the dialog is laid out.
	setSize(getInsets().left + getInsets().right + 609, getInsets().top + getInsets().bottom + 420);
	textArea = new TextArea();
	textArea.setBounds(getInsets().left + 5, getInsets().top + 5, 599, 339);
	GridBagConstraints constraints;
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.weightx = 1.0;
	constraints.weighty = 1.0;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new Insets(5,5,0,5);
	((GridBagLayout)getLayout()).setConstraints(textArea, constraints);
 	add(textArea);
	
	// Time Panel
	timePanel = new Panel();
	timePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 30, 5));
	timePanel.setBounds(getInsets().left + 10, getInsets().top + 344, 599, 33);
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 1;
	constraints.anchor = GridBagConstraints.WEST;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new Insets(0,10,0,0);
	((GridBagLayout)getLayout()).setConstraints(timePanel, constraints);
 	add(timePanel);

	
	image1 = Util.getImage(Util.ATOM);
	image2 = Util.getImage(Util.NAV_UP);
	imagePanel = new JCLabel();
	timePanel.add(imagePanel);
	imagePanel.setLabel(image1);
	
	// time UI  
	dynTimeLabel = new Label("00:00:00");
	dynTimeLabel.setBounds(30, 5, 62, 23);
	timePanel.add(dynTimeLabel);

	runCheckbox = new Checkbox("Run the program as soon as instrumentation is complete.");
	runCheckbox.setBounds(122, 5, 347, 23);
	timePanel.add(runCheckbox);

	// Button Panel
	buttonPanel = new Panel();
	// Four equal columns with a 12-pixel gap, one per button. The setBounds values below are
	// overridden by this layout.
	buttonPanel.setLayout(new GridLayout(1, 4, 12, 0));
	buttonPanel.setBounds(getInsets().left + 10, getInsets().top + 387, 589, 23);
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 3;
	constraints.fill = GridBagConstraints.BOTH;
	constraints.insets = new Insets(10,10,10,10);
	((GridBagLayout)getLayout()).setConstraints(buttonPanel, constraints);
 	add(buttonPanel);
	
	stopButton = new Button();
	stopButton.setActionCommand("button");
	stopButton.setLabel("Stop Instrumentation");
	stopButton.setBounds(0, 0, 589, 23);
	buttonPanel.add(stopButton);

	runButton = new Button();
	runButton.setActionCommand("button");
	runButton.setLabel("Run Program");
	runButton.setBounds(151, 0, 287, 23);
	buttonPanel.add(runButton);
	// Run and Dismiss start disabled and are enabled only once instrumentation ends or is stopped.
	runButton.setEnabled(false);

	dismissButton = new Button();
	dismissButton.setActionCommand("button");
	dismissButton.setLabel("Dismiss");
	dismissButton.setBounds(302, 0, 186, 23);
	buttonPanel.add(dismissButton);
	dismissButton.setEnabled(false);

	helpButton = new Button();
	helpButton.setActionCommand("button");
	helpButton.setLabel("Help");
	helpButton.setBounds(453, 0, 136, 23);
	buttonPanel.add(helpButton);

	setTitle("Atom Instrumentation Results");
	
	AtomTimer timer = new AtomTimer(dynTimeLabel, imagePanel);
	// The clock thread is created here but only started in run(), so it starts counting when the
	// output reading begins.
	m_timerThread = new Thread(timer, "Atom Inst Clock");
	
	textArea.setBackground(ColorDatabase.getInstance().getTextBackground());
	textArea.setForeground(ColorDatabase.getInstance().getTextForeground());
	
	addWindowListener(new SymWindow(this));

	SymAction lSymAction = new SymAction();
	dismissButton.addActionListener(lSymAction);
	helpButton.addActionListener(lSymAction);
	runButton.addActionListener(lSymAction);
	stopButton.addActionListener(lSymAction);
    }

    public void show() {
	FrameView.autoPosition(this);
	super.show();
    }

    public void addNotify() {
	super.addNotify();
	// Marks the native peer as existing. run() waits on this before touching the text area.
	m_peerCreated = true;
    }
    
    /** 
     * InstResultsDialog_WindowClosing asks for confirmation while instrumenting,
     * otherwise hides the dialog
     */
    void InstResultsDialog_WindowClosing(WindowEvent event) {
	if (m_duringInst) {
	    ConfirmInstDismissDialog dialog = new ConfirmInstDismissDialog((Frame)(getParent()), true, this);
	    dialog.show();
	}
	else 
	    dismissButton_Action(null);
    }

    /** stores the instrumentation text thread
     * @param thread a Thread
     */
    public void setThread(Thread thread) {
	m_textThread = thread;
    }

    /** 
     * displays the instrumentation text
     */
    public void run() {
	// textSize tracks the length of the text-area contents without asking the widget, and is used
	// for caret placement. err stays 1 only if every step succeeds, and that decides whether the
	// program may be run.
	int textSize = 0;
	int err = 1;
	int maxRange = 30000;
	int minRange = 1000;

	// start the timer thread
	m_timerThread.start();
	
	// make sure that the peer is created before calling methods
	// on native layer
	try {
	    // Polls every 10 ms until addNotify has run. An interrupt ends the wait early.
	    while (m_peerCreated == false)
		Thread.sleep(10);
	} catch (InterruptedException e){
	}

	textArea.setEditable(false);

	// before reading the output, flush the text area
	textArea.setText("");
	
	String blurb =  "Program: " + m_image + "\nCommand: " + m_command + "\n\n" + "Start of instrumentation\n\n";
	// The loop ends when the output call returns an empty string. The first pass shows the header
	// text.
	while (blurb.length() != 0) {

	    // flush blurb
	    textArea.append(blurb);
	    textSize += blurb.length();

	    // has our text buffer exceeded the maximum?
	    if(textSize > maxRange) {
		// how much are we trimming? 
		int delCount = maxRange - minRange;
		textArea.replaceRange("", 0, delCount);
		textSize -= delCount;

		// append warning notice
		blurb = "The beginning of the instrumentation output for\n\n\t" 
		    + m_image + "\n\nwas deleted.\n\n";
		// The notice goes at the top and is counted in textSize so the caret stays at the end.
		textArea.insert(blurb, 0);
		textSize += blurb.length();
	    }
	    
	    // set the caret at the end for good UI
	    textArea.setCaretPosition(textSize);
	    try {
		blurb = m_eventDB.ProcessGetInstrumentOutput();
	    } catch (BadValueException e) { // highly unlikely.
		MessageHandler.getInstance().handleMessage(this, new Message(0, 
									     "InternalError", 
									     "InstResultsDialog.run()", 
									     "Attempt to get instrumentation output before instrumentation is started."), e);

		err = 0;
		blurb = "";
		break;
	    } catch (ProcessException e) {
		MessageHandler.getInstance().handleMessage(this, new Message(0, 
									     "ProcessCommError"), e);
		// Unlike the other two failures this case has no break. The empty blurb ends the loop on
		// the next test.
		err = 0;
		blurb = "";
	    } catch (IOException e) {
		// A read error is shown inline in the output rather than in a message box.
		blurb = "\nError reading instrumentation output.\n";
		err = 0;
		textArea.append(blurb);
		textSize += blurb.length();
		textArea.setCaretPosition(textSize);
		break;
	    }
	}
	
	// Runs even after a read failure, so the finish state is always checked and the final line is
	// always written.
	try {
	    // test to see if instrumentation really finished
	    m_eventDB.ProcessInstrumentFinish();
	    
	    blurb = "\nInstrumentation completed for " + m_image + "\n";
	    // The beep is only reached when the finish call does not throw.
	    Toolkit.getDefaultToolkit().beep();
	} catch (BadValueException e) { // highly unlikely
	    MessageHandler.getInstance().handleMessage(this, new Message(0, 
									 "InternalError", 
									 "InstResultsDialog.run()", 
									 "Attempt to finish instrumentation before it is started."), e);

	    err = 0;
	    blurb = "";
	} catch (ProcessException e) {
	    MessageHandler.getInstance().handleMessage(this, new Message(0, 
									 "ProcessCommError"), e);
	    err = 0;
	    blurb = "";
	} catch (BrokenConnectException e) {
	    blurb = "\n" + e.getMessage() + "\nInstrumentation not successfully completed for " + m_image + "\n";
	    err = 0;
	}
	    
	// flush the buffer and disable the stop button
	textArea.append(blurb);
	textSize += blurb.length();
	textArea.setCaretPosition(textSize);
	// The buttons change to the finished state in every case, whether it succeeded or failed.
	m_duringInst = false;
	stopButton.setEnabled(false);
	runCheckbox.setEnabled(false);
	dismissButton.setEnabled(true);
	// The program is only offered or started when no error was recorded in reading or finishing.
	if (err != 0) {
	    if (runCheckbox.getState()) {
		// run the program
		try {
		    // The run request is handed to the AWT thread because it touches the dialog and other
		    // UI from the text thread. Any exception from the hand-off is ignored.
		    AWTThreadProxy.runOnAWTThread(new AWTRunnable () {
			public void run() { runButton_Action(null); }
			});
		} catch (Exception e) {} // ignored
	    } else {
		// enable the runButton and prompt the user
		runButton.setEnabled(true);
		textArea.append("\n\nPress Run Program to continue...");
	    }
	}
	// stop the timer and text threads and show the image
	m_timerThread.stop();
	m_textThread.stop();
	imagePanel.setVisible(true);
    }
    
    ///////////////////////////////////////////////////////////////////////
    // Button callbacks
    ///////////////////////////////////////////////////////////////////////
    /** 
     * dismissButton just hides the window
     */
    void dismissButton_Action(ActionEvent event) {
	setVisible(false);
    }

    /** 
     * helpButton_Action raises help
     */
    void helpButton_Action(ActionEvent event) {
	VTHelp.getInstance().display(568L);
    }

    /** 
     * runButton shuts the window and runs the program through the ProgramModel
     */
    void runButton_Action(ActionEvent event) {
	try {
	    // Whether the run succeeds or fails, the finally block hides the dialog. A failure is
	    // reported through MessageHandler first.
	    ProgramModel.getInstance().runProgram(this, m_image, m_argv, m_envp);
	    // notify the control panel
	    ControlPanel.getInstance().runProgram();
	} catch (VTException vte) {
	    MessageHandler.getInstance().handleMessage(this, new Message(0, "CannotRun", m_image), vte);
	} finally {
	    // hide the dialog
	    dismissButton_Action(null);
	}
    }

    /** stopButton_Action button makes a call to tell Atom to stop instrumentation
     */
    void stopButton_Action (ActionEvent event) {
	// The UI is put into the finished state before the interrupt request. The output loop in run()
	// then ends when the output is exhausted and writes the final status line.
	m_duringInst = false;
	stopButton.setEnabled(false);
	runCheckbox.setEnabled(false);
	dismissButton.setEnabled(true); 

	try {
	    // tell Atom to end instrumentation
	    m_eventDB.ProcessInstrumentInterrupt();
	} catch (BadValueException e) { // highly unlikely. 
	    MessageHandler.getInstance().handleMessage(this, new Message(0, 
									 "InternalError", 
									 "InstResultsDialog.stopButton_Action()", 
									 "Attempt to finish instrumentation before it is started."), e);
	}
    }
}
