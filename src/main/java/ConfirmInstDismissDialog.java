/*
 * Builds a confirmation dialog shown over an InstResultsDialog when that window is closed while
 * instrumentation is still running. Stop Instrumentation calls the results window's stop action
 * and then its dismiss action; Continue and the dialog's own close box only dispose this dialog,
 * leaving the results window open and the instrumentation running. The dialog acts on the results
 * window only through those two methods.
 */
import java.awt.Button;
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

/**
 * Asked when the Atom Instrumentation Results window is closed while the program is still
 * being instrumented: stop the instrumentation and close the window, or keep both going.
 */
public class ConfirmInstDismissDialog extends Dialog
{
    /**
     * The window whose closing is being confirmed; set by the constructor and used when
     * positioning and by Stop.
     */
    private InstResultsDialog m_results;

    Label line1;
    Label line2;
    ButtonPanel buttonPanel;
    Button stopButton;
    Button continueButton;
    Button helpButton;

    public ConfirmInstDismissDialog(Frame parent, boolean modal, InstResultsDialog results)
    {
	super(parent, modal);
	m_results = results;
	setTitle("Instrumentation in Progress");
	setLayout(new GridBagLayout());
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());

	line1 = new Label("The program is still being instrumented.");
	line1.setFont(Util.getBoldFont());
	add(line1, constraints(0, new Insets(15, 15, 5, 15)));
	line2 = new Label("Do you want to stop the instrumentation and close the window?");
	add(line2, constraints(1, new Insets(0, 15, 0, 15)));

	stopButton = new Button("Stop Instrumentation");
	continueButton = new Button("Continue");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(stopButton, continueButton, helpButton);
	GridBagConstraints gbc = constraints(2, new Insets(15, 15, 10, 15));
	gbc.anchor = GridBagConstraints.CENTER;
	add(buttonPanel, gbc);

	SymAction action = new SymAction();
	stopButton.addActionListener(action);
	continueButton.addActionListener(action);
	helpButton.addActionListener(action);
	addWindowListener(new SymWindow());
	// Sizes the dialog to fit its two labels and the button row.
	pack();
    }

    private static GridBagConstraints constraints(int row, Insets insets)
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = row;
	gbc.weightx = 1.0;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = insets;
	return gbc;
    }

    public void show()
    {
	FrameView.autoPosition(this, m_results);
	super.show();
    }

    /**
     * Stops the instrumentation and closes the results window.
     */
    void stopButton_Action(ActionEvent event)
    {
	// This dialog goes first; the instrumentation is then stopped while the results window is
	// still open, and only after that is the results window dismissed.
	dispose();
	m_results.stopButton_Action(null);
	m_results.dismissButton_Action(null);
    }

    void continueButton_Action(ActionEvent event)
    {
	// Only this dialog closes; the results window stays open and the instrumentation keeps going.
	dispose();
    }

    void helpButton_Action(ActionEvent event)
    {
	VTHelp.getInstance().display(568L);
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == stopButton) {
		stopButton_Action(event);
	    } else if (object == continueButton) {
		continueButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    }
	}
    }

    class SymWindow extends WindowAdapter
    {
	public void windowClosing(WindowEvent event)
	{
	    if (event.getSource() == ConfirmInstDismissDialog.this) {
		// Closing the dialog from its border is taken as Continue, so nothing is stopped.
		continueButton_Action(null);
	    }
	}
    }
}
