import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.Value;

import java.awt.Event;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.util.JCString;

/**
 * The table of the rules of one rule category (one tab of the Rule Setup dialog). One row per
 * rule: whether it is on, its action, its template and its parameters.
 * Clicking the "On" cell turns a rule on or off, clicking the "Action" cell offers the actions;
 * the right mouse button opens a menu with these and Delete and Help. Selecting a rule shows its
 * template and parameters in the panel below (RuleAndTemplatePanel).
 *
 * The table keeps the user's settings of each rule (on or off, action). For the current run a
 * rule can also be suppressed (from the Alarm dialog, or for fast forward): it is then turned off,
 * reduced to "report as an event" or silenced at given code locations in the analysis, without
 * losing the user's settings, which resetSuppressedRules brings back and which are what gets
 * saved to a rule file.
 */
public class RuleTable extends ResizeableJCTable implements JCSelectListener
{
	// Suppression of a rule for the current run.
	static final int SUPPRESS_NONE = 0;
	static final int SUPPRESS_REPORT = 1;	// no alarm, only reported as an event
	static final int SUPPRESS_ALL = 2;	// not shown at all
	static final int SUPPRESS_LOCATION = 3;	// not shown at the location it was suppressed at

	// Actions a rule can have (Rule.m_actions), with their menu texts.
	static final int[] m_actionCodes = { 1, 0, 2, 4 };
	/**
	 * The three action arrays are parallel: index i gives the code, menu text and description of
	 * one action, and also item i of the action choices. Alarm comes first because the panel
	 * selects item 0 as the default, and code 0 is the action SUPPRESS_REPORT sets.
	 */
	static final String[] m_actionNames = { "Alarm", "Report event", "Start trace", "Stop trace" };
	static final String[] m_actionDescriptions = { "Show an alarm and pause",
		"Report the violation as an event", "Start recording a trace file",
		"Stop recording the trace file" };

	private static final int COL_ON = 0;
	private static final int COL_ACTION = 1;
	private static final int COL_RULE = 2;
	private static final int COL_PARAMETERS = 3;
	/**
	 * This is passed as both row and column to address every cell.
	 */
	private static final int ALL = -998;

	/** Every rule shown in a RuleTable, with its entry: for SavedRules, which saves the user's settings. */
	private static Hashtable m_allEntries = new Hashtable();

	private RuleSetupDialog m_rsd;
	private EventDB m_eventDB;
	private RuleAndTemplatePanel m_panel;
	private Vector m_entries = new Vector();	// RuleEntry, in row order
	/**
	 * -1 means no row. It is reset whenever rows are removed, since the remaining rows shift.
	 */
	private int m_selectedRow = -1;
	private VTPopupMenu m_popup;
	private RuleEntry m_popupEntry;

	/**
	 * The state the table keeps for one rule.
	 */
	static class RuleEntry
	{
		Rule m_rule;
		TemplateData m_template;
		boolean m_enabled;	// the user's setting
		int m_actions;		// the user's setting
		/**
		 * m_suppressedAt grows by one address for each location suppressed, and
		 * resetSuppressedRules drops it.
		 */
		int m_suppression = SUPPRESS_NONE;
		long[] m_suppressedAt;	// addresses of the suppressed locations, or null
		String m_invalidText;	// why the rule fails validation, or null

		RuleEntry(Rule rule, TemplateData template, boolean enabled)
		{
			m_rule = rule;
			m_template = template;
			m_enabled = enabled;
			// The action is copied only here. apply later overwrites rule.m_actions with the
			// effective action, so this field alone holds the user's setting.
			m_actions = rule.m_actions;
		}
	}

	public RuleTable(RuleSetupDialog rsd, EventDB eventDB, RuleAndTemplatePanel panel)
	{
		super();
		m_rsd = rsd;
		m_eventDB = eventDB;
		m_panel = panel;

		setNumColumns(4);
		setColumnLabels(new String[] { "On", "Action", "Rule", "Parameters" });
		setPixelWidth(COL_ON, 52);
		fixedWidthColumn(COL_ON);
		setPixelWidth(COL_ACTION, 112);
		fixedWidthColumn(COL_ACTION);
		setPixelWidth(COL_RULE, 120);
		setPixelWidth(COL_PARAMETERS, 200);
		setBorderSides(ALL, ALL, 8);
		addSelectListener(this);

		m_popup = new VTPopupMenu();
		add(m_popup);

		initiateFlyovers();
		setNumRows(0);
	}

	// ---- rules in the table

	/**
	 * Adds a rule (already created in the analysis) as the last row.
	 */
	public void addRule(Rule rule)
	{
		TemplateData template = m_rsd.getTemplateForRule(rule);
		// The rule's own flag is the fallback; when the analysis knows the rule, its answer wins.
		boolean enabled = rule.m_enabled != 0;
		try
		{
			enabled = m_eventDB.RuleIsEnabled(rule.m_ruleSeq);
		}
		catch (NoSuchObjectException e)
		{
			Debug.out.println("RuleTable.addRule: rule " + rule.m_ruleSeq + " unknown to the analysis");
		}
		RuleEntry entry = new RuleEntry(rule, template, enabled);
		m_entries.addElement(entry);
		// The rule is registered here so that isEnabledSetting and getActionsSetting see the
		// user's setting.
		m_allEntries.put(rule, entry);
		refresh();
	}

	/**
	 * Deletes a rule: it is taken out of the analysis, the dialog's rule list and this table.
	 */
	public void deleteRule(Rule rule)
	{
		RuleEntry entry = findEntry(rule);
		if (entry == null)
			return;
		// retire sets the rule off and drops it from the shared map before the dialog and the
		// table let go of it.
		retire(entry);
		m_rsd.deleteRule(rule);
		m_entries.removeElement(entry);
		m_selectedRow = -1;
		refresh();
	}

	/**
	 * Removes every rule from the table and turns them off in the analysis (the dialog clears its
	 * own rule list).
	 */
	public void deleteAll()
	{
		for (int i = 0; i < m_entries.size(); i++)
			retire((RuleEntry)m_entries.elementAt(i));
		m_entries.removeAllElements();
		m_selectedRow = -1;
		refresh();
	}

	private void retire(RuleEntry entry)
	{
		entry.m_enabled = false;
		entry.m_suppression = SUPPRESS_NONE;
		apply(entry);
		m_allEntries.remove(entry.m_rule);
	}

	/**
	 * Number of rules in the table; with enabledOnly, only those that are on.
	 */
	public int countRules(boolean enabledOnly)
	{
		if (!enabledOnly)
			return m_entries.size();
		int n = 0;
		for (int i = 0; i < m_entries.size(); i++)
		{
			if (((RuleEntry)m_entries.elementAt(i)).m_enabled)
				n++;
		}
		return n;
	}

	public Rule getRuleAt(int row)
	{
		if (row < 0 || row >= m_entries.size())
			return null;
		return ((RuleEntry)m_entries.elementAt(row)).m_rule;
	}

	/**
	 * The rule of the selected row, or null.
	 */
	public Rule getSelectedRule()
	{
		return getRuleAt(m_selectedRow);
	}

	public boolean isRuleOn(Rule rule)
	{
		RuleEntry entry = findEntry(rule);
		return entry != null && entry.m_enabled;
	}

	/**
	 * The rule's action as the user set it.
	 */
	public int getRuleActions(Rule rule)
	{
		RuleEntry entry = findEntry(rule);
		return (entry == null) ? rule.m_actions : entry.m_actions;
	}

	// ---- turning rules on and off, actions

	public void enableAllRules(boolean enable)
	{
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			entry.m_enabled = enable;
			apply(entry);
		}
		refresh();
	}

	public void enableRulesOfThisType(int templateType, boolean enable)
	{
		boolean changed = false;
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			if (entry.m_rule.m_templateType == templateType)
			{
				entry.m_enabled = enable;
				apply(entry);
				changed = true;
			}
		}
		if (changed)
			refresh();
	}

	public void enableRule(Rule rule, boolean enable)
	{
		RuleEntry entry = findEntry(rule);
		if (entry == null)
			return;
		entry.m_enabled = enable;
		apply(entry);
		refresh();
	}

	public void setRuleActions(Rule rule, int actions)
	{
		RuleEntry entry = findEntry(rule);
		if (entry == null)
			return;
		entry.m_actions = actions;
		apply(entry);
		refresh();
	}

	// ---- suppression for the current run

	/**
	 * From the Alarm dialog: with suppressed false the rule no longer raises alarms but is still
	 * reported as an event; with suppressed true it is not shown any more, or, when event is given,
	 * not any more at the location of that event.
	 */
	public void suppressRule(Rule rule, EventData event, boolean suppressed)
	{
		RuleEntry entry = findEntry(rule);
		if (entry == null)
			return;
		if (!suppressed)
			entry.m_suppression = SUPPRESS_REPORT;
		else if (event == null)
			entry.m_suppression = SUPPRESS_ALL;
		else
		{
			entry.m_suppression = SUPPRESS_LOCATION;
			// Each suppression at a location appends one address, so two alarms at different
			// places give two. An event without a location adds 0.
			long[] at = entry.m_suppressedAt == null ? new long[0] : entry.m_suppressedAt;
			entry.m_suppressedAt = new long[at.length + 1];
			System.arraycopy(at, 0, entry.m_suppressedAt, 0, at.length);
			entry.m_suppressedAt[at.length] = locationOf(event);
		}
		Debug.out.println("RuleTable: rule " + rule.m_ruleSeq + " suppressed (" + entry.m_suppression + ")");
		apply(entry);
		refresh();
	}

	/**
	 * Suppresses every rule of a template for the current run (fast forward).
	 */
	public void suppressTemplate(int templateType)
	{
		boolean changed = false;
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			if (entry.m_rule.m_templateType == templateType)
			{
				entry.m_suppression = SUPPRESS_ALL;
				apply(entry);
				changed = true;
			}
		}
		if (changed)
			refresh();
	}

	/**
	 * Ends every suppression; the rules get their user settings back.
	 */
	public void resetSuppressedRules()
	{
		boolean changed = false;
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			if (entry.m_suppression != SUPPRESS_NONE)
			{
				entry.m_suppression = SUPPRESS_NONE;
				entry.m_suppressedAt = null;
				apply(entry);
				changed = true;
			}
		}
		if (changed)
			refresh();
	}

	/**
	 * This is the address of the first frame of the event's stack. A missing or empty stack, or
	 * any failure, gives 0.
	 */
	private long locationOf(EventData event)
	{
		try
		{
			com.dec.vt.lib.Location[] stack = m_eventDB.EventGetLocation(event);
			if (stack != null && stack.length > 0)
				return stack[0].m_address;
		}
		catch (Exception e)
		{
			Debug.out.println("RuleTable: no location for event " + event.m_eventNum + ": " + e);
		}
		return 0;
	}

	/**
	 * Gives the analysis the rule's state: the user's settings, less the suppression.
	 */
	private void apply(RuleEntry entry)
	{
		Rule rule = entry.m_rule;
		boolean on = entry.m_enabled;
		int actions = entry.m_actions;
		// REPORT keeps the rule on with action 0 (report event), and ALL turns it off. LOCATION
		// and NONE pass the user's settings through unchanged.
		switch (entry.m_suppression)
		{
		case SUPPRESS_REPORT:
			actions = 0;
			break;
		case SUPPRESS_ALL:
			on = false;
			break;
		}
		// The analysis reports nothing more at the suppressed locations; elsewhere the rule acts as set.
		rule.m_suppressedAt = entry.m_suppressedAt;
		// The rule holds its on/off state as 1 or 0.
		rule.m_enabled = on ? 1 : 0;
		rule.m_actions = actions;
	}

	// ---- validation and saving

	/**
	 * Checks every rule's arguments against the current program. Rules that fail are flagged in
	 * the table. Returns the number of rules that are on and fail.
	 */
	public int validateRules()
	{
		int invalid = 0;
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			// The flag is cleared first, so a rule that now passes loses it.
			entry.m_invalidText = null;
			int argc = entry.m_rule.m_args == null ? 0 : entry.m_rule.m_args.length;
			if (!m_rsd.validateRule(entry.m_rule, argc))
			{
				// The first argument that gives a reason names the failure; if none does, a
				// generic text is used.
				for (int a = 0; a < argc && entry.m_invalidText == null; a++)
				{
					Object why = m_eventDB.RuleArgValidate(entry.m_rule.m_ruleSeq, a);
					if (why != null)
						entry.m_invalidText = argName(entry.m_template, a) + ": " + why;
				}
				if (entry.m_invalidText == null)
					entry.m_invalidText = "invalid parameter";
				// Rules that are off are still flagged but are not counted.
				if (entry.m_enabled)
					invalid++;
			}
		}
		refresh();
		return invalid;
	}

	/**
	 * Writes every rule of the table through the dialog into the rule file being saved.
	 */
	public void save() throws java.io.IOException
	{
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			m_rsd.saveRule(entry.m_template, entry.m_rule);
		}
	}

	/**
	 * The user's on/off setting of a rule shown in any rule table; rules not in a table answer
	 * from the rule itself.
	 */
	static boolean isEnabledSetting(Rule rule)
	{
		// m_allEntries is shared by every table, and an entry leaves it only through retire. After
		// apply, rule.m_enabled holds the effective state, which a suppression may have turned
		// off, so the entry is asked first.
		RuleEntry entry = (RuleEntry)m_allEntries.get(rule);
		return (entry == null) ? rule.m_enabled != 0 : entry.m_enabled;
	}

	/**
	 * The user's action setting of a rule shown in any rule table.
	 */
	static int getActionsSetting(Rule rule)
	{
		RuleEntry entry = (RuleEntry)m_allEntries.get(rule);
		return (entry == null) ? rule.m_actions : entry.m_actions;
	}

	// ---- texts

	/**
	 * Short name of a template: its name without the category.
	 */
	static String shortName(TemplateData template)
	{
		String name = template.m_templateName;
		// This keeps the text after the first '.': "Threads.Deadlock" gives "Deadlock", and
		// "A.B.C" gives "B.C". A name without a dot is returned whole.
		return name.substring(name.indexOf('.') + 1);
	}

	static String argName(TemplateData template, int index)
	{
		// Past the template's parameters, the name is "parameter" and the 1-based index, so index
		// 2 gives "parameter 3".
		if (template != null && index < template.m_argv.length && template.m_argv[index] != null)
			return template.m_argv[index].m_name;
		return "parameter " + (index + 1);
	}

	/**
	 * The parameters of a rule as text, e.g. "Mutex: Name mtx*; Threshold: 5".
	 */
	static String parameterText(TemplateData template, Rule rule)
	{
		if (rule.m_args == null || rule.m_args.length == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rule.m_args.length; i++)
		{
			if (i > 0)
				sb.append("; ");
			sb.append(argName(template, i)).append(": ");
			sb.append(valueText(rule.m_args[i]));
		}
		return sb.toString();
	}

	/**
	 * A rule argument as text.
	 */
	static String valueText(Value v)
	{
		if (v == null)
			return "";
		if (v.m_objectRef != null)
		{
			ObjectRef ref = v.m_objectRef;
			StringBuffer sb = new StringBuffer();
			// For object type 4, only the expression is shown, followed by " in " and the string
			// unless that is empty or "*".
			if (ref.m_objectType == 4)
			{
				sb.append(ref.m_expression);
				if (v.m_string != null && v.m_string.length() > 0 && !v.m_string.equals("*"))
					sb.append(" in ").append(v.m_string);
				return sb.toString();
			}
			sb.append(objectTypeText(ref.m_objectType)).append(' ');
			sb.append(expressionTypeText(ref.m_expressionType)).append(' ');
			sb.append(ref.m_expression);
			return sb.toString();
		}
		switch (v.m_type)
		{
		case -6:
			// The value is stored in hundred-thousandths: 150000 gives "1.5", and 100000 gives
			// "1".
			return new java.math.BigDecimal(v.m_long).movePointLeft(5).stripTrailingZeros().toPlainString();
		case -5:
			// The value is stored in hundredths: 1234 is 12.34, shown with 2 decimals.
			return Util.formatDouble(v.m_long / 100.0, 2);
		case 4:
		case 5:
			return Long.toString(v.m_long);
		case 32:
			// Operator codes not found in the table show as "?".
			for (int i = 0; i < TemplateArgPanelChoice.m_opCodes.length; i++)
			{
				if (TemplateArgPanelChoice.m_opCodes[i] == v.m_long)
					return TemplateArgPanelChoice.m_opNames[i];
			}
			return "?";
		default:
			if (v.m_string != null)
				return v.m_string;
			return Long.toString(v.m_long);
		}
	}

	static String objectTypeText(int type)
	{
		switch (type)
		{
		case 20:
			return "Thread";
		case 18:
			return "Mutex";
		case 19:
			return "Condition variable";
		case 22:
			return "Read/write lock";
		case 21:
			return "Key";
		default:
			return "Object";
		}
	}

	static String expressionTypeText(int type)
	{
		switch (type)
		{
		case 1:
			return "object name";
		case 2:
			return "ID";
		case 3:
			return "start routine";
		case 4:
			return "variable";
		default:
			return "name";
		}
	}

	static String actionDescription(int actions)
	{
		for (int i = 0; i < m_actionCodes.length; i++)
		{
			if (m_actionCodes[i] == actions)
				return m_actionDescriptions[i];
		}
		return "No action";
	}

	static String actionText(int actions)
	{
		for (int i = 0; i < m_actionCodes.length; i++)
		{
			if (m_actionCodes[i] == actions)
				return m_actionNames[i];
		}
		return "None";
	}

	// ---- display

	private RuleEntry findEntry(Rule rule)
	{
		for (int i = 0; i < m_entries.size(); i++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(i);
			// Entries are found by identity (==), not by equals.
			if (entry.m_rule == rule)
				return entry;
		}
		return null;
	}

	/**
	 * The "On" cell: the state icon and, since the icons may all look alike when their image
	 * files are missing, the state as a word.
	 */
	private JCString onCell(RuleEntry entry)
	{
		Image image;
		String text;
		// The order matters. A failing rule shows "Bad" over a suppression, but only while it is
		// on; an off rule shows "Off" and gives its reason only in the flyover.
		if (entry.m_invalidText != null && entry.m_enabled)
		{
			image = Util.getImage(Util.ENABLE_FLAGGED);
			text = "Bad";
		}
		else if (entry.m_enabled && entry.m_suppression == SUPPRESS_ALL)
		{
			image = Util.getImage(Util.ENABLE_SUPPRESSED);
			text = "Susp.";
		}
		else if (entry.m_enabled)
		{
			image = Util.getImage(Util.ENABLE_ON);
			text = "On";
		}
		else
		{
			image = Util.getImage(Util.ENABLE_OFF);
			text = "Off";
		}
		JCString s = new JCString();
		s.add(image);
		s.add(" " + text);
		return s;
	}

	/**
	 * The "Action" cell: the action icon and name.
	 */
	private JCString actionCell(RuleEntry entry)
	{
		Image image;
		if (entry.m_suppression == SUPPRESS_REPORT || entry.m_suppression == SUPPRESS_LOCATION)
			image = Util.getImage(27);	// action suppressed
		else
			image = m_rsd.getRuleActionIcon(entry.m_rule);
		JCString s = new JCString();
		s.add(image);
		// The name shown is the user's action, not the effective one a suppression may set.
		s.add(" " + actionText(entry.m_actions));
		return s;
	}

	/**
	 * Fills the rows from the entries.
	 */
	public void refresh()
	{
		// Every call rebuilds all rows with repainting off, and clears cells and userdata left
		// over from deleted rows.
		setRepaint(false);
		setCells(null);
		setUserdata(ALL, ALL, null);
		int n = m_entries.size();
		setNumRows(n);
		for (int row = 0; row < n; row++)
		{
			RuleEntry entry = (RuleEntry)m_entries.elementAt(row);
			setCell(row, COL_ON, onCell(entry));
			setCell(row, COL_ACTION, actionCell(entry));
			setCell(row, COL_RULE, shortName(entry.m_template));
			setCell(row, COL_PARAMETERS, parameterText(entry.m_template, entry.m_rule));
			// The entry is kept as the On cell's userdata.
			setUserdata(row, COL_ON, entry);

			String onText;
			if (entry.m_invalidText != null)
				onText = "Fails validation against this program: " + entry.m_invalidText;
			else if (entry.m_suppression == SUPPRESS_ALL)
				onText = "Suppressed for this run; click to turn the rule off";
			else
				onText = entry.m_enabled ? "On; click to turn the rule off" : "Off; click to turn the rule on";
			addFlyoverCell(row, COL_ON, onText);
			String actionText = actionDescription(entry.m_actions);
			if (entry.m_suppression == SUPPRESS_REPORT)
				actionText += " (only reported as an event during this run)";
			else if (entry.m_suppression == SUPPRESS_LOCATION)
				actionText += " (not at the suppressed locations during this run)";
			addFlyoverCell(row, COL_ACTION, actionText + "; click to change");
		}
		setRepaint(true);
	}

	// ---- mouse

	public void selectBegin(JCSelectEvent e)
	{
		if (e.getStateChange() == 2)
			return;
		int row = e.getRow();
		// Clicks on the column labels and on the filler below the last rule select nothing.
		if (row < 0 || row >= m_entries.size())
		{
			// column labels and filler rows
			e.setAllowSelection(false);
			return;
		}
		RuleEntry entry = (RuleEntry)m_entries.elementAt(row);
		m_selectedRow = row;
		Event evt = e.getEvent();
		// In AWT 1.0 events, a right-button click carries META_MASK.
		boolean popupButton = evt != null && (evt.modifiers & Event.META_MASK) != 0;
		int x = (evt == null) ? 0 : evt.x;
		int y = (evt == null) ? 0 : evt.y;

		int col = e.getColumn();
		// A plain click on the On cell toggles the rule at once; a popup click only opens the
		// menu.
		if (!popupButton && col == COL_ON)
		{
			entry.m_enabled = !entry.m_enabled;
			apply(entry);
			refresh();
			m_rsd.clearStatusLabels();
		}
		// The panel is told after the toggle, so its buttons show the new state.
		if (m_panel != null)
			m_panel.ruleSelected(entry.m_rule);

		if (popupButton)
			showRuleMenu(entry, x, y);
		else if (col == COL_ACTION)
			showActionMenu(entry, x, y);
	}

	public void selectEnd(JCSelectEvent e)
	{
	}

	private void showActionMenu(RuleEntry entry, int x, int y)
	{
		// The menu's items act later, on the entry remembered here.
		m_popupEntry = entry;
		m_popup.removeAll();
		addActionItems(entry);
		m_popup.show(this, x, y);
	}

	private void showRuleMenu(RuleEntry entry, int x, int y)
	{
		m_popupEntry = entry;
		m_popup.removeAll();
		MenuItem onOff = new MenuItem(entry.m_enabled ? "Turn Off" : "Turn On");
		onOff.setActionCommand("onoff");
		onOff.addActionListener(m_menuAction);
		m_popup.add(onOff);
		m_popup.addSeparator();
		addActionItems(entry);
		m_popup.addSeparator();
		MenuItem delete = new MenuItem("Delete Rule");
		delete.setActionCommand("delete");
		delete.addActionListener(m_menuAction);
		// Rules without parameters are the template's default rules and stay.
		delete.setEnabled(entry.m_template.m_argv.length > 0);
		m_popup.add(delete);
		MenuItem help = new MenuItem("Help on " + shortName(entry.m_template));
		help.setActionCommand("help");
		help.addActionListener(m_menuAction);
		m_popup.add(help);
		m_popup.show(this, x, y);
	}

	private void addActionItems(RuleEntry entry)
	{
		for (int i = 0; i < m_actionCodes.length; i++)
		{
			String label = (entry.m_actions == m_actionCodes[i] ? "* " : "   ") + m_actionDescriptions[i];
			MenuItem item = new MenuItem(label);
			// The command is "action" followed by the code. m_menuAction reads the code after
			// those 6 letters, so "action4" gives 4.
			item.setActionCommand("action" + m_actionCodes[i]);
			item.addActionListener(m_menuAction);
			m_popup.add(item);
		}
	}

	private ActionListener m_menuAction = new ActionListener() {
		public void actionPerformed(ActionEvent event)
		{
			RuleEntry entry = m_popupEntry;
			// A rule deleted while its menu was open is ignored.
			if (entry == null || !m_entries.contains(entry))
				return;
			String command = event.getActionCommand();
			if (command.equals("onoff"))
				enableRule(entry.m_rule, !entry.m_enabled);
			else if (command.equals("delete"))
				deleteRule(entry.m_rule);
			else if (command.equals("help"))
				VTHelp.getInstance().display(entry.m_template.m_helpViolation);
			else if (command.startsWith("action"))
			{
				int actions = Integer.parseInt(command.substring(6));
				setRuleActions(entry.m_rule, actions);
			}
			m_rsd.clearStatusLabels();
			if (m_panel != null)
				m_panel.ruleSelected(entry.m_rule);
		}
	};
}
