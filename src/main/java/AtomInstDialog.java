import com.dec.vt.lib.EventDB;

import java.awt.Button;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.StringTokenizer;

/**
 * "Atom Instrumentation Required": the program to run must first be instrumented. The dialog
 * shows the program and the instrumentation command the engine will run (the previous one when
 * the program was instrumented before). Instrument has the Atom Instrumentation Results window
 * open once the Run dialog is closed; it instruments and then runs the program.
 */
public class AtomInstDialog extends Dialog
{
    private RunDialog m_runDialog;
    private EventDB m_eventDB;
    private boolean m_alreadyInstrumented;
    private String m_command;
    private String m_program;
    private String m_workingDir;
    private String[] m_argv;
    private String[] m_envp;

    /**
     * True when the user chose to instrument.
     */
    private boolean m_instrument;

    Label headLabel;
    Label textLabel;
    Label programLabel;
    Label programValue;
    Label directoryLabel;
    Label directoryValue;
    Label commandLabel;
    TextField commandField;
    ButtonPanel buttonPanel;
    Button instrumentButton;
    Button cancelButton;
    Button helpButton;

    /**
     * @param parent The main window.
     * @param runDlg The Run dialog that asks.
     * @param alreadyInstrumented The program was instrumented before; atomCommand is the command
     *        used then.
     * @param atomCommand The instrumentation command.
     * @param program The program to instrument and run.
     * @param workingDir Its working directory.
     * @param argv Its arguments.
     * @param envp Its environment, "NAME=value".
     */
    public AtomInstDialog(Frame parent, RunDialog runDlg, boolean modal,
			  boolean alreadyInstrumented, String atomCommand, String program,
			  String workingDir, String[] argv, String[] envp)
    {
	super(parent, modal);
	m_runDialog = runDlg;
	m_eventDB = ProgramModel.getEventDB();
	m_alreadyInstrumented = alreadyInstrumented;
	// A null command becomes "", which commandIsValid rejects.
	m_command = (atomCommand == null) ? "" : atomCommand.trim();
	m_program = program;
	m_workingDir = workingDir;
	m_argv = argv;
	m_envp = envp;
	m_instrument = false;

	setTitle("Atom Instrumentation Required");
	setLayout(new GridBagLayout());
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());

	if (alreadyInstrumented) {
	    headLabel = new Label("The program must be instrumented again before it can be analyzed.");
	    textLabel = new Label("It will be instrumented with the command used last time:");
	} else {
	    headLabel = new Label("The program must be instrumented before it can be analyzed.");
	    textLabel = new Label("It will be instrumented with this command:");
	}
	headLabel.setFont(Util.getBoldFont());
	add(headLabel, constraints(0, 0, 2, new Insets(15, 15, 10, 15)));

	programLabel = new Label("Program:");
	add(programLabel, constraints(0, 1, 1, new Insets(0, 15, 0, 0)));
	programValue = new Label(program);
	add(programValue, constraints(1, 1, 1, new Insets(0, 10, 0, 15)));

	directoryLabel = new Label("Directory:");
	add(directoryLabel, constraints(0, 2, 1, new Insets(0, 15, 0, 0)));
	directoryValue = new Label(workingDir);
	add(directoryValue, constraints(1, 2, 1, new Insets(0, 10, 0, 15)));

	add(textLabel, constraints(0, 3, 2, new Insets(10, 15, 0, 15)));
	commandLabel = new Label("Command:");
	add(commandLabel, constraints(0, 4, 1, new Insets(5, 15, 0, 0)));
	commandField = new TextField(m_command, 50);
	commandField.setEditable(false);
	commandField.setBackground(ColorDatabase.getTextBackground());
	commandField.setForeground(ColorDatabase.getTextForeground());
	GridBagConstraints gbc = constraints(1, 4, 1, new Insets(5, 10, 0, 15));
	gbc.fill = GridBagConstraints.HORIZONTAL;
	add(commandField, gbc);

	instrumentButton = new Button("Instrument");
	cancelButton = new Button("Cancel");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(50, instrumentButton, cancelButton, helpButton);
	gbc = constraints(0, 5, 2, new Insets(15, 15, 10, 15));
	gbc.anchor = GridBagConstraints.CENTER;
	add(buttonPanel, gbc);

	SymAction action = new SymAction();
	instrumentButton.addActionListener(action);
	cancelButton.addActionListener(action);
	helpButton.addActionListener(action);
	addWindowListener(new SymWindow());
	pack();
    }

    private static GridBagConstraints constraints(int x, int y, int width, Insets insets)
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = x;
	gbc.gridy = y;
	gbc.gridwidth = width;
	// Only the value column (x == 1) takes extra width.
	gbc.weightx = (x == 1) ? 1.0 : 0.0;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = insets;
	return gbc;
    }

    /**
     * Shows the dialog and waits for the answer.
     * @return true when the program is to be instrumented, so the Run dialog can close.
     */
    public boolean displayDialog()
    {
	// Reset, so closing the window reads as no.
	m_instrument = false;
	FrameView.autoPosition(this, m_runDialog);
	// Blocks until dispose only when the dialog is modal; otherwise this returns before the user
	// answers.
	setVisible(true);
	return m_instrument;
    }

    void instrumentButton_Action(ActionEvent event)
    {
	// An invalid command shows a message and leaves the dialog open for another answer.
	if (!commandIsValid(m_command)) {
	    MessageHandler.getInstance().handleMessage(this,
		new Message(0, "AtomInvCommand", m_command));
	    return;
	}
	// Set before dispose so that displayDialog returns true.
	m_instrument = true;
	// Only queued here; the results window opens once the Run dialog is closed.
	ControlPanel.getInstance().showAtomResultsLater(m_program, m_argv, m_envp, m_command);
	dispose();
    }

    void cancelButton_Action(ActionEvent event)
    {
	m_instrument = false;
	dispose();
    }

    void helpButton_Action(ActionEvent event)
    {
	// The help topic depends on whether the program was instrumented before.
	VTHelp.getInstance().display(m_alreadyInstrumented ? 147L : 566L);
    }

    /**
     * A command is valid when its first word names an instrumenter that exists: a path to a
     * file, or a program found in the PATH of this machine.
     */
    private boolean commandIsValid(String command)
    {
	StringTokenizer tokens = new StringTokenizer(command);
	if (!tokens.hasMoreTokens()) {
	    return false;
	}
	String tool = tokens.nextToken();
	if (tool.indexOf('/') >= 0) {
	    if (!tool.startsWith("/") && m_workingDir != null && m_workingDir.length() > 0) {
		tool = m_workingDir + "/" + tool;
	    }
	    // A path is checked through the engine rather than the local file system.
	    return Util.fileExists(m_eventDB, tool);
	}
	if (ProgramModel.getInstance().runningRemotely()) {
	    // The PATH of the remote host is not known here.
	    return true;
	}
	String path = System.getenv("PATH");
	if (path == null) {
	    // Without a PATH nothing can be checked, so the command is accepted.
	    return true;
	}
	StringTokenizer dirs = new StringTokenizer(path, File.pathSeparator);
	while (dirs.hasMoreTokens()) {
	    File file = new File(dirs.nextToken(), tool);
	    // A directory, or a file without execute permission, does not count.
	    if (file.isFile() && file.canExecute()) {
		return true;
	    }
	}
	return false;
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == instrumentButton) {
		instrumentButton_Action(event);
	    } else if (object == cancelButton) {
		cancelButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    }
	}
    }

    class SymWindow extends WindowAdapter
    {
	public void windowClosing(WindowEvent event)
	{
	    // Closing the window counts as Cancel.
	    if (event.getSource() == AtomInstDialog.this) {
		cancelButton_Action(null);
	    }
	}
    }
}
