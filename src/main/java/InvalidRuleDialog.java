/*
 * A modal dialog warns that some rules fail validation against a named program, and it records
 * whether the user chose to run anyway. The constructor builds a grid-bag column with an icon,
 * three labels and a row of buttons, then fills in the invalid-rule count and the program name.
 * Run Now and Cancel set the flag and hide the dialog, closing the window only hides it, and Help
 * opens a help topic. Callers show the dialog, which blocks because it is modal, and then read
 * proceedWithRun.
 */
import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;

import jclass.bwt.JCLabel;

public class InvalidRuleDialog extends Dialog
{
	/**
	 * Starts false and is changed only by the Run Now and Cancel buttons, so closing the window
	 * keeps the last value, which is false on first use.
	 */
	private boolean m_proceedWithRun = false;

	public InvalidRuleDialog( Frame parent, int nRulesInvalid, String programName)
	{
		// Modal
		super (parent, true);

		//{{INIT_CONTROLS
		setLayout( new GridBagLayout());
		setVisible(false);
		setSize(374,186);
		imagePanel1 = new JCLabel();
		imagePanel1.setBounds(15,15,32,32);
		GridBagConstraints _imagePanel1Constraints = new GridBagConstraints();
		_imagePanel1Constraints.gridx = 0;
		_imagePanel1Constraints.gridy = 0;
		_imagePanel1Constraints.anchor = GridBagConstraints.NORTHWEST;
		_imagePanel1Constraints.fill = GridBagConstraints.NONE;
		_imagePanel1Constraints.insets.left = 15;
		_imagePanel1Constraints.insets.top = 15;
		_imagePanel1Constraints.insets.bottom = 15;
		((GridBagLayout)this.getLayout()).setConstraints(imagePanel1,_imagePanel1Constraints);
		add(imagePanel1);
		label1 = new Label(" rules fail validation against this program:");
		label1.setBounds(15,61,359,23);
		GridBagConstraints _label1Constraints = new GridBagConstraints();
		_label1Constraints.gridx = 0;
		_label1Constraints.gridy = 1;
		_label1Constraints.anchor = GridBagConstraints.WEST;
		_label1Constraints.fill = GridBagConstraints.HORIZONTAL;
		_label1Constraints.insets.left = 15;
		((GridBagLayout)this.getLayout()).setConstraints(label1,_label1Constraints);
		add(label1);
		label2 = new Label("user program name");
		label2.setBounds(45,84,329,23);
		GridBagConstraints _label2Constraints = new GridBagConstraints();
		_label2Constraints.gridx = 0;
		_label2Constraints.gridy = 2;
		_label2Constraints.anchor = GridBagConstraints.WEST;
		_label2Constraints.fill = GridBagConstraints.HORIZONTAL;
		_label2Constraints.insets.left = 45;
		((GridBagLayout)this.getLayout()).setConstraints(label2,_label2Constraints);
		add(label2);
		label3 = new Label("Edit rules before running if you want to see violations.");
		label3.setBounds(15,107,359,23);
		GridBagConstraints _label3Constraints = new GridBagConstraints();
		_label3Constraints.gridx = 0;
		_label3Constraints.gridy = 3;
		_label3Constraints.anchor = GridBagConstraints.WEST;
		_label3Constraints.fill = GridBagConstraints.HORIZONTAL;
		_label3Constraints.insets.left = 15;
		((GridBagLayout)this.getLayout()).setConstraints(label3,_label3Constraints);
		add(label3);
		panel1 = new Panel();
		// One row of three equal cells with a 40-pixel horizontal gap, so all three buttons get
		// the same width.
		panel1.setLayout( new GridLayout( 1,3,40,0));
		panel1.setBounds(15,145,344,26);
		GridBagConstraints _panel1Constraints = new GridBagConstraints();
		_panel1Constraints.gridx = 0;
		_panel1Constraints.gridy = 4;
		_panel1Constraints.weightx = 1.0;
		_panel1Constraints.weighty = 1.0;
		_panel1Constraints.fill = GridBagConstraints.BOTH;
		_panel1Constraints.insets.left = 15;
		_panel1Constraints.insets.top = 15;
		_panel1Constraints.insets.right = 15;
		_panel1Constraints.insets.bottom = 15;
		_panel1Constraints.ipadx = 10;
		((GridBagLayout)this.getLayout()).setConstraints(panel1,_panel1Constraints);
		add(panel1);
		runButton = new Button();
		runButton.setLabel("Run Now");
		runButton.setBounds(0,0,88,26);
		panel1.add(runButton);
		cancelButton = new Button();
		cancelButton.setLabel("Cancel");
		cancelButton.setBounds(128,0,88,26);
		panel1.add(cancelButton);
		helpButton = new Button();
		helpButton.setLabel("Help");
		helpButton.setBounds(256,0,88,26);
		panel1.add(helpButton);
		//}}


		setTitle("Invalid Rules");

		// Dynamic initialization (e.g., assign image data, dynamic labels, ...)
		imagePanel1.setLabel( Util.getImage(Util.TEMPLATE_FLAGGED_BIG) );

		// The wording depends on the count: 1 gives "One rule fails validation…", while 3 gives "3
		// rules fail validation…".
		if( nRulesInvalid == 1 )
			label1.setText("One rule fails validation against this program:");
		else
			label1.setText( Integer.toString(nRulesInvalid)+" rules fail validation against this program:");

		// The program name replaces the placeholder text on its own indented line.
		label2.setText( programName );

		//{{REGISTER_LISTENERS
		SymWindow aSymWindow = new SymWindow( this );
		this.addWindowListener(aSymWindow);
		SymAction lSymAction = new SymAction();
		cancelButton.addActionListener(lSymAction);
		runButton.addActionListener(lSymAction);
		// Help is wired to its own listener and shows topic 99; SymAction never sees this button.
		helpButton.addActionListener( new java.awt.event.ActionListener()
				{ public void actionPerformed(ActionEvent e)
					{ VTHelp.getInstance().display(99); }
				});
		//}}
	}


	boolean fComponentsAdjusted = false; // adjust size of components to allow for insets

	/**
	 * Enlarges the dialog and shifts its components to allow for the insets.
	 */
	public void addNotify()
	{
		// Obtain dialog size
		Dimension size = getSize();

		// Size is read before the peer exists and insets after, so the saved size acts as the
		// client area that the insets are added around.
		super.addNotify();

		// Guards against growing the dialog and shifting components a second time if addNotify
		// runs again.
		if( fComponentsAdjusted )
			return;
		// Adjust components according to the insets
		setSize( getInsets().left + getInsets().right + size.width,
			getInsets().top + getInsets().bottom + size.height);
		Component components[] = getComponents();
		for( int i = 0; i < components.length; i++ )
		{
			Point p = components[i].getLocation();
			// Example: with a left inset of 4 and a top inset of 23, a component at (15,61) moves
			// to (19,84).
			p.translate( getInsets().left, getInsets().top);
			components[i].setLocation( p);
		}
		fComponentsAdjusted = true;
	}

	//{{DECLARE_CONTROLS
	JCLabel imagePanel1;
	Label label1;
	Label label2;
	Label label3;
	Panel panel1;
	Button  runButton;
	Button  cancelButton;
	Button  helpButton;
	//}}

	
	public void setVisible(boolean b)
	{
		// Positioning happens before the superclass call so the dialog appears already placed.
		if( b ) FrameView.autoPosition(this);
		super.setVisible(b);
	}
	
	class SymAction implements java.awt.event.ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			// Source identity picks the handler; events from any other source are ignored.
			if (object == InvalidRuleDialog.this.cancelButton)
				cancelButton_ActionPerformed (event);
			else if (object == InvalidRuleDialog.this.runButton)
				runButton_ActionPerformed (event);
		}
	}

	/** Event processing */
	static class SymWindow extends java.awt.event.WindowAdapter
	{
		public void windowClosing( java.awt.event.WindowEvent event)
		{
			Object object = event.getSource();
			// Reacts only to closing of the dialog passed in at construction.
			if (object == owner)
				owner.Dialog1_WindowClosing( event);
		}

		SymWindow( InvalidRuleDialog adaptee)
		{
			owner = adaptee;
		}

		private InvalidRuleDialog owner;
	}


	/**
	 * Only hides the dialog; m_proceedWithRun is left as it was.
	 */
	void Dialog1_WindowClosing(java.awt.event.WindowEvent event)
	{
		this.setVisible(false);
	}

	void cancelButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		m_proceedWithRun = false;
		this.setVisible(false);	 
	}
	
	void runButton_ActionPerformed(java.awt.event.ActionEvent event)
	{
		m_proceedWithRun = true;
		this.setVisible(false);	 
	}
	
	/**
	 * Meaningful once the modal setVisible(true) has returned, after one of the handlers has
	 * hidden the dialog.
	 */
	public boolean proceedWithRun()
	{
		return m_proceedWithRun;
	}
}
