import java.awt.Button;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Modal-capable about box with absolute layout; height and row positions shift by 40 pixels
 * depending on whether the event database reports a server version.
 */
public class AboutDialog extends Dialog
{

	/**
	 * Static so it holds no implicit outer reference; the owning dialog is passed in explicitly
	 * instead.
	 */
	static class SymWindow extends WindowAdapter
	{
		private AboutDialog owner;

		public void windowClosing(WindowEvent event)
		{
			// Only closing events from the dialog this listener was built for are acted on.
			if (event.getSource() == owner)
				owner.AboutDialog_WindowClosing(event);
		}

		SymWindow(AboutDialog dialog)
		{
			this.owner = dialog;
		}

	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == okButton)
				okButton_Clicked(event);
		}
	}

	public AboutDialog(Frame frame, boolean modal)
	{
		super(frame, modal);
		setLayout(null);
		setVisible(false);
		setTitle("About");

		//Set location of the text string
		//This variable is used later on to set location of the textArea in regards
		//to the informational components (version, server name, etc)
		boolean fServerVersion = ProgramModel.getInstance().getEventDB().getServerVersion() != null;
		
		// With a server version the dialog is 40 pixels taller to fit the server version and
		// server name rows.
		if (fServerVersion)
			setSize(getInsets().left + getInsets().right + 372, getInsets().top + getInsets().bottom + 447);
		else
			setSize(getInsets().left + getInsets().right + 372, getInsets().top + getInsets().bottom + 407);
		DVTLabel = new Label("Visual Threads", Label.CENTER);

		// Positions are offset by the insets known now; addNotify shifts them again once the peer
		// gives real insets.
		DVTLabel.setBounds(getInsets().left + 24, getInsets().top + 12, 324, 40);
		DVTLabel.setFont(Util.getLargeBoldFont());

		this.add(DVTLabel);

		//Setting textArea according to where it should be placed
		textArea = new TextArea("", 0, 0, TextArea.SCROLLBARS_NONE);
		textArea.setText("\u00a9 2001 Examplecorp Inc.");
		// The text area starts 40 pixels lower when the two server rows are shown, 160 versus 120
		// from the top.
		if (fServerVersion)
			textArea.setBounds(getInsets().left + 12, getInsets().top + 160, 348, 228);
		else
			textArea.setBounds(getInsets().left + 12, getInsets().top + 120, 348, 228);
		textArea.setBackground(ColorDatabase.getInstance().getTextBackground());
		textArea.setForeground(ColorDatabase.getInstance().getTextForeground());
		textArea.append(
			"\n\nEXAMPLECORP Registered in U.S. Patent and Trademark Office.");
		textArea.append(
			"\n\nConfidential computer software. Valid license from Examplecorp required for possession, use or copying. Consistent with FAR 12.211 and 12.212, Commercial Computer Software, Computer Software Documentation, and Technical Data for Commercial Items are licensed to the U.S. Government under vendor's standard commercial license.");
		// Read-only so the notice text cannot be edited by the user.
		textArea.setEditable(false);

		this.add(textArea);

		okButton = new Button();
		okButton.setLabel("OK");
		//Set the location of the okButton appropriately
		if (fServerVersion)
			okButton.setBounds(getInsets().left + 156, getInsets().top + 400, 66, 27);
		else
			okButton.setBounds(getInsets().left + 156, getInsets().top + 360, 66, 27);
		
		this.add(okButton);

		//Set the version related labels accordingly
		//Create a new label that displays which version of the client is being used
		versionLabel = new Label("", Label.CENTER);
		versionLabel.setFont(Util.getLargeBoldFont());
		// The server branch labels the client version; the other branch shows the bare version
		// string at the lower row.
		if (fServerVersion)
		{
			this.add(versionLabel);
			versionLabel.setBounds(getInsets().left + 24, getInsets().top + 60, 324, 20);
			versionLabel.setText("Client Version: " + BasicUtils.getVersion());
			
			//New label that displays what version of the server is being used
			serverVersionLabel =  new Label("", Label.CENTER);
			serverVersionLabel.setBounds(getInsets().left + 24, getInsets().top + 80, 324, 20);
			this.add(serverVersionLabel);
			serverVersionLabel.setText("Server Version: " + 
			 ProgramModel.getInstance().getEventDB().getServerVersion());
			serverVersionLabel.setFont(Util.getLargeBoldFont());
			
			//New label that displays which server is being used
			serverNameLabel = new Label("", Label.CENTER);
			serverNameLabel.setBounds(getInsets().left + 24, getInsets().top + 100, 324, 20);
			serverNameLabel.setText("Server Name: " + 
			 ProgramModel.getInstance().getRemoteHost());
			serverNameLabel.setFont(Util.getLargeBoldFont());
			this.add(serverNameLabel);
		}
		else
		{
			this.add(versionLabel);
			versionLabel.setBounds(getInsets().left + 24, getInsets().top + 80, 324, 20);
			versionLabel.setText(BasicUtils.getVersion());
		}

		SymWindow aSymWindow = new SymWindow(this);
		this.addWindowListener(aSymWindow);

		SymAction aSymAction = new SymAction();
		okButton.addActionListener(aSymAction);
	}

	/**
	 * Same layout as the two-argument constructor, only the title is replaced.
	 */
	public AboutDialog(Frame frame, String title, boolean modal)
	{
		this(frame, modal);
		setTitle(title);
	}

	/**
	 *  we override addNotify so that we can grow the dialog by its insets
	 *  and shift the components by them once the peer exists.
	 */
	public void addNotify()
	{
		// The designed size, read before the peer exists, since creating the peer may change it.
		Dimension d = getSize();
		super.addNotify();
		// Guard so repeated addNotify calls do not grow the dialog or shift components more than
		// once.
		if (fComponentsAdjusted)
			return;

		// Grows the dialog by its insets so the content area keeps its designed size.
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

	/**
	 * Positions the dialog through FrameView before showing it.
	 */
	public void show()
	{
		FrameView.autoPosition(this);
		super.show();
	}

	boolean fComponentsAdjusted = false;

	Button okButton;

	Label DVTLabel;

	TextArea textArea;

	void AboutDialog_WindowClosing(WindowEvent event)
	{
		dispose();
	}

	/**
	 * Hides before disposing so the dialog vanishes at once.
	 */
	void okButton_Clicked(ActionEvent event)
	{
		this.setVisible(false);
		dispose();
	}
	
	Label versionLabel;
	Label serverVersionLabel;
	Label serverNameLabel;
}
