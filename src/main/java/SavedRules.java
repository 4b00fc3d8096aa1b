import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.VTException;
import com.dec.vt.lib.Value;

import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Saves the rules of the Rule Setup dialog to rule files and loads them back. The rules are saved
 * to the default rule file (~/.vtrules) when the program exits and loaded from it when the Rule
 * Setup dialog is built; the Overview tab saves and loads other rule files.
 *
 * A rule file is UTF-8 text with one rule a line; blank lines and lines starting with '#' are
 * ignored. A rule line has TAB-separated fields:
 *
 *     template name   on|off   action   argument ...
 *
 * - template name: the template's "category.name", e.g. "performance.mutexQueue";
 * - on|off: whether the rule is turned on;
 * - action: alarm, report, startlog, stoplog (or the action number);
 * - one field per template argument, in the template's order:
 *     number:TYPE:N              a number (value type TYPE, fixed point types scaled)
 *     text:TYPE:STRING           a text (a library, an event name, a statistic name ...)
 *     object:OBJTYPE:EXPTYPE:EXPRESSION[:STRING]
 *                                an object reference (object type, what the expression is
 *                                matched against, the pattern); STRING is the library of a
 *                                function reference
 *   In STRING and EXPRESSION the characters backslash, TAB, newline, carriage return and ':' are
 *   written as \\, \t, \n, \r and \:.
 */
public class SavedRules
{
	private static final String DEFAULT_FILE_NAME = ".vtrules";
	private static final String HEADER = "# VT rule file, format 1";
	/**
	 * The two arrays are parallel: an action word and its code share an index. A code that is not
	 * listed is written as its number, and parseAction accepts a plain number, so such rules still
	 * load back.
	 */
	private static final String[] m_actionWords = { "report", "alarm", "startlog", "stoplog" };
	private static final int[] m_actionCodes = { 0, 1, 2, 4 };

	private Frame m_parent;
	private RuleSetupDialog m_rsd;
	/**
	 * Non-null only while writeFile runs. saveRule refuses to write when it is null, so rules
	 * cannot be written outside a save.
	 */
	private PrintWriter m_writer;	// the rule file being written, during a save
	private String m_lastFile;

	/**
	 * One rule read from a file, before it is created.
	 */
	static class ParsedRule
	{
		int m_templateType;
		boolean m_enabled;
		int m_actions;
		Value[] m_args;
	}

	/**
	 * A line of a rule file that cannot be used.
	 */
	static class RuleFileException extends Exception
	{
		RuleFileException(String detail)
		{
			super(detail);
		}
	}

	public SavedRules(Frame parent, RuleSetupDialog rsd)
	{
		m_parent = parent;
		m_rsd = rsd;
	}

	static String getDefaultFileName()
	{
		return System.getProperty("user.home") + File.separator + DEFAULT_FILE_NAME;
	}

	// ---- loading

	/**
	 * Creates the rules of the default rule file, if there is one. The rules are entered in the
	 * analysis and in the dialog's rule list; the dialog puts them into its tables. Returns true
	 * when the file was found and read.
	 */
	public boolean loadDefaultFile()
	{
		String path = getDefaultFileName();
		File file = new File(path);
		// A missing default file is normal on first start, so there is no message, only false.
		if (!file.isFile())
			return false;
		Vector rules = readFile(path);
		if (rules == null)
			return false;
		createRules(rules);
		Debug.out.println("SavedRules: " + rules.size() + " rules loaded from " + path);
		return true;
	}

	/**
	 * "Load Rule File...": replaces the dialog's rules by those of a rule file the user picks.
	 * Templates the file has no rule for get their default rule.
	 */
	public void showLoadDialog()
	{
		FileDialog fd = new FileDialog(m_rsd, "Load Rule File", FileDialog.LOAD);
		ControlPanel.initFileBrowser(fd, m_lastFile != null ? m_lastFile : System.getProperty("user.home"));
		fd.setVisible(true);
		String path = chosenPath(fd);
		if (path == null)
			return;
		m_lastFile = path;
		Vector rules = readFile(path);
		// An unreadable or empty file returns before deleteRules, so the dialog keeps its current
		// rules.
		if (rules == null || rules.isEmpty())
			return;
		m_rsd.setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR));
		// The order matters: old rules go first, then the file's rules, then defaultRules fills in
		// only the templates that still have no rule.
		m_rsd.deleteRules();
		createRules(rules);
		m_rsd.defineDefaultRules(true);
		m_rsd.setCursor(java.awt.Cursor.getDefaultCursor());
		m_rsd.setStatusLabels("Rules loaded from", path);
	}

	/**
	 * Reads a rule file. Lines that cannot be used are reported and skipped. Returns null when
	 * the file cannot be read.
	 */
	Vector readFile(String path)
	{
		Vector rules = new Vector();
		BufferedReader in = null;
		int lineNo = 0;
		int badLines = 0;
		int firstBadLine = 0;
		String firstError = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null)
			{
				lineNo++;
				// Blank and '#' lines still count in lineNo, so reported numbers are real line
				// numbers of the file.
				if (line.trim().length() == 0 || line.trim().startsWith("#"))
					continue;
				try
				{
					rules.addElement(parseLine(line));
				}
				catch (RuleFileException e)
				{
					Debug.out.println("SavedRules: " + path + ":" + lineNo + ": " + e.getMessage());
					// Every bad line is logged, but only the first one's number and message are
					// kept for the dialog.
					if (badLines++ == 0)
					{
						firstBadLine = lineNo;
						firstError = e.getMessage();
					}
				}
			}
		}
		catch (IOException e)
		{
			Debug.out.println("SavedRules: cannot read " + path + ": " + e);
			MessageHandler.getInstance().handleMessage(getMessageParent(),
				new Message(0, "CantReadFile", path), e);
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		// The lines that cannot be used are skipped; the first one is reported.
		if (badLines > 0)
		{
			// For example, with 3 bad lines the text ends with " This line and 2 more lines with
			// errors were skipped."
			String detail = " " + firstError + (firstError.endsWith(".") ? "" : ".");
			if (badLines == 2)
				detail += " This line and 1 more line with errors were skipped.";
			else if (badLines > 2)
				detail += " This line and " + (badLines - 1) + " more lines with errors were skipped.";
			else
				detail += " The line was skipped.";
			MessageHandler.getInstance().handleMessage(getMessageParent(),
				new Message(1, "RuleFileError", path, Integer.toString(firstBadLine), detail));
		}
		return rules;
	}

	private ParsedRule parseLine(String line) throws RuleFileException
	{
		// split keeps escapes, so an escaped TAB inside a field does not start a new field.
		String[] fields = split(line, '\t');
		if (fields.length < 3)
			throw new RuleFileException("A rule needs a template name, on or off, and an action.");
		ParsedRule rule = new ParsedRule();
		String name = fields[0].trim();
		rule.m_templateType = m_rsd.getTemplateTypeFromName(name);
		// The lookup returns 0 for a name it does not know.
		if (rule.m_templateType == 0)
			throw new RuleFileException("Unknown rule template: " + name);
		// The template may be null; the parameter count is then not checked.
		TemplateData template = m_rsd.getTemplateForRule(new Rule(rule.m_templateType, 0));

		String on = fields[1].trim();
		if (on.equals("on") || on.equals("1"))
			rule.m_enabled = true;
		else if (on.equals("off") || on.equals("0"))
			rule.m_enabled = false;
		else
			throw new RuleFileException("Expected on or off, found: " + on);

		rule.m_actions = parseAction(fields[2].trim());

		int argc = fields.length - 3;
		// A template without parameters also accepts one field; that field is still parsed and
		// kept in m_args.
		if (template != null && argc != template.m_argv.length && !(argc == 1 && template.m_argv.length == 0))
			throw new RuleFileException("Template " + name + " takes " + template.m_argv.length
				+ " parameters, found " + argc + ".");
		rule.m_args = new Value[argc];
		for (int i = 0; i < argc; i++)
			rule.m_args[i] = parseValue(fields[3 + i]);
		return rule;
	}

	private static int parseAction(String word) throws RuleFileException
	{
		for (int i = 0; i < m_actionWords.length; i++)
		{
			if (m_actionWords[i].equals(word))
				return m_actionCodes[i];
		}
		try
		{
			return Integer.parseInt(word);
		}
		catch (NumberFormatException e)
		{
			throw new RuleFileException("Unknown action: " + word);
		}
	}

	private static Value parseValue(String field) throws RuleFileException
	{
		// Parts are split at unescaped ':' only. For example, "text:0:a\:b" gives "text", "0" and
		// "a\:b", and unescape turns the last into "a:b".
		String[] parts = split(field, ':');
		try
		{
			if (parts[0].equals("number") && parts.length == 3)
			{
				Value v = new Value(Long.parseLong(parts[2].trim()));
				// The type must fit a byte (-128..127); otherwise the NumberFormatException below
				// reports a bad number.
				v.m_type = Byte.parseByte(parts[1].trim());
				return v;
			}
			if (parts[0].equals("text") && parts.length == 3)
			{
				Value v = new Value(unescape(parts[2]));
				v.m_type = Byte.parseByte(parts[1].trim());
				return v;
			}
			if (parts[0].equals("object") && (parts.length == 4 || parts.length == 5))
			{
				ObjectRef ref = new ObjectRef();
				ref.m_objectType = Integer.parseInt(parts[1].trim());
				ref.m_expressionType = Integer.parseInt(parts[2].trim());
				ref.m_expression = unescape(parts[3]);
				Value v = new Value(ref);
				// A fifth part is present only for a function reference; it is stored as the
				// value's string.
				if (parts.length == 5)
					v.m_string = unescape(parts[4]);
				return v;
			}
		}
		catch (NumberFormatException e)
		{
			throw new RuleFileException("Bad number in parameter: " + field);
		}
		// Reached for an unknown kind or a wrong number of parts.
		throw new RuleFileException("Bad parameter: " + field);
	}

	/**
	 * Enters parsed rules in the analysis and in the dialog's rule list.
	 */
	private void createRules(Vector rules)
	{
		for (int i = 0; i < rules.size(); i++)
		{
			ParsedRule parsed = (ParsedRule)rules.elementAt(i);
			Rule rule = new Rule(parsed.m_templateType, parsed.m_enabled ? 1 : 0, parsed.m_args);
			rule.m_actions = parsed.m_actions;
			try
			{
				// The analysis creates the rule first. If it refuses, the rule is not inserted
				// into the dialog, so the list holds only rules the analysis accepted.
				rule.m_ruleSeq = ProgramModel.getEventDB().RuleCreate(rule);
			}
			catch (VTException e)
			{
				MessageHandler.getInstance().handleMessage(getMessageParent(), new Message(0), e);
				continue;
			}
			m_rsd.insertRule(rule);
		}
	}

	// ---- saving

	/**
	 * Saves the rules to the default rule file (at exit).
	 */
	public void saveDefaultFile()
	{
		writeFile(getDefaultFileName());
	}

	/**
	 * "Save Rule File...": saves the rules to a file the user picks.
	 */
	public void showSaveDialog()
	{
		FileDialog fd = new FileDialog(m_rsd, "Save Rule File", FileDialog.SAVE);
		if (m_lastFile != null)
			ControlPanel.initFileBrowser(fd, m_lastFile);
		else
		{
			ControlPanel.initFileBrowser(fd, System.getProperty("user.home"));
			fd.setFile("vt.rules");
		}
		fd.setVisible(true);
		String path = chosenPath(fd);
		if (path == null)
			return;
		m_lastFile = path;
		if (writeFile(path))
			m_rsd.setStatusLabels("Rules saved to", path);
	}

	/**
	 * Writes every rule of the dialog to path. The dialog's tables hand the rules one by one to
	 * saveRule. Returns false after telling the user when the file cannot be written.
	 */
	boolean writeFile(String path)
	{
		File file = new File(path);
		// An existing read-only file is refused before any temporary file is made.
		if (file.exists() && !file.canWrite())
		{
			MessageHandler.getInstance().handleMessage(getMessageParent(),
				new Message(0, "ProtectedFile", path));
			return false;
		}
		// The rules are written next to the target as path + ".tmp".
		File tmp = new File(path + ".tmp");
		try
		{
			m_writer = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
				new FileOutputStream(tmp), "UTF-8")));
			m_writer.println(HEADER);
			m_writer.println("# template\ton|off\taction\tparameters...");
			// The dialog's tables call back saveRule for each rule, which writes through m_writer.
			m_rsd.saveRules();
			m_writer.flush();
			// PrintWriter does not throw on write errors, so checkError is the only way to find
			// out that the file is incomplete.
			if (m_writer.checkError())
				throw new IOException("write error on " + tmp);
			m_writer.close();
			m_writer = null;
			// The old file is replaced only by a complete new one.
			if (file.exists() && !file.delete())
				throw new IOException("cannot replace " + path);
			if (!tmp.renameTo(file))
				throw new IOException("cannot rename " + tmp + " to " + path);
			return true;
		}
		catch (IOException e)
		{
			Debug.out.println("SavedRules: cannot write " + path + ": " + e);
			MessageHandler.getInstance().handleMessage(getMessageParent(),
				new Message(0, "CantWriteFile", path), e);
			return false;
		}
		finally
		{
			// After an exception the writer is still open; it is closed here. A leftover temporary
			// file is always removed; after a successful rename it no longer exists.
			if (m_writer != null)
			{
				m_writer.close();
				m_writer = null;
			}
			if (tmp.exists())
				tmp.delete();
		}
	}

	/**
	 * Writes one rule line to the rule file being saved. The rule's settings are the user's
	 * (RuleTable), not those of a suppression for the current run.
	 */
	public void saveRule(TemplateData template, Rule rule) throws IOException
	{
		if (m_writer == null)
			throw new IOException("No rule file is being written.");
		StringBuffer line = new StringBuffer();
		line.append(template.m_templateName);
		line.append('\t').append(RuleTable.isEnabledSetting(rule) ? "on" : "off");
		line.append('\t').append(actionWord(RuleTable.getActionsSetting(rule)));
		Value[] args = rule.m_args;
		// A rule without arguments gets no parameter fields.
		for (int i = 0; args != null && i < args.length; i++)
			line.append('\t').append(valueField(args[i]));
		m_writer.println(line.toString());
		if (m_writer.checkError())
			throw new IOException("write error");
	}

	private static String actionWord(int actions)
	{
		for (int i = 0; i < m_actionCodes.length; i++)
		{
			if (m_actionCodes[i] == actions)
				return m_actionWords[i];
		}
		return Integer.toString(actions);
	}

	private static String valueField(Value v)
	{
		// A null argument is written as an empty text of type 0. It reads back as a text value
		// with "", not as null.
		if (v == null)
			return "text:0:";
		// Object references are checked before m_string, because an object reference can also
		// carry a string (the library).
		if (v.m_objectRef != null)
		{
			ObjectRef ref = v.m_objectRef;
			StringBuffer sb = new StringBuffer("object:");
			sb.append(ref.m_objectType).append(':').append(ref.m_expressionType).append(':');
			sb.append(escape(ref.m_expression));
			if (v.m_string != null)
				sb.append(':').append(escape(v.m_string));
			return sb.toString();
		}
		if (v.m_string != null)
			return "text:" + v.m_type + ":" + escape(v.m_string);
		return "number:" + v.m_type + ":" + v.m_long;
	}

	// ---- helpers

	private String chosenPath(FileDialog fd)
	{
		String file = fd.getFile();
		// No file name means the user cancelled.
		if (file == null || file.length() == 0)
			return null;
		String dir = fd.getDirectory();
		if (dir == null)
			return file;
		return new File(dir, file).getPath();
	}

	private Component getMessageParent()
	{
		// Messages belong to the Rule Setup dialog while it is showing, otherwise to the main
		// frame, for example at exit.
		if (m_rsd != null && m_rsd.isShowing())
			return m_rsd;
		return m_parent;
	}

	private static String escape(String s)
	{
		// null is written as "", so it reads back as an empty string.
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case ':':
				sb.append("\\:");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// A backslash at the end is kept as it is. Any other escaped character is kept without
			// its backslash, so "\x" becomes "x".
			if (c == '\\' && i + 1 < s.length())
			{
				char n = s.charAt(++i);
				switch (n)
				{
				case 't':
					sb.append('\t');
					break;
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				default:
					sb.append(n);	// \\ and \:
				}
			}
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Splits s at every sep that is not escaped by a backslash; the escapes stay in the parts.
	 */
	private static String[] split(String s, char sep)
	{
		Vector parts = new Vector();
		StringBuffer part = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// An escaped character is never taken as a separator; a backslash at the end is an
			// ordinary character. For example, split("a\:b:c", ':') gives "a\:b" and "c".
			if (c == '\\' && i + 1 < s.length())
			{
				part.append(c).append(s.charAt(++i));
			}
			else if (c == sep)
			{
				parts.addElement(part.toString());
				part.setLength(0);
			}
			else
				part.append(c);
		}
		// The result always has at least one part: "" gives one empty part, and a trailing
		// separator gives an empty last part.
		parts.addElement(part.toString());
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
