/*
 * A modal base dialog for starting a run. It builds an "Expert options" bordered panel with Rules,
 * Statistics and Options buttons and routes their clicks, sending Statistics straight to the
 * owning control panel. Subclasses supply setProgram(), which the Rules and Options handlers call
 * first; a null result stops the action. rememberInitialState() records the control panel's run
 * type and the model's program and log files. resetInitialState() later uses that record to
 * restore the event database image, but only if a Rules or Options action has set the reset flag.
 */
import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.NoSymbolException;
import com.dec.vt.lib.NotSuppException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class AbstractRunDialog extends Dialog
{
	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == ruleButton)
			{
				ruleButton_Action(event);
			}
			else if (object == statisticsButton)
			{
				m_cp.statMenu_Action(event);
			}
			else if (object == optionsButton)
			{
				optionsButton_Action(event);
			}
		}
	}
	
	
	/**
	 * Set after Rules or Options has loaded a program image; resetInitialState reads it and clears
	 * it.
	 */
	boolean m_resetProgramOnCancel = false;

	protected ControlPanel m_cp;
	protected ProgramModel m_pm = ProgramModel.getInstance();
	/**
	 * Initialized from m_pm, so m_pm must be declared and initialized before this field.
	 */
	protected EventDB m_eventDB = m_pm.getEventDB();
	protected DETAdapter m_DETAdapter;

	ButtonPanel expertButtonPanel;
	Button statisticsButton, optionsButton, ruleButton;

	int m_controlPanelState;
	String m_programFile, m_logFile;
	VTComboBox logComboBox;

	public abstract String setProgram();
	
	//get the filename in the log combo box.
	public String getLogfileName()
	{
		// Returns null until a subclass creates the combo box; otherwise returns its text without
		// surrounding whitespace.
		if(logComboBox == null)
			return null;
	
		return (logComboBox.getText()).trim();
	}
	
	//call eventDB methods to set program image
	public String setProgram( String filename )
	{
		// An empty name gets a "NoProg" message and no image is set; a null filename would throw
		// here instead.
		if( filename.length() == 0 )
		{
			MessageHandler.getInstance().handleMessage(this, new Message(0, "NoProg"));
			return null;
		}
		
		try
		{
			m_eventDB.ProcessSetImage( filename );
		}
		catch( NoSymbolException e )
		{
			Debug.out.println("NoSymbolException");
			// If the image has no symbols, the result depends on the message handler: true returns
			// null, and false falls through and returns the filename with the image kept.
			if( MessageHandler.getInstance().handleMessageCancel(
				this,
				new Message(2),
				e,
				true ) )
			{
				return null;
			}
		}
		catch( VTException e )
		{
			MessageHandler.getInstance().handleMessage(
				this,
				new Message(0, "CannotRun", filename),
				e);
			return null;
		}
		
		return filename;	
	}

	protected void rememberInitialState()
	{
		m_controlPanelState = m_cp.getRunType();
		m_programFile = m_pm.getProgramFile();
		m_logFile = m_pm.getLogFile();
	}

	protected void resetInitialState(String lastTriedFilename)
	{
		//reset the state only if it was changed
		boolean resetRequired = m_resetProgramOnCancel;
		// The flag is cleared before any restoring, so a second call does nothing until another
		// action sets it again.
		m_resetProgramOnCancel = false;
		if( !resetRequired )
		{
			return;
		}
		
		switch( m_controlPanelState )
		{
			case ControlPanel.STATE_NONE :
				m_eventDB.Reset( 1 );
				break;
			case ControlPanel.STATE_REPLAYING :
				// Reloading is skipped when the file just tried is already the remembered one;
				// lastTriedFilename must not be null here.
				if( !lastTriedFilename.equals( m_logFile ) )
				{
					try
					{
						m_eventDB.FileSetImage( m_logFile );
					}
					catch( VTException ignore )
					{
					}
				}
				break;
			case ControlPanel.STATE_RUN_PROGRAM :
				if( !lastTriedFilename.equals( m_programFile ) )
				{
					// Restoring is best-effort: every VTException subtype is swallowed, so no
					// error message is shown.
					try
					{
						//we don't want to display the exception	
						m_eventDB.ProcessSetImage( m_programFile );	
					}
					catch( NoSymbolException ignore )
					{
					}
					catch( NotSuppException ignore )
					{
					}
					catch( VTException ignore )
					{
					}
				}
				break;
			default :
				new Message( 0, "InternalError", 
								"AbstractRunDialog.rememberInitialState",
								"Unknown STATE_* value from Control Panel.");
				break;
		}
	}

	/***********************************************/
	/**********EVENT HANDLING STARTS HERE***********/
	/***********************************************/

	void ruleButton_Action(ActionEvent e)
	{
		//set the program, if there isnt a valid program then dont let the user do this.
		if( setProgram() == null )
			return;
			
		// The flag is set only after setProgram succeeded, so a rejected file never triggers a
		// restore on cancel.
		m_resetProgramOnCancel = true;
		RuleSetupDialog.getInstance().show();
	}

	void optionsButton_Action(ActionEvent e)
	{
		//set the program, if there isnt a valid program then dont let the user do this.
		if( setProgram() == null )
			return;
			
		m_resetProgramOnCancel = true;
		m_cp.miOptions_Action( e );
	}

	public void addNotify()
	{
		// The size is read before the peer exists, because creating the peer can change it.
		Dimension d = getSize();
		super.addNotify();
		// This guard stops a repeat addNotify from growing and shifting the dialog twice. With
		// insets left 4 and top 23, a child at (10,10) moves to (14,33) only once.
		if (fComponentsAdjusted)
			return;

		setSize(
			getInsets().left + getInsets().right + d.width,
			getInsets().top + getInsets().bottom + d.height);
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++)
		{
			Point p = components[i].getLocation();
			p.translate(getInsets().left, getInsets().top);
			components[i].setLocation(p);
		}
		fComponentsAdjusted = true;
	}

	boolean fComponentsAdjusted = false;

	AbstractRunDialog(Frame frame)
	{
		super(frame, true);
		// The owning frame must be a ControlPanel, or this cast throws ClassCastException.
		m_cp = (ControlPanel) frame;
		m_DETAdapter = DETAdapter.getInstance();

		//build the expert panel
		expertPanel = new VTBorderPanel("Expert options");
		GridBagConstraints cons;
		GridBagLayout layout = new GridBagLayout();
		expertPanel.setLayout(layout);

		ruleButton = new Button("Rules...");
		statisticsButton = new Button("Statistics...");
		optionsButton = new Button("Options...");
		expertButtonPanel =
			new ButtonPanel(
				50,
				ruleButton,
				statisticsButton,
				optionsButton);

		cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.gridy = 3;
		cons.insets = new Insets(5, 0, 0, 0);
		((GridBagLayout) expertPanel.getLayout()).setConstraints(expertButtonPanel, cons);
		expertPanel.add(expertButtonPanel);

		SymAction aSymAction = new SymAction();
		ruleButton.addActionListener(aSymAction);
		statisticsButton.addActionListener(aSymAction);
		optionsButton.addActionListener(aSymAction);
	}

	VTBorderPanel expertPanel;
}
