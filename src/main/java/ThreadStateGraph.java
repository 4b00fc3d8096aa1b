/*
 * Builds a per-thread state history from the recorded events and draws it as coloured vertical
 * bars, one column per thread, with time running downward. catchUp reads events in ascending
 * number from the event database and passes each to process, which maps the event name to a state
 * change through setState and setRunning on a Column. The columns, m_firstTime and m_lastTime feed
 * updateScrollbars, which derives m_scale and the scroll ranges, and timeToY and yToTime turn
 * times into canvas rows and back for both painting and clicks. Control-panel calls (updateNow,
 * setForwarding, setStarted and the others) decide when events are taken in and when a
 * fast-forward gap opens and closes.
 */
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * View > Thread Transitions. One column per thread; time runs down the window and each column
 * shows the thread's state over time (running, ready, blocked, blocked on a lock, deadlocked,
 * terminated) in the thread-state colours of ColorDatabase. The states are derived from the
 * events of the run as they arrive; rule violations are marked on the column. The graph follows
 * the run while it plays, keeps still while paused, and marks the stretch skipped by a fast
 * forward. Clicking a thread name opens the thread's window, clicking a column the thread
 * snapshot at that transition; the right button gives the object or event menu.
 */
public class ThreadStateGraph extends FrameView implements ViewInterface
{
	/**
	 * State codes kept in Column.m_states and passed to stateName and
	 * ColorDatabase.getThreadStateColor; the code compares them only as whole values, so
	 * DEADLOCKED and LOCK_BLOCKED are never combined with another state.
	 */
	static final int UNKNOWN = 0;
	static final int RUNNING = 1;
	static final int BLOCKED = 2;
	static final int READY = 3;
	static final int TERMINATED = 5;
	static final int DEADLOCKED = 0x10;
	static final int LOCK_BLOCKED = 0x20;

	/**
	 * Pixel layout: each thread column is 96 wide with a 36-pixel bar centred in it, so a bar
	 * starts (96 - 36) / 2 = 30 pixels into its column; the header holds two text rows (name and
	 * state), and axis labels fall every 48 pixels.
	 */
	static final int COLUMN_WIDTH = 96;
	static final int BAR_WIDTH = 36;
	static final int HEADER_HEIGHT = 34;
	static final int AXIS_WIDTH = 92;
	static final int LABEL_SPACING = 48;
	/** At most this many past events are read when the window opens late in a run. */
	static final long MAX_CATCHUP = 200000;

	private ControlPanel m_cp;
	/** The threads, in the order they were created. */
	private Vector m_columns = new Vector();
	/** Events up to this number have been taken in. */
	private long m_lastEvent;
	/**
	 * m_firstTime stays -1 until the first event is taken in; duration and drawAxis test for that.
	 * m_lastTime is the latest event time and is where the last state of every column ends when
	 * drawn.
	 */
	private long m_firstTime = -1;
	private long m_lastTime;
	/** Microseconds per pixel. */
	private double m_scale = 1000.0;
	/** True while the whole run is scaled into the window. */
	private boolean m_fit = true;
	/** True while the view keeps the newest time in sight. */
	private boolean m_following = true;
	/** Stretches skipped by fast forwards, long[2] {from, to}. */
	private Vector m_gaps = new Vector();
	/**
	 * m_forwarding is true from setForwarding until setStarted, setStopped, setInvalid or reset;
	 * m_forwardStart holds the time a fast forward began, or -1 when no skipped stretch is waiting
	 * to be closed by process.
	 */
	private boolean m_forwarding;
	private long m_forwardStart = -1;

	private GraphCanvas m_canvas;
	private LegendCanvas m_legend;
	private Scrollbar m_vScrollbar;
	private Scrollbar m_hScrollbar;
	private Label m_status;
	private ObjectPopup m_objectPopup;
	private EventPopup m_eventPopup;
	Button zoomInButton;
	Button zoomOutButton;
	Button fitButton;
	Button dismissButton;
	Button helpButton;

	/**
	 * The state history of one thread: state i holds from m_times[i] to m_times[i+1].
	 */
	static class Column
	{
		long m_seq;
		BaseData m_thread;
		String m_name;
		/**
		 * Parallel arrays of m_count entries: entry i gives the time a state began, the state, and
		 * the event number that caused it, which a click on the column opens.
		 */
		long[] m_times = new long[16];
		int[] m_states = new int[16];
		long[] m_events = new long[16];
		int m_count;
		/** Violations on this thread: times and event numbers. */
		long[] m_violationTimes = new long[4];
		long[] m_violationEvents = new long[4];
		int m_violations;
		/** The CPU the thread last ran on, -1 unknown. */
		int m_cpu = -1;

		/**
		 * The name "Thread_<seq>" is only a fallback; getColumn replaces it with the thread
		 * object's name when the database has one.
		 */
		Column(long seq)
		{
			m_seq = seq;
			m_name = "Thread_" + seq;
		}

		/**
		 * The latest state, or UNKNOWN while the column has no entries.
		 */
		int state()
		{
			return m_count == 0 ? UNKNOWN : m_states[m_count - 1];
		}

		/**
		 * All three arrays are full at the same moment, so they grow together, e.g. from 16 to 32
		 * entries; m_states is an int array and cannot use the long-only grow helper.
		 */
		void add(long time, int state, long eventNum)
		{
			if (m_count == m_times.length) {
				m_times = grow(m_times);
				m_events = grow(m_events);
				int[] states = new int[m_states.length * 2];
				System.arraycopy(m_states, 0, states, 0, m_count);
				m_states = states;
			}
			m_times[m_count] = time;
			m_states[m_count] = state;
			m_events[m_count] = eventNum;
			m_count++;
		}

		void addViolation(long time, long eventNum)
		{
			if (m_violations == m_violationTimes.length) {
				m_violationTimes = grow(m_violationTimes);
				m_violationEvents = grow(m_violationEvents);
			}
			m_violationTimes[m_violations] = time;
			m_violationEvents[m_violations] = eventNum;
			m_violations++;
		}

		/** Index of the state that holds at time, or -1 before the thread existed. */
		int indexAt(long time)
		{
			// Linear scan that stops at the first entry later than time, so it relies on entries
			// being added in time order. Example: times {100, 250, 400} and time 300 give 1; time
			// 50 gives -1; time 400 gives 2.
			int found = -1;
			for (int i = 0; i < m_count && m_times[i] <= time; i++)
				found = i;
			return found;
		}

		static long[] grow(long[] a)
		{
			// Doubles the length and copies every old element, so indexes stay valid.
			long[] b = new long[a.length * 2];
			System.arraycopy(a, 0, b, 0, a.length);
			return b;
		}
	}

	/**
	 * Builds the status bar, zoom buttons, canvas with both scrollbars and the legend, then
	 * registers with ViewHandler and takes in the events already recorded so the graph is filled
	 * when it first shows.
	 */
	public ThreadStateGraph(ControlPanel cp)
	{
		m_cp = cp;
		setTitle("Thread Transitions");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(600, 460);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		Panel top = new Panel();
		top.setLayout(new BorderLayout(0, 0));
		m_status = new Label("");
		top.add("Center", m_status);
		Panel zoomPanel = new Panel();
		zoomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
		zoomInButton = new Button("Zoom In");
		zoomOutButton = new Button("Zoom Out");
		fitButton = new Button("Fit");
		zoomPanel.add(zoomInButton);
		zoomPanel.add(zoomOutButton);
		zoomPanel.add(fitButton);
		top.add("East", zoomPanel);
		add("North", top);

		VTBorderPanel center = new VTBorderPanel(5, 1);
		center.setLayout(new BorderLayout(0, 0));
		m_canvas = new GraphCanvas();
		center.add("Center", m_canvas);
		m_vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
		center.add("East", m_vScrollbar);
		m_hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
		center.add("South", m_hScrollbar);
		add("Center", center);

		Panel bottom = new Panel();
		bottom.setLayout(new BorderLayout(0, 0));
		m_legend = new LegendCanvas();
		bottom.add("North", m_legend);
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		bottom.add("South", new ButtonPanel(dismissButton, helpButton));
		add("South", bottom);

		m_objectPopup = new ObjectPopup(m_canvas, true, true, false);
		m_eventPopup = new EventPopup(m_canvas, null, false, true);

		SymAction action = new SymAction();
		zoomInButton.addActionListener(action);
		zoomOutButton.addActionListener(action);
		fitButton.addActionListener(action);
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		m_vScrollbar.addAdjustmentListener(new AdjustmentListener() {
			// Following is on when the thumb is within 2 pixels of the end of the range;
			// updateScrollbars then keeps the newest time in view.
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				// Scrolling back in time stops following the run; scrolling to the end
				// resumes it.
				m_following = m_vScrollbar.getValue()
					>= m_vScrollbar.getMaximum() - m_vScrollbar.getVisibleAmount() - 2;
				m_canvas.repaint();
			}
		});
		m_hScrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				m_canvas.repaint();
			}
		});
		m_canvas.addMouseListener(new SymMouse());
		m_canvas.addComponentListener(new ComponentAdapter() {
			// A resize changes bodyHeight, so in fit mode the scale and in every mode the scroll
			// ranges must be recomputed before repainting.
			public void componentResized(ComponentEvent e)
			{
				updateScrollbars();
				m_canvas.repaint();
			}
		});
		addWindowListener(new SymWindow(this));

		ViewHandler.getInstance().register(this);
		catchUp(m_cp.getNumEvents());
		updateStatus();
	}

	//////////////////////////////////////////////////////////////////////
	// Taking in events
	//////////////////////////////////////////////////////////////////////

	/**
	 * Takes in the events up to target that have not been seen yet.
	 */
	private void catchUp(long target)
	{
		// Events already taken in are not processed again, so repeated calls with the same target
		// do nothing.
		if (target <= m_lastEvent)
			return;
		long from = m_lastEvent + 1;
		// Example: m_lastEvent 0 and target 500000 give from = 300000, so events 300000 to 500000
		// are read; thread states earlier than that are never seen.
		if (target - from > MAX_CATCHUP)
			from = target - MAX_CATCHUP;
		for (long n = from; n <= target; n++) {
			EventData event;
			try {
				event = ProgramModel.getEventDB().EventGetData(n);
			} catch (VTException e) {
				// Events no longer kept are skipped.
				continue;
			}
			if (event != null)
				process(event);
		}
		// Set to target even when events were skipped or unreadable, so they are not retried on
		// the next call.
		m_lastEvent = target;
		updateScrollbars();
	}

	private Column findColumn(long seq)
	{
		for (int i = 0; i < m_columns.size(); i++) {
			Column c = (Column)m_columns.elementAt(i);
			if (c.m_seq == seq)
				return c;
		}
		return null;
	}

	private Column getColumn(long seq)
	{
		// A new column is appended, so columns appear in the order their threads are first seen.
		// If the database has no such thread, m_thread stays null and a header click looks the
		// thread up again through CpuGraph.getObject.
		Column c = findColumn(seq);
		if (c == null) {
			c = new Column(seq);
			try {
				c.m_thread = VTDatabase.getInstance().getObject(seq, 20);
				c.m_name = c.m_thread.name();
			} catch (NoSuchObjectException e) {
				c.m_thread = null;
			}
			m_columns.addElement(c);
		}
		return c;
	}

	private void setState(long seq, int state, EventData event)
	{
		// Events without a thread (id 0 or below) create no column.
		if (seq <= 0)
			return;
		Column c = getColumn(seq);
		// A repeated state adds no entry, so every entry is a real transition.
		if (c.state() != state)
			c.add(event.m_time, state, event.m_eventNum);
	}

	/**
	 * The thread runs; the thread that ran before it on the same CPU is preempted (ready), as in
	 * the engine's object model.
	 */
	private void setRunning(long seq, EventData event)
	{
		// Only when the event's CPU is known: every other thread still RUNNING on that CPU is
		// moved to READY at this event's time. Those columns are RUNNING, so adding directly
		// cannot create a duplicate state.
		for (int i = 0; event.m_cpu >= 0 && i < m_columns.size(); i++) {
			Column other = (Column)m_columns.elementAt(i);
			if (other.m_seq != seq && other.m_cpu == event.m_cpu && other.state() == RUNNING)
				other.add(event.m_time, READY, event.m_eventNum);
		}
		setState(seq, RUNNING, event);
		// setState has created the column by now when seq is positive, so getColumn finds it
		// rather than making another.
		if (event.m_cpu >= 0 && seq > 0)
			getColumn(seq).m_cpu = event.m_cpu;
	}

	/**
	 * Applies one event to the states of the threads.
	 */
	private void process(EventData event)
	{
		// Times and the fast-forward gap are updated for every event, including the trace and
		// unnamed ones that are then ignored.
		if (m_firstTime < 0 || event.m_time < m_firstTime)
			m_firstTime = event.m_time;
		if (event.m_time > m_lastTime)
			m_lastTime = event.m_time;
		// The first event after a fast forward closes the skipped stretch.
		if (m_forwardStart >= 0 && !m_forwarding) {
			// A gap is recorded only if time moved on; m_forwardStart is cleared either way, so
			// each fast forward yields at most one gap.
			if (event.m_time > m_forwardStart)
				m_gaps.addElement(new long[] {m_forwardStart, event.m_time});
			m_forwardStart = -1;
		}

		String name = event.m_eventName;
		if (name == null || name.startsWith("trace."))
			return;
		long thread = event.m_thread;
		// For an event whose object is a thread (type 20, nonzero id) that thread is the one
		// changed, e.g. the thread being created or terminated; otherwise the event's own thread
		// is.
		long target = thread;
		if (event.m_objectType == 20 && event.m_object != 0)
			target = event.m_object;

		// Violations only add a mark on the reporting thread; a deadlock also changes states
		// through markDeadlock. No other state changes for analysis events.
		if (name.startsWith("analysis.")) {
			if (thread > 0) {
				Column c = getColumn(thread);
				c.addViolation(event.m_time, event.m_eventNum);
				if (name.endsWith(".deadlock"))
					markDeadlock(event);
			}
			return;
		}
		// Example: thread 3 creates thread 7, so 7 becomes READY and 3 RUNNING; when object and
		// thread are the same, only the running state is set.
		if (name.startsWith("thread.init")) {
			// The creator runs; a new thread is ready until it first runs.
			if (target != thread)
				setState(target, READY, event);
			setRunning(thread, event);
			return;
		}
		if (name.startsWith("thread.terminate")) {
			setState(target, TERMINATED, event);
			return;
		}
		// Later events by a terminated thread do not bring it back to another state.
		Column c = findColumn(thread);
		if (c != null && c.state() == TERMINATED)
			return;
		// Any name not matched here counts as running, e.g. a mutex acquire event sets RUNNING,
		// and on a known CPU preempts the thread that ran there.
		if (name.equals("thread.ready"))
			setState(thread, READY, event);
		else if (name.equals("thread.run"))
			setRunning(thread, event);
		else if (isLockWait(name))
			setState(thread, LOCK_BLOCKED, event);
		else if (isWait(name))
			setState(thread, BLOCKED, event);
		else
			// Any other event was made by a running thread.
			setRunning(thread, event);
	}

	/** Waiting for a mutex or read/write lock. */
	static boolean isLockWait(String name)
	{
		// Examples: "rwlock.read.pending" and "mutex.lock.block.start" are lock waits;
		// "lock.release" and "cond.wait.start" are not, because of the prefix or suffix.
		boolean lock = name.startsWith("mutex.") || name.startsWith("rwlock.")
			|| name.startsWith("lock.");
		if (!lock)
			return false;
		return name.endsWith(".pending")
			|| (name.indexOf(".block.") >= 0 && name.endsWith(".start"));
	}

	/** Blocked for another reason: a condition wait, a join or a blocking call. */
	static boolean isWait(String name)
	{
		// Examples: "cond.wait.start", "thread.join.pending", "thread.block.start" and
		// "system.read.block.start" all count as waits.
		if (name.startsWith("cond.wait") && name.endsWith(".start"))
			return true;
		if (name.equals("thread.join.pending"))
			return true;
		if (name.startsWith("thread.block") && name.endsWith(".start"))
			return true;
		return name.startsWith("system.") && name.endsWith(".block.start");
	}

	/** A deadlock violation: the thread and the threads of the related events are deadlocked. */
	private void markDeadlock(EventData event)
	{
		// All threads are set DEADLOCKED at the violation's own time. Related events equal to the
		// violation or numbered 0 or below are skipped, as are threads without a column or already
		// terminated. A VTException ends the loop, leaving the threads already marked.
		setState(event.m_thread, DEADLOCKED, event);
		try {
			long[] related = ProgramModel.getEventDB().EventGetRelatedEvents(event);
			for (int i = 0; related != null && i < related.length; i++) {
				if (related[i] <= 0 || related[i] == event.m_eventNum)
					continue;
				EventData other = ProgramModel.getEventDB().EventGetData(related[i]);
				Column c = findColumn(other.m_thread);
				if (c != null && c.state() != TERMINATED)
					setState(other.m_thread, DEADLOCKED, event);
			}
		} catch (VTException e) {
			Debug.out.println("ThreadStateGraph: no related events for " + event.m_eventNum);
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Calls from the control panel
	//////////////////////////////////////////////////////////////////////

	/**
	 * Takes in the events up to ev (the current event when ev is null). showLast extends the
	 * graph to the newest event at once.
	 */
	public void updateNow(EventData ev, boolean showLast)
	{
		// With ev null the target is the number of events the control panel reports. showLast
		// stretches the bars to the given event's time even when catchUp found nothing newer.
		long target = ev != null ? ev.m_eventNum : m_cp.getNumEvents();
		catchUp(target);
		if (showLast && ev != null && ev.m_time > m_lastTime)
			m_lastTime = ev.m_time;
		updateScrollbars();
		m_canvas.repaint();
	}

	/**
	 * A thread (or object) was created; a thread gets its column.
	 */
	public void addColumn(EventData ev)
	{
		if (ev == null)
			return;
		// Catching up through the creating event first means process may already have made the
		// column from the init event, and then findColumn stops a second READY entry.
		catchUp(ev.m_eventNum);
		if (ev.m_objectType == 20 && ev.m_object != 0 && findColumn(ev.m_object) == null)
			setState(ev.m_object, READY, ev);
		updateScrollbars();
		m_canvas.repaint();
	}

	/**
	 * An object was renamed; a thread's column shows the new name.
	 */
	public void newName(BaseData data)
	{
		// Only threads have columns; other renamed objects are ignored.
		if (data == null || data.type() != 20)
			return;
		Column c = findColumn(data.id());
		if (c != null) {
			c.m_thread = data;
			c.m_name = data.name();
			m_canvas.repaint();
		}
	}

	public void setStarted()
	{
		// Playing resumes following; m_forwardStart is left alone, so the next processed event
		// closes the skipped stretch.
		m_forwarding = false;
		m_following = true;
		updateStatus();
	}

	public void setStopped()
	{
		m_forwarding = false;
		updateStatus();
		// Stopped: takes in every recorded event and extends the graph to the newest one.
		updateNow(null, true);
	}

	public void setInvalid()
	{
		m_forwarding = false;
		updateStatus();
		m_canvas.repaint();
	}

	public void setForwarding()
	{
		m_forwarding = true;
		// The skipped stretch starts at the latest time taken in so far; process ends it at the
		// first event after forwarding stops.
		m_forwardStart = m_lastTime;
		updateStatus();
	}

	private void updateStatus()
	{
		String text;
		if (m_forwarding)
			text = "Fast forwarding: transitions are not shown until analysis resumes.";
		else
			text = m_cp.getStateString();
		if (text == null)
			text = "";
		// Example: three threads while paused give " 3 threads" followed by three spaces and the
		// control panel's state text.
		m_status.setText(" " + m_columns.size() + " thread" + (m_columns.size() == 1 ? "" : "s")
				 + (text.length() > 0 ? "   " + text : ""));
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	public void updateNow(int which, EventData event, int flags)
	{
		// Any of the three low flag bits asks for the graph to be extended to the event at once.
		updateNow(event, (flags & 0x07) != 0);
		updateStatus();
	}

	/**
	 * A new run: the graph starts empty.
	 */
	public void reset()
	{
		// Every history, gap and time is dropped and the view goes back to fit and following, so
		// the next run starts from event 1.
		m_columns.removeAllElements();
		m_gaps.removeAllElements();
		m_lastEvent = 0;
		m_firstTime = -1;
		m_lastTime = 0;
		m_forwardStart = -1;
		m_forwarding = false;
		m_fit = true;
		m_following = true;
		updateStatus();
		updateScrollbars();
		m_canvas.repaint();
	}

	public void shutdown()
	{
		// Reached from the Dismiss button and from closing the window; the control panel is told,
		// then the frame is disposed.
		ViewHandler.getInstance().unregister(this);
		m_cp.resetThreadStateGraph();
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// Geometry
	//////////////////////////////////////////////////////////////////////

	private int bodyHeight()
	{
		// At least 1, so the scale and scrollbar calculations never divide by zero or get an empty
		// range.
		return Math.max(1, m_canvas.getSize().height - HEADER_HEIGHT);
	}

	private long duration()
	{
		if (m_firstTime < 0)
			return 0;
		return Math.max(0, m_lastTime - m_firstTime);
	}

	private void updateScrollbars()
	{
		// Fit example: 2,000,000 microseconds in a 404-pixel body gives 2,000,000 / 400 = 5000
		// microseconds per pixel; the floor of 1.0 keeps a short run from being stretched finer
		// than one microsecond per pixel.
		if (m_fit)
			m_scale = Math.max(1.0, (double)duration() / Math.max(1, bodyHeight() - 4));
		int visible = bodyHeight();
		// Timeline length in pixels plus 4, capped so the int cannot overflow and never shorter
		// than the view. The example above gives 2,000,000 / 5000 + 4 = 404.
		int total = Math.max(visible, (int)Math.min(Integer.MAX_VALUE / 2,
			(long)(duration() / m_scale) + 4));
		int value = m_vScrollbar.getValue();
		// Following moves the thumb to the end so the newest time stays in view.
		if (m_following)
			value = total - visible;
		m_vScrollbar.setValues(Math.max(0, Math.min(value, total - visible)), visible, 0, total);
		m_vScrollbar.setUnitIncrement(LABEL_SPACING / 2);
		m_vScrollbar.setBlockIncrement(Math.max(1, visible - LABEL_SPACING));

		int hVisible = Math.max(1, m_canvas.getSize().width - AXIS_WIDTH);
		// Example: 10 threads give 960 pixels of columns; with fewer than fill the view, the bar
		// cannot scroll.
		int hTotal = Math.max(hVisible, m_columns.size() * COLUMN_WIDTH);
		m_hScrollbar.setValues(Math.max(0, Math.min(m_hScrollbar.getValue(), hTotal - hVisible)),
			hVisible, 0, hTotal);
		m_hScrollbar.setUnitIncrement(COLUMN_WIDTH / 2);
		m_hScrollbar.setBlockIncrement(Math.max(1, hVisible - COLUMN_WIDTH));
	}

	private int timeToY(long time)
	{
		// Example: first time 1000, scale 1000, time 51000 and no scroll give row 34 + 50 = 84;
		// yToTime(84) gives back 51000.
		return HEADER_HEIGHT + (int)((time - m_firstTime) / m_scale) - m_vScrollbar.getValue();
	}

	private long yToTime(int y)
	{
		return m_firstTime + (long)((y - HEADER_HEIGHT + m_vScrollbar.getValue()) * m_scale);
	}

	private void zoom(int how)
	{
		// Fit recomputes the scale on every update. Zoom in halves the microseconds per pixel,
		// down to 1.0, zoom out doubles it; either way fit and following stop, so later updates
		// keep the chosen scale and position.
		if (how == 0) {
			m_fit = true;
		} else {
			m_fit = false;
			if (how > 0)
				m_scale = Math.max(1.0, m_scale / 2);
			else
				m_scale = m_scale * 2;
			m_following = false;
		}
		updateScrollbars();
		m_canvas.repaint();
	}

	//////////////////////////////////////////////////////////////////////
	// Events
	//////////////////////////////////////////////////////////////////////

	class SymMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent event)
		{
			// Canvas x turned into a position along the scrolled columns. Example: a click at x
			// 300 with scroll 100 gives 308, column index 3.
			int x = event.getX() - AXIS_WIDTH + m_hScrollbar.getValue();
			if (event.getX() < AXIS_WIDTH || x < 0)
				return;
			int index = x / COLUMN_WIDTH;
			if (index >= m_columns.size())
				return;
			Column c = (Column)m_columns.elementAt(index);
			boolean popup = (event.getModifiers() & InputEvent.BUTTON3_MASK) != 0;

			if (event.getY() < HEADER_HEIGHT) {
				BaseData thread = c.m_thread;
				if (thread == null)
					thread = CpuGraph.getObject(c.m_seq, 20);
				if (thread == null)
					return;
				if (popup)
					m_objectPopup.show(m_canvas, event.getX(), event.getY(), thread);
				else
					CpuGraph.showAttributeWindow(thread);
				return;
			}

			long eventNum = 0;
			// A violation mark near the click wins over the state.
			for (int i = 0; i < c.m_violations; i++) {
				if (Math.abs(timeToY(c.m_violationTimes[i]) - event.getY()) <= 4) {
					eventNum = c.m_violationEvents[i];
					break;
				}
			}
			if (eventNum == 0) {
				// Before the column's first state there is nothing to open.
				int state = c.indexAt(yToTime(event.getY()));
				if (state < 0)
					return;
				eventNum = c.m_events[state];
			}
			EventData data;
			try {
				// A failed read is reported through MessageHandler and nothing is opened.
				data = ProgramModel.getEventDB().EventGetData(eventNum);
			} catch (VTException e) {
				MessageHandler.getInstance().handleMessage(ThreadStateGraph.this, new Message(0), e);
				return;
			}
			if (popup)
				m_eventPopup.show(m_canvas, event.getX(), event.getY(), data, data.m_eventName);
			else
				ThreadState.display(data, m_canvas);
		}
	}

	class SymAction implements ActionListener
	{
		public void actionPerformed(ActionEvent event)
		{
			Object object = event.getSource();
			if (object == zoomInButton)
				zoom(1);
			else if (object == zoomOutButton)
				zoom(-1);
			else if (object == fitButton)
				zoom(0);
			else if (object == dismissButton)
				shutdown();
			else if (object == helpButton)
				VTHelp.getInstance().display(162L);
		}
	}

	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private ThreadStateGraph graph;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			// Only closing this window shuts the view down.
			if (event.getSource() == graph)
				graph.shutdown();
		}

		SymWindow(ThreadStateGraph graph)
		{
			this.graph = graph;
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Drawing
	//////////////////////////////////////////////////////////////////////

	/**
	 * The graph: time axis, thread names and state columns; double buffered.
	 */
	class GraphCanvas extends Canvas
	{
		private Image m_image;

		public Dimension getPreferredSize()
		{
			return new Dimension(560, 320);
		}

		public void update(Graphics g)
		{
			// Skips AWT's clearing of the background; the whole image is redrawn anyway, so the
			// screen does not flicker.
			paint(g);
		}

		public void paint(Graphics screen)
		{
			Dimension d = getSize();
			if (d.width <= 0 || d.height <= 0)
				return;
			// A new buffer is needed whenever the canvas size changes; createImage gives null
			// while the canvas cannot be displayed, and painting is skipped then.
			if (m_image == null || m_image.getWidth(null) != d.width
			    || m_image.getHeight(null) != d.height)
				m_image = createImage(d.width, d.height);
			if (m_image == null)
				return;
			Graphics g = m_image.getGraphics();
			g.setColor(ColorDatabase.getTableBackground());
			g.fillRect(0, 0, d.width, d.height);
			Font plain = Util.getTextFont();
			g.setFont(plain);
			FontMetrics fm = g.getFontMetrics();

			if (m_columns.size() == 0) {
				g.setColor(ColorDatabase.getTableForeground());
				g.drawString("No threads yet.", AXIS_WIDTH, HEADER_HEIGHT + fm.getAscent());
			} else {
				drawGaps(g, d);
				drawColumns(g, d, fm);
			}
			// Drawn last so its background covers column parts scrolled under the axis.
			drawAxis(g, d, fm);
			g.dispose();
			screen.drawImage(m_image, 0, 0, null);
		}

		private void drawGaps(Graphics g, Dimension d)
		{
			g.setColor(Color.lightGray);
			for (int i = 0; i < m_gaps.size(); i++) {
				long[] gap = (long[])m_gaps.elementAt(i);
				// Horizontal hatching every 4 pixels across all columns, clipped to below the
				// header.
				int y1 = Math.max(HEADER_HEIGHT, timeToY(gap[0]));
				int y2 = Math.min(d.height, timeToY(gap[1]));
				for (int y = y1; y < y2; y += 4)
					g.drawLine(AXIS_WIDTH, y, d.width, y);
			}
		}

		private void drawColumns(Graphics g, Dimension d, FontMetrics fm)
		{
			int dx = m_hScrollbar.getValue();
			int bottom = d.height;
			for (int i = 0; i < m_columns.size(); i++) {
				int left = AXIS_WIDTH + i * COLUMN_WIDTH - dx;
				// Columns entirely left of the axis or right of the canvas are not drawn.
				if (left + COLUMN_WIDTH < AXIS_WIDTH || left > d.width)
					continue;
				Column c = (Column)m_columns.elementAt(i);
				int barLeft = left + (COLUMN_WIDTH - BAR_WIDTH) / 2;
				for (int s = 0; s < c.m_count; s++) {
					// The last state lasts up to the latest time taken in.
					long end = (s + 1 < c.m_count) ? c.m_times[s + 1] : m_lastTime;
					int y1 = Math.max(HEADER_HEIGHT, timeToY(c.m_times[s]));
					int y2 = Math.min(bottom, timeToY(end));
					if (y2 < HEADER_HEIGHT || y1 > bottom)
						continue;
					// A state too short to see still gets one pixel.
					if (y2 <= y1)
						y2 = y1 + 1;
					g.setColor(ColorDatabase.getThreadStateColor(c.m_states[s]));
					g.fillRect(barLeft, y1, BAR_WIDTH, y2 - y1);
				}
				g.setColor(Color.red);
				for (int v = 0; v < c.m_violations; v++) {
					int y = timeToY(c.m_violationTimes[v]);
					if (y < HEADER_HEIGHT || y > bottom)
						continue;
					int vx = barLeft + BAR_WIDTH + 2;
					// A small red triangle just right of the bar, pointing at the violation's
					// time.
					g.fillPolygon(new int[] {vx, vx + 7, vx + 7}, new int[] {y, y - 4, y + 4}, 3);
				}

				// Name of the thread (its link colour) above the column.
				g.setColor(ColorDatabase.getBackground());
				// The header background covers bar parts scrolled above the header; the name comes
				// from the live thread object when there is one.
				g.fillRect(left, 0, COLUMN_WIDTH, HEADER_HEIGHT);
				String name = c.m_name;
				if (c.m_thread != null)
					name = c.m_thread.name();
				Color color = c.m_thread != null ? c.m_thread.color()
					: ColorDatabase.getDefObjectColor(0);
				g.setColor(color);
				g.drawString(fit(name, COLUMN_WIDTH - 6, fm), left + 3, 4 + fm.getAscent());
				g.setColor(ColorDatabase.getForeground());
				g.drawString(fit(stateName(c.state()), COLUMN_WIDTH - 6, fm), left + 3,
					     4 + fm.getHeight() + fm.getAscent());
				g.setColor(Color.lightGray);
				g.drawLine(left + COLUMN_WIDTH - 1, 0, left + COLUMN_WIDTH - 1, d.height);
			}
		}

		private void drawAxis(Graphics g, Dimension d, FontMetrics fm)
		{
			g.setColor(ColorDatabase.getBackground());
			g.fillRect(0, 0, AXIS_WIDTH, d.height);
			g.setColor(ColorDatabase.getForeground());
			g.drawString("Time (s)", 4, 4 + fm.getAscent());
			g.drawLine(AXIS_WIDTH - 1, HEADER_HEIGHT, AXIS_WIDTH - 1, d.height);
			g.drawLine(AXIS_WIDTH, HEADER_HEIGHT - 1, d.width, HEADER_HEIGHT - 1);
			if (m_firstTime < 0)
				return;
			// A label every 48 pixels from the top of the body, stopping once the time passes the
			// latest event.
			for (int y = HEADER_HEIGHT; y < d.height; y += LABEL_SPACING) {
				long time = yToTime(y);
				if (time > m_lastTime)
					break;
				g.drawLine(AXIS_WIDTH - 5, y, AXIS_WIDTH - 1, y);
				g.drawString(Util.formatTime(time, 5), 4, y + fm.getAscent() / 2);
			}
		}

		private String fit(String text, int width, FontMetrics fm)
		{
			if (text == null)
				return "";
			if (fm.stringWidth(text) <= width)
				return text;
			// Drops one character at a time until the text plus "..." fits, always keeping at
			// least one character, e.g. a long name might end as "worker_po...".
			while (text.length() > 1 && fm.stringWidth(text + "...") > width)
				text = text.substring(0, text.length() - 1);
			return text + "...";
		}
	}

	static String stateName(int state)
	{
		switch (state) {
		case RUNNING:
			return "Running";
		case BLOCKED:
			return "Blocked";
		case READY:
			return "Ready";
		case TERMINATED:
			return "Terminated";
		case DEADLOCKED:
			return "Deadlocked";
		case LOCK_BLOCKED:
			return "Lock blocked";
		default:
			return "";
		}
	}

	/**
	 * The colour key of the states.
	 */
	static class LegendCanvas extends Canvas
	{
		/**
		 * The legend order; each entry is a box in the state's colour followed by its name.
		 */
		static final int[] STATES = {RUNNING, READY, BLOCKED, LOCK_BLOCKED, DEADLOCKED, TERMINATED};

		public Dimension getPreferredSize()
		{
			return new Dimension(560, 24);
		}

		public void paint(Graphics g)
		{
			g.setFont(Util.getSmallFont());
			FontMetrics fm = g.getFontMetrics();
			int x = 8;
			for (int i = 0; i < STATES.length; i++) {
				g.setColor(ColorDatabase.getThreadStateColor(STATES[i]));
				g.fillRect(x, 6, 12, 12);
				g.setColor(Color.gray);
				g.drawRect(x, 6, 12, 12);
				g.setColor(ColorDatabase.getForeground());
				String name = stateName(STATES[i]);
				g.drawString(name, x + 16, 6 + fm.getAscent());
				// Advance past the 12-pixel box and 4-pixel gap, the name, and 14 pixels of
				// spacing before the next entry.
				x += 16 + fm.stringWidth(name) + 14;
			}
			g.setColor(Color.red);
			g.fillPolygon(new int[] {x, x + 7, x + 7}, new int[] {12, 8, 16}, 3);
			g.setColor(ColorDatabase.getForeground());
			g.drawString("Violation", x + 11, 6 + fm.getAscent());
		}
	}
}
