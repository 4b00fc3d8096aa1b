/*
 * Shows a dialog where the user picks a trace file and plays it back, with an optional
 * performance-analysis switch and the expert panel inherited from AbstractRunDialog. Play, or an
 * action event from the file combo box, runs replayButton_Action. It opens the file once as an
 * image only so the rules can be validated against it, asks before playing if any rules fail, and
 * then opens it fully through openLogFile. Last, it records the file under "ReplayFile" in
 * GlobalState and calls m_cp.replay(). show() snapshots the entered values so Cancel or closing
 * the window can restore them, and m_actionStarted blocks further button events once an action is
 * under way.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.IOException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;

public class ReplayDialog
	extends AbstractRunDialog
{
	/**
	 * Warning dialog for a trace that does not cover a whole run; openLogFile disposes any earlier
	 * one and builds a new one each time.
	 */
	private YesNoDialog m_yesNo;

	/**
	 * Sends the window-closing event of the dialog it was built with to that dialog's cancel path.
	 */
	class SymWindow extends java.awt.event.WindowAdapter
	{
		private ReplayDialog dialog;
		
		SymWindow(ReplayDialog dialog)
		{
			this.dialog = dialog;
		}

		public void windowClosing(java.awt.event.WindowEvent event)
		{
		
			Object object = event.getSource();
			if (object == dialog)
				dialog.ReplayDialog_WindowClosing(event);
		}
	}

	/**
	 * Set true as an action begins so SymAction drops later events; the replay paths that abort
	 * reset it to false, and show() clears it.
	 */
	boolean m_actionStarted = false;
	String				progInit;
	String				argsInit;
	String			wdInit;
	String			logFileInit;
	boolean				synchInit;
	boolean				logInit;
	VTBorderPanel		topPanel;
	Label				logLabel;
	VTComboBox			logComboBox;
	Button				logDotsButton;
	ButtonPanel			buttonPanel;
	Button				replayButton;
	Button				cancelButton;
	Button				helpButton;
	Checkbox			profileCheckbox;
	/**
	 * Pressing Play and firing an action from the combo box both play with the warning dialog
	 * enabled (noWarningDialog false).
	 */
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			// once user presses button, ignore other action events
			if (m_actionStarted)
				return;
			Object object = event.getSource();
			if (object == cancelButton)
				CancelButton_Action(event);
			else if (object == logDotsButton)
				logDotsButton_Action(event);
			else if (object == replayButton)
				replayButton_Action(event, false);
			else if (object == logComboBox)
				replayButton_Action(event, false);
		}
	}

	/**
	 * Closing the window acts as Cancel; the null event is never read by CancelButton_Action.
	 */
	void ReplayDialog_WindowClosing(java.awt.event.WindowEvent event)
	{
		CancelButton_Action(null);
	}

	public ReplayDialog(Frame parent)
	{
		super(parent);


		GridBagLayout gridBagLayout;
		GridBagConstraints gridBagConstraints;

		// The dialog and topPanel share this one GridBagLayout, which keeps constraints per
		// component, so the constraints set through either container's getLayout() go into the
		// same table.
		gridBagLayout = new GridBagLayout();
		setLayout(gridBagLayout);
		topPanel = new VTBorderPanel();
		topPanel.setLayout(gridBagLayout);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		((GridBagLayout)getLayout()).setConstraints(topPanel, gridBagConstraints);
		add(topPanel);
		logLabel = new Label("Trace File");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		((GridBagLayout)topPanel.getLayout()).setConstraints(logLabel, gridBagConstraints);
		topPanel.add(logLabel);
		//{{INIT_CONTROLS
		logComboBox = new VTComboBox("", 40);
		// Once the layout manager lays out the panel, it replaces these bounds.
		logComboBox.setBounds(getInsets().left + 68, getInsets().top + 106, 225, 23);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		((GridBagLayout)topPanel.getLayout()).setConstraints(logComboBox, gridBagConstraints);
		topPanel.add(logComboBox);
		logDotsButton = new Button();
		logDotsButton.setLabel("...");
		logDotsButton.setBounds(getInsets().left + 303, getInsets().top + 106, 23, 23);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.insets = new Insets(10, 10, 0, 10);
		((GridBagLayout)topPanel.getLayout()).setConstraints(logDotsButton, gridBagConstraints);
		topPanel.add(logDotsButton);
		//}}
		profileCheckbox = new Checkbox("Performance analysis");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.insets = new Insets(10, 10, 0, 0);
		((GridBagLayout)topPanel.getLayout()).setConstraints(profileCheckbox, gridBagConstraints);
		topPanel.add(profileCheckbox);
		profileCheckbox.setState(false);
		// expert panel
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.insets = new Insets(10, 0, 0, 0);
		((GridBagLayout)getLayout()).setConstraints(expertPanel,
			gridBagConstraints);
		add(expertPanel);
		// make the button panel
		//{{INIT_CONTROLS
		replayButton = new Button("Play");
		cancelButton = new Button("Cancel");
		helpButton = new Button("Help");
		buttonPanel = new ButtonPanel(50, replayButton, cancelButton, helpButton);
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new Insets(10, 10, 5, 10);
		((GridBagLayout)getLayout()).setConstraints(buttonPanel,
			gridBagConstraints);
		add(buttonPanel);
		//}}
		//{{REGISTER_LISTENERS

		String host = ProgramModel.getInstance().getRemoteHost();
    
		// The title names the remote host only when ProgramModel reports one.
		if(host != null )
		{ 
			setTitle(new StringBuffer("Play Trace File  -- Remote Host: ").append(host).toString());
		}
		else
			setTitle("Play Trace File");
		
		addWindowListener(new SymWindow(this));
		SymAction lSymAction = new SymAction();
		logComboBox.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		logDotsButton.addActionListener(lSymAction);
		replayButton.addActionListener(lSymAction);
		helpButton.addActionListener(
			new java.awt.event.ActionListener()
			{
				public void actionPerformed(java.awt.event.ActionEvent ev)
				{
					// help on replay
					VTHelp.getInstance().display(502L);
				}
			});
		//}}

		LogFile logFile = LogFile.getInstance();
		// Binds the combo box to the "ReplayFile" property; a successful replay writes the chosen
		// file back under this key and calls saveState.
		logComboBox.setPropertyMgr("ReplayFile", GlobalState.getInstance());
		String filename = logFile.getFilename();
		// A trace file that already has a non-empty name takes priority over the last saved
		// ReplayFile setting.
		if (logFile.getState() != LogFile.NO_NAME && filename != null &&
			filename.length() > 0)
		{
			logComboBox.setText(logFile.getFilename());
		}
		else
		{
			logComboBox.setText(GlobalState.getInstance().getString("ReplayFile"));
		}
		// pack() then resizes the window to its preferred size, replacing these dimensions.
		setSize(400, 100);
		pack();
	}

	/**
	 * Shows a wait cursor on the parent while the native peer is created, then restores the
	 * default cursor.
	 */
	public void addNotify()
	{
		getParent().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		super.addNotify();
		getParent().setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Clearing the flag and remembering the state before super.show() means Cancel restores
	 * exactly the values present when the dialog opened.
	 */
	public void show()
	{
		FrameView.autoPosition(this);
		m_actionStarted = false;
		logComboBox.setSelected();
		rememberInitialState();
		super.show();
	}

	/**
	 * Leaves m_actionStarted true, so nothing else is handled until the next show().
	 */
	void CancelButton_Action(java.awt.event.ActionEvent event)
	{
		m_actionStarted = true;

		Useage.getInstance().clearInUse(1);
		resetInitialState();
		setVisible(false);
	}

	protected void rememberInitialState()
	{
		super.rememberInitialState();
		logFileInit = logComboBox.getText();

	}

	/**
	 * Hands the current combo text to the superclass before putting back the file name saved by
	 * rememberInitialState.
	 */
	protected void resetInitialState()
	{
		super.resetInitialState(logComboBox.getText());
		logComboBox.setText(logFileInit);
	}
	/**
	 * Opens the file chooser at the trimmed current text with a "*.trc" filter; a null result
	 * leaves the combo box unchanged.
	 */
	void logDotsButton_Action(java.awt.event.ActionEvent event)
	{
		String logFile = logComboBox.getText();
		logFile = logFile.trim();
		logFile = m_cp.getLogFileDialog().displayDialog("Trace File", logFile, "*.trc");
		if (logFile != null)
			logComboBox.setText(logFile);
	}
	/**
	 * Enables the unguarded data rule only for the length of the superclass action, then restores
	 * whatever state it had before.
	 */
	void ruleButton_Action(java.awt.event.ActionEvent event)
	{
		boolean unguardedDataIsOn = RuleSetupDialog.getInstance().unguardedDataIsOn();
		// temporarily enable the unguarded data rule
		RuleSetupDialog.getInstance().enableUnguardedDataRule(true);
		super.ruleButton_Action(event);
		RuleSetupDialog.getInstance().enableUnguardedDataRule(unguardedDataIsOn);
	}
	/**
	 * Runs in a fixed order: load the image, validate the rules, load the log, hide the dialog,
	 * set profiling, then start the replay. Each early return resets m_actionStarted so the user
	 * can try again.
	 */
	void replayButton_Action(java.awt.event.ActionEvent event, boolean noWarningDialog)
	{
		m_actionStarted = true;

		String filename;

		// With imageOnly true, an incomplete trace is accepted without asking, so rule validation
		// can still run.
		filename = openLogFile(true, false);
		if (filename == null)
		{
			m_actionStarted = false;
			return; // Error dialog was displayed by openLogFile()
		}

		// Any nonzero count asks before playing; for example, 3 gives "3 rules fail validation…".
		// Status 0 is "Play Now", the first button, and any other answer stops the replay.
		int ninvalid = RuleSetupDialog.getInstance().validateRulesByTable();
		if (ninvalid != 0)
		{
			String blurb;
			if (ninvalid == 1)
				blurb = "One rule fails validation against this trace file:";
			else
				blurb = Integer.toString(ninvalid)
				+ " rules fail validation against this trace file:";
			int status = Util.showQuestionDialog(this,
				"Invalid Rules",
				Util.getImage(Util.TEMPLATE_FLAGGED_BIG),
				new String[] {
					blurb,
					filename,
					"Edit rules before playing if you want to see violations."
				},
				new String[] {"Play Now", "Cancel"},
				0,
				99L
				);
			if (status != 0)
			{
				m_actionStarted = false;
				return;
			}
		}

		// This is the full load, and it may ask about an incomplete trace unless noWarningDialog
		// is set.
		filename = openLogFile(false, noWarningDialog);
		if (filename == null)
		{
			m_actionStarted = false;
			return; // Error dialog was displayed by openLogFile()
		}

		Useage.getInstance().clearInUse(1);
		setVisible(false);

		// Pinned views are shut down only when the file differs from the last stored ReplayFile,
		// so this check must come before the file is stored further down.
		if (!(GlobalState.getInstance().getString("ReplayFile").equals(filename)))
			ViewHandler.getInstance().shutdownPinned();
		// If enabling profiling throws BadValueException, the error is reported and ProfileEnabled
		// is set false, but the replay still goes ahead.
		if (profileCheckbox.getState())
		{
			GlobalState.getInstance().set("ProfileEnabled", true);
			EventDB eventDB;
			try
			{
				eventDB = ProgramModel.getEventDB();
				eventDB.ProfileEnable("All", 0xffff);
			}
			catch (BadValueException err)
			{
				MessageHandler.getInstance().handleMessage(this, new Message(0), err);
				GlobalState.getInstance().set("ProfileEnabled", false);
			}
		}
		else
			GlobalState.getInstance().set("ProfileEnabled", false);

		// The data protection state is cached only when no trace is already playing, so a replay
		// started during another keeps the earlier cached state.
		ControlPanel cp = ControlPanel.getInstance();
		// if not already playing, save data protection state
		if (!cp.isPlayingTraceFile())
			RuleSetupDialog.getInstance().cacheDataProtectionState();

		// keep the unguarded data rule enabled for the replay
		RuleSetupDialog.getInstance().enableUnguardedDataRule(true);
		GlobalState.getInstance().set("ReplayFile", filename);
		logComboBox.saveState();
		m_cp.replay();
	}

	/**
	 * Returns the translated file name on success, or null after a message or a "No" answer.
	 * imageOnly picks EventDB.FileSetImage over the program model's openLogfile.
	 */
	private String openLogFile(boolean imageOnly, boolean noWarningDialog)
	{
		String filename;

		filename = logComboBox.getText();

		// cannot play an empty log
		// get and trim the name
		filename = filename.trim();

		// A name made only of whitespace counts as empty once trimmed.
		if (filename.length() == 0)
		{
			MessageHandler.getInstance().handleMessage(this, new Message(0, "NeedLog"));
			return null;
		}
		EventDB eventDB = ProgramModel.getEventDB();

		try
		{
			// From here on the translated path is what gets loaded, returned and later stored as
			// ReplayFile.
			filename = eventDB.TranslatePath(filename, false);

			if (imageOnly)
				eventDB.FileSetImage(filename);
			else
				m_pm.openLogfile(filename);
		}
		// trace file does not cover an entire run
		catch (com.dec.vt.lib.LogFileException err)
		{
			// For an image-only load or when the warning is turned off, an incomplete trace is
			// accepted as it is.
			if (imageOnly || noWarningDialog)
				return filename;
			// The yes/no dialog names this trace's problem, so one left from an earlier trace is
			// dropped and a new one built.
			if (m_yesNo != null)
			{
				m_yesNo.dispose();
				m_yesNo = null;
			}
			if (m_yesNo == null)
			{
				m_yesNo = new YesNoDialog(ControlPanel.getFrame(),
					"Missing Events",null, "The trace file does not represent an entire application run.", err.getMessage(), "Do you still want to play the trace file?", //question
					null, //Yes message
					null, //No message
					1517L
					);
			}
			// The answer is read after the dialog is shown; on yes, the program model is readied
			// and started before the filename is returned.
			m_yesNo.setVisible(true);
			if (m_yesNo.getAnswer())
			{
				m_pm.ready();
				m_pm.go();
				return filename;
			}
			else
				return null;
		}
		catch (IOException err)
		{
			MessageHandler.getInstance().handleMessage(this,
				new Message(0, "LogIOProblem", filename), err);
			return null;
		}
		catch (VTException err)
		{
			MessageHandler.getInstance().handleMessage(this,
				new Message(0, "NoPlay"), err);
			return null;
		}
		return filename;
	}

	/**
	 * Loads only the trace image, so an incomplete trace gives no question dialog here.
	 */
	public String setProgram()
	{
		return openLogFile(true, false);
	}

}
