import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import jclass.bwt.JCLabel;

/**
 * The ImageMissingDialog asks the user if they want to browse for an image or reference database file.
 */
public class ImageMissingDialog extends Dialog {

    private String  m_imageName;
    
    /**
     * SymWindow handles window events
     */
    static class SymWindow extends WindowAdapter {
	/**
	 * Window events are only forwarded when they come from this dialog.
	 */
	private ImageMissingDialog dialog;
	
	public void windowClosing(WindowEvent event) {
	    
	    Object object = event.getSource();
	    if (object == dialog)
		dialog.ImageMissingDialog_WindowClosing(event);
	}

	SymWindow(ImageMissingDialog adaptee) {
	    dialog = adaptee;
	}	
    }

    /**
     * private class to listen for action events
     */
    class SymAction implements ActionListener {
	public void actionPerformed(ActionEvent event) {
	    Object object = event.getSource();

	    // if the don't ask again check box is set, then reset saved state
	    if(dontAskCheck.getState()) {
		ControlPanel.getInstance().resetAskAboutImages();
	    }

	    // now handle the event
	    if (object == yesButton)
		yesButton_Action(event);
	    else if (object == noButton)
		noButton_Action(event);
	}
    }

    /**
     * These defaults describe an image file. setImageName switches all three together for a
     * reference database.
     */
    private boolean m_isImageFile = true;
    private String m_matchPattern = "*";
    private String m_browseTitle = "Image File";
    JCLabel iconLabel;
    Label missingLabel;
    Label imageName;
    Label symbolizedLabel;
    Label qustionLabel;
    ButtonPanel buttonPanel;
    Button yesButton;
    Button noButton;
    Checkbox dontAskCheck;

    /**
     * ImageMissingDialog creates a new Image Missing Dialog box
     * @param parent parent dialog box
     * @param modal modal state for dialog box
     */
    public ImageMissingDialog(Frame parent, boolean modal) {	
	// let parent initialize
	super(parent, modal);
	
	// specify the layout
	setLayout(new GridBagLayout());
	
	setVisible(false);

	// first row
	iconLabel = new JCLabel(" ");
	GridBagConstraints constraints;
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 0;
	((GridBagLayout)getLayout()).setConstraints(iconLabel, constraints);
 	add(iconLabel);

	missingLabel = new Label("Image file not found: ");
	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.WEST;
	((GridBagLayout)getLayout()).setConstraints(missingLabel, constraints);
 	add(missingLabel);
	
	// second row
	imageName = new Label("text");
	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 1;
	constraints.anchor = GridBagConstraints.WEST;
	((GridBagLayout)getLayout()).setConstraints(imageName, constraints);
 	add(imageName);
	
	// third row -- suppressed for Reference Database
	symbolizedLabel = new Label("Program addresses cannot be symbolized without an image.");
	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 2;
	constraints.anchor = GridBagConstraints.WEST;
	((GridBagLayout)getLayout()).setConstraints(symbolizedLabel, constraints);
 	add(symbolizedLabel);

	// fourth row
	qustionLabel = new Label("Do you want to specify a different one?");
	constraints = new GridBagConstraints();
	constraints.gridx = 1;
	constraints.gridy = 3;
	constraints.anchor = GridBagConstraints.WEST;
	constraints.insets = new Insets(0,0,10,0); // margins..
	((GridBagLayout)getLayout()).setConstraints(qustionLabel, constraints);
 	add(qustionLabel);
	
	// fifth row
	yesButton = new Button("Yes");
	noButton = new Button("No");
	buttonPanel = new ButtonPanel(yesButton, noButton);
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 4;
	// Spanning both columns centres the buttons under the icon and text columns.
	constraints.gridwidth = 2; // so the buttons are centered
	constraints.anchor = GridBagConstraints.CENTER;
	constraints.insets = new Insets(0,0,10,0); // margins..
	((GridBagLayout)getLayout()).setConstraints(buttonPanel, constraints);
 	add(buttonPanel);
	
	// last row
	dontAskCheck = new Checkbox("Don't ask again during this run.");
	constraints = new GridBagConstraints();
	constraints.gridx = 0;
	constraints.gridy = 5;
	constraints.gridwidth = 2; // span both columns
	constraints.anchor = GridBagConstraints.WEST;
	constraints.insets = new Insets(0,10,10,0); // margins..
	((GridBagLayout)getLayout()).setConstraints(dontAskCheck, constraints);
 	add(dontAskCheck);	

	// dialog title
	setTitle("Missing Image");

	addWindowListener(new SymWindow(this));

	SymAction lSymAction = new SymAction();
	yesButton.addActionListener(lSymAction);
	noButton.addActionListener(lSymAction);
	
	imageName.setFont(Util.getBoldFont());
	// The icon is set last, after the layout is built. Its size is not fixed until pack() runs in
	// show().
	iconLabel.setLabel(Util.getImage(Util.QUESTION));
    }
    
    /**
     * setImageName - sets name of image file that could not be found and 
     * configures the dialog for the special case of the VTI Reference Database 
     * instead of an image file 
     * @param name image file name
     */
    public void setImageName(String name) {
	// name must not be null, since endsWith is called on it. Call this before show(), because
	// pack() there sizes the dialog to the label text and to whether the third row is hidden.
	m_imageName = name;
	imageName.setText(name);
	// A name ending in ".vtiref" is treated as the reference database. The title, the text, the
	// browse filter and the load mode all change together.
	if (name.endsWith(".vtiref")) {
	    // special case for Reference Database
	    setTitle("Missing Page Reference Database");
	    missingLabel.setText("Reference database file not found:");
	    // The hidden symbolization row is left out of the size that pack() computes in show().
	    symbolizedLabel.setVisible(false);
	    m_isImageFile = false;
	    m_matchPattern = "*.vtiref";
	    m_browseTitle = "Reference Database";
	} 
    }
    
    public void show() {
	// pack() must come before autoPosition so the position uses the final size.
	pack();
	// position the dialog so that is inside the parent.
	FrameView.autoPosition(this);

	// and then make visible
	super.show();
    }

    ///////////////////////////////////////////////////////////////////
    // event handlers follow..
    ///////////////////////////////////////////////////////////////////

    /**
     * ImageMissingDialog_WindowClosing disposes of the dialog
     * @param event window closing event
     */
    void ImageMissingDialog_WindowClosing(WindowEvent event) {
	dispose();
    }

    /**
     * yesButton_Action prompts the user for a corrected path to the missing image
     * @param event action event
     */
    void yesButton_Action(ActionEvent event) {
	// bring up file dialog
	VTUnixDirectoryDialog fileDialog = ControlPanel.getInstance().getProgramFileDialog();
	FrameView.autoPosition(fileDialog, this);
	// The current name and the matching pattern seed the file browser. m_browseTitle names the
	// kind of file being asked for.
	String newname = fileDialog.displayDialog(m_browseTitle, m_imageName, m_matchPattern);

	// only proceed if a file was selected
	if (newname != null && newname.trim().length() != 0) {
	    // EventDB responsible for loading symbols
	    EventDB eventDB = ProgramModel.getEventDB();

	    try {
		// The load mode follows m_isImageFile: symbols for an image, page references for a .vtiref
		// file.
		eventDB.MissingFileLoad(newname, m_isImageFile);
		// The program file is only updated after a successful load of an image. On a VTException
		// the dialog stays open so the user can try another file.
		if (m_isImageFile)
		    ProgramModel.getInstance().setProgramFile(newname);
		setVisible(false);
		dispose();
	    } catch (VTException e) {
		String emsg;
		if (m_isImageFile) {
		    emsg = "Unable to read symbolic information.";
		} else {
		    emsg = "Unable to read page reference database.";
		}
		
		MessageHandler.getInstance().handleMessage(this, new Message(0, emsg, false), e);
	    }
	}
    }

    /** 
     * noButton_Action just hides the dialog
     * @param event action event
     */
    void noButton_Action(ActionEvent event) {
	setVisible(false);
	dispose();
    }
}
