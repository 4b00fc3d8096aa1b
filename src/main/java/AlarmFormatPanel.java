/*
 * Builds a two-column grid of bold names and values describing one rule violation: the rule's
 * category, name and severity from its template, its parameters and action, the problem text, and
 * the event, thread and object, then, unless summaryOnly, a captioned EventTable. Rows are
 * appended in call order through addRow and addFull, which share the m_row counter, and a weighted
 * filler row added last takes the spare height. Thread and object values are JCLabels carrying
 * their BaseData as user data, and one shared LinkMouse reads it back on a click.
 */
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.Rule;
import com.dec.vt.lib.TemplateData;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import jclass.bwt.JCLabel;

/**
 * The body of the Alarm dialog: what rule was violated, by which event, thread and object, the
 * rule's parameters and action, and the events involved in the violation (an EventTable).
 * The thread and object are links: a click opens the object's details window, the right mouse
 * button its object menu.
 */
public class AlarmFormatPanel extends Panel
{
	/**
	 * MAX_HEIGHT caps getDynamicHeight; WRAP_COLUMNS is the width handed to wrapLine for the
	 * problem text.
	 */
	private static final int MAX_HEIGHT = 360;
	private static final int WRAP_COLUMNS = 90;

	private TemplateData m_template;
	private boolean m_summaryOnly;
	private ObjectPopup m_objectPopup;
	private LinkMouse m_linkMouse = new LinkMouse();
	/**
	 * Next free grid row; each add method takes the current value and increments it, so rows
	 * appear in the order they are added and never share a row.
	 */
	private int m_row = 0;

	/**
	 * Set only when the related-events table is built; it stays null for summaryOnly or a null
	 * event.
	 */
	EventTable m_eventTable;

	/**
	 * summaryOnly leaves out the table of related events; topPanel is the part of the dialog the
	 * panel is shown in.
	 */
	public AlarmFormatPanel(EventData event, Rule rule, boolean summaryOnly, Panel topPanel)
	{
		m_summaryOnly = summaryOnly;
		RuleSetupDialog rsd = RuleSetupDialog.getInstance();
		// Without a RuleSetupDialog instance or a rule there is no template, so the Rule and
		// Parameters rows are skipped, while Action still appears whenever rule is non-null.
		m_template = (rsd != null && rule != null) ? rsd.getTemplateForRule(rule) : null;

		setLayout(new GridBagLayout());
		setBackground(ColorDatabase.getInstance().getTableBackground());
		setForeground(ColorDatabase.getInstance().getTableForeground());
		setFont(Util.getDefaultFont());
		m_objectPopup = new ObjectPopup(this, true, true, false);

		// The rule
		if (m_template != null)
		{
			// For example, flags with bits 16 and 1 set give "Deadlock: <short name> (error)".
			addRow("Rule:", plain(categoryName(m_template.m_templateFlags) + ": "
				+ RuleTable.shortName(m_template) + " (" + severityName(m_template.m_templateFlags) + ")"));
			String parameters = RuleTable.parameterText(m_template, rule);
			// An empty parameter text adds no row rather than a blank one.
			if (parameters.length() > 0)
				addRow("Parameters:", plain(parameters));
		}
		if (rule != null)
			addRow("Action:", plain(RuleTable.actionText(RuleTable.getActionsSetting(rule))));

		// The violation
		if (event != null)
		{
			// String argument 2 of the event is the explanation; stringArg turns a VTException
			// into null, and null or empty text leaves out the Problem row.
			String explanation = stringArg(event, 2);
			if (explanation != null && explanation.length() > 0)
				addRow("Problem:", lines(explanation));
			addRow("Event:", plain(event.m_eventName + ", event " + event.m_eventNum + " at "
				+ Util.formatTime(event.m_time, 4) + " s"));
			// Type 20 is the one typeLabel calls Thread.
			BaseData thread = lookup(event.m_thread, 20);
			if (thread != null)
				addRow("Thread:", link(thread));
			// No object row without an object id and type, nor when the object is the thread
			// already shown above (type 20 with the thread's id).
			if (event.m_object != 0 && event.m_objectType != 0
				&& !(event.m_objectType == 20 && event.m_object == event.m_thread))
			{
				BaseData object = lookup(event.m_object, event.m_objectType);
				// lookup returns null for an object the database does not know, and that row is
				// then left out.
				if (object != null)
					addRow(typeLabel(event.m_objectType) + ":", link(object));
			}
		}

		// The events involved
		if (!m_summaryOnly && event != null)
		{
			Label title = new Label("Related events:");
			addFull(title, new Insets(8, 5, 2, 5), false);
			m_eventTable = new EventTable(event);
			m_eventTable.constructLabels();
			Panel tablePanel = new TablePanel(m_eventTable);
			// fill true stretches the table across both columns; the title above was added with
			// fill false and keeps its own width.
			addFull(tablePanel, new Insets(0, 5, 5, 5), true);
		}

		// Takes the space left below the rows.
		Panel filler = new Panel();
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = m_row++;
		c.gridwidth = 2;
		// This is the only row with a vertical weight, so it takes all extra height and the rows
		// above stay packed at the top.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		((GridBagLayout)getLayout()).setConstraints(filler, c);
		add(filler);
	}

	/**
	 * The height the panel needs (limited, so that the dialog fits on the screen; the panel is in
	 * a scroll pane).
	 */
	public int getDynamicHeight()
	{
		// The 4 pixels are added before the cap; for example a preferred height of 500 gives 504,
		// returned as 360.
		int h = getPreferredSize().height + 4;
		return Math.min(h, MAX_HEIGHT);
	}

	// ---- rows

	private void addRow(String name, Component value)
	{
		Label label = new Label(name);
		label.setFont(Util.getBoldFont());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		// Name and value share the same m_row; only the value's constraints increment it.
		c.gridy = m_row;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(2, 5, 2, 5);
		((GridBagLayout)getLayout()).setConstraints(label, c);
		add(label);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.gridy = m_row++;
		// Only the value column has a horizontal weight, so values take the spare width while
		// names keep theirs.
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 0, 2, 5);
		((GridBagLayout)getLayout()).setConstraints(value, c);
		add(value);
	}

	private void addFull(Component comp, Insets insets, boolean fill)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = m_row++;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = fill ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
		c.insets = insets;
		((GridBagLayout)getLayout()).setConstraints(comp, c);
		add(comp);
	}

	/**
	 * A longer text, wrapped into lines.
	 */
	private Component lines(String text)
	{
		StringBuffer sb = new StringBuffer(text);
		// After wrapLine at WRAP_COLUMNS the text is split at newlines into one label per line in
		// a single-column grid; StringTokenizer skips empty tokens, so blank lines are not kept.
		StaticMethodsForRuleText.wrapLine(sb, WRAP_COLUMNS);
		Panel panel = new Panel();
		panel.setLayout(new GridLayout(0, 1, 0, 0));
		java.util.StringTokenizer st = new java.util.StringTokenizer(sb.toString(), "\n");
		while (st.hasMoreTokens())
			panel.add(plain(st.nextToken()));
		return panel;
	}

	private static String stringArg(EventData event, int index)
	{
		try
		{
			return ProgramModel.getEventDB().EventGetStringArg(event, index);
		}
		catch (VTException e)
		{
			return null;
		}
	}

	private Component plain(String text)
	{
		JCLabel label = new JCLabel(text);
		label.setAlignment(3);
		return label;
	}

	private Component link(BaseData object)
	{
		JCLabel label = new JCLabel(Util.ObjectToHyperlink(object));
		label.setAlignment(3);
		// The object rides on the label so the shared LinkMouse can tell which object was pressed.
		label.setUserData(object);
		label.addMouseListener(m_linkMouse);
		return label;
	}

	private static BaseData lookup(long id, int type)
	{
		try
		{
			return VTDatabase.getInstance().getObject(id, type);
		}
		catch (NoSuchObjectException e)
		{
			// A missing object is logged and null is returned, so the caller drops the row instead
			// of failing.
			Debug.out.println("AlarmFormatPanel: no object " + type + ":" + id);
			return null;
		}
	}

	// ---- texts

	static String categoryName(int flags)
	{
		// Bits are tested in this order and the first set one wins; for example flags 24 (bits 8
		// and 16) give "Data Protection", and bit 128 is checked before 64.
		if ((flags & 8) != 0)
			return "Data Protection";
		if ((flags & 16) != 0)
			return "Deadlock";
		if ((flags & 32) != 0)
			return "Programming Errors";
		if ((flags & 128) != 0)
			return "Performance";
		if ((flags & 64) != 0)
			return "Events";
		return "Rule";
	}

	static String severityName(int flags)
	{
		// The error bit wins over the warning bit; with neither set the result is "information".
		if ((flags & 1) != 0)
			return "error";
		if ((flags & 2) != 0)
			return "warning";
		return "information";
	}

	static String typeLabel(int type)
	{
		switch (type)
		{
		case 20:
			return "Thread";
		case 18:
			return "Mutex";
		case 19:
			return "Condition variable";
		case 21:
			return "Key";
		case 22:
			return "Read/write lock";
		case -9:
			return "System call";
		default:
			return "Object";
		}
	}

	// ---- links

	class LinkMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			Object source = e.getSource();
			if (!(source instanceof JCLabel))
				return;
			JCLabel label = (JCLabel)source;
			BaseData object = (BaseData)label.getUserData();
			// Only labels built by link carry an object; any other label is ignored.
			if (object == null)
				return;
			// The right button opens the object menu at the press point; any other button opens
			// the object's attribute window.
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
				m_objectPopup.show(label, e.getX(), e.getY(), object);
			else
			{
				FrameView window = object.getAttributeWindow();
				// An existing attribute window is reused and one is created only when none exists;
				// a null result shows nothing.
				if (window == null)
					window = object.createAttributeWindow();
				if (window != null)
					window.setVisible(true);
			}
		}
	}

	/**
	 * Holds the event table at the height of its rows and column labels.
	 */
	static class TablePanel extends Panel
	{
		private EventTable m_table;

		TablePanel(EventTable table)
		{
			m_table = table;
			setLayout(new BorderLayout(0, 0));
			add("Center", table);
		}

		public Dimension getPreferredSize()
		{
			FontMetrics fm = getFontMetrics(Util.getDefaultFont());
			int rowHeight = fm.getHeight() + 6;
			// Height is (rows, at least one, plus one for the column labels) times (font height +
			// 6), plus 4; for example 3 rows with a font height of 15 give 4 × 21 + 4 = 88, at a
			// fixed width of 400.
			int rows = Math.max(1, m_table.getNumRows()) + 1;	// and the labels
			return new Dimension(400, rows * rowHeight + 4);
		}

		public Dimension getMinimumSize()
		{
			// The minimum equals the preferred size so the layout does not shrink the table below
			// its rows.
			return getPreferredSize();
		}
	}
}
