import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.EventRef;
import com.dec.vt.lib.ObjectRef;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import jclass.table.JCSelectEvent;

/**
 * View > Events: the events of the run in a table (thread, event, object, function, call stack
 * and time) that follows the run while it plays. The filter bar restricts the list to the events
 * whose thread, event name and object match patterns (an EventDB filter); the search bar runs
 * that filter over the run and opens the Find dialog. Events can be highlighted (a find hit, or
 * all events of a rule violation) and the list positioned to an event. The scroll bar moves
 * through the whole list; only the rows in sight are read from the engine.
 */
public class EventWindow extends FrameView implements ViewInterface
{
	/** Column of the event time, after EventTable's five columns. */
	static final int TIME_COLUMN = 5;
	/** Least time between two redraws while events stream in, in ms. */
	static final long REFRESH_INTERVAL = 250;
	/** Events handed to the engine per filter call. */
	static final int SCAN_BLOCK = 500;

	FilterBar m_filterBar;
	SearchBar m_searchBar;
	private EventWindowTable m_table;
	private VTScrollbar m_scrollbar;
	private EventList m_eventList;
	private EventPopup m_popup;
	private EventWindowFindDialog m_findDialog;

	/** The newest event of the run; also read by the filter search thread. */
	private volatile long m_current;
	/** List index of the first row shown. */
	private int m_top;
	/** Rows that fit in the table, and rows filled at the last refresh. */
	private int m_rows = 10;
	private int m_shownRows;
	/** True while the newest events are kept in sight. */
	private boolean m_following = true;
	/**
	 * Replaced as a whole rather than changed in place; isHilighted() scans it linearly.
	 */
	private long[] m_hilighted = new long[0];
	private long m_lastRefresh;
	private String m_vcrState = "";
	/** True while the program fast forwards (setForwarding). */
	private boolean m_forwarding;

	/** The matches of the filter: event numbers ascending, guarded by m_lock. */
	private final Object m_lock = new Object();
	/**
	 * Starts at 256 entries and doubles whenever scanRange() finds it full.
	 */
	private long[] m_matches = new long[256];
	private int m_matchCount;
	/** Events up to this number have been run through the filter. */
	private long m_scannedTo;
	/** Raised to stop a running filter search. */
	private volatile int m_scanGeneration;
	private Thread m_scanThread;
	/** True after the user stopped the filter search; new events are not searched then. */
	private boolean m_scanStopped;
	/** True while the scroll bar is set from here, so its events are not taken as the user's. */
	private boolean m_settingScrollbar;

	Button dismissButton;
	Button helpButton;

	public EventWindow()
	{
		setTitle("Events");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(760, 440);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		m_eventList = new EventList();

		m_filterBar = new FilterBar();
		add("North", m_filterBar);

		VTBorderPanel center = new VTBorderPanel(5, 1);
		center.setLayout(new BorderLayout(0, 0));
		m_table = new EventWindowTable(m_rows);
		m_table.setNumColumns(6);
		m_table.setNumRows(m_rows);
		m_table.constructLabels();
		m_table.setColumnLabels(new String[] {"Thread", "Event type", "Object", "Function", "",
			"Time"});
		m_table.setPixelWidth(0, 120);
		m_table.setPixelWidth(1, 140);
		m_table.setPixelWidth(2, 140);
		m_table.setPixelWidth(3, 150);
		m_table.setPixelWidth(4, 35);
		m_table.setPixelWidth(TIME_COLUMN, 110);
		m_table.fixedWidthColumn(TIME_COLUMN);
		m_table.setBackground(-998, 4, ColorDatabase.getBackground());
		m_table.setAlignment(-998, 4, 4);
		m_table.setBorderType(-998, 4, 4);
		m_table.setBorderSides(-998, -998, 8);
		center.add("Center", m_table);
		m_scrollbar = new VTScrollbar();
		center.add("East", m_scrollbar);
		add("Center", center);

		Panel bottom = new Panel();
		bottom.setLayout(new BorderLayout(0, 0));
		m_searchBar = new SearchBar();
		bottom.add("North", m_searchBar);
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		bottom.add("South", new ButtonPanel(dismissButton, helpButton));
		add("South", bottom);

		m_popup = new EventPopup(m_table, this, true, true, true);

		SymAction action = new SymAction();
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		m_scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				if (!m_settingScrollbar)
					scrollTo(m_scrollbar.getValue());
			}
		});
		m_table.addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// Each wheel notch moves three rows.
				scrollTo(m_top + 3 * e.getWheelRotation());
			}
		});
		m_table.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				refreshTable();
			}
			public void componentShown(ComponentEvent e)
			{
				refreshTable();
			}
		});
		addWindowListener(new SymWindow(this));

		// The newest event of the run so far, the violations after its last event included.
		m_current = ProgramModel.getEventDB().EventLast();
		ViewHandler.getInstance().register(this);
		refreshTable();
	}

	//////////////////////////////////////////////////////////////////////
	// The list: every event of the run, or the matches of the filter
	//////////////////////////////////////////////////////////////////////

	private boolean filtered()
	{
		return m_filterBar.getFilter() != 0;
	}

	private int count()
	{
		if (filtered()) {
			synchronized (m_lock) {
				return m_matchCount;
			}
		}
		// Unfiltered, the list is events 1 to m_current. The count is clamped to the int range,
		// and a negative m_current gives 0.
		return (int)Math.min(Integer.MAX_VALUE, Math.max(0, m_current));
	}

	/** Event number of list entry index. */
	private long eventAt(int index)
	{
		if (filtered()) {
			synchronized (m_lock) {
				if (index < 0 || index >= m_matchCount)
					return 0;
				return m_matches[index];
			}
		}
		// Unfiltered, index i is event i + 1.
		return index + 1;
	}

	/** Index of the event, or of the first listed event after it. */
	private int indexOf(long eventNum)
	{
		if (!filtered())
			return (int)Math.max(0, eventNum - 1);
		synchronized (m_lock) {
			int low = 0;
			int high = m_matchCount;
			// Finds the first match not below eventNum. With matches {3, 8, 12} and event 9 it
			// returns 2 (event 12). Past the last match it returns m_matchCount.
			while (low < high) {
				int mid = (low + high) / 2;
				if (m_matches[mid] < eventNum)
					low = mid + 1;
				else
					high = mid;
			}
			return low;
		}
	}

	/**
	 * The range of events the window displays (Find starts from it); never null.
	 */
	public EventList getEventDisplayList()
	{
		int n = count();
		if (n > 0) {
			// The same EventList object is updated and returned on every call, so a caller that
			// keeps it sees later changes.
			m_eventList.m_lowerEvent = eventAt(0);
			m_eventList.m_upperEvent = eventAt(n - 1);
		} else {
			m_eventList.m_lowerEvent = 0;
			m_eventList.m_upperEvent = 0;
		}
		return m_eventList;
	}

	//////////////////////////////////////////////////////////////////////
	// Display
	//////////////////////////////////////////////////////////////////////

	/** The number of rows the table has room for. */
	private int rowsThatFit()
	{
		int height = m_table.getSize().height;
		// Before the table is laid out its height is 0, so the previous row count is kept.
		if (height <= 0)
			return m_rows;
		Rectangle cell = new Rectangle();
		m_table.getBounds(0, 0, cell);
		int rowHeight = cell.height;
		if (rowHeight <= 0) {
			FontMetrics fm = getFontMetrics(Util.getTextFont());
			// Used when no row has been measured yet.
			rowHeight = fm.getHeight() + 6;
		}
		Rectangle label = new Rectangle();
		m_table.getBounds(-1, 0, label);
		int labelHeight = label.height > 0 ? label.height : rowHeight;
		// The label row is subtracted first, and at least one row is always kept. A height of 220
		// with 20 pixel labels and rows gives 10.
		return Math.max(1, (height - labelHeight) / rowHeight);
	}

	private void scrollTo(int top)
	{
		int max = Math.max(0, count() - m_rows);
		top = Math.max(0, Math.min(top, max));
		// Nothing is redrawn when neither the top row nor the following state changes.
		if (top == m_top && m_following == (top >= max))
			return;
		m_top = top;
		// Scrolling to the bottom turns following back on; scrolling away from it turns following
		// off.
		m_following = m_top >= max;
		refreshTable();
	}

	/**
	 * Reads the rows in sight from the engine and fills the table.
	 */
	void refreshTable()
	{
		m_lastRefresh = System.currentTimeMillis();
		// While the background search runs (state 2) it does the scanning, and after the user
		// stops the filter no events are scanned here.
		if (filtered() && m_searchBar.getSearchState() != 2 && !m_scanStopped)
			scanNewEvents();

		int rows = rowsThatFit();
		if (rows != m_rows) {
			m_rows = rows;
			m_table.setNumRows(m_rows);
		}
		int n = count();
		int max = Math.max(0, n - m_rows);
		// Following pins the newest rows in sight. A list that shrank pulls m_top back into range.
		if (m_following || m_top > max)
			m_top = max;
		int shown = Math.max(0, Math.min(m_rows, n - m_top));

		m_table.setRepaint(false);
		m_shownRows = 0;
		// Every row is cleared first, so rows past the last event are blank and carry no event
		// from an earlier refresh.
		for (int r = 0; r < m_rows; r++) {
			m_table.setUserdata(r, -998, null);
			m_table.fillOneLine(r, "", "", "", "");
			m_table.setCell(r, 4, null);
			m_table.setCell(r, TIME_COLUMN, "");
			m_table.setUserdata(r, 3, Boolean.FALSE);
			m_table.setBackground(r, -998, ColorDatabase.getTableBackground());
			m_table.setBackground(r, 4, ColorDatabase.getBackground());
		}
		for (int r = 0; r < shown; r++) {
			long eventNum = eventAt(m_top + r);
			EventData event = null;
			try {
				event = ProgramModel.getEventDB().EventGetData(eventNum);
			} catch (VTException e) {
				event = null;
			}
			if (event == null) {
				m_table.fillOneLine(r, "", "(event " + eventNum + " is no longer available)",
					"", "");
				continue;
			}
			m_table.constructOneEvent(event, r);
			m_table.setCell(r, TIME_COLUMN, Util.formatTime(event.m_time, 1));
			// selectBegin() reads the event back from this cell.
			m_table.setUserdata(r, TIME_COLUMN, event);
			if (isHilighted(event.m_eventNum))
				m_table.setBackground(r, -998, ColorDatabase.getTableHighLight());
		}
		m_shownRows = shown;
		m_table.setRepaint(true);

		// The calls below can raise adjustment events. The flag keeps the listener from taking
		// them as user scrolling, which would otherwise change the following state.
		m_settingScrollbar = true;
		if (n <= m_rows) {
			m_scrollbar.setMaximum(1);
			m_scrollbar.setValue(0);
		} else {
			m_scrollbar.setMaximum(max + 1);
			m_scrollbar.setValue(m_top);
		}
		m_settingScrollbar = false;
		m_searchBar.updateStatus();
	}

	private boolean isHilighted(long eventNum)
	{
		for (int i = 0; i < m_hilighted.length; i++) {
			if (m_hilighted[i] == eventNum)
				return true;
		}
		return false;
	}

	/**
	 * Highlights this event (a find hit or a jump from another view).
	 */
	public void hilightEvent(EventData event)
	{
		if (event == null)
			return;
		// The Find dialog calls from its search thread; the table is changed on the AWT thread.
		if (!EventQueue.isDispatchThread()) {
			final EventData e = event;
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					hilightEvent(e);
				}
			});
			return;
		}
		m_hilighted = new long[] {event.m_eventNum};
		refreshTable();
	}

	/**
	 * Highlights the events related to a rule violation and the violation itself, and shows
	 * the first of them.
	 */
	public void hilightEvents(EventData event)
	{
		if (event == null)
			return;
		if (!EventQueue.isDispatchThread()) {
			final EventData e = event;
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					hilightEvents(e);
				}
			});
			return;
		}
		long[] related = new long[0];
		try {
			related = ProgramModel.getEventDB().EventGetRelatedEvents(event);
		} catch (VTException e) {
			Debug.out.println("EventWindow: no related events for " + event.m_eventNum);
		}
		// An engine failure or a null answer still highlights the violation itself.
		if (related == null)
			related = new long[0];
		m_hilighted = new long[related.length + 1];
		long first = event.m_eventNum;
		for (int i = 0; i < related.length; i++) {
			m_hilighted[i] = related[i];
			// The view goes to the earliest positive related event, or to the violation when none
			// is earlier. Numbers of 0 or less are still highlighted but are never scrolled to.
			if (related[i] > 0 && related[i] < first)
				first = related[i];
		}
		m_hilighted[related.length] = event.m_eventNum;
		positionToEvent(first);
	}

	/**
	 * Shows the event in the middle of the table (in a filtered list, the first listed event
	 * from it on).
	 */
	public void positionToEvent(long eventNum)
	{
		if (!EventQueue.isDispatchThread()) {
			final long n = eventNum;
			EventQueue.invokeLater(new Runnable() {
				public void run()
				{
					positionToEvent(n);
				}
			});
			return;
		}
		// An event past the newest known one raises m_current, so the unfiltered list reaches it.
		if (eventNum > m_current)
			m_current = eventNum;
		if (filtered() && m_searchBar.getSearchState() != 2 && !m_scanStopped)
			scanNewEvents();
		int index = indexOf(eventNum);
		int max = Math.max(0, count() - m_rows);
		// Centres the event. With 10 rows and index 50 the top row becomes 45; near either end the
		// top is clamped into range.
		m_top = Math.max(0, Math.min(max, index - m_rows / 2));
		m_following = m_top >= max;
		refreshTable();
	}

	//////////////////////////////////////////////////////////////////////
	// Filtering
	//////////////////////////////////////////////////////////////////////

	/**
	 * Runs the events that came since the last search through the filter; used while the run
	 * goes on.
	 */
	private void scanNewEvents()
	{
		long from;
		synchronized (m_lock) {
			from = m_scannedTo + 1;
		}
		if (from <= m_current)
			scanRange(from, m_current, m_scanGeneration, m_filterBar.getFilter());
	}

	/**
	 * Adds the matches among events from..to to the list. Returns false when stopped or when the
	 * engine refused.
	 */
	private boolean scanRange(long from, long to, int generation, int filter)
	{
		long start = from;
		while (start <= to) {
			if (generation != m_scanGeneration)
				return false;
			// Blocks of SCAN_BLOCK events: scanning 1 to 1200 asks for 1 to 500, 501 to 1000 and
			// 1001 to 1200. The count cast to int is at most 500.
			long end = Math.min(to, start + SCAN_BLOCK - 1);
			long[] hits;
			try {
				hits = ProgramModel.getEventDB().EventGetPrevMatches(filter,
					(int)(end - start + 1), end);
			} catch (VTException e) {
				Debug.out.println("EventWindow: filter search failed " + e);
				return false;
			}
			synchronized (m_lock) {
				// Checked again under the lock, so a search that was stopped or replaced while the
				// engine worked adds nothing to the new list.
				if (generation != m_scanGeneration)
					return false;
				// The hits come nearest to the end first.
				for (int i = (hits == null ? 0 : hits.length) - 1; i >= 0; i--) {
					if (hits[i] < start || hits[i] > end)
						continue;
					// Hits outside the block, or not above the last match, are skipped. This keeps
					// m_matches ascending and free of duplicates when a range is scanned twice.
					if (m_matchCount > 0 && hits[i] <= m_matches[m_matchCount - 1])
						continue;
					if (m_matchCount == m_matches.length) {
						long[] bigger = new long[m_matches.length * 2];
						System.arraycopy(m_matches, 0, bigger, 0, m_matchCount);
						m_matches = bigger;
					}
					m_matches[m_matchCount++] = hits[i];
				}
				// Progress is kept per block, so after a refused or stopped block the next scan
				// goes on from the last completed one.
				m_scannedTo = end;
			}
			start = end + 1;
		}
		return true;
	}

	/**
	 * Forgets the matches and searches the run again with the current filter, on a thread of
	 * its own; the search bar shows the progress.
	 */
	void startFilterSearch()
	{
		// Raising the generation first makes any earlier search thread drop its results before the
		// list is cleared.
		stopFilterSearch();
		m_scanStopped = false;
		synchronized (m_lock) {
			m_matchCount = 0;
			m_scannedTo = 0;
		}
		m_top = 0;
		m_following = true;
		final int filter = m_filterBar.getFilter();
		// With no filter the full list needs no search.
		if (filter == 0) {
			refreshTable();
			return;
		}
		final int generation = m_scanGeneration;
		m_searchBar.setSearching(true);
		m_scanThread = new Thread(new Runnable() {
			public void run()
			{
				boolean done = false;
				while (generation == m_scanGeneration) {
					// The newest event is read again on each pass, so events that arrive during
					// the search are searched too. The search is done only once it has caught up.
					long target = m_current;
					long from;
					synchronized (m_lock) {
						from = m_scannedTo + 1;
					}
					if (from > target) {
						done = true;
						break;
					}
					// Each pass covers up to 20 blocks (10000 events) before posting progress.
					long end = Math.min(target, from + 20 * SCAN_BLOCK - 1);
					if (!scanRange(from, end, generation, filter))
						break;
					final long scanned = end;
					final long total = target;
					EventQueue.invokeLater(new Runnable() {
						public void run()
						{
							if (generation == m_scanGeneration)
								m_searchBar.showProgress(scanned, total);
						}
					});
				}
				final boolean finished = done;
				EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						// A search that was stopped or replaced leaves the search bar to the newer
						// state.
						if (generation != m_scanGeneration)
							return;
						m_searchBar.setSearching(false);
						if (!finished)
							m_searchBar.setMessage("Search stopped");
						refreshTable();
					}
				});
			}
		}, "Event Filter");
		// A daemon thread, so a running search does not keep the program alive.
		m_scanThread.setDaemon(true);
		m_scanThread.start();
	}

	/** Stops a running filter search; the matches found so far stay. */
	void stopFilterSearch()
	{
		// The search thread is not waited for; it sees the new generation before its next block
		// and ends.
		m_scanGeneration++;
		m_scanThread = null;
		m_searchBar.setSearching(false);
	}

	//////////////////////////////////////////////////////////////////////
	// VCR state
	//////////////////////////////////////////////////////////////////////

	public void setStarted()
	{
		m_vcrState = "Running";
		m_forwarding = false;
		refreshTable();
	}

	public void setStopped()
	{
		m_vcrState = "Paused";
		m_forwarding = false;
		refreshTable();
	}

	public void setInvalid()
	{
		m_vcrState = "";
		m_forwarding = false;
		refreshTable();
	}

	/**
	 * Fast forward stops the events and their analysis: the list stands still until the run
	 * plays, pauses or ends again.
	 */
	public void setForwarding()
	{
		m_vcrState = "Fast forwarding: events are not shown";
		m_forwarding = true;
		// Only the status line changes. updateNow() still records the newest event but does not
		// redraw while forwarding.
		m_searchBar.updateStatus();
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	/**
	 * Called for every event of the run (and with null while waiting or paused).
	 */
	public void updateNow(int which, EventData event, int flags)
	{
		if (event != null && event.m_eventNum > m_current)
			m_current = event.m_eventNum;
		if (m_forwarding)
			return;
		long now = System.currentTimeMillis();
		// While events stream in the table is redrawn a few times a second; a pause, the end
		// of the run or a quiet moment redraws it at once.
		if (event == null || flags != 0 || now - m_lastRefresh >= REFRESH_INTERVAL)
			refreshTable();
	}

	/**
	 * A new run starts: the list is emptied and the filter searched again.
	 */
	public void reset()
	{
		// The search is stopped before the matches are cleared, so the old search cannot refill
		// them.
		stopFilterSearch();
		m_current = 0;
		m_top = 0;
		m_following = true;
		m_hilighted = new long[0];
		synchronized (m_lock) {
			m_matchCount = 0;
			m_scannedTo = 0;
		}
		// The Find dialog's positions belong to the old run.
		if (m_findDialog != null) {
			m_findDialog.dispose();
			m_findDialog = null;
		}
		// Starts a new filter search when a filter is set.
		m_filterBar.recreate();
		refreshTable();
	}

	public void refresh()
	{
		refreshTable();
	}

	public void shutdown()
	{
		stopFilterSearch();
		// Frees the filter handle in the engine before the window goes.
		m_filterBar.deleteFilter();
		if (m_findDialog != null) {
			m_findDialog.dispose();
			m_findDialog = null;
		}
		ViewHandler.getInstance().unregister(this);
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	/**
	 * Opens the Find dialog. A dialog in sight searches on from its last hit; one opened anew
	 * starts from the list as it is now (the dialog reads the list when it is made).
	 */
	void findButton_Action(ActionEvent event)
	{
		if (m_findDialog != null && m_findDialog.isShowing()) {
			m_findDialog.toFront();
			return;
		}
		if (m_findDialog != null)
			m_findDialog.dispose();
		m_findDialog = new EventWindowFindDialog(this, ProgramModel.getEventDB());
		m_findDialog.setVisible(true);
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == dismissButton)
				shutdown();
			else if (object == helpButton)
				VTHelp.getInstance().display(504L);
		}
	}

	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private EventWindow window;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			// Only this window's own closing event shuts it down.
			if (event.getSource() == window)
				window.shutdown();
		}

		SymWindow(EventWindow window)
		{
			this.window = window;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// The parts of the window
	//////////////////////////////////////////////////////////////////////

	/**
	 * The event table of the window: EventTable plus the time column and the window's own event
	 * menu, which offers "Show Related Events".
	 */
	class EventWindowTable extends EventTable
	{
		EventWindowTable(int rows)
		{
			super(rows);
		}

		public void selectBegin(JCSelectEvent event)
		{
			// State change 2 is passed over.
			if (event.getStateChange() == 2)
				return;
			int r = event.getRow();
			int c = event.getColumn();
			// Rows below the events hold nothing.
			if (r >= m_shownRows) {
				event.setAllowSelection(false);
				return;
			}
			if (r >= 0) {
				Event e = event.getEvent();
				boolean popup = (e.modifiers & Event.META_MASK) != 0;
				// A click on the time column opens the event's details. With the META modifier,
				// the time column or column 1 opens the event menu. Other cells are handled by
				// EventTable.
				if (c == TIME_COLUMN || (popup && c == 1)) {
					EventData data = (EventData)getUserdata(r, TIME_COLUMN);
					// A row that shows "no longer available" has no event stored, so it does
					// nothing.
					if (data == null)
						return;
					if (popup) {
						String text = Util.formatTime(data.m_time, 1) + " " + data.m_eventName;
						m_popup.show(this, e.x, e.y, data, text);
					} else {
						m_popup.showDetailsActionPerformed(data);
					}
					return;
				}
			}
			super.selectBegin(event);
		}
	}

	/**
	 * Thread, event and object patterns; Apply makes them an EventDB filter for the list.
	 */
	class FilterBar extends VTBorderPanel implements ActionListener
	{
		VTComboBox m_threads;
		VTComboBox m_events;
		VTComboBox m_objects;
		private Button m_apply;
		private Button m_clear;
		private int m_filter;

		FilterBar()
		{
			super("Filter");
			GridBagLayout layout = new GridBagLayout();
			setLayout(layout);

			m_threads = new VTComboBox("*", 15);
			m_threads.setHistorySize(5);
			m_threads.setPropertyMgr("EventWindowFilterThreads", GlobalState.getInstance());
			m_events = new VTComboBox("*", 15);
			m_events.setHistorySize(15);
			Util.populateComboEvents(m_events);
			m_events.setPropertyMgr("EventWindowFilterEvents", GlobalState.getInstance());
			m_objects = new VTComboBox("*", 15);
			m_objects.setHistorySize(5);
			m_objects.setPropertyMgr("EventWindowFilterObjects", GlobalState.getInstance());
			m_apply = new Button("Apply");
			m_clear = new Button("Show All");

			add(layout, new Label("Threads"), 0, 0);
			add(layout, m_threads, 1, 0);
			add(layout, new Label("Events"), 2, 0);
			add(layout, m_events, 3, 0);
			add(layout, new Label("Objects"), 4, 0);
			add(layout, m_objects, 5, 0);
			add(layout, m_apply, 6, 0);
			add(layout, m_clear, 7, 0);

			m_threads.addActionListener(this);
			m_events.addActionListener(this);
			m_objects.addActionListener(this);
			m_apply.addActionListener(this);
			m_clear.addActionListener(this);
		}

		private void add(GridBagLayout layout, java.awt.Component c, int x, int y)
		{
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.gridx = x;
			gbc.gridy = y;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(2, 4, 2, 4);
			// The pattern boxes take the spare width; labels and buttons keep their own size.
			if (c instanceof VTComboBox) {
				gbc.weightx = 1.0;
				gbc.fill = GridBagConstraints.HORIZONTAL;
			}
			layout.setConstraints(c, gbc);
			add(c);
		}

		/** The EventDB filter handle; 0 when every event is listed. */
		public int getFilter()
		{
			return m_filter;
		}

		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == m_clear) {
				// Show All resets every pattern to "*", which apply() turns into no filter.
				m_threads.setText("*");
				m_events.setText("*");
				m_objects.setText("*");
			} else {
				// Applied patterns are saved into each box's history.
				m_threads.saveState();
				m_events.saveState();
				m_objects.saveState();
			}
			apply();
		}

		private String pattern(VTComboBox box)
		{
			String text = box.getText();
			// A blank pattern is written back into the box as "*".
			if (text == null || text.trim().length() == 0) {
				box.setText("*");
				return "*";
			}
			return text.trim();
		}

		/** Makes the filter from the patterns and lists its matches. */
		void apply()
		{
			// The old handle is freed first. When every pattern is "*", m_filter stays 0 and the
			// full list is shown.
			deleteFilter();
			String threads = pattern(m_threads);
			String events = pattern(m_events);
			String objects = pattern(m_objects);
			if (!(threads.equals("*") && events.equals("*") && objects.equals("*"))) {
				ObjectRef thread = new ObjectRef();
				thread.m_objectType = 20;
				thread.m_expression = threads;
				thread.m_expressionType = 7;
				ObjectRef object = new ObjectRef();
				object.m_objectType = 0;
				object.m_expression = objects;
				object.m_expressionType = 7;
				EventRef[] refs = new EventRef[1];
				refs[0] = new EventRef(events, thread, object);
				m_filter = ProgramModel.getEventDB().FilterCreate(refs);
			}
			startFilterSearch();
		}

		/** Makes the filter again for a new run, when one is set. */
		void recreate()
		{
			if (m_filter != 0)
				apply();
		}

		void deleteFilter()
		{
			// Only positive handles are passed to the engine. m_filter is 0 afterwards in every
			// case.
			if (m_filter > 0) {
				try {
					ProgramModel.getEventDB().FilterDelete(m_filter);
				} catch (BadValueException e) {
					Debug.out.println("EventWindow: bad filter " + m_filter);
				}
			}
			m_filter = 0;
		}
	}

	/**
	 * The Find... button, the state of the filter search (with Stop) and of the list.
	 */
	class SearchBar extends Panel implements ActionListener
	{
		static final int IDLE = 0;
		static final int SEARCHING = 2;

		Button m_find;
		private Button m_stop;
		private Label m_status;
		private int m_state = IDLE;
		private String m_message;

		SearchBar()
		{
			setLayout(new BorderLayout(5, 0));
			Panel buttons = new Panel();
			buttons.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
			m_find = new Button("Find...");
			m_stop = new Button("Stop Filter");
			m_stop.setEnabled(false);
			buttons.add(m_find);
			buttons.add(m_stop);
			add("West", buttons);
			m_status = new Label("");
			add("Center", m_status);
			m_find.addActionListener(this);
			m_stop.addActionListener(this);
		}

		/** 2 while a filter search is in progress, else 0. */
		public int getSearchState()
		{
			return m_state;
		}

		void setSearching(boolean searching)
		{
			m_state = searching ? SEARCHING : IDLE;
			m_stop.setEnabled(searching);
			m_message = searching ? "Filtering..." : null;
			updateStatus();
		}

		void setMessage(String message)
		{
			m_message = message;
			updateStatus();
		}

		void showProgress(long scanned, long total)
		{
			// Scanned 5000 of 20000 shows 25%; a total of 0 shows 100%.
			int percent = total > 0 ? (int)(100 * scanned / total) : 100;
			m_message = "Filtering... " + percent + "%";
			updateStatus();
		}

		void updateStatus()
		{
			StringBuffer sb = new StringBuffer(" ");
			int n = count();
			if (filtered())
				sb.append(n).append(" matching event").append(n == 1 ? "" : "s")
					.append(" of ").append(m_current);
			else
				sb.append(n).append(" event").append(n == 1 ? "" : "s");
			// Rows are shown one-based, so a top of 40 with 10 rows reads "41-50".
			if (m_shownRows > 0)
				sb.append(", showing ").append(m_top + 1).append("-")
					.append(m_top + m_shownRows);
			if (m_message != null)
				sb.append("   ").append(m_message);
			if (m_vcrState.length() > 0)
				sb.append("   ").append(m_vcrState);
			m_status.setText(sb.toString());
		}

		public void actionPerformed(ActionEvent event)
		{
			if (event.getSource() == m_find)
				findButton_Action(event);
			else if (event.getSource() == m_stop) {
				stopFilterSearch();
				// Set after stopping, so that refreshTable() no longer scans new events until a
				// new search starts.
				m_scanStopped = true;
				setMessage("Search stopped");
				refreshTable();
			}
		}
	}
}
