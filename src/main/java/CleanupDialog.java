/*
 * Builds a modal dialog that lists the files the analysis leaves in the system temp directory and
 * deletes the ones the user picks. Each call to show() rebuilds the list through refreshList,
 * which filters the directory with isGenerated and formats each entry with itemText. m_files holds
 * the File of each list item at the same index, so indexes from the list's selection index
 * straight into it. updateStatus keeps the count label and the Delete and Select All buttons in
 * step with the selection. deleteButton_Action asks first, deletes, then rebuilds the list; when
 * the program runs remotely nothing is listed.
 */
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

/**
 * File > Cleanup Files: lists the files the analysis leaves behind in the engine's directory
 * (the system temp directory): the trace files of runs and of traced programs (vt.*.trc) and
 * the marks of instrumented programs (*.vtinst). The chosen files are deleted.
 */
public class CleanupDialog extends Dialog
{
    /**
     * The files of the list, parallel to its items.
     */
    private Vector<File> m_files;

    /**
     * Gives the last column of each entry, the modification time to the minute.
     */
    private static final SimpleDateFormat m_dateFormat =
	new SimpleDateFormat("yyyy-MM-dd HH:mm");

    Label headLabel;
    Label dirLabel;
    List fileList;
    Panel statusPanel;
    Label statusLabel;
    ButtonPanel buttonPanel;
    Button selectAllButton;
    Button deleteButton;
    Button closeButton;
    Button helpButton;

    public CleanupDialog(ControlPanel cp)
    {
	// Modal: input to the owner window is blocked until the dialog is hidden.
	super(cp, true);
	m_files = new Vector<File>();

	setTitle("Cleanup Generated Files");
	setLayout(new GridBagLayout());
	setBackground(ColorDatabase.getBackground());
	setForeground(ColorDatabase.getForeground());
	setFont(Util.getDefaultFont());

	headLabel = new Label("Select the generated files to delete:");
	headLabel.setFont(Util.getBoldFont());
	add(headLabel, constraints(0, 0.0, GridBagConstraints.HORIZONTAL,
	    new Insets(10, 10, 0, 10)));
	dirLabel = new Label("");
	add(dirLabel, constraints(1, 0.0, GridBagConstraints.HORIZONTAL,
	    new Insets(0, 10, 5, 10)));

	// Multiple-selection list with 12 visible rows; the monospaced font lets the padding done in
	// itemText line up the size and date columns.
	fileList = new List(12, true);
	fileList.setFont(new Font("Monospaced", Font.PLAIN, Util.getDefaultFontSize()));
	fileList.setBackground(ColorDatabase.getTextBackground());
	fileList.setForeground(ColorDatabase.getTextForeground());
	add(fileList, constraints(2, 1.0, GridBagConstraints.BOTH, new Insets(0, 10, 0, 10)));

	statusPanel = new Panel();
	statusPanel.setLayout(new BorderLayout(10, 0));
	statusLabel = new Label("");
	statusPanel.add("Center", statusLabel);
	selectAllButton = new Button("Select All");
	statusPanel.add("East", selectAllButton);
	add(statusPanel, constraints(3, 0.0, GridBagConstraints.HORIZONTAL,
	    new Insets(5, 10, 0, 10)));

	deleteButton = new Button("Delete");
	closeButton = new Button("Close");
	helpButton = new Button("Help");
	buttonPanel = new ButtonPanel(50, deleteButton, closeButton, helpButton);
	// NONE with a CENTER anchor keeps the button row at its own width, in the middle, instead of
	// stretching it across the dialog.
	GridBagConstraints gbc = constraints(4, 0.0, GridBagConstraints.NONE,
	    new Insets(10, 10, 10, 10));
	gbc.anchor = GridBagConstraints.CENTER;
	add(buttonPanel, gbc);

	SymAction action = new SymAction();
	selectAllButton.addActionListener(action);
	deleteButton.addActionListener(action);
	closeButton.addActionListener(action);
	helpButton.addActionListener(action);
	// Every selection change the user makes updates the count and the Delete button.
	fileList.addItemListener(new ItemListener() {
	    public void itemStateChanged(ItemEvent event) {
		updateStatus();
	    }
	});
	addWindowListener(new SymWindow());

	setSize(600, 400);
    }

    /**
     * Every component sits in column 0 at the given row and gets weightx 1, so it can use the
     * dialog's full width; only the list row is given weighty 1, so it takes any extra height.
     */
    private static GridBagConstraints constraints(int row, double weighty, int fill,
						  Insets insets)
    {
	GridBagConstraints gbc = new GridBagConstraints();
	gbc.gridx = 0;
	gbc.gridy = row;
	gbc.weightx = 1.0;
	gbc.weighty = weighty;
	gbc.fill = fill;
	gbc.anchor = GridBagConstraints.WEST;
	gbc.insets = insets;
	return gbc;
    }

    public void show()
    {
	// The directory is read again on every opening, so files made or deleted since the last one
	// show up.
	refreshList();
	FrameView.autoPosition(this);
	super.show();
    }

    /**
     * The directory where the engine keeps its working files.
     */
    private static File engineDirectory()
    {
	return new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * True for the files the analysis generates.
     */
    private static boolean isGenerated(String name)
    {
	return (name.startsWith("vt.") && name.endsWith(".trc")) || name.endsWith(".vtinst");
    }

    /**
     * True for the trace file of a traced program that still runs (vt.<pid>.trc, or a run's
     * vt.run.*.trc).
     */
    private static boolean inUse(File file)
    {
	String name = file.getName();
	if (!name.startsWith("vt.") || !name.endsWith(".trc")) {
	    return false;
	}
	// Strips "vt." and ".trc": vt.1234.trc leaves 1234 as the pid; for a run trace the pid from
	// the header replaces this below.
	String pid = name.substring(3, name.length() - 4);
	if (name.startsWith("vt.run.")) {
	    // A run's trace names its program's process in its header (VTTRACE, version, image, pid).
	    try {
		BufferedReader in = new BufferedReader(new FileReader(file));
		// The pid is the fourth tab-separated field; an empty file gives a null line, which
		// String.valueOf turns into "null", one field only, so the pid becomes empty and the file
		// counts as not in use.
		String[] header = String.valueOf(in.readLine()).split("\t");
		in.close();
		pid = header.length > 3 ? header[3].trim() : "";
	    } catch (IOException e) {
		return false;
	    }
	}
	// Any non-digit, as in vt.abc.trc, means there is no pid, so the file is treated as not in
	// use.
	for (int i = 0; i < pid.length(); i++) {
	    if (!Character.isDigit(pid.charAt(i))) {
		return false;
	    }
	}
	// A process counts as running when /proc/<pid> is a directory; the empty pid is rejected first
	// so that the bare /proc directory never matches.
	return pid.length() > 0 && new File("/proc/" + pid).isDirectory();
    }

    void refreshList()
    {
	fileList.removeAll();
	m_files.removeAllElements();
	// On a remote run the files are on the other host, so the list stays empty and disabled and
	// updateStatus shows 0 files.
	if (ProgramModel.getInstance().runningRemotely()) {
	    dirLabel.setText("The files are on " + ProgramModel.getInstance().getRemoteHost()
			     + " and cannot be listed here.");
	    fileList.setEnabled(false);
	    updateStatus();
	    return;
	}
	fileList.setEnabled(true);
	File dir = engineDirectory();
	dirLabel.setText("in " + dir.getPath());
	// list() gives null when the directory cannot be read; that is handled as an empty directory,
	// and sorting keeps the entries in name order.
	String[] names = dir.list();
	if (names == null) {
	    names = new String[0];
	}
	Arrays.sort(names);
	for (int i = 0; i < names.length; i++) {
	    File file = new File(dir, names[i]);
	    // Only plain files are listed; a directory with a matching name is skipped.
	    if (!isGenerated(names[i]) || !file.isFile()) {
		continue;
	    }
	    m_files.addElement(file);
	    fileList.add(itemText(file));
	}
	// The placeholder line is not in m_files and the list is disabled, so it cannot be picked for
	// deletion.
	if (m_files.size() == 0) {
	    fileList.add("There are no generated files.");
	    fileList.setEnabled(false);
	}
	updateStatus();
    }

    private static String itemText(File file)
    {
	// The name is padded to 36 columns, then the size right-aligned in 10 columns, two spaces and
	// the date; a longer name pushes the later columns right.
	StringBuffer sb = new StringBuffer(file.getName());
	for (int i = sb.length(); i < 36; i++) {
	    sb.append(' ');
	}
	// Rounded up to whole KB: 1 byte gives 1 KB, 1024 bytes 1 KB, 1025 bytes 2 KB, an empty file 0
	// KB.
	String size = Long.toString((file.length() + 1023) / 1024) + " KB";
	for (int i = size.length(); i < 10; i++) {
	    sb.append(' ');
	}
	sb.append(size).append("  ");
	sb.append(m_dateFormat.format(new Date(file.lastModified())));
	// Runs for every entry on each refresh; for a run trace this opens the file to read its
	// header.
	if (inUse(file)) {
	    sb.append("  (program running)");
	}
	return sb.toString();
    }

    void updateStatus()
    {
	// With no files only the placeholder can be in the list, so the selection is counted as 0.
	int selected = (m_files.size() == 0) ? 0 : fileList.getSelectedIndexes().length;
	statusLabel.setText(m_files.size() + " files, " + selected + " selected");
	deleteButton.setEnabled(selected > 0);
	selectAllButton.setEnabled(m_files.size() > 0);
    }

    void selectAllButton_Action(ActionEvent event)
    {
	// Selects indexes 0 to m_files.size()-1; a programmatic select fires no ItemEvent, so the
	// status has to be updated here.
	for (int i = 0; i < m_files.size(); i++) {
	    fileList.select(i);
	}
	updateStatus();
    }

    void deleteButton_Action(ActionEvent event)
    {
	int[] selected = fileList.getSelectedIndexes();
	// Nothing selected, or only the placeholder listed: there is nothing to delete.
	if (selected.length == 0 || m_files.size() == 0) {
	    return;
	}
	String question = (selected.length == 1)
	    ? "Delete " + m_files.elementAt(selected[0]).getName() + "?"
	    : "Delete the " + selected.length + " selected files?";
	// Files are deleted only when showYesNoDialog returns true for the Delete answer.
	if (!Util.showYesNoDialog(this, "Delete Files", null,
				  new String[] {question, "Deleted files cannot be restored."},
				  "Delete", "Cancel", 49L)) {
	    return;
	}
	// The selected indexes map straight into m_files because both were filled together; each file
	// is deleted on its own, so one failure does not stop the rest.
	for (int i = 0; i < selected.length; i++) {
	    File file = m_files.elementAt(selected[i]);
	    Debug.out.println("CleanupDialog: deleting " + file);
	    // A failed delete is reported only when the file still exists; a file that is already gone
	    // is not an error.
	    if (!file.delete() && file.exists()) {
		MessageHandler.getInstance().handleMessage(this,
		    new Message(0, "ProtectedFile", file.getPath()));
	    }
	}
	// Rebuilding realigns the list with m_files for the files left and clears the selection.
	refreshList();
    }

    void closeButton_Action(ActionEvent event)
    {
	// Only hides the dialog; it is not disposed, so show() can open it again.
	setVisible(false);
    }

    void helpButton_Action(ActionEvent event)
    {
	VTHelp.getInstance().display(49L);
    }

    class SymAction implements ActionListener
    {
	public void actionPerformed(ActionEvent event)
	{
	    Object object = event.getSource();
	    if (object == selectAllButton) {
		selectAllButton_Action(event);
	    } else if (object == deleteButton) {
		deleteButton_Action(event);
	    } else if (object == closeButton) {
		closeButton_Action(event);
	    } else if (object == helpButton) {
		helpButton_Action(event);
	    }
	}
    }

    class SymWindow extends WindowAdapter
    {
	public void windowClosing(WindowEvent event)
	{
	    // Closing from the window border does what Close does.
	    if (event.getSource() == CleanupDialog.this) {
		closeButton_Action(null);
	    }
	}
    }
}
