/*
 * Lets the user attach to a running process by typing a process id and program, or by picking a
 * row of the process list, which fills both fields. refreshProcessList runs ps, drops this JVM, ps
 * itself and bracketed kernel entries, and lists processes that have a trace file in the temp
 * directory first; m_processes runs parallel to the list items so a selected index maps back to
 * its pid and program. attachButton_Action checks the pid, resolves the program through
 * setProgram, which can take it from the process, then calls m_pm.attachProgram and the control
 * panel. m_actionStarted blocks further action events once attach or cancel has begun.
 */
import com.dec.vt.lib.FileNotFoundException;
import com.dec.vt.lib.NoSuchPidException;
import com.dec.vt.lib.VTException;

import java.awt.Button;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * File > Attach: analyze a program that is already running. The user gives the process id, or
 * picks the process from the list of running processes (processes that write a trace the
 * engine can follow come first), and the program image. Attach hands both to ProgramModel and
 * the control panel.
 */
public class AttachDialog
    extends AbstractRunDialog
{
    /**
     * The processes of the list, parallel to its items: {pid, program}.
     */
    private Vector<String[]> m_processes;

    /**
     * Set by attach and cancel before they act; SymAction ignores every event while it is true,
     * attach's failure paths clear it and show resets it.
     */
    boolean m_actionStarted = false;
    /**
     * Field texts as they were when the dialog was shown; Cancel puts them back.
     */
    String m_pidInit;
    String m_programInit;

    VTBorderPanel topPanel;
    Label pidLabel;
    TextField pidField;
    Label programLabel;
    TextField programField;
    Button programDotsButton;
    Label processLabel;
    Button refreshButton;
    List processList;
    ButtonPanel buttonPanel;
    Button attachButton;
    Button cancelButton;
    Button helpButton;

    public AttachDialog(Frame parent)
    {
	super(parent);
	m_processes = new Vector<String[]>();

	GridBagConstraints c;
	setLayout(new GridBagLayout());

	// The process panel takes weight in both directions so the process list grows with the window.
	topPanel = new VTBorderPanel("Process to analyze");
	topPanel.setLayout(new GridBagLayout());
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(10, 10, 0, 10);
	((GridBagLayout) getLayout()).setConstraints(topPanel, c);
	add(topPanel);

	pidLabel = new Label("Process ID");
	addToTop(pidLabel, 0, 0, 1, 0.0, GridBagConstraints.NONE, new Insets(10, 10, 0, 0));
	pidField = new TextField(10);
	addToTop(pidField, 1, 0, 1, 0.0, GridBagConstraints.NONE, new Insets(10, 10, 0, 0));

	programLabel = new Label("Program");
	addToTop(programLabel, 0, 1, 1, 0.0, GridBagConstraints.NONE, new Insets(5, 10, 0, 0));
	programField = new TextField(40);
	addToTop(programField, 1, 1, 2, 1.0, GridBagConstraints.HORIZONTAL,
	    new Insets(5, 10, 0, 0));
	programDotsButton = new Button("...");
	addToTop(programDotsButton, 3, 1, 1, 0.0, GridBagConstraints.NONE,
	    new Insets(5, 10, 0, 10));

	processLabel = new Label("Running processes");
	addToTop(processLabel, 0, 2, 2, 0.0, GridBagConstraints.NONE, new Insets(10, 10, 0, 0));
	refreshButton = new Button("Refresh");
	addToTop(refreshButton, 3, 2, 1, 0.0, GridBagConstraints.NONE, new Insets(10, 10, 0, 10));
	processList = new List(10, false);
	// Monospaced so the pid column, padded to seven characters by addProcess, lines up.
	processList.setFont(new Font("Monospaced", Font.PLAIN, Util.getDefaultFontSize()));
	processList.setBackground(ColorDatabase.getTextBackground());
	processList.setForeground(ColorDatabase.getTextForeground());
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 3;
	c.gridwidth = 4;
	c.weightx = 1.0;
	c.weighty = 1.0;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(5, 10, 10, 10);
	((GridBagLayout) topPanel.getLayout()).setConstraints(processList, c);
	topPanel.add(processList);

	// expert panel
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 1;
	c.anchor = GridBagConstraints.WEST;
	c.fill = GridBagConstraints.BOTH;
	c.insets = new Insets(10, 10, 0, 10);
	((GridBagLayout) getLayout()).setConstraints(expertPanel, c);
	add(expertPanel);

	attachButton = new Button("Attach");
	cancelButton = new Button("Cancel");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(50, attachButton, cancelButton, helpButton);
	c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 2;
	c.insets = new Insets(10, 10, 5, 10);
	((GridBagLayout) getLayout()).setConstraints(buttonPanel, c);
	add(buttonPanel);

	String host = ProgramModel.getInstance().getRemoteHost();
	// A non-null remote host is named in the title.
	if (host != null) {
	    setTitle("Attach to Program  -- Remote Host: " + host);
	} else {
	    setTitle("Attach to Program");
	}

	addWindowListener(new SymWindow());
	SymAction action = new SymAction();
	pidField.addActionListener(action);
	programField.addActionListener(action);
	programDotsButton.addActionListener(action);
	refreshButton.addActionListener(action);
	// The list fires an action on a double-click, which SymAction treats as pick-and-attach.
	processList.addActionListener(action);
	attachButton.addActionListener(action);
	cancelButton.addActionListener(action);
	helpButton.addActionListener(action);
	processList.addItemListener(new SymItem());

	setSize(560, 460);
    }

    private void addToTop(java.awt.Component comp, int x, int y, int width, double weightx,
			  int fill, Insets insets)
    {
	GridBagConstraints c = new GridBagConstraints();
	c.gridx = x;
	c.gridy = y;
	c.gridwidth = width;
	c.weightx = weightx;
	c.anchor = GridBagConstraints.WEST;
	c.fill = fill;
	c.insets = insets;
	((GridBagLayout) topPanel.getLayout()).setConstraints(comp, c);
	topPanel.add(comp);
    }

    public void show()
    {
	FrameView.autoPosition(this);
	// Reset so a dialog reopened after an attach or cancel accepts actions again; the initial
	// state is remembered before the list is refreshed and the dialog shown.
	m_actionStarted = false;
	rememberInitialState();
	refreshProcessList();
	super.show();
    }

    protected void rememberInitialState()
    {
	super.rememberInitialState();
	m_pidInit = pidField.getText();
	m_programInit = programField.getText();
    }

    /**
     * Sets the program image in the engine; null when it is not valid (a message was shown).
     */
    public String setProgram()
    {
	String program = programField.getText().trim();
	// With an empty program field and a positive pid, /proc/<pid> must exist, else the pid is
	// reported invalid; otherwise the program found by programOf is written back into the field so
	// the user sees it.
	if (program.length() == 0) {
	    // Without a program the image of the chosen process is used.
	    int pid = getPid();
	    if (pid > 0) {
		if (!new File("/proc/" + pid).isDirectory()) {
		    // A missing process has no program: its id is what is wrong.
		    MessageHandler.getInstance().handleMessage(this,
			new Message(0, "InvalidPid", pidField.getText().trim()));
		    return null;
		}
		program = programOf(pid, null);
		programField.setText(program);
	    }
	}
	if (program.length() > 0) {
	    try {
		// A non-empty program goes through the engine's TranslatePath; FileNotFoundException shows
		// UnknownProg and gives null.
		program = m_eventDB.TranslatePath(program, true);
	    } catch (FileNotFoundException e) {
		MessageHandler.getInstance().handleMessage(this,
		    new Message(0, "UnknownProg", program), e);
		return null;
	    }
	}
	// An empty program (no field text and no usable pid) still reaches the inherited one-argument
	// setProgram, whose result is returned as is.
	return setProgram(program);
    }

    /**
     * The process id typed, or -1 when it is not a number.
     */
    private int getPid()
    {
	try {
	    // Surrounding blanks are trimmed; "abc" or "" gives -1, while a negative number parses as
	    // is and is rejected by attach's check for pid <= 0.
	    return Integer.parseInt(pidField.getText().trim());
	} catch (NumberFormatException e) {
	    return -1;
	}
    }

    void attachButton_Action(ActionEvent event)
    {
	// Further actions are ignored until this one is done.
	m_actionStarted = true;

	int pid = getPid();
	if (pid <= 0) {
	    MessageHandler.getInstance().handleMessage(this,
		new Message(0, "InvalidPid", pidField.getText().trim()));
	    m_actionStarted = false;
	    return;
	}
	String program = setProgram();
	if (program == null) {
	    m_actionStarted = false;
	    return;
	}

	setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	// A different program makes the pinned views of the old one useless.
	if (!program.equals(m_pm.getProgramFile())) {
	    ViewHandler.getInstance().shutdownPinned();
	}
	try {
	    // NoSuchPidException reports the pid as invalid, any other VTException shows NoAttach;
	    // both restore the cursor and clear m_actionStarted.
	    m_pm.attachProgram(program, pid);
	} catch (NoSuchPidException e) {
	    setCursor(Cursor.getDefaultCursor());
	    MessageHandler.getInstance().handleMessage(this,
		new Message(0, "InvalidPid", pidField.getText().trim()), e);
	    m_actionStarted = false;
	    return;
	} catch (VTException e) {
	    setCursor(Cursor.getDefaultCursor());
	    MessageHandler.getInstance().handleMessage(this, new Message(0, "NoAttach"), e);
	    m_actionStarted = false;
	    return;
	}
	setCursor(Cursor.getDefaultCursor());

	Useage.getInstance().clearInUse(2);
	// The dialog is hidden before the control panel starts its part of the attach and the SnapShot
	// message is shown over the control panel; m_actionStarted stays true until show resets it.
	setVisible(false);
	m_cp.attachProgram();
	MessageHandler.getInstance().handleMessage(m_cp, new Message(2, "SnapShot"));
    }

    void cancelButton_Action(ActionEvent event)
    {
	m_actionStarted = true;
	Useage.getInstance().clearInUse(2);
	// resetInitialState gets the current program text before the fields return to the values they
	// had when shown.
	resetInitialState(programField.getText().trim());
	pidField.setText(m_pidInit);
	programField.setText(m_programInit);
	setVisible(false);
    }

    void helpButton_Action(ActionEvent event)
    {
	VTHelp.getInstance().display(501L);
    }

    void programDotsButton_Action(ActionEvent event)
    {
	VTUnixDirectoryDialog programFileDialog = m_cp.getProgramFileDialog();
	// The shared program file dialog is limited to executables each time it is used here; a null
	// result (nothing chosen) leaves the field as it was.
	programFileDialog.setOnlyExecutables(true);
	FrameView.autoPosition(programFileDialog, this);
	String selected = programFileDialog.displayDialog("Program to Attach",
	    programField.getText().trim(), "*");
	if (selected != null) {
	    programField.setText(selected);
	}
    }

    /**
     * Fills the process id and program from the process picked in the list.
     */
    void processList_ItemStateChanged(ItemEvent event)
    {
	int index = processList.getSelectedIndex();
	// Guards against no selection (-1) and against message rows such as "No processes found.",
	// which have no entry in m_processes.
	if (index < 0 || index >= m_processes.size()) {
	    return;
	}
	String[] process = m_processes.elementAt(index);
	pidField.setText(process[0]);
	programField.setText(process[1]);
    }

    /**
     * Lists the running processes of this user. Those that write a trace the engine can follow
     * (vt.<pid>.trc in the temp directory) come first, marked with '*'.
     */
    void refreshProcessList()
    {
	processList.removeAll();
	m_processes.removeAllElements();
	// When remote, a single message row is shown and the list disabled; m_processes stays empty,
	// so that row fills no fields.
	if (m_pm.runningRemotely()) {
	    processList.add("The processes of " + m_pm.getRemoteHost() + " cannot be listed here.");
	    processList.setEnabled(false);
	    return;
	}
	processList.setEnabled(true);

	// "pid=,args=" asks for headerless output of the pid and the full command line; when the
	// per-user listing gives no lines (it failed or exited non-zero) every process is listed
	// instead.
	Vector<String> lines = runPs(new String[] {"ps", "-u", System.getProperty("user.name"),
						   "-o", "pid=,args="});
	if (lines.size() == 0) {
	    lines = runPs(new String[] {"ps", "-e", "-o", "pid=,args="});
	}
	int self = ownPid();
	Vector<String[]> traced = new Vector<String[]>();
	Vector<String[]> others = new Vector<String[]>();
	for (int i = 0; i < lines.size(); i++) {
	    // Trimmed because ps pads the pid; for example "  1234 /usr/bin/app -x" gives pidText
	    // "1234" and args "/usr/bin/app -x".
	    String line = lines.elementAt(i).trim();
	    int space = line.indexOf(' ');
	    if (space < 0) {
		continue;
	    }
	    String pidText = line.substring(0, space);
	    String args = line.substring(space + 1).trim();
	    int pid;
	    try {
		pid = Integer.parseInt(pidText);
	    } catch (NumberFormatException e) {
		continue;
	    }
	    // Kernel threads ("[kthreadd]") run no program.
	    if (pid == self || args.startsWith("ps ") || args.startsWith("[")) {
		continue;
	    }
	    // Holds pid, program and command line; the program is looked up now only for traced
	    // processes, and later in addProcess for the others.
	    String[] process = new String[] {pidText, null, args};
	    if (traceFile(pid).isFile()) {
		process[1] = programOf(pid, args);
		traced.addElement(process);
	    } else {
		others.addElement(process);
	    }
	}
	for (int i = 0; i < traced.size(); i++) {
	    addProcess(traced.elementAt(i), true);
	}
	for (int i = 0; i < others.size(); i++) {
	    addProcess(others.elementAt(i), false);
	}
	// An empty result gets a placeholder row with no entry in m_processes.
	if (m_processes.size() == 0) {
	    processList.add("No processes found.");
	}
    }

    private void addProcess(String[] process, boolean traced)
    {
	if (process[1] == null) {
	    process[1] = programOf(Integer.parseInt(process[0]), process[2]);
	}
	StringBuffer item = new StringBuffer(traced ? "* " : "  ");
	// The pid is right-aligned in seven characters after a two-character marker; for example pid
	// "1234" gets three spaces, giving "*    1234  " followed by the command line.
	for (int i = process[0].length(); i < 7; i++) {
	    item.append(' ');
	}
	item.append(process[0]).append("  ").append(process[2]);
	processList.add(item.toString());
	// Only pid and program are kept, at the same index as the list item.
	m_processes.addElement(new String[] {process[0], process[1]});
    }

    /**
     * The process id of this program, -1 when unknown.
     */
    private static int ownPid()
    {
	String name = java.lang.management.ManagementFactory.getRuntimeMXBean().getName();
	// The runtime name is read up to '@'; anything that is not a number there gives -1.
	int at = name.indexOf('@');
	try {
	    return Integer.parseInt(at > 0 ? name.substring(0, at) : name);
	} catch (NumberFormatException e) {
	    return -1;
	}
    }

    /**
     * Runs ps and returns its output lines; none when it fails.
     */
    private static Vector<String> runPs(String[] command)
    {
	Vector<String> lines = new Vector<String>();
	try {
	    ProcessBuilder builder = new ProcessBuilder(command);
	    // Error output is merged into the same stream, so reading it alone cannot stall on a full
	    // error pipe; blank lines are skipped.
	    builder.redirectErrorStream(true);
	    Process ps = builder.start();
	    BufferedReader in = new BufferedReader(new InputStreamReader(ps.getInputStream()));
	    String line;
	    while ((line = in.readLine()) != null) {
		if (line.trim().length() > 0) {
		    lines.addElement(line);
		}
	    }
	    in.close();
	    // All output is read before waitFor, and a non-zero exit discards every line read.
	    if (ps.waitFor() != 0) {
		lines.removeAllElements();
	    }
	} catch (Exception e) {
	    Debug.out.println("AttachDialog: " + e);
	    // Any exception also discards partial output, giving the empty result the caller treats as
	    // failure.
	    lines.removeAllElements();
	}
	return lines;
    }

    /**
     * The trace file that a traced process with this id writes.
     */
    private static File traceFile(int pid)
    {
	// For example pid 1234 gives vt.1234.trc in the java.io.tmpdir directory.
	return new File(System.getProperty("java.io.tmpdir"), "vt." + pid + ".trc");
    }

    /**
     * The program image of a process: the image named in its trace, else the file it runs,
     * else the first word of its command line.
     */
    private static String programOf(int pid, String args)
    {
	File trace = traceFile(pid);
	if (trace.isFile()) {
	    try {
		BufferedReader in = new BufferedReader(new InputStreamReader(
		    new FileInputStream(trace), "UTF-8"));
		// Only the first line is read; it counts when its tab-separated fields start with
		// "VTTRACE" and the third field is non-empty, e.g. "VTTRACE\tx\t/bin/app" gives
		// "/bin/app".
		String header = in.readLine();
		in.close();
		if (header != null) {
		    String[] fields = header.split("\t");
		    if (fields.length > 2 && fields[0].equals("VTTRACE")
			&& fields[2].length() > 0) {
			return fields[2];
		    }
		}
	    } catch (java.io.IOException e) {
		Debug.out.println("AttachDialog: " + e);
	    }
	}
	try {
	    // Next the target of the /proc/<pid>/exe link; any failure falls through to the command
	    // line.
	    return java.nio.file.Files.readSymbolicLink(
		new File("/proc/" + pid + "/exe").toPath()).toString();
	} catch (Exception e) {
	    // No /proc, or not allowed to look.
	}
	// Last comes the first word of the command line; null or blank args give "".
	if (args != null) {
	    StringTokenizer tokens = new StringTokenizer(args);
	    if (tokens.hasMoreTokens()) {
		return tokens.nextToken();
	    }
	}
	return "";
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    // once user presses button, ignore other action events
	    if (m_actionStarted) {
		return;
	    }
	    Object object = event.getSource();
	    // Enter in either text field acts as Attach.
	    if (object == attachButton || object == pidField || object == programField) {
		attachButton_Action(event);
	    } else if (object == processList) {
		// A double-click first copies the selected row into the fields, then attaches.
		processList_ItemStateChanged(null);
		attachButton_Action(event);
	    } else if (object == cancelButton) {
		cancelButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    } else if (object == programDotsButton) {
		programDotsButton_Action(event);
	    } else if (object == refreshButton) {
		refreshProcessList();
	    }
	}
    }

    class SymItem implements ItemListener
    {
	public void itemStateChanged(ItemEvent event)
	{
	    processList_ItemStateChanged(event);
	}
    }

    class SymWindow extends WindowAdapter
    {
	public void windowClosing(WindowEvent event)
	{
	    if (event.getSource() == AttachDialog.this) {
		// Closing the window acts as Cancel, so the fields are restored too.
		cancelButton_Action(null);
	    }
	}
    }
}
