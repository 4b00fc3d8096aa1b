/*
 * Fills a table of objects with one statistic and their state and relations. The type choice sets
 * m_type and fillStatChoice offers only the statistics that apply; selectStatistic takes the
 * chosen one, asks the control panel to monitor it and calls refresh. refresh reads every matching
 * object, builds one ObjectStatistics per object through statisticsOf and merges both into m_list,
 * whose nodes fillTable writes into rows. Sorting and pin toggles act on the table through
 * selectBegin, and nodeAt maps a row back to its list node.
 */
import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectStatistics;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.Relationship;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Choice;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;

/**
 * View > Monitor: a live table of the objects of one type (or all types) with the value of one
 * chosen statistic, their state and their relations. Choosing a statistic switches its
 * collection on (ControlPanel.statMonitor). The rows are kept in a DisplayList, so a row the user
 * pinned (a click in the "Pin" column) stays when its object goes away. Clicking a column label sorts by it,
 * clicking an object opens its window, the right button gives its menu.
 */
public class Monitor extends FrameView implements ViewInterface, JCSelectListener
{
	/**
	 * Paired by index with TYPE_LABELS; index 0 (type 0) is "All Objects", and the loops that read
	 * real types start at index 1.
	 */
	static final int[] TYPES = {0, 20, 18, 19, 22, 21};
	static final String[] TYPE_LABELS = {"All Objects", "Threads", "Mutexes",
		"Condition Variables", "Read/Write Locks", "Keys"};
	/** Column 1 carries the object as userdata too: DisplayList.sortFromTable reads it there. */
	static final int COL_OBJECT = 0;
	/**
	 * Column indices used for cells, userdata, widths and the click handling in selectBegin.
	 */
	static final int COL_VALUE = 1;
	static final int COL_STATE = 2;
	static final int COL_RELATIONS = 3;
	static final int COL_PIN = 4;

	/**
	 * 0 for all types, else one value of TYPES.
	 */
	private int m_type;
	/**
	 * Null when no statistic applies to the chosen type.
	 */
	private String m_statName;
	private DisplayList m_list;
	private ResizeableJCTable m_table;
	private ObjectPopup m_popup;
	/**
	 * -1 means unsorted; set by a column label click.
	 */
	private int m_sortColumn = -1;
	private boolean m_sortAscending = true;

	private Choice m_typeChoice;
	private Choice m_statChoice;
	private Label m_info;
	Button updateButton;
	Button dismissButton;
	Button helpButton;

	/**
	 * A number shown as formatted text that sorts by its value.
	 */
	static class NumberCell extends Number
	{
		/**
		 * Lets the table sort a numeric column by value while showing formatted text, so 9 sorts
		 * before 10 where the texts "10" and "9" would sort the other way.
		 */
		private double m_value;
		private String m_text;

		NumberCell(double value, String text)
		{
			m_value = value;
			m_text = text;
		}

		public int intValue() { return (int)m_value; }
		public long longValue() { return (long)m_value; }
		public float floatValue() { return (float)m_value; }
		public double doubleValue() { return m_value; }
		public String toString() { return m_text; }
	}

	/**
	 * @param type The object type shown first: 20, 18, 19, 22, 21 or 0 for all.
	 */
	public Monitor(int type)
	{
		m_type = type;
		m_list = new DisplayList();

		setTitle("Monitor");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(620, 340);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		Panel top = new Panel();
		top.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));
		top.add(new Label("Objects:"));
		m_typeChoice = new Choice();
		for (int i = 0; i < TYPE_LABELS.length; i++) {
			m_typeChoice.add(TYPE_LABELS[i]);
			// A type missing from TYPES leaves the Choice on its first item, though m_type keeps
			// the given value.
			if (TYPES[i] == type)
				m_typeChoice.select(i);
		}
		top.add(m_typeChoice);
		top.add(new Label("Statistic:"));
		m_statChoice = new Choice();
		top.add(m_statChoice);
		Panel north = new Panel();
		north.setLayout(new BorderLayout(0, 0));
		north.add("North", top);
		m_info = new Label("");
		north.add("South", m_info);
		add("North", north);

		VTBorderPanel center = new VTBorderPanel(5, 1);
		center.setLayout(new BorderLayout(0, 0));
		m_table = new ResizeableJCTable();
		m_table.setNumColumns(5);
		m_table.setBorderSides(-998, -998, 8);
		// The pin column is kept at a fixed 50 pixels while the others can be resized.
		m_table.setPixelWidth(COL_PIN, 50);
		m_table.fixedWidthColumn(COL_PIN);
		m_table.setPixelWidth(COL_OBJECT, 140);
		m_table.setPixelWidth(COL_VALUE, 110);
		m_table.setPixelWidth(COL_STATE, 110);
		m_table.setPixelWidth(COL_RELATIONS, 180);
		// Clicks on cells and column labels arrive in selectBegin.
		m_table.addSelectListener(this);
		center.add("Center", m_table);
		add("Center", center);
		m_table.initiateFlyovers();
		m_popup = new ObjectPopup(m_table, true, true, false);

		updateButton = new Button("Update");
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		add("South", new ButtonPanel(updateButton, dismissButton, helpButton));

		SymAction action = new SymAction();
		updateButton.addActionListener(action);
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		SymItem item = new SymItem();
		m_typeChoice.addItemListener(item);
		m_statChoice.addItemListener(item);
		addWindowListener(new SymWindow(this));

		// Must run in this order: selectStatistic reads the selection that fillStatChoice makes.
		fillStatChoice();
		selectStatistic();
		ViewHandler.getInstance().register(this);
	}

	/**
	 * The enable mask of the chosen type: one type bit, or for "all" every bit the statistic
	 * applies to.
	 */
	private int typeMask(String statName)
	{
		// Without a control panel the mask is 0, and selectStatistic then does not start
		// monitoring.
		ControlPanel cp = ControlPanel.getInstance();
		if (cp == null)
			return 0;
		// A single type gives its bit without checking whether the statistic applies.
		if (m_type != 0)
			return cp.statGetMaskFromType(m_type);
		int mask = 0;
		// For all types, example: a statistic flagged for two types gets a mask with exactly those
		// two bits.
		for (int i = 1; i < TYPES.length; i++) {
			int bit = cp.statGetMaskFromType(TYPES[i]);
			if (statName != null && cp.statFlagSet(statName, bit))
				mask |= bit;
		}
		return mask;
	}

	/** True when the statistic is kept for objects of the type. */
	private boolean appliesTo(String statName, int type)
	{
		ControlPanel cp = ControlPanel.getInstance();
		// True only when a control panel exists and the statistic's flags include the type's bit.
		return cp != null && cp.statFlagSet(statName, cp.statGetMaskFromType(type));
	}

	/**
	 * Offers the statistics that apply to the chosen type; the current one stays selected when it
	 * applies.
	 */
	private void fillStatChoice()
	{
		// Remembered so refilling the list does not lose the user's statistic when it still
		// applies.
		String old = m_statName;
		m_statChoice.removeAll();
		ControlPanel cp = ControlPanel.getInstance();
		String[] names = null;
		if (cp != null)
			names = cp.statGetNames();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				boolean applies = false;
				// With all types, one applying type is enough; with one type, only that type is
				// tested.
				for (int t = 1; t < TYPES.length && !applies; t++) {
					if ((m_type == 0 || m_type == TYPES[t]) && appliesTo(names[i], TYPES[t]))
						applies = true;
				}
				if (applies)
					m_statChoice.add(names[i]);
			}
		}
		// No applicable statistics leaves the choice empty and m_statName null, which refresh
		// shows as a message.
		if (m_statChoice.getItemCount() == 0) {
			m_statName = null;
			return;
		}
		// The first item is the fallback when the old statistic is absent from the new list.
		m_statChoice.select(0);
		if (old != null) {
			for (int i = 0; i < m_statChoice.getItemCount(); i++) {
				if (m_statChoice.getItem(i).equals(old))
					m_statChoice.select(i);
			}
		}
	}

	/**
	 * Takes the statistic of the choice, switches its collection on and shows the objects again.
	 */
	private void selectStatistic()
	{
		String name = null;
		if (m_statChoice.getItemCount() > 0)
			name = m_statChoice.getSelectedItem();
		// A different statistic empties the list, pinned rows included, because their values
		// belong to the old statistic; choosing the same one keeps them.
		if (name == null || !name.equals(m_statName))
			m_list.removeAll();
		m_statName = name;
		m_table.setColumnLabels(new String[] {"Object",
			m_statName == null ? "Value" : m_statName, "State", "Relations", "Pin"});
		if (m_statName != null) {
			ControlPanel cp = ControlPanel.getInstance();
			int mask = typeMask(m_statName);
			// Monitoring is requested only when some type bit applies, so a zero mask skips it.
			if (cp != null && mask != 0)
				cp.statMonitor(m_statName, m_type);
		}
		refresh();
	}

	/**
	 * Reads the objects and their values and fills the table.
	 */
	public void refresh()
	{
		// Without a statistic the table is cleared and the info line says so.
		if (m_statName == null) {
			m_list.removeAll();
			m_info.setText(" No statistics are available.");
			fillTable();
			return;
		}
		GlobalState gs = GlobalState.getInstance();
		// Bit 1 adds system objects and bit 2 deleted ones, following the global settings.
		int flags = 0;
		if (gs.getboolean("ShowSystemEvents"))
			flags |= 1;
		if (gs.getboolean("ShowDeletedObjects"))
			flags |= 2;

		Vector objects = new Vector();
		Vector stats = new Vector();
		for (int t = 1; t < TYPES.length; t++) {
			if (m_type != 0 && m_type != TYPES[t])
				continue;
			// Types the statistic does not apply to are skipped even when all types are shown.
			if (!appliesTo(m_statName, TYPES[t]))
				continue;
			long[] ids;
			try {
				ids = ProgramModel.getEventDB().ObjectGetAll(TYPES[t], flags);
			} catch (BadValueException e) {
				continue;
			}
			for (int i = 0; i < ids.length; i++) {
				BaseData object;
				try {
					object = VTDatabase.getInstance().getObject(ids[i], TYPES[t]);
				} catch (NoSuchObjectException e) {
					continue;
				}
				objects.addElement(object);
				stats.addElement(statisticsOf(object));
			}
		}
		BaseData[] objectArray = new BaseData[objects.size()];
		objects.copyInto(objectArray);
		ObjectStatistics[] statArray = new ObjectStatistics[stats.size()];
		stats.copyInto(statArray);
		// The objects and their statistics are passed as parallel arrays, index i of one matching
		// index i of the other.
		m_list.merge(objectArray, statArray);
		m_info.setText(" " + objectArray.length + " object" + (objectArray.length == 1 ? "" : "s")
			       + (m_statName != null ? ", " + m_statName : ""));
		fillTable();
	}

	/**
	 * The monitored statistic, the state and the relations of one object.
	 */
	private ObjectStatistics statisticsOf(BaseData object)
	{
		// Each part is read separately, so a failure in one leaves that part empty and keeps the
		// rest.
		ObjectStatistics os = new ObjectStatistics();
		try {
			Attribute[] attrs = object.getStatistics();
			for (int i = 0; attrs != null && i < attrs.length; i++) {
				if (attrs[i] != null && m_statName.equals(attrs[i].m_name)) {
					os.m_attr = attrs[i];
					break;
				}
			}
		} catch (NoSuchObjectException e) {
		} catch (OutOfScopeException e) {
		}
		if (os.m_attr == null)
			os.m_attr = new Attribute(m_statName, "not collected");
		try {
			os.m_state = ProgramModel.getEventDB().ObjectGetState(object.getObjectDataPart());
		} catch (NoSuchObjectException e) {
			os.m_state = "";
		}
		try {
			os.m_relations = object.getRelations();
		} catch (NoSuchObjectException e) {
			os.m_relations = null;
		}
		return os;
	}

	private void fillTable()
	{
		// Repainting stays off while all cells are rewritten, so the table is drawn once at the
		// end.
		m_table.setRepaint(false);
		// Old cells and userdata are cleared first so rows beyond the new count keep no stale
		// object.
		m_table.setCells(null);
		m_table.setUserdata(-998, -998, null);
		// The row count is the list's next free row, so node rows run from 0 up to it.
		int rows = m_list.getNextRow();
		m_table.setNumRows(rows);
		m_list.reset();
		DisplayListNode node;
		while ((node = m_list.next()) != null) {
			int row = node.m_row;
			m_table.setCell(row, COL_PIN, node.m_isPinned ? "Pinned" : "");
			m_table.setCell(row, COL_OBJECT, node.m_object.bestName());
			m_table.setUserdata(row, COL_OBJECT, node.m_object);
			m_table.setCell(row, COL_VALUE, valueCell(node.m_attr));
			m_table.setUserdata(row, COL_VALUE, node.m_object);
			m_table.setCell(row, COL_STATE, node.m_state == null ? "" : node.m_state);
			m_table.setCell(row, COL_RELATIONS, relationsText(node.m_relations));
		}
		// A sort is redone after each fill so new values keep the chosen order, and the sorted
		// table order is handed back to the list.
		if (m_sortColumn >= 0 && rows > 1) {
			m_table.sortByColumn(m_sortColumn, null, m_sortAscending ? 0 : 1);
			m_list.sortFromTable(m_table);
		}
		m_table.setRepaint(true);
	}

	private static Object valueCell(Attribute a)
	{
		// A missing attribute shows an empty cell.
		if (a == null)
			return "";
		String text = Util.formatAttribute(a);
		if (text == null)
			text = "";
		// Numeric attributes become NumberCell so sorting by value works; others stay text.
		if (StatisticsGraph.isNumeric(a))
			return new NumberCell(StatisticsGraph.valueOf(a), text);
		return text;
	}

	/** "Owner: Thread_2, Waiter: Thread_3" */
	static String relationsText(Relationship[] relations)
	{
		// Null entries are skipped, and ", " separates the rest.
		if (relations == null || relations.length == 0)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < relations.length; i++) {
			if (relations[i] == null)
				continue;
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(relationName(relations[i].m_relationType)).append(": ");
			try {
				sb.append(VTDatabase.getInstance().getObject(relations[i].m_seqNum,
					relations[i].m_type).name());
			} catch (NoSuchObjectException e) {
				// An unknown object of relation type -8 shows "Kernel", any other "Object
				// Unknown".
				sb.append(relations[i].m_type == -8 ? "Kernel" : "Object Unknown");
			}
		}
		return sb.toString();
	}

	static String relationName(int relationType)
	{
		// Only these single values have names; any other value, including a sum of two of them,
		// shows "Related".
		switch (relationType) {
		case 1:
			return "Waiter";
		case 2:
			return "Owner";
		case 4:
			return "Owns";
		case 8:
			return "Waiting on";
		case 16:
			return "Reader";
		case 32:
			return "Mutex";
		default:
			return "Related";
		}
	}

	/** The list node shown in a table row. */
	private DisplayListNode nodeAt(int row)
	{
		// Linear search over the list for the node with this row, null when none.
		m_list.reset();
		DisplayListNode node;
		while ((node = m_list.next()) != null) {
			if (node.m_row == row)
				return node;
		}
		return null;
	}

	//////////////////////////////////////////////////////////////////////
	// JCSelectListener
	//////////////////////////////////////////////////////////////////////

	public void selectBegin(JCSelectEvent event)
	{
		// Events with state change 2 are ignored.
		if (event.getStateChange() == 2)
			return;
		int row = event.getRow();
		int col = event.getColumn();
		Event awtEvent = event.getEvent();

		// A click on a column label sorts by it; a second click reverses the order.
		if (row == -1) {
			// A double click on a label is ignored, so the second click of it does not reverse the
			// order again.
			if (awtEvent == null || awtEvent.clickCount < 2) {
				// Clicking the current sort column reverses the order; a new column starts
				// ascending.
				if (m_sortColumn == col)
					m_sortAscending = !m_sortAscending;
				else
					m_sortAscending = true;
				m_sortColumn = col;
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				fillTable();
				setCursor(Cursor.getDefaultCursor());
			}
			return;
		}
		// Clicks below the last row are ignored.
		if (row >= m_table.getNumRows())
			return;

		// Toggling a pin changes only that node and cell, without rereading objects.
		if (col == COL_PIN) {
			DisplayListNode node = nodeAt(row);
			if (node != null) {
				node.m_isPinned = !node.m_isPinned;
				m_table.setCell(row, COL_PIN, node.m_isPinned ? "Pinned" : "");
			}
			return;
		}
		// The object comes from column 0's userdata written by fillTable.
		BaseData object = (BaseData)m_table.getUserdata(row, COL_OBJECT);
		if (object == null)
			return;
		// The right button, which old AWT events report with META_MASK, opens the object's menu; a
		// left click opens its window only in the object column.
		if (awtEvent != null && (awtEvent.modifiers & Event.META_MASK) != 0) {
			m_popup.show(m_table, awtEvent.x, awtEvent.y, object);
		} else if (col == COL_OBJECT) {
			CpuGraph.showAttributeWindow(object);
		}
	}

	public void selectEnd(JCSelectEvent event)
	{
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	public void updateNow(int which, EventData event, int flags)
	{
		// The arguments are ignored; every update rereads all objects.
		refresh();
	}

	public void reset()
	{
		// Emptying the list first drops pinned rows as well.
		m_list.removeAll();
		refresh();
	}

	public void shutdown()
	{
		// Unregisters before disposing so no later update reaches the closed window.
		ViewHandler.getInstance().unregister(this);
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	class SymItem implements ItemListener
	{
		public void itemStateChanged(ItemEvent event)
		{
			// A type change refreshes m_type, empties the list and refills the statistics before
			// selectStatistic reads the choice, which runs for either Choice.
			if (event.getSource() == m_typeChoice) {
				m_type = TYPES[m_typeChoice.getSelectedIndex()];
				m_list.removeAll();
				fillStatChoice();
			}
			selectStatistic();
		}
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == updateButton)
				refresh();
			else if (object == dismissButton)
				shutdown();
			else if (object == helpButton)
				VTHelp.getInstance().display(540L);
		}
	}

	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private Monitor monitor;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			if (event.getSource() == monitor)
				monitor.shutdown();
		}

		SymWindow(Monitor monitor)
		{
			this.monitor = monitor;
		}
	}
}
