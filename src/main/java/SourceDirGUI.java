/*
 * A modal dialog for editing the list of source directories. It copies the entries of a
 * SourceDirList into an AWT List when it is built. The user types or browses to a path and adds
 * it, which checks that the directory exists and skips duplicates. Entries can also be reordered
 * or removed, and these edits touch only the on-screen list. Dismissing the dialog, or closing its
 * window, can offer to add text that was typed but never added. It then hides the dialog, rewrites
 * the SourceDirList in on-screen order and stores it with writeProperties. m_lastSetTo holds the
 * field text as of the last reset, add or selection, so dismiss can tell whether the user typed
 * something new.
 */
import com.dec.vt.lib.EventDB;

import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.List;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;

public class SourceDirGUI  
	extends Dialog
	implements ItemListener
{
	/**
	 * The shared list this dialog edits; it is read once in the constructor and replaced wholesale
	 * on dismiss.
	 */
	SourceDirList				m_sourceDirList;
	com.dec.vt.lib.EventDB		m_eventDB;
	/**
	 * Trimmed and compared with the field text on dismiss, so it must be non-null by then;
	 * setVisible(true) sets it to the empty string.
	 */
	String						m_lastSetTo;

	/**
	 * mode is passed to Dialog as the modal flag. The setBounds calls only give starting sizes,
	 * because GridBagLayout places every component again from its constraints when the dialog is
	 * laid out.
	 */
	public SourceDirGUI(
		SourceDirList	sourceDirList, 
		Frame			frame,
		boolean			mode)
	{
		super(frame, mode);
		setLayout( new GridBagLayout() );
		setVisible(false);
		setSize(356,289);

		dotsButton = new Button();
		dotsButton.setLabel( "..." );
		dotsButton.setBounds( 237, 10, 23, 28 );
		GridBagConstraints gbc_dotsButton = new GridBagConstraints();
		gbc_dotsButton.gridx = 1;
		gbc_dotsButton.gridy = 0;
        gbc_dotsButton.fill = GridBagConstraints.NONE;
        gbc_dotsButton.insets = new Insets(10, 3, 0, 0);
        gbc_dotsButton.ipady = 5;
        ((GridBagLayout) getLayout()).setConstraints(dotsButton, gbc_dotsButton);
        add( dotsButton );
		addButton = new Button();
		addButton.setLabel( "Add" );
		addButton.setBounds( 271, 10, 75, 30 );
		GridBagConstraints gbc_addButton = new GridBagConstraints();
		gbc_addButton.gridx = 3;
		gbc_addButton.gridy = 0;
        gbc_addButton.gridwidth = 3;
        gbc_addButton.gridheight = 2;
        gbc_addButton.fill = GridBagConstraints.NONE;
        gbc_addButton.insets = new Insets(10, 11, 0, 10);
        gbc_addButton.ipadx = 40;
        gbc_addButton.ipady = 7;
        ((GridBagLayout) getLayout()).setConstraints(addButton, gbc_addButton);
        add( addButton );
		dismissButton = new Button();
		dismissButton.setLabel( "Dismiss" );
		dismissButton.setBounds( 271, 249, 75, 30 );
		GridBagConstraints gbc_dismissButton = new GridBagConstraints();
		gbc_dismissButton.gridx = 3;
		gbc_dismissButton.gridy = 5;
        gbc_dismissButton.gridwidth = 3;
        gbc_dismissButton.anchor = GridBagConstraints.SOUTH;
        gbc_dismissButton.fill = GridBagConstraints.NONE;
        gbc_dismissButton.insets = new Insets(0, 11, 10, 10);
        gbc_dismissButton.ipadx = 14;
        gbc_dismissButton.ipady = 7;
        ((GridBagLayout) getLayout()).setConstraints(dismissButton, gbc_dismissButton);
        add( dismissButton );
		helpButton = new Button();
		helpButton.setLabel( "Help" );
		helpButton.setBounds( 271, 115, 75, 30 );
		GridBagConstraints gbc_helpButton = new GridBagConstraints();
		gbc_helpButton.gridx = 3;
		gbc_helpButton.gridy = 4;
        gbc_helpButton.gridwidth = 3;
        gbc_helpButton.anchor = GridBagConstraints.SOUTH;
        gbc_helpButton.fill = GridBagConstraints.NONE;
        gbc_helpButton.insets = new Insets(35, 11, 10, 10);
        gbc_helpButton.ipadx = 35;
        gbc_helpButton.ipady = 7;
        ((GridBagLayout) getLayout()).setConstraints(helpButton, gbc_helpButton);
        add( helpButton );
		removeButton = new Button();
		removeButton.setLabel( "Remove" );
		removeButton.setBounds( 271, 50, 75, 30 );
		GridBagConstraints gbc_removeButton = new GridBagConstraints();
		gbc_removeButton.gridx = 3;
		gbc_removeButton.gridy = 2;
        gbc_removeButton.gridwidth = 3;
        gbc_removeButton.fill = GridBagConstraints.NONE;
        gbc_removeButton.insets = new Insets(10, 11, 0, 10);
        gbc_removeButton.ipadx = 15;
        gbc_removeButton.ipady = 7;
        ((GridBagLayout) getLayout()).setConstraints(removeButton, gbc_removeButton);
        add( removeButton );
		// The list shows four visible rows; only its GridBag weights let it grow with the dialog.
		dirList = new List(4);
		dirList.setBounds( 10, 48, 250, 231 );
		GridBagConstraints gbc_dirList = new GridBagConstraints();
		gbc_dirList.gridx = 0;
		gbc_dirList.gridy = 1;
        gbc_dirList.gridwidth = 2;
        gbc_dirList.gridheight = 5;
        gbc_dirList.weightx = 1.0;
        gbc_dirList.weighty = 1.0;
        gbc_dirList.fill = GridBagConstraints.BOTH;
        gbc_dirList.insets = new Insets(10, 10, 10, 0);
        ((GridBagLayout) getLayout()).setConstraints(dirList, gbc_dirList);
        add( dirList );
		setTitle( "Source Directories" );
		textField = new VTComboBox();
		textField.setBounds( 10, 12, 224, 23 );
		GridBagConstraints gbc_textField = new GridBagConstraints();
		gbc_textField.gridx = 0;
		gbc_textField.gridy = 0;
        gbc_textField.weightx = 1.0;
        gbc_textField.fill = GridBagConstraints.HORIZONTAL;
        gbc_textField.insets = new Insets(10, 10, 0, 0);
        ((GridBagLayout) getLayout()).setConstraints(textField, gbc_textField);
        add( textField );
		upButton = new VTImageButton();
		upButton.setBounds( 271, 110, 23, 26 );
		Util.initImageButton(upButton, Util.NAV_UP, "Move up in list");
		GridBagConstraints gbc_upButton = new GridBagConstraints();
		gbc_upButton.gridx = 3;
		gbc_upButton.gridy = 3;
        gbc_upButton.fill = GridBagConstraints.NONE;
        gbc_upButton.insets = new Insets(30, 11, 0, 0);
        gbc_upButton.ipadx = 9;
        gbc_upButton.ipady = 3;
        ((GridBagLayout) getLayout()).setConstraints(upButton, gbc_upButton);
        add( upButton );
		downButton = new VTImageButton();
		downButton.setBounds( 316, 110, 23, 26 );
		Util.initImageButton(downButton, Util.NAV_DOWN, "Move down in list");
		GridBagConstraints gbc_downButton = new GridBagConstraints();
		gbc_downButton.gridx = 4;
		gbc_downButton.gridy = 3;
        gbc_downButton.fill = GridBagConstraints.NONE;
        gbc_downButton.insets = new Insets(30, 15, 0, 0);
        gbc_downButton.ipadx = 9;
        gbc_downButton.ipady = 3;
        ((GridBagLayout) getLayout()).setConstraints(downButton, gbc_downButton);
        add( downButton );

        // These buttons act on the selected entry, so they start disabled and are enabled by
        // enableButtons once something is selected or added.
        removeButton.setEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);

		addWindowListener( new SymWindow( this ) );

		SymAction actionListener = new SymAction();
		dotsButton.addActionListener( actionListener );
		addButton.addActionListener( actionListener );
		upButton.addActionListener( actionListener );
		downButton.addActionListener( actionListener );
		removeButton.addActionListener( actionListener );
		helpButton.addActionListener( actionListener );
		dismissButton.addActionListener( actionListener );
		textField.addActionListener( actionListener );
		// The dialog itself handles selection changes, which copy the chosen entry into the text
		// field.
		dirList.addItemListener( this );

		m_eventDB = ProgramModel.getInstance().getEventDB();
		m_sourceDirList = sourceDirList;

		dirList.setFont( Util.getTextFont() );
		textField.setFont( Util.getTextFont() );

		// The dialog keeps its own copy of the entries in dirList; the SourceDirList is not
		// changed again until dismiss.
		Enumeration dlist = m_sourceDirList.getDirList();
	
		while( dlist.hasMoreElements() ) {
			String dir = (String)dlist.nextElement();
			dirList.addItem( dir );
		}
	}

	/**
	 * Each time the dialog is shown, the selection and text are cleared and m_lastSetTo is reset,
	 * so edits left from an earlier showing do not trigger the dismiss prompt.
	 */
	public void setVisible(boolean mode)
	{
		if( mode ) {  //  clear for a fresh display
			int selected = dirList.getSelectedIndex();
			if( selected != -1 ) dirList.deselect( selected );
			textField.setText("");
			m_lastSetTo = "";
		}
		super.setVisible(mode);
	}

	/**
	 * Closing the window goes through the same path as Dismiss, so the list is still saved.
	 */
	void Dialog1_WindowClosing(WindowEvent event)
	{
		dismissButton_ActionPerformed( null );
	}

	/**
	 * If add fails or is declined, the text stays and becomes m_lastSetTo, so dismiss will not ask
	 * again about the same text; after a successful add both are empty.
	 */
	void textField_ActionPerformed(ActionEvent event)
	{
		if( add(true) ) {
			textField.setText("");
		}
		m_lastSetTo = textField.getText();
	}


	/**
	 * The chooser is made on first use and reused. It opens at the current field text, and a null
	 * result (nothing chosen) leaves the field as it was.
	 */
	void dotsButton_ActionPerformed(ActionEvent event)
	{
		if( filechooser == null ) {
			filechooser = new VTUnixDirectoryDialog("Select Directory", 
				Util.getParentFrame(this), true, VTUnixDirectoryDialog.DIRS_ONLY );
		}
		String dialogoutput = filechooser.displayDialog(textField.getText(), "*");
		if( dialogoutput != null ) {
			textField.setText( dialogoutput );
		}
	}

	void addButton_ActionPerformed(ActionEvent event)
	{
		if( add(true) ) {
			textField.setText("");
		}		
		m_lastSetTo = textField.getText();
	}

	/**
	 * Returns false for blank input or when the user declines to add an unknown directory. Returns
	 * true whether the entry was added or was already present. With checkexists true, a directory
	 * the event database cannot find needs a Yes answer before it is added.
	 */
	private boolean add(boolean checkexists)
	{
		String val = textField.getText();
		val = val.trim();
		if( val == null || val.equals("") ) {
			Debug.out.println( "empty directory" );
			return false;
		}

		if( checkexists ) {
			if( !Util.directoryExists(m_eventDB, val )) {
				String msg[] = new String[3];
				msg[0] = "Unknown directory";
				msg[1] = val;
				msg[2] = "Add it to the list of source directories anyway?";
				boolean yes = 
					Util.showYesNoDialog( this, "Unknown Directory", null, msg, null, null, -1 );
				if( !yes ) return false;
			}
		}

		int index;
		// A duplicate is not added again; the existing entry is selected instead. enableButtons is
		// called directly because AWT List.select does not fire item events.
		if( (index=listContains( val )) != -1 ) {
			enableButtons();
			dirList.select( index );
			return true;
		}

		// New entries go to the end of the list and are selected, so Remove, Up and Down act on
		// them right away.
		dirList.add( val );
		dirList.select( dirList.getItemCount() - 1 );
		enableButtons();
		return true;
	}

	/**
	 * Does nothing when no entry is selected. Afterwards nothing is selected, so the three
	 * selection buttons are disabled again.
	 */
	void removeButton_ActionPerformed(ActionEvent event)
	{
		int selected = dirList.getSelectedIndex();
		if( selected == -1 ) {
			return;
		}
		if( dirList.getItemCount() == 1 ) {
			dirList.removeAll();
		}
		else {
			dirList.remove( selected );
		}
		removeButton.setEnabled(false);
        upButton.setEnabled(false);
        downButton.setEnabled(false);
	}

	/**
	 * Swaps the selected entry with the one above it by removing it and inserting it one slot
	 * higher. For example, the entry at index 2 moves to index 1 and stays selected, so repeated
	 * clicks keep moving the same entry. Index 0 is left alone.
	 */
	void upButton_ActionPerformed(ActionEvent event)
	{
		int index = dirList.getSelectedIndex();
		if( index == -1 || index == 0 ) {
			return;
		}

		String itemselected = dirList.getSelectedItem();
		if( itemselected == null ) return;

		dirList.remove( index );
		dirList.add( itemselected, index - 1 );
		dirList.select( index - 1 );
	}

	/**
	 * The mirror of the up action: the entry is reinserted one slot lower, and the last entry is
	 * left alone.
	 */
	void downButton_ActionPerformed( ActionEvent event)
	{
		int index = dirList.getSelectedIndex();
		if( index == -1 || index == (dirList.getItemCount() - 1) ) {
			return;
		}

		String itemselected = dirList.getSelectedItem();
		if( itemselected == null ) return;

		dirList.remove( index );
		dirList.add( itemselected, index + 1 );
		dirList.select( index + 1 );
	}

	void helpButton_ActionPerformed(ActionEvent event)
	{
        VTHelp.getInstance().display( 551L );
	}

	/**
	 * Prompts only when the trimmed field text is non-empty, differs from m_lastSetTo and is not
	 * already in the list. An example is a path typed without pressing Add or Enter. Answering Yes
	 * still goes through add's existence check, which may ask a second question.
	 */
	void dismissButton_ActionPerformed(ActionEvent event)
	{
		String val = textField.getText(); 
		val = val.trim();
		m_lastSetTo = m_lastSetTo.trim();

		if( !m_lastSetTo.equals(val) && !val.equals("") && listContains( val ) == -1 ) {
			String msg[] = new String[3];
			msg[0] = "Unadded directory";
			msg[1] = val;
			msg[2] = "Add it to the list of source directories?";
			boolean yes = 
				Util.showYesNoDialog( this, "Unadded Directory", null, msg, null, null, -1 );
			if( yes ) {
				add(true);
			}
		}

		// Hiding comes before the save; the dialog object is kept and reused by the next showing.
		setVisible(false);		// hide it - but you'll get the same object back

		// The shared list is cleared and refilled in on-screen order. writeProperties then stores
		// the count and each entry under indexed keys and removes keys left over from a longer
		// earlier list.
		m_sourceDirList.clear();
		for( int i = 0; i < dirList.getItemCount(); i++ ) {
			m_sourceDirList.addDirectory( dirList.getItem( i ));
		}
		m_sourceDirList.writeProperties();
	}

	/**
	 * Linear, exact, case-sensitive match on the text; returns the first matching index, or -1
	 * when there is none.
	 */
	private int listContains( String s )
	{
		for( int i = 0; i < dirList.getItemCount(); i++ ) {
			if( s.equals( dirList.getItem(i) )) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Deselect events are ignored. For an AWT List the event item is an Integer index, and it is
	 * used to copy that entry into the field. Recording it in m_lastSetTo keeps dismiss from
	 * offering to add an entry that is already listed.
	 */
	public void itemStateChanged(ItemEvent event)
	{
		if( event.getStateChange() == ItemEvent.DESELECTED ) {
			return;
		}
		if( event.getSource() == dirList ) {
			enableButtons();
		}
		String val = dirList.getItem( ((Integer)event.getItem()).intValue() );
		textField.setText( val );
		m_lastSetTo = textField.getText();
	}

    /**
     * Only ever enables buttons. Up and Down need at least two entries to have anything to swap
     * with; disabling is left to the remove action.
     */
    private void enableButtons()
    {
        removeButton.setEnabled( true );
        if( dirList.getItemCount() > 1 ) {
            upButton.setEnabled(true);
            downButton.setEnabled(true);
        }
    }

	Button dotsButton;
	Button addButton;
	Button dismissButton;
	Button helpButton;
	Button removeButton;
	List dirList;
	VTComboBox textField;
	VTImageButton upButton;
	VTImageButton downButton;
	/**
	 * Stays null until the "..." button is first pressed.
	 */
	VTUnixDirectoryDialog filechooser;

	/**
	 * Holds an explicit reference to the dialog and forwards only closing events whose source is
	 * that dialog.
	 */
	static class SymWindow extends WindowAdapter 
	{
		public void windowClosing(WindowEvent event)
		{
			Object object = event.getSource();
			if( object == owner ) {
				owner.Dialog1_WindowClosing( event );
			}           
		}

		SymWindow(SourceDirGUI adaptee)
		{
			owner = adaptee;
		}
		private SourceDirGUI owner;
	}

	/**
	 * A single shared instance picks the handler by comparing the event source with each
	 * component. Action events from the combo box are routed like the Add button, through
	 * textField_ActionPerformed.
	 */
	class SymAction implements ActionListener 
	{
		public void actionPerformed(ActionEvent event) 
		{
			Object object = event.getSource();
			if( object == dotsButton ) {
				dotsButton_ActionPerformed( event );
			}
			else if( object == addButton ) {
				addButton_ActionPerformed( event );
			}
			else if( object == upButton ) {
				upButton_ActionPerformed( event );
			}
			else if( object == downButton ) {
				downButton_ActionPerformed( event );
			}
			else if( object == removeButton ) {
				removeButton_ActionPerformed( event );
			}
			else if( object == helpButton ) {
				helpButton_ActionPerformed( event );
			}
			else if( object == textField ) {
				textField_ActionPerformed( event );
			}
			else if( object == dismissButton ) {
				dismissButton_ActionPerformed( event );
			}
		}
	} 
}
