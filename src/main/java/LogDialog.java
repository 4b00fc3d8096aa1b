import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowEvent;

/**	  Select an output log file for writing messages	out - used by
 *    ControlPanel to set and/or choose an output
 *    log file from other modules.  Also used to get an output file name from modules
 * wishing to use one - using the getNewFilenameAndVerify static
 */                     
public class LogDialog extends Dialog {
	static LogDialog m_instance;
	static ControlPanel m_cp;    // pointer to control panel
	boolean m_cancelled=false;  // user cancelled
	/**
	 * Preset into the text field each time the dialog is shown, then replaced by the working
	 * directory before each prompt.
	 */
	String m_fileString="";       // working directory
	/**
	 * Help topic for the trace-file use; getNewFilenameAndVerify switches it to the output-file
	 * topic.
	 */
	long m_helpID=581;
	LogFile m_logfile;
	
	Panel logLabelPanel;    //log file and "..." button on top
	Label logLabel;
	VTComboBox logTextField;
	Button logDotsButton;
	
	Panel  buttonPanel;    //OK, Cancel, and Help on bottom
	Button okButton;
	Button cancelButton;
	Button helpButton;
                   

	void LogDialog_WindowClosing(WindowEvent event) {
		m_cancelled = true;
		hide();
	}
	
	public LogDialog(ControlPanel parent)	{
		super(parent,true);
		// Each new dialog replaces the shared instance, which is why getNewFilenameAndVerify saves
		// and restores it around its own dialog.
		m_instance = this;
		m_cp = parent;
		m_logfile = LogFile.getInstance();               
		
		setLayout(new GridBagLayout());
		setVisible(false);
		setSize(370,120);
		setResizable(true);
		
    logLabelPanel = new Panel();
		logLabelPanel.setLayout(new GridBagLayout());
		
		GridBagConstraints constraints1 = new GridBagConstraints();
		constraints1.gridx = 0;	constraints1.gridy =    0; 
		constraints1.weightx = 1.0;                  
		constraints1.fill = GridBagConstraints.BOTH;
		constraints1.insets.top=2;                      
		((GridBagLayout)this.getLayout()).setConstraints(logLabelPanel, constraints1);
		add(logLabelPanel);
		
		logLabel = new Label("Trace File");
		GridBagConstraints constraints1a = new GridBagConstraints();
		constraints1a.gridx = 0;	constraints1a.gridy =    0; 
		constraints1a.weightx = 0.0;                  
		constraints1a.fill = GridBagConstraints.NONE ;
		constraints1a.insets.top=10;                      
		constraints1a.insets.left=10;
		((GridBagLayout)logLabelPanel.getLayout()).setConstraints(logLabel, constraints1a);
		logLabelPanel.add(logLabel);
                        
		logTextField = new VTComboBox();
		GridBagConstraints constraints1b = new GridBagConstraints();
		constraints1b.gridx = 1; constraints1b.gridy =    0; 
		constraints1b.weightx = 1.0;                  
		constraints1b.fill = GridBagConstraints.HORIZONTAL;
		constraints1b.insets.top=10;                      
		((GridBagLayout)logLabelPanel.getLayout()).setConstraints(logTextField, constraints1b);
		logLabelPanel.add(logTextField);

		logDotsButton = new Button();
		logDotsButton.setLabel("...");
		GridBagConstraints constraints1c = new GridBagConstraints();
		constraints1c.gridx = 3; constraints1c.gridy =    0;         
		constraints1c.weightx = 0.0;                  
		constraints1c.fill = GridBagConstraints.NONE ;
		constraints1c.insets.top=10;                      
		constraints1c.insets.left=10;
		constraints1c.insets.right=10;
		((GridBagLayout)logLabelPanel.getLayout()).setConstraints(logDotsButton, constraints1c);
		logLabelPanel.add(logDotsButton);
    
		okButton = new Button();
		okButton.setActionCommand("button");
		okButton.setLabel("OK");
		cancelButton = new Button();
		cancelButton.setActionCommand("button");
		cancelButton.setLabel("Cancel");
		helpButton = new Button();
		helpButton.setActionCommand("button");
		helpButton.setLabel("Help");
		buttonPanel=new ButtonPanel(50, okButton, cancelButton, helpButton);
		GridBagConstraints constraints3= new GridBagConstraints();
		constraints3.gridx = 0;   constraints3.gridy = 1;
		constraints3.gridwidth=4;
		constraints3.fill = GridBagConstraints.BOTH;
		constraints3.insets = new Insets(10, 10, 10, 10);
		((GridBagLayout)this.getLayout()).setConstraints(buttonPanel, constraints3);
		add(buttonPanel);                      
		
		setTitle("Specify a trace file.");	
		addWindowListener( new SymWindow( this));
		SymAction lSymAction = new SymAction();
		cancelButton.addActionListener(lSymAction);
		logDotsButton.addActionListener(lSymAction);
		okButton.addActionListener(lSymAction);
		helpButton.addActionListener(lSymAction);
		logTextField.addActionListener(lSymAction);
		addComponentListener(new SymComponent(this));
	}

	/** If verify OK, set the file without opening. */
	public boolean setAndVerifyFile(String theLogFile) {
		// A SecurityException rejects the name, but FileNotFoundException is only logged and still
		// returns true, so a file that does not exist yet is accepted.
		try {
			m_logfile.setFileAndVerify(theLogFile);
			Debug.out.println("setFileAndVerify: "+theLogFile);
		} catch (com.dec.vt.lib.SecurityException e) {
     	MessageHandler.getInstance().handleMessage(this,new Message(0, "Unable to use the specified trace file.",false),e);
			return false;
		} catch (com.dec.vt.lib.FileNotFoundException e) {
			Debug.out.println("Filenotfound");
		}
		return true;
	}

	/**
	 * Verify if the filename has been set, else get it from the user.
   * return values:                          
   * -1 if cancelled - nothing to do.
   * 1 if the file was opened (specified or set by previous routine).
   * 0 if no name was given or the file could not be opened.
	 */
	public int getFilenameAndOpen()	{
		String theFile; 
		// A verified name was already set, so the user is not asked again.
		if (m_logfile.getState() == LogFile.VERIFIED)	{	//file already set up, just open
			theFile=m_logfile.getFilename();
		} else {  //otherwise get the name by using the dialog 
			m_fileString = ProgramModel.getEventDB().getWorkingDirectory(); 
			// Blocks because the dialog is modal; m_cancelled is true if Cancel or the window's close
			// control was pressed.
			show();   //get filename
			if (m_cancelled) return -1;
			theFile=(logTextField.getText()).trim();
			// The text is trimmed first, so a name made only of spaces counts as empty and returns
			// 0.
			if ((theFile==null) || (theFile.length()==0)) return 0;
		}
		if (setAndOpenFile(theFile)) return 1;
		else return 0;
	}

	/** Also invalidates the log file. */
	public void invalidate() {
		super.invalidate();
		m_logfile.invalidate();
	}
                   
	// Asks for an output file name in a separate dialog, verifies it and appends it to filename.
	// Returns -1 if cancelled, 1 if a usable name was given, 0 otherwise.
	public static int getNewFilenameAndVerify(ControlPanel parent, StringBuffer filename) {
		LogDialog oldinstance = m_instance;
		LogDialog dlg = new LogDialog(parent);
		dlg.setTitle("Specify an output file.");
		dlg.logLabel.setText("Output File");
		dlg.m_helpID=157;
		EventDB theDB = ProgramModel.getEventDB();
		dlg.m_fileString=theDB.getWorkingDirectory(); 
		dlg.show();
		// Restored right after show returns, so the temporary output dialog never stays registered
		// as the shared trace-file dialog; the dialog itself is released (its text stays readable).
		m_instance=oldinstance;
		dlg.dispose();
		if (dlg.m_cancelled) return -1;	 // done cancelled
		String theFilename=dlg.logTextField.getText();
		theFilename=theFilename.trim();
		if ((theFilename==null) || (theFilename.length()==0)) return 0;
		// so we have a name, now set it and verify it  
		try {
			// Sets and verifies the output name, then closes right away, so only the check happens
			// here and nothing is written.
			theDB.OutputFileSet(theFilename,true); //just set and verify
			theDB.OutputFileClose(); // closes file immediate if opened...
		} catch (com.dec.vt.lib.SecurityException e) {
	    MessageHandler.getInstance().handleMessage(parent,new Message(0, "Unable to use the specified output file.",false),e);
      return 0;
    } catch (com.dec.vt.lib.FileNotFoundException e) {
			MessageHandler.getInstance().handleMessage(parent,new Message(0, "Unable to use the specified output file.",false),e);
    	return 0;
    }
		// The name is appended to whatever the caller's buffer already holds, and only when
		// verification succeeded.
		filename.append(theFilename);
    return 1;
  }
  
	/**
	 * Closes any open trace file, translates the given name, asks before
	 * overwriting an existing file, then opens it and starts logging.
	 */
	public boolean setAndOpenFile(String theLogFile) {
		// A recording or paused file is closed before anything else, so an old trace file is
		// closed even if the new name is then rejected.
		if ((m_logfile.getState() == LogFile.RECORDING) || (m_logfile.getState() == LogFile.PAUSED)) // close old one
			m_logfile.closeFile();
		if ((theLogFile == null) || (theLogFile.length() == 0))   {
      MessageHandler.getInstance().handleMessage(this,new Message(0, "NeedLog" ));                       
			return false;
		}
		Debug.out.println("setAndOpenFile "+theLogFile);
		String translated;
		try {
		 translated=ProgramModel.getEventDB().TranslatePath(theLogFile,false);
		} catch(com.dec.vt.lib.FileNotFoundException e) {
  			MessageHandler.getInstance().handleMessage(this,new Message(0, "UnknownFile",theLogFile),e);
  			return false;
		}
      //'new' filename, check overwrites
      // The overwrite question is skipped on VMS.
      if (ProgramModel.getEventDB().OutputFileExists(translated) && (!BasicUtils.isVMS()) )	{       //check if exists             
				YesNoDialog yndlg = new YesNoDialog( ControlPanel.getFrame(), "Trace File Exists", null,
                                          "This trace file exists already:", translated, 
                                          "Overwrite the file?",null,
                                          null, 581);
				yndlg.setVisible(true);
				// Declining overwrite returns false and leaves no trace file open.
				if (!(yndlg.getAnswer()) ) return false;          
			}
			try {
				m_logfile.openFile(translated);
			} catch (VTException e) {
        MessageHandler.getInstance().handleMessage(this,new Message(0, "Unable to create trace file.",false),e);
        return false;
	    }
			// Logging is enabled, and the control panel updated, only after the open succeeded.
			m_logfile.setLogging(true);
			ControlPanel.getInstance().setWritingFile(m_logfile.getFilename());
			ControlPanel.getInstance().setWritingFileEnable(true);
		return true;
	}

	public static LogDialog getInstance() {
		return m_instance;
	}


	public void show()	{
		FrameView.autoPosition(this);
		logTextField.setText(m_fileString);
		// Reset on every show so a cancel from an earlier use does not carry over.
		m_cancelled = false;
		super.show();	 // Modal now.
	}
	
	/** LogFileDialog button pushed.	 */
	void logDotsButton_Action(java.awt.event.ActionEvent event)	{
		String fileName = (logTextField.getText()).trim();
		// A null result means the file chooser was dismissed, and the text field is left
		// unchanged.
		String fullPath = m_cp.getLogFileDialog().displayDialog(
			"Trace File", fileName, "*.trc");
		if (null != fullPath)
			logTextField.setText(fullPath); 
		//don't call okButton_Action... the user still has to hit ok
	}

	void okButton_Action(java.awt.event.ActionEvent event)	{
		this.setVisible(false);	 
 	}

	void CancelButton_Action(java.awt.event.ActionEvent event)	{
		m_cancelled = true;
		this.setVisible(false);	 
 	}

	/**
	 * Enter in the combo box acts like OK: it hides without setting m_cancelled.
	 */
	void EnterHit(java.awt.event.ActionEvent event) 	{	//hit CR in field, like OK 
		okButton_Action(event);
	}

	 
	/** SymAction */
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(java.awt.event.ActionEvent event)
		{
			Object object = event.getSource();
			if (object == LogDialog.this.cancelButton)
				CancelButton_Action(event);
			else if (object == LogDialog.this.logDotsButton)
				logDotsButton_Action(event);
			else if (object == LogDialog.this.okButton)
				okButton_Action(event);
			else if (object == LogDialog.this.helpButton) {
    		VTHelp.getInstance().display(m_helpID);
  		} else if (object == LogDialog.this.logTextField)
				EnterHit(event);
		}
	}

	/** Event processing */
	static class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing( java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			if (object == owner)
				owner.LogDialog_WindowClosing( event);
		}

		SymWindow( LogDialog adaptee)
		{
			owner = adaptee;
		}

		private LogDialog owner;
	}
	
	/** When shown, put cursor in the text field. */
	void LogDialog_ComponentShown(java.awt.event.ComponentEvent event) {
	  // Focus goes to the name field each time the dialog appears, so the user can type straight
	  // away.
	  logTextField.requestFocus();
	}
	
	/** Event processing */
	static class SymComponent extends java.awt.event.ComponentAdapter
	{ 
		public void componentShown(java.awt.event.ComponentEvent event)
		{
			Object object = event.getSource();
			if (object == owner)
				owner.LogDialog_ComponentShown(event);
		}
		SymComponent(LogDialog adaptee) {			owner = adaptee;		}
		private LogDialog owner;
	}

}
