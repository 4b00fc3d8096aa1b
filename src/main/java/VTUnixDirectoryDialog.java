import java.awt.Button;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.List;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

/**
 * File and directory chooser in the style of the Motif file selection box. The filter field
 * holds the directory and the file pattern, the lists show the directory's subdirectories and
 * (unless DIRS_ONLY) its files that match the pattern, and the selection field holds the path
 * that OK returns. Double-clicking a directory enters it; double-clicking a file chooses it.
 * Paths are Unix paths of this machine.
 */
public class VTUnixDirectoryDialog extends Dialog {
	/** List and choose files; directories are entered. */
	public static final int FILES_AND_DIRS = 1;
	/** List and choose directories only. */
	public static final int DIRS_ONLY = 2;
	/** The path separator of the paths this dialog handles. */
	public static String FILESEP = "/";

	private int m_mode;
	private boolean m_onlyExecutables = false;
	private String m_directory;
	private String m_pattern = "*";
	private String m_result;
	private String m_resultDirectory;
	private boolean m_packed = false;
	/** Where the dialog was when it was last closed; a caller that moved it since placed it. */
	private Point m_closedAt = null;

	Label filterLabel;
	TextField filterField;
	Label dirLabel;
	List dirList;
	Label fileLabel;
	List fileList;
	Label selectionLabel;
	TextField selectionField;
	Button okButton;
	Button filterButton;
	Button cancelButton;

	/**
	 * @param title window title
	 * @param parent owner window
	 * @param modal kept for the callers; displayDialog always waits for the answer
	 * @param mode FILES_AND_DIRS or DIRS_ONLY
	 */
	public VTUnixDirectoryDialog(String title, Frame parent, boolean modal, int mode) {
		super(parent, title, true);
		m_mode = mode;
		setLayout(new GridBagLayout());
		setResizable(true);
		QuestionDialog.setDefaultFont(this);

		filterLabel = new Label("Filter");
		add(filterLabel, constraints(0, 0, 1, 0.0, 0.0, GridBagConstraints.NONE, new Insets(10, 10, 2, 4)));
		filterField = new TextField(40);
		add(filterField, constraints(1, 0, 2, 1.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(10, 4, 2, 10)));

		dirLabel = new Label("Directories");
		add(dirLabel, constraints(0, 1, 2, 0.0, 0.0, GridBagConstraints.NONE, new Insets(6, 10, 0, 4)));
		dirList = new List(12, false);
		fileLabel = new Label("Files");
		fileList = new List(12, false);
		if (mode == DIRS_ONLY) {
			add(dirList, constraints(0, 2, 3, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(2, 10, 6, 10)));
		} else {
			add(fileLabel, constraints(2, 1, 1, 0.0, 0.0, GridBagConstraints.NONE, new Insets(6, 4, 0, 10)));
			add(dirList, constraints(0, 2, 2, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(2, 10, 6, 4)));
			add(fileList, constraints(2, 2, 1, 1.0, 1.0, GridBagConstraints.BOTH, new Insets(2, 4, 6, 10)));
		}

		selectionLabel = new Label((mode == DIRS_ONLY) ? "Directory" : "Selection");
		add(selectionLabel, constraints(0, 3, 1, 0.0, 0.0, GridBagConstraints.NONE, new Insets(2, 10, 2, 4)));
		selectionField = new TextField(40);
		add(selectionField, constraints(1, 3, 2, 1.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(2, 4, 2, 10)));

		Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.CENTER, 10, 8));
		okButton = new Button("OK");
		filterButton = new Button("Filter");
		cancelButton = new Button("Cancel");
		buttonPanel.add(okButton);
		buttonPanel.add(filterButton);
		buttonPanel.add(cancelButton);
		add(buttonPanel, constraints(0, 4, 3, 1.0, 0.0, GridBagConstraints.HORIZONTAL, new Insets(4, 10, 4, 10)));

		SymAction lSymAction = new SymAction();
		okButton.addActionListener(lSymAction);
		filterButton.addActionListener(lSymAction);
		cancelButton.addActionListener(lSymAction);
		filterField.addActionListener(lSymAction);
		selectionField.addActionListener(lSymAction);
		dirList.addActionListener(lSymAction);
		fileList.addActionListener(lSymAction);
		SymItem lSymItem = new SymItem();
		dirList.addItemListener(lSymItem);
		fileList.addItemListener(lSymItem);
		addWindowListener(new SymWindow());
		setSize(540, 420);
	}

	private static GridBagConstraints constraints(int x, int y, int width, double weightx, double weighty,
			int fill, Insets insets) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = y;
		c.gridwidth = width;
		c.weightx = weightx;
		c.weighty = weighty;
		c.fill = fill;
		c.anchor = GridBagConstraints.WEST;
		c.insets = insets;
		return c;
	}

	/** Lists only files that may be executed (for choosing a program); cleared after each use. */
	public void setOnlyExecutables(boolean only) {
		m_onlyExecutables = only;
	}

	/** The directory of the last chosen path (the path itself when a directory was chosen). */
	public String getDirectory() {
		return m_resultDirectory;
	}

	/** Shows the dialog starting at initialPath; see displayDialog(String,String,String). */
	public String displayDialog(String initialPath, String pattern) {
		return displayDialog(null, initialPath, pattern);
	}

	/**
	 * Shows the dialog and waits for the user's choice.
	 * @param title window title, or null to keep the current one
	 * @param initialPath file or directory to start at; empty for the working directory
	 * @param pattern file name pattern with * and ?, for example "*.trc"
	 * @return the chosen path, or null when the user cancelled
	 */
	public String displayDialog(String title, String initialPath, String pattern) {
		if (title != null)
			setTitle(title);
		// A null or blank pattern means "*".
		m_pattern = (pattern == null || pattern.trim().length() == 0) ? "*" : pattern.trim();
		m_result = null;

		String start = (initialPath == null) ? "" : initialPath.trim();
		String directory;
		String selection;
		// An empty start lists the working directory; in DIRS_ONLY it is also the selection.
		if (start.length() == 0) {
			directory = workingDirectory();
			selection = (m_mode == DIRS_ONLY) ? directory : "";
		} else {
			String path = absolute(start, workingDirectory());
			File f = new File(path);
			if (f.isDirectory()) {
				directory = path;
				selection = (m_mode == DIRS_ONLY) ? path : "";
			} else {
				// A file or a missing path lists its nearest existing directory and stays the
				// selection; "/tmp/x/a.trc" with no /tmp/x lists /tmp.
				directory = existingParent(path);
				selection = path;
			}
		}
		setDirectory(directory);
		selectionField.setText(selection);

		// The layout is done only before the first showing.
		if (!m_packed) {
			validate();
			m_packed = true;
		}
		Point now = getLocation();
		// The dialog is positioned when it is new at (0,0) or has not moved since it closed; a
		// place the caller set is kept.
		if (m_closedAt == null ? (now.x == 0 && now.y == 0) : now.equals(m_closedAt))
			FrameView.autoPosition(this, getOwner());
		setModal(true);
		// Modal, so show returns only after finish or cancel hid the dialog and set m_result.
		show();
		m_closedAt = getLocation();
		// The executables filter holds for one showing only.
		m_onlyExecutables = false;
		return m_result;
	}

	/** Lists directory with the current pattern. */
	private void setDirectory(String directory) {
		m_directory = normalizeDirectory(directory);
		filterField.setText(join(m_directory, m_pattern));
		fillLists();
	}

	private void fillLists() {
		dirList.removeAll();
		fileList.removeAll();
		File dir = new File(m_directory);
		// ".." is listed in every directory but the root.
		if (!m_directory.equals(FILESEP))
			dirList.add("..");
		String[] names = dir.list();
		// A directory that cannot be read leaves only ".." and beeps.
		if (names == null) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		Arrays.sort(names);
		// Hidden files are listed only for a pattern starting with ".", such as ".*"; hidden
		// directories never are.
		boolean showHidden = m_pattern.startsWith(".");
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			File f = new File(dir, name);
			if (f.isDirectory()) {
				// Directories are not matched against the pattern.
				if (!name.startsWith("."))
					dirList.add(name);
			} else if (m_mode != DIRS_ONLY) {
				if (name.startsWith(".") && !showHidden)
					continue;
				if (!matches(m_pattern, name))
					continue;
				if (m_onlyExecutables && !f.canExecute())
					continue;
				fileList.add(name);
			}
		}
	}

	/** Applies the filter field: its directory part is listed with its pattern part. */
	private void applyFilter() {
		String filter = filterField.getText().trim();
		// An empty filter lists the current directory again with the old pattern.
		if (filter.length() == 0) {
			setDirectory(m_directory);
			return;
		}
		// A relative filter counts from the listed directory.
		filter = absolute(filter, m_directory);
		File f = new File(filter);
		if (f.isDirectory()) {
			setDirectory(filter);
			return;
		}
		int sep = filter.lastIndexOf(FILESEP);
		String dir = (sep <= 0) ? FILESEP : filter.substring(0, sep);
		String pattern = filter.substring(sep + 1);
		// A missing directory gives a message and changes neither list nor pattern.
		if (!new File(dir).isDirectory()) {
			MessageHandler.getInstance().handleMessage(this, new Message(0, "UnknownD", dir));
			return;
		}
		m_pattern = (pattern.length() == 0) ? "*" : pattern;
		setDirectory(dir);
	}

	/** Enters the directory name from the directory list. */
	private void enterDirectory(String name) {
		setDirectory(join(m_directory, name));
		if (m_mode == DIRS_ONLY)
			selectionField.setText(m_directory);
	}

	void okButton_Action(ActionEvent event) {
		String selection = selectionField.getText().trim();
		if (selection.length() == 0) {
			// An empty selection chooses the listed directory in DIRS_ONLY; in file mode it only
			// beeps.
			if (m_mode == DIRS_ONLY) {
				selection = m_directory;
			} else {
				Toolkit.getDefaultToolkit().beep();
				return;
			}
		}
		// "../a" against "/home/u" becomes "/home/a"; a trailing separator goes too.
		String path = normalizeDirectory(absolute(selection, m_directory));
		File f = new File(path);
		if (m_mode == DIRS_ONLY) {
			if (!f.isDirectory()) {
				MessageHandler.getInstance().handleMessage(this, new Message(0, "UnknownD", path));
				return;
			}
			finish(path, path);
			return;
		}
		// In file mode a directory is entered and the selection cleared, and the dialog stays
		// open.
		if (f.isDirectory()) {
			// a directory is entered, not chosen
			setDirectory(path);
			selectionField.setText("");
			return;
		}
		// A file that does not exist is accepted when its directory exists.
		String parent = parentOf(path);
		if (!new File(parent).isDirectory()) {
			MessageHandler.getInstance().handleMessage(this, new Message(0, "UnknownD", parent));
			return;
		}
		finish(path, parent);
	}

	private void finish(String result, String directory) {
		m_result = result;
		m_resultDirectory = directory;
		setVisible(false);
	}

	void cancelButton_Action(ActionEvent event) {
		// m_resultDirectory keeps the value of the last choice.
		m_result = null;
		setVisible(false);
	}

	class SymAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			Object object = event.getSource();
			// Enter in the selection field acts as OK, in the filter field as Filter.
			if (object == okButton || object == selectionField)
				okButton_Action(event);
			else if (object == cancelButton)
				cancelButton_Action(event);
			else if (object == filterButton || object == filterField)
				applyFilter();
			else if (object == dirList) {
				String name = dirList.getSelectedItem();
				if (name != null)
					enterDirectory(name);
			} else if (object == fileList) {
				String name = fileList.getSelectedItem();
				if (name != null) {
					// A double-clicked file becomes the selection and is chosen at once.
					selectionField.setText(join(m_directory, name));
					okButton_Action(event);
				}
			}
		}
	}

	class SymItem implements ItemListener {
		public void itemStateChanged(ItemEvent event) {
			// Deselection events are ignored.
			if (event.getStateChange() != ItemEvent.SELECTED)
				return;
			if (event.getSource() == fileList) {
				String name = fileList.getSelectedItem();
				if (name != null)
					selectionField.setText(join(m_directory, name));
			} else if (event.getSource() == dirList && m_mode == DIRS_ONLY) {
				String name = dirList.getSelectedItem();
				if (name != null)
					selectionField.setText(normalizeDirectory(join(m_directory, name)));
			}
		}
	}

	class SymWindow extends WindowAdapter {
		public void windowClosing(WindowEvent event) {
			// Closing the window counts as Cancel.
			cancelButton_Action(null);
		}

		public void windowOpened(WindowEvent event) {
			selectionField.requestFocus();
		}
	}

	//----------------------------------------------------------------------------------------
	// path helpers

	/**
	 * Removes empty and "." parts and resolves ".." parts of a path, for example
	 * "/usr//lib/../bin/." becomes "/usr/bin". A relative path stays relative.
	 */
	public static String normalizeDirectory(String path) {
		if (path == null)
			return null;
		boolean absolute = path.startsWith(FILESEP);
		Vector parts = new Vector();
		int start = 0;
		// With <= the part after the last separator is read as well; at the end it is empty and
		// skipped.
		while (start <= path.length()) {
			int end = path.indexOf(FILESEP, start);
			if (end == -1)
				end = path.length();
			String part = path.substring(start, end);
			start = end + FILESEP.length();
			if (part.length() == 0 || part.equals("."))
				continue;
			if (part.equals("..")) {
				// ".." above the root of an absolute path is dropped, "/../a" gives "/a"; a
				// relative path keeps it, "../../a" stays as it is.
				if (parts.size() > 0 && !parts.lastElement().equals(".."))
					parts.removeElementAt(parts.size() - 1);
				else if (!absolute)
					parts.addElement(part);
				continue;
			}
			parts.addElement(part);
		}
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0 || absolute)
				result.append(FILESEP);
			result.append((String)parts.elementAt(i));
		}
		if (result.length() == 0)
			return absolute ? FILESEP : ".";
		return result.toString();
	}

	private static String join(String dir, String name) {
		// Avoids "//" when dir is the root.
		if (dir.endsWith(FILESEP))
			return dir + name;
		return dir + FILESEP + name;
	}

	/** path made absolute against base; "~" at the start means the home directory. */
	private static String absolute(String path, String base) {
		if (path.equals("~") || path.startsWith("~" + FILESEP))
			path = System.getProperty("user.home") + path.substring(1);
		if (!path.startsWith(FILESEP))
			path = join(base, path);
		return normalizeDirectory(path);
	}

	private static String parentOf(String path) {
		int sep = path.lastIndexOf(FILESEP);
		// No separator, or only the leading one, gives the root: "/etc" gives "/".
		if (sep <= 0)
			return FILESEP;
		return path.substring(0, sep);
	}

	/** The nearest directory that exists on the way up from path. */
	private static String existingParent(String path) {
		String dir = parentOf(path);
		// Stops at the root whether or not it exists.
		while (!new File(dir).isDirectory() && !dir.equals(FILESEP))
			dir = parentOf(dir);
		return dir;
	}

	private static String workingDirectory() {
		String wd = null;
		try {
			// The engine's working directory comes first; a missing, empty or failing one falls
			// back to user.dir.
			if (ProgramModel.getEventDB() != null)
				wd = ProgramModel.getEventDB().getWorkingDirectory();
		} catch (RuntimeException e) {
			wd = null;
		}
		if (wd == null || wd.length() == 0)
			wd = System.getProperty("user.dir");
		return normalizeDirectory(wd);
	}

	/** Shell-style match of name against pattern with * (any text) and ? (one character). */
	static boolean matches(String pattern, String name) {
		return matches(pattern, 0, name, 0);
	}

	private static boolean matches(String p, int pi, String s, int si) {
		while (pi < p.length()) {
			char c = p.charAt(pi);
			if (c == '*') {
				// A run of * counts as one; a * at the end matches the rest of the name.
				while (pi < p.length() && p.charAt(pi) == '*')
					pi++;
				if (pi == p.length())
					return true;
				// Tries every split, the empty rest included, so "*.trc" matches ".trc".
				for (int k = si; k <= s.length(); k++)
					if (matches(p, pi, s, k))
						return true;
				return false;
			}
			if (si >= s.length())
				return false;
			if (c != '?' && c != s.charAt(si))
				return false;
			pi++;
			si++;
		}
		// The whole name must be used: "a?" does not match "abc".
		return si == s.length();
	}
}
