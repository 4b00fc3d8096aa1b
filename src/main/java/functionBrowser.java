import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventDB;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jclass.bwt.JCActionEvent;
import jclass.bwt.JCActionListener;
import jclass.bwt.JCItemEvent;
import jclass.bwt.JCItemListener;
import jclass.bwt.JCOutliner;
import jclass.bwt.JCOutlinerFolderNode;
import jclass.bwt.JCOutlinerNode;
import jclass.bwt.JCOutlinerNodeStyle;

/**
* A function browser lets the user see a list of functions
**/
public class functionBrowser extends Dialog implements JCActionListener
{
	private Choice libChooser;
	private VTComboBox nameFilter;
	private VTComboBox fileFilter;

	private BaseData m_selected;

	private int m_browseType;

   	private TemplateArgPanelProgRef caller;

	protected EventDB m_edb;

	private Component m_parent;
    JCOutliner m_table;
    JCOutlinerNode m_selectedNode;
    JCOutlinerNodeStyle m_noIconStyle;
	VTBorderPanel borderPanel1;
	Panel buttonPanel;
	Button okButton;
	Button filterButton;
	Button cancelButton;
	Button helpButton;

	private class IntRef
	{
		public int val;
	}

  public functionBrowser(Component ParentComponent, boolean modality, boolean symbolMode, TemplateArgPanelProgRef caller)
  {
    super(Util.getParentFrame(ParentComponent), modality);
	m_parent = ParentComponent;
   //pass in true if you want to browse Symbols else it will only be functions
	  this.caller = caller;
	  // set title of this dialog
	  if (symbolMode)
	  {
		  this.setTitle("Symbol Browser");
		  // m_browseType is both the SymbolFind query type and the switch for icons, root hiding
		  // and help subject: 1 for symbols, 6 for functions.
		  m_browseType = 1; // symbols
	  }
	  else
	  {
		  this.setTitle("Function Browser");
		  m_browseType = 6; // functions
	  	}

	// initialize layout and constraints for adding components
	GridBagLayout 		layout = new GridBagLayout();
	this.setLayout(layout);

	Insets topRightInsets = new Insets(5,0,0,5);
	Insets topLeftInsets = new Insets(5,5,0,0);

	GridBagConstraints 	topLeftTitleGBC = new GridBagConstraints();

	// start instantiating the various controls
	VTBorderPanel topLeftPanel = new VTBorderPanel();
    // The panel shares the dialog's GridBagLayout object; GridBagLayout keeps constraints per
    // component, so the two containers do not conflict.
    topLeftPanel.setLayout(layout);

	// set up constraints for the topLeftPanel
	topLeftTitleGBC.gridx = 0;
	topLeftTitleGBC.gridy = 0;
	topLeftTitleGBC.weightx = 1.0D;

	topLeftTitleGBC.insets = new Insets(10,10,0,10);
	topLeftTitleGBC.fill = GridBagConstraints.HORIZONTAL;
	layout.setConstraints(topLeftPanel, topLeftTitleGBC);
	this.add(topLeftPanel);

/////LIBRARY LABEL///////////////////////

	// set up constraints for label on topLeft panel
	topLeftTitleGBC.gridx = 0;
	topLeftTitleGBC.gridy = 0;
	topLeftTitleGBC.weightx = 0.0D;
	topLeftTitleGBC.insets = topLeftInsets;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	//add Label
	Label libL = new Label("Library");
	//add it to grid
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(libL, topLeftTitleGBC);
	topLeftPanel.add(libL);


///////LIBRARY CHOOSER////////////////////////

	// set up constraints for topleft panel combo box
	topLeftTitleGBC.gridx = 1;
	topLeftTitleGBC.gridy = 0;
	topLeftTitleGBC.weightx = 1.0D;
	topLeftTitleGBC.insets = topRightInsets;
	topLeftTitleGBC.fill = GridBagConstraints.HORIZONTAL;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	libChooser = new java.awt.Choice();
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(libChooser, topLeftTitleGBC);
	topLeftPanel.add(libChooser);

	////////Symbol or function LABEL///////////////

	// set up constraints for "Functions"/("Symbols") label on topleft panel
	topLeftTitleGBC.gridx = 0;
	topLeftTitleGBC.gridy = 1;
	topLeftTitleGBC.weightx = 0.0D;
	topLeftTitleGBC.insets = topLeftInsets;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	Label funcL;
	if (symbolMode) {
		funcL = new Label("Symbols");
	}
	else
	{
		funcL = new Label("Functions");
	}

	// add it to the grid
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(funcL, topLeftTitleGBC);
	topLeftPanel.add(funcL);


	/////////FUNCTION/SYMBOL COMBO BOX/////////////////

	// set up constraints for combo box on topLeft panel
	topLeftTitleGBC.gridx = 1;
	topLeftTitleGBC.gridy = 1;
	topLeftTitleGBC.weightx = 1.0D;
	topLeftTitleGBC.insets = topRightInsets;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	nameFilter = new VTComboBox("*", 20);
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(nameFilter, topLeftTitleGBC);
	topLeftPanel.add(nameFilter);

	//////FILE LABEL//////////////////////////////

	// set up constraints for label on topLeft panel
	topLeftTitleGBC.gridx = 0;
	topLeftTitleGBC.gridy = 2;
	topLeftTitleGBC.weightx = 0.0D;
	topLeftTitleGBC.insets = topLeftInsets;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	//add Label
	Label fileL = new Label("Files");
	//add it to grid
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(fileL, topLeftTitleGBC);
	topLeftPanel.add(fileL);

	// Symbol searches still pass fileFilter's text, which stays "*" while it is hidden.
	if (symbolMode)
		fileL.setVisible(false);
	//////////FILE COMBO BOX/////////////////////////

	// set up constraints for combo box on topLeft panel
	topLeftTitleGBC.gridx = 1;
	topLeftTitleGBC.gridy = 2;
	topLeftTitleGBC.weightx = 1.0D;
	topLeftTitleGBC.insets = topRightInsets;
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;

	fileFilter = new VTComboBox("*", 20);
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(fileFilter, topLeftTitleGBC);
	topLeftPanel.add(fileFilter);
	if (symbolMode)
		fileFilter.setVisible(false);

	/////////FILTER button/////////////////////
	// set up constraints for button
	topLeftTitleGBC.gridx = 1;
	topLeftTitleGBC.gridy = 3;
	topLeftTitleGBC.insets = new Insets(10,0,5,0);
	topLeftTitleGBC.anchor = GridBagConstraints.WEST;
	topLeftTitleGBC.fill = GridBagConstraints.NONE;

	filterButton = new Button("Apply Filter");
    ((GridBagLayout) topLeftPanel.getLayout()).setConstraints(filterButton, topLeftTitleGBC);
	topLeftPanel.add(filterButton);

////////////////OUTLINER PANEL///////////////////////////

  	// panel which holds the outliner
	borderPanel1 = new VTBorderPanel();
	borderPanel1.setLayout(new BorderLayout(0,0));
	GridBagConstraints 	rightPanelGBC = new GridBagConstraints();

  	// set up constraints for the outliner panel
	rightPanelGBC.gridx = 0;
	rightPanelGBC.gridy = 1;
	rightPanelGBC.weightx = 1.0D;
	rightPanelGBC.weighty = 1.0D;
	rightPanelGBC.fill = GridBagConstraints.BOTH;
	rightPanelGBC.anchor = GridBagConstraints.CENTER;
	rightPanelGBC.insets = new Insets(10,10,10,10);
	rightPanelGBC.ipadx = 20;
	rightPanelGBC.ipady = 100;
	rightPanelGBC.gridwidth = 2;

	layout.setConstraints(borderPanel1, rightPanelGBC);
	this.add(borderPanel1);

  GridBagConstraints 	buttonPanelGBC = new GridBagConstraints();
  buttonPanelGBC.gridx = 0;
  buttonPanelGBC.gridy = 2;
  buttonPanelGBC.anchor = GridBagConstraints.CENTER;
  buttonPanelGBC.insets = new Insets(0,10,10,10);
  buttonPanelGBC.gridwidth = 2;

  buttonPanel = new Panel();
  layout.setConstraints(buttonPanel, buttonPanelGBC);
  this.add(buttonPanel);


	m_selectedNode = null;

    //load the library chooser, hiding system libraries unless system events are shown
    String[] libs;
    try
    {
		// Type 25 lists modules; on a database error the library list stays empty.
		libs = ProgramModel.getEventDB().SymbolFind(25, "*", "*", "*"); // modules
	}
    catch (BadValueException e)
    { libs = new String[0]; }


    for(int i = 0; i < libs.length; i++)
	{
		// put all libraries in
		if (GlobalState.getInstance().getboolean("ShowSystemEvents"))
		{
			libChooser.add(libs[i]);
		}
		else //we are not showing system events
		{
			//skip system libraries
			if (!(libs[i].equals("libpthread.so") || libs[i].equals("libnuma.so") ||
				libs[i].equals("libpset.so") || libs[i].equals("libc.so") ||
				libs[i].equals("libexc.so") ||
				libs[i].startsWith("libpthread") ||
				libs[i].equals("libmach.so") || libs[i].equals("libpthreadevent_vt.so") ) )
			{
				libChooser.add(libs[i]);
			}
		}
	}


	//preselect the library the caller last used
	if (caller != null)
	{
		String lib = caller.getLib();
		if ( !(lib == null) && (lib.length() > 0 ) ) //if we have a lib at all
		{ //if we have a lib then select it
			// Choice.select quietly does nothing when the saved library was filtered out or no
			// longer exists.
			libChooser.select(lib);
		}
	}

   buttonPanel.setLayout(new GridLayout(1, 3, 20, 0));
   okButton = new Button("OK");

   buttonPanel.add(okButton);
   cancelButton = new Button("Cancel");
   buttonPanel.add(cancelButton);

   helpButton = new Button("Help");
   buttonPanel.add(helpButton);

	//register listeners
	SymWindow aSymWindow = new SymWindow(this);
	this.addWindowListener(aSymWindow);
	SymAction lSymAction = new SymAction();
	SymItem lSymItem = new SymItem();
	okButton.addActionListener(lSymAction);
	filterButton.addActionListener(lSymAction);
	cancelButton.addActionListener(lSymAction);
    helpButton.addActionListener(lSymAction);
	libChooser.addItemListener(lSymItem);
	nameFilter.addActionListener(lSymAction);
	fileFilter.addActionListener(lSymAction);

	// get reference to the event database
	m_edb = ProgramModel.getEventDB();

   //selected object, set when OK is pressed
	m_selected = null;

   //style for outliner, dont show any icons
	m_noIconStyle = new JCOutlinerNodeStyle();
	m_noIconStyle.setItemIcon(null);

    m_table = new JCOutliner();


	m_table.getOutliner().setForeground(ColorDatabase.getTableForeground());
	m_table.getOutliner().setBackground(ColorDatabase.getTableBackground());
	// Sets the outliner's foreground to the table background color, not the foreground color.
	m_table.setForeground(ColorDatabase.getTableBackground());
	m_table.setPreferredSize(300,150);

   //Add listeners
    m_table.addItemListener(new SymSelectItem());
    m_table.addActionListener(this);

	borderPanel1.add("Center", m_table);

    //Update the outliner
    updateTable();

	// pack replaces this size with the preferred size, in which the outliner's 300 by 150
	// dominates.
	this.setSize(100, 100);
    this.pack();
  } // end constructor


  // Parse records in the form
  // \tower\n\tdata\n....
  // return a tree which represents the data
  private JCOutlinerFolderNode parse(JCOutlinerFolderNode parent, String[] records, IntRef lineNo)
  {
	  //how many tabs to start?
	  int startTowerLevel = numLeadingTabs(records, lineNo.val);
	  int nextTowerLevel = 0;

	  //next level, only if there still are lines left
	  if (lineNo.val + 1 < records.length)
	      nextTowerLevel = numLeadingTabs(records, lineNo.val + 1);

	  //if the next line starts with more tabs than the current method, then
	  //we need to recurse
	  if (nextTowerLevel > startTowerLevel)
	  {
		// Folder label drops its leading tabs; type 5 is passed as given. lineNo moves past this
		// line before recursing so the child call starts on the first nested line.
		JCOutlinerFolderNode holdTable = new JCOutlinerFolderNode(null, 5, records[lineNo.val].substring(startTowerLevel));
		parent.addNode(holdTable);
		lineNo.val += 1;

		//recurse
		return  parse(holdTable, records, lineNo);
	  }
	  //otherwise this row is data
	  else
	  {
		// A leaf also has its leading tabs stripped, so "\t\tfoo" at level 2 shows as "foo".
		JCOutlinerNode newData = new  JCOutlinerNode(records[lineNo.val].substring(startTowerLevel));

	  	//dont show any icons to left of data items
		if (m_browseType == 1)
			newData.setStyle(m_noIconStyle);
		parent.addNode(newData);
		lineNo.val += 1;

		//if we are done with a tower, go back to parent
		if (nextTowerLevel == startTowerLevel)
		{
			return parent;
		}
		else
		{
			//go up one level to get the next row in the right tower
			return  parent.getParent();
		}
	}
  }

 // returns the number of tabs
  private int numLeadingTabs(String a[], int lineNum)
  {
  	int cnt = 0;

  	// Throws if a line is all tabs or empty, because charAt runs past the end; every record needs
  	// at least one non-tab character.
  	while (a[lineNum].charAt(cnt) == '\t')
  	{
  	   cnt++;
  	}

  	return cnt;
  }


  /**
   * Null until OK is pressed on a leaf node; cancel and window close leave it null.
   */
  public BaseData getSelectedObject()
  {
	 return m_selected;
  }

  // update the table using filters
  //returns the number of rows that the filter matched
  private int updateTable()
  {
	//Set the cursor to the hourglass
	this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));



	// assume the filter will find nothing
	boolean found = false;
	int numfound = 0;

	try
	{
		String[] records;
		// Arguments are the browse type, name pattern, selected library and file pattern; with an
		// empty library list getSelectedItem gives null.
		records = m_edb.SymbolFind(m_browseType,
								  nameFilter.getText(),
								  libChooser.getSelectedItem(),
								  fileFilter.getText());
		if (records.length > 0)
		{
			found = true;
			numfound = records.length;

			IntRef i= new IntRef();
			// Record 0 becomes the root label itself, so parsing starts at record 1. The loop ends
			// only because each parse call advances lineNo by at least one.
			i.val = 1;
			JCOutlinerFolderNode root = new JCOutlinerFolderNode(null, 5, records[0]);
			JCOutlinerFolderNode holdTable = root;
			//hold table tower starts with a method and continues from there
			//while we have not eaten all records
			while (i.val < records.length)
			{
			   // Each call returns the folder the next record belongs in, which becomes the new
			   // insertion point.
			   holdTable = parse(holdTable,records, i);
		    }

		    //when browsing functions
		    if (m_browseType == 6)
		    {
				//hide the dummy root; with fewer than 3 records
				//there is nothing below it, so treat as nothing found
				m_table.setRootVisible(false);
				// Function results begin with the root record, so fewer than 3 records leaves at
				// most one row under the hidden root; that case is reported as "There are none."
				// even though numfound stays at the record count.
				if (records.length < 3)
				{
							found = false;
				}
			}
			m_table.setRootNode(root);
		}
	}
	catch (BadValueException e)
	{
	}

	//if nothing was found
	if (!found)
	{
	   JCOutlinerNode holdTable = new JCOutlinerNode("There are none.");
	   holdTable.setStyle(m_noIconStyle);
	   m_table.setRootNode(holdTable);
	   // The placeholder is the root node, so the root must be shown again after a function search
	   // may have hidden it.
	   m_table.setRootVisible(true);


	}

	//reset cursor to default
	this.setCursor(Cursor.getDefaultCursor());

	return numfound;
  }

    //position over the parent before showing
	public void show()
    {
 	   // Positioned before super.show so the dialog is placed over the parent before it appears.
 	   FrameView.autoPosition ( this, m_parent);

       super.show();
   }

   /**
    * Stores the outliner's node on an outliner action; SymSelectItem also updates m_selectedNode
    * on selection.
    */
   public void actionPerformed(JCActionEvent evt)
{
	//store the current node selected
	m_selectedNode = m_table.getSelectedNode();
}

   void Dialog1_WindowClosing(WindowEvent event)
   {
	   // Closing the window behaves the same as Cancel and leaves the selection unchanged.
	   cancelButton_Action(null);
   }


    void okButton_Action()
    {
	 //if a node is selected, and it is not a folder node
	 //give back the data value
	 if (m_selectedNode != null)
	 {
		// Only leaves carry a selectable name; choosing a folder closes the dialog with
		// getSelectedObject still null.
		if ( m_selectedNode.getChildren() == null)
		{
		 m_selected = new BaseData();

		 String nodeValue = m_selectedNode.getLabelString();
		 // Text from the first '[' onward is cut off, e.g. "foo[3]" is returned as "foo".
		 int cntIndex = nodeValue.indexOf('['); //strip count
		 if (cntIndex != -1)
			nodeValue = nodeValue.substring(0, cntIndex);

		 m_selected.setName(nodeValue);
		 // Remembers the library so the next browser opened for this caller preselects it.
		 if (caller!=null)
		 	 caller.setLib(libChooser.getSelectedItem());
		}
	 }

     this.setVisible(false);
   }

   void cancelButton_Action(ActionEvent event)
   {
         this.setVisible(false);
   }

   void helpButton_Action(ActionEvent event)
   {
	// use a different help subject for symbol and function browsing
	int helpIndex;

	if (m_browseType == 1)
		helpIndex = 185; //symbol query subject index
	else
		helpIndex = 80;
	VTHelp.getInstance().display(helpIndex);
   }

   void libChooser_Action(ItemEvent event)
   {
       updateTable();
   }

   void filter_Action(ActionEvent evt)
   {
       updateTable();
   }

   class SymSelectItem implements JCItemListener
   {
   	  public void itemStateChanged(JCItemEvent e)
   	  {
   	  	 // Deselection events are ignored, so m_selectedNode keeps the last chosen node.
   	  	 if (e.getStateChange() != ItemEvent.SELECTED)
		 {
			 return;
		 }

  		JCOutlinerNode node = (JCOutlinerNode)e.getItem();

		m_selectedNode = node;
	  }
   }

   class SymWindow extends WindowAdapter
{
	private functionBrowser dialog;
	SymWindow(functionBrowser adaptee){dialog = adaptee;}
	public void windowClosing(WindowEvent e)
	{
		// Reacts only to this dialog's own close event.
		if (e.getSource() == dialog)
			dialog.Dialog1_WindowClosing(e);
	}
}

    class SymAction implements ActionListener
{
	public void actionPerformed(ActionEvent e)
    {
		Object object = e.getSource();
		if (object == okButton)
			okButton_Action();
		else if (object == cancelButton)
			cancelButton_Action(e);
		else if (object == helpButton)
			helpButton_Action(e);
		else if (object == filterButton)
			filter_Action(e);
		else if (object == nameFilter)
			filter_Action(e);
		else if (object == fileFilter)
		{
			filter_Action(e);
		}
	}
}

  class SymItem implements ItemListener
  {
	  public void itemStateChanged(ItemEvent event)
	  {
		  Object object = event.getSource();
		  if (object == libChooser)
			  libChooser_Action(event);
	  }
  }


}
