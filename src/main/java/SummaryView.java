import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.EventRef;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectData;
import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

/**
 * View > Summary, also shown when a run ends: the totals of the run. The program and its state,
 * the application and analysis times and the number of events, the threads by state
 * (SummaryGet), the objects of each type, the rule violations by rule and the program-wide
 * statistics. A violation opens the Events window at its last occurrence; a statistic opens its
 * profile graph. Update reads everything again.
 */
public class SummaryView extends FrameView implements ViewInterface
{
	/** Object types counted, with their labels. */
	static final int[] OBJECT_TYPES = {18, 19, 22, 21};
	/**
	 * Parallel to OBJECT_TYPES by index; both must keep the same length.
	 */
	static final String[] OBJECT_LABELS = {"Mutexes", "Condition variables",
		"Read/write locks", "Keys"};
	/** Block of events read per call while counting violations. */
	static final int SCAN_BLOCK = 1000;

	private ControlPanel m_cp;
	private Panel m_content;
	private Section m_programSection;
	private Section m_timeSection;
	private Section m_threadSection;
	private Section m_objectSection;
	private Section m_violationSection;
	private Section m_statSection;

	private Label m_program;
	private Label m_traceFile;
	private Label m_state;
	private Label m_applicationTime;
	private Label m_analysisTime;
	private Label m_events;
	private Label[] m_threads;
	private Label[] m_objects;

	/** Filter for violation events; 0 until needed. */
	private int m_violationFilter;
	/** Events up to this number have been counted. */
	private long m_countedTo;
	/** Violation name -> Long count, and -> Long last event number. */
	private Hashtable m_violationCounts = new Hashtable();
	/**
	 * Both tables use the full event name as the key, like m_violationNames.
	 */
	private Hashtable m_violationLast = new Hashtable();
	/** Violation names in the order first seen. */
	private Vector m_violationNames = new Vector();

	Button updateButton;
	Button dismissButton;
	Button helpButton;

	/**
	 * A name label as wide as the widest name, so the values of all sections line up.
	 */
	static class NameLabel extends Label
	{
		NameLabel(String text)
		{
			super(text);
		}

		public java.awt.Dimension getPreferredSize()
		{
			java.awt.Dimension d = super.getPreferredSize();
			// At least 150 pixels wide, so every section's values start at the same column.
			return new java.awt.Dimension(Math.max(d.width, 150), d.height);
		}
	}

	/**
	 * A titled group of name/value rows.
	 */
	static class Section extends VTBorderPanel
	{
		private int m_rows;

		Section(String title)
		{
			super(title);
			setLayout(new GridBagLayout());
		}

		/** Adds a row and returns its value label. */
		Label addRow(String name)
		{
			Label label = new NameLabel(name);
			Label value = new Label("");
			addRow(label, value);
			return value;
		}

		void addRow(Component name, Component value)
		{
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = m_rows;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 5, 0, 10);
			((GridBagLayout)getLayout()).setConstraints(name, c);
			add(name);
			c = new GridBagConstraints();
			c.gridx = 1;
			c.gridy = m_rows;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(0, 0, 0, 5);
			((GridBagLayout)getLayout()).setConstraints(value, c);
			add(value);
			m_rows++;
		}

		void clearRows()
		{
			removeAll();
			m_rows = 0;
		}
	}

	public SummaryView(ControlPanel cp)
	{
		m_cp = cp;
		setTitle("Summary");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(430, 560);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		m_content = new Panel();
		m_content.setLayout(new GridBagLayout());

		m_programSection = new Section("Program");
		m_program = m_programSection.addRow("Program:");
		m_traceFile = m_programSection.addRow("Trace file:");
		m_state = m_programSection.addRow("State:");
		addSection(m_programSection, 0);

		m_timeSection = new Section("Time");
		m_applicationTime = m_timeSection.addRow("Application time:");
		m_analysisTime = m_timeSection.addRow("Analysis time:");
		m_events = m_timeSection.addRow("Events:");
		addSection(m_timeSection, 1);

		m_threadSection = new Section("Threads");
		String[] threadLabels = {"Created:", "Active:", "Running:", "Terminated:",
			"Deadlocked:", "Blocked on a lock:"};
		m_threads = new Label[threadLabels.length];
		for (int i = 0; i < threadLabels.length; i++)
			m_threads[i] = m_threadSection.addRow(threadLabels[i]);
		addSection(m_threadSection, 2);

		m_objectSection = new Section("Objects");
		m_objects = new Label[OBJECT_TYPES.length];
		for (int i = 0; i < OBJECT_TYPES.length; i++)
			m_objects[i] = m_objectSection.addRow(OBJECT_LABELS[i] + ":");
		addSection(m_objectSection, 3);

		m_violationSection = new Section("Rule Violations");
		addSection(m_violationSection, 4);

		m_statSection = new Section("Statistics");
		addSection(m_statSection, 5);

		ScrollPane scroller = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
		scroller.add(m_content);
		add("Center", scroller);

		updateButton = new Button("Update");
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		add("South", new ButtonPanel(updateButton, dismissButton, helpButton));

		SymAction action = new SymAction();
		updateButton.addActionListener(action);
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		addWindowListener(new SymWindow(this));

		// The update comes last because it writes to every label built above.
		ViewHandler.getInstance().register(this);
		update_Action(null);
	}

	private void addSection(Section section, int row)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = row;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTH;
		c.insets = new Insets(2, 5, 2, 5);
		((GridBagLayout)m_content.getLayout()).setConstraints(section, c);
		m_content.add(section);
	}

	/**
	 * The Update button: reads all values again. Also called with null by the control panel.
	 */
	void update_Action(ActionEvent event)
	{
		ProgramModel pm = ProgramModel.getInstance();
		String program = pm.getProgramFile();
		// An empty program file falls back to the starting program file.
		if (program == null || program.length() == 0)
			program = pm.getStartingProgramFile();
		m_program.setText(program == null ? "" : program);
		// The trace file shows only while one is being played.
		m_traceFile.setText(m_cp.isPlayingTraceFile() ? pm.getLogFile() : "");
		m_state.setText(m_cp.getStateString());

		m_applicationTime.setText(m_cp.getApplicationTime());
		m_analysisTime.setText(Util.formatTime(pm.getAnalysisTime() * 1000L, 4));
		m_events.setText(Long.toString(m_cp.getNumEvents()));

		updateThreads();
		updateObjects();
		updateViolations();
		updateStatistics();

		// The violation and statistic rows were replaced, so the layout is computed again.
		m_content.invalidate();
		validate();
	}

	private void updateThreads()
	{
		long[] summary = null;
		try {
			summary = ProgramModel.getEventDB().SummaryGet(1, 0);
		} catch (BadValueException e) {
			summary = null;
		}
		// Created, active, running, terminated, deadlocked, blocked on a lock.
		int[] index = {1, 2, 8, 9, 10, 11};
		for (int i = 0; i < index.length; i++) {
			if (summary != null && summary.length > index[i])
				m_threads[i].setText(Long.toString(summary[index[i]]));
			else
				m_threads[i].setText("0");
		}
		// [2] counts the threads not blocked, the ended ones too: the active ones are those not ended.
		if (summary != null && summary.length > 9)
			m_threads[1].setText(Long.toString(summary[1] - summary[9]));
	}

	private void updateObjects()
	{
		for (int i = 0; i < OBJECT_TYPES.length; i++) {
			int live = 0;
			int all = 0;
			try {
				live = ProgramModel.getEventDB().ObjectGetAll(OBJECT_TYPES[i], 0).length;
				// A BadValueException leaves the counts at 0 or at what was read before it.
				all = ProgramModel.getEventDB().ObjectGetAll(OBJECT_TYPES[i], 2).length;
			} catch (BadValueException e) {
			}
			String text = Integer.toString(all);
			// All 5 with 3 live shows "5 (2 destroyed)".
			if (all > live)
				text = text + " (" + (all - live) + " destroyed)";
			m_objects[i].setText(text);
		}
	}

	/**
	 * Counts the violation events (analysis.*) that came since the last count.
	 */
	private void updateViolations()
	{
		// Up to the last event delivered: the violations found at the end of a trace come after
		// trace.destroy, the event the control panel's count stays at.
		long current = ProgramModel.getEventDB().EventLast();
		if (current < m_countedTo) {
			// A new run started without a reset.
			forgetViolations();
		}
		if (current > m_countedTo) {
			try {
				if (m_violationFilter == 0)
					m_violationFilter = createViolationFilter();
				long start = m_countedTo + 1;
				while (start <= current) {
					// From a count at 0 to event 2500, the blocks are 1-1000, 1001-2000 and
					// 2001-2500.
					long end = Math.min(current, start + SCAN_BLOCK - 1);
					// The count fits an int, since a block holds at most SCAN_BLOCK events.
					long[] matches = ProgramModel.getEventDB().EventGetPrevMatches(
						m_violationFilter, (int)(end - start + 1), end);
					// The matches come nearest to the end first; count them oldest first.
					for (int i = matches.length - 1; i >= 0; i--) {
						// Matches from before this block are skipped, so no event is counted in
						// two blocks.
						if (matches[i] >= start && matches[i] <= end)
							countViolation(matches[i]);
					}
					start = end + 1;
				}
				// Advances only after every block was read; a VTException leaves it where it was.
				m_countedTo = current;
			} catch (VTException e) {
				Debug.out.println("SummaryView: cannot count violations " + e);
			}
		}

		// The rows are built again on each update, with the Total row first.
		m_violationSection.clearRows();
		long total = 0;
		for (int i = 0; i < m_violationNames.size(); i++)
			total += ((Long)m_violationCounts.get(m_violationNames.elementAt(i))).longValue();
		m_violationSection.addRow(new NameLabel("Total:"), new Label(Long.toString(total)));
		for (int i = 0; i < m_violationNames.size(); i++) {
			String name = (String)m_violationNames.elementAt(i);
			Label link = new NameLabel(ruleName(name));
			link.setForeground(ColorDatabase.getDefObjectColor(0));
			link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			link.addMouseListener(new ViolationLink(name));
			m_violationSection.addRow(link,
				new Label(m_violationCounts.get(name).toString()));
		}
	}

	/** "analysis.deadlock.lockOrder" is shown as "deadlock.lockOrder". */
	static String ruleName(String eventName)
	{
		if (eventName.startsWith("analysis."))
			return eventName.substring("analysis.".length());
		return eventName;
	}

	private int createViolationFilter()
	{
		// Matches analysis.* events with a wildcard "*" for the thread and the object.
		ObjectRef thread = new ObjectRef();
		thread.m_objectType = 20;
		thread.m_expression = "*";
		thread.m_expressionType = 7;
		ObjectRef object = new ObjectRef();
		object.m_objectType = 0;
		object.m_expression = "*";
		object.m_expressionType = 7;
		EventRef[] refs = new EventRef[1];
		refs[0] = new EventRef("analysis.*", thread, object);
		return ProgramModel.getEventDB().FilterCreate(refs);
	}

	private void countViolation(long eventNum)
	{
		EventData event;
		try {
			event = ProgramModel.getEventDB().EventGetData(eventNum);
		} catch (VTException e) {
			// An event that cannot be read is not counted.
			return;
		}
		if (event.m_eventName == null || !event.m_eventName.startsWith("analysis."))
			return;
		String name = event.m_eventName;
		Long count = (Long)m_violationCounts.get(name);
		if (count == null) {
			count = new Long(0);
			// The first occurrence fixes the name's place in the list.
			m_violationNames.addElement(name);
		}
		m_violationCounts.put(name, new Long(count.longValue() + 1));
		// The events are counted oldest first, so this ends at the newest one.
		m_violationLast.put(name, new Long(eventNum));
	}

	private void forgetViolations()
	{
		m_violationCounts.clear();
		m_violationLast.clear();
		m_violationNames.removeAllElements();
		// The next update counts again from event 1; the filter is made again when needed.
		m_countedTo = 0;
		deleteViolationFilter();
	}

	private void deleteViolationFilter()
	{
		// 0 means no filter exists.
		if (m_violationFilter > 0) {
			try {
				ProgramModel.getEventDB().FilterDelete(m_violationFilter);
			} catch (BadValueException e) {
			}
			m_violationFilter = 0;
		}
	}

	/**
	 * The program-wide statistics, kept by the system pseudo-object.
	 */
	private void updateStatistics()
	{
		m_statSection.clearRows();
		Attribute[] stats = null;
		try {
			stats = ProgramModel.getEventDB().ObjectGetStats(new ObjectData((byte)-8, 0));
		} catch (NoSuchObjectException e) {
			stats = null;
		} catch (OutOfScopeException e) {
			stats = null;
		}
		if (stats == null || stats.length == 0) {
			m_statSection.addRow(new NameLabel("None collected"), new Label(""));
			return;
		}
		for (int i = 0; i < stats.length; i++) {
			if (stats[i] == null || stats[i].m_name == null)
				continue;
			Label link = new NameLabel(stats[i].m_name + ":");
			String value = Util.formatAttribute(stats[i]);
			// Only the statistics with flag 8 keep a profile, so only they are links.
			if (StatisticsGraph.isNumeric(stats[i]) && m_cp.statFlagSet(stats[i].m_name, 8)) {
				link.setForeground(ColorDatabase.getDefObjectColor(0));
				link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// The total passed is the statistic's value here, not a sum of profile buckets.
				link.addMouseListener(new ProfileLink(stats[i].m_name,
					StatisticsGraph.valueOf(stats[i])));
			}
			m_statSection.addRow(link, new Label(value == null ? "" : value));
		}
	}

	/** Opens the Events window at the last violation of one rule. */
	class ViolationLink extends MouseAdapter
	{
		private String m_name;

		ViolationLink(String name)
		{
			m_name = name;
		}

		public void mouseClicked(MouseEvent e)
		{
			Long last = (Long)m_violationLast.get(m_name);
			// Null when a reset has forgotten the name since the rows were built.
			if (last == null)
				return;
			EventData event;
			try {
				event = ProgramModel.getEventDB().EventGetData(last.longValue());
			} catch (VTException ex) {
				MessageHandler.getInstance().handleMessage(SummaryView.this, new Message(0), ex);
				return;
			}
			EventWindow window = ViewHandler.getInstance().getCurrentEventWindow();
			// Reuses the current Events window, or opens a new one.
			if (window == null)
				window = new EventWindow();
			window.hilightEvent(event);
			window.positionToEvent(event.m_eventNum);
			window.setVisible(true);
		}
	}

	/** Opens the profile graph of a statistic. */
	class ProfileLink extends MouseAdapter
	{
		private String m_name;
		private double m_total;

		ProfileLink(String name, double total)
		{
			m_name = name;
			m_total = total;
		}

		public void mouseClicked(MouseEvent e)
		{
			ProfileGraph.display(m_name, m_total, SummaryView.this);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	public void updateNow(int which, EventData event, int flags)
	{
		update_Action(null);
	}

	public void reset()
	{
		// Forgotten first, so the update counts again from event 1.
		forgetViolations();
		update_Action(null);
	}

	public void shutdown()
	{
		ViewHandler.getInstance().unregister(this);
		// The filter is deleted before the view goes away, so it does not outlive the view.
		deleteViolationFilter();
		m_cp.clearSummaryView();
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == updateButton)
				update_Action(event);
			else if (object == dismissButton)
				shutdown();
			else if (object == helpButton)
				VTHelp.getInstance().display(505L);
		}
	}

	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private SummaryView view;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			// Only the close of this view shuts it down.
			if (event.getSource() == view)
				view.shutdown();
		}

		SymWindow(SummaryView view)
		{
			this.view = view;
		}
	}
}
