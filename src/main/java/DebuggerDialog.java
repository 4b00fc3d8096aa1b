/*
 * A dialog that stacks three left-aligned text rows above a centered Continue/Help button row in a
 * single GridBagLayout column, sizes itself with pack, and places itself through
 * FrameView.autoPosition each time it is shown. Continue and the window's close box both end in
 * continueButton_Action, which disposes the dialog, so a caller that opened it modally gets
 * control back at the same point either way.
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
 * Shown once the debugger has attached to the program after an alarm in a synchronized run.
 * The program stays stopped at the violation while the user works in the debugger; closing this
 * dialog lets the analysis go on.
 */
public class DebuggerDialog extends Dialog
{
    Label line1;
    Label line2;
    Label line3;
    ButtonPanel buttonPanel;
    Button continueButton;
    Button helpButton;

    public DebuggerDialog(Frame parent, boolean modal)
    {
	super(parent, modal);
	setTitle("Debugger Attached");
	setLayout(new GridBagLayout());
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());

	line1 = new Label("The debugger is attached to your program.");
	line1.setFont(Util.getBoldFont());
	add(line1, constraints(0, new Insets(15, 15, 5, 15)));
	line2 = new Label("The program is stopped where the rule was violated. Use the debugger");
	add(line2, constraints(1, new Insets(0, 15, 0, 15)));
	line3 = new Label("to look at it, then press Continue to go on with the analysis.");
	add(line3, constraints(2, new Insets(0, 15, 0, 15)));

	continueButton = new Button("Continue");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(continueButton, helpButton);
	GridBagConstraints gbc = constraints(3, new Insets(15, 15, 10, 15));
	gbc.anchor = GridBagConstraints.CENTER;
	add(buttonPanel, gbc);

	SymAction action = new SymAction();
	continueButton.addActionListener(action);
	helpButton.addActionListener(action);
	addWindowListener(new SymWindow());
	pack();
    }

    /**
     * Builds the constraints for one full-width row: column 0 and the given row, with horizontal
     * weight 1 so the row takes any extra width, anchored left. A caller may override the anchor,
     * as the button row does with CENTER.
     */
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
	// Positioning runs before super.show so the dialog first appears at its final place.
	FrameView.autoPosition(this);
	super.show();
    }

    void continueButton_Action(ActionEvent event)
    {
	dispose();
    }

    void helpButton_Action(ActionEvent event)
    {
	VTHelp.getInstance().display(44L);
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == continueButton) {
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
	    // Closing the window takes the Continue path; null is passed because continueButton_Action
	    // does not read the event.
	    if (event.getSource() == DebuggerDialog.this) {
		continueButton_Action(null);
	    }
	}
    }
}
