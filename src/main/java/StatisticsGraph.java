import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.OutOfScopeException;
import com.dec.vt.lib.ProfileBucket;
import com.dec.vt.lib.VTException;
import com.dec.vt.lib.EventData;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * The "Statistics" tab of an object attribute window. Each statistic the engine keeps for the
 * object (BaseData.getStatistics) gets one row: its name, its current and maximum value and a
 * bar graph of the values it had at the last updates, so the user sees how it developed over
 * time. Clicking a name shows the statistic's help, clicking a graph its profile.
 */
public class StatisticsGraph extends Panel implements AdjustmentListener
{
	/** Number of samples kept (and bars drawn) per statistic. */
	static final int HISTORY = 60;
	/**
	 * Pixel height of one row, name line and graph together; rowAt and the scrollbar total use the
	 * same value.
	 */
	static final int ROW_HEIGHT = 58;
	static final int MARGIN = 6;

	private int m_objectType;
	private BaseData m_object;
	/** One History per statistic, in the order the engine reports them. */
	private Vector m_stats;
	/** Event number of the last sample; a sample is not repeated for the same event. */
	private long m_lastSampleEvent;

	private GraphCanvas m_canvas;
	private Scrollbar m_scrollbar;
	private Label m_hint;

	/**
	 * The values of one statistic at the last updates.
	 */
	static class History
	{
		String m_name;
		Attribute m_last;
		double[] m_values = new double[HISTORY];
		int m_count;
		/**
		 * Slot for the next sample. The buffer is a ring of HISTORY slots, so after HISTORY
		 * samples the oldest is overwritten.
		 */
		int m_next;
		/**
		 * Never lowered, so the scale only grows while this History lives.
		 */
		double m_max;
		boolean m_numeric;

		History(String name)
		{
			m_name = name;
		}

		void add(Attribute a)
		{
			// m_last is kept for a non-numeric statistic too, so its text still shows, but it adds
			// no sample.
			m_last = a;
			m_numeric = isNumeric(a);
			if (!m_numeric)
				return;
			double v = valueOf(a);
			m_values[m_next] = v;
			m_next = (m_next + 1) % HISTORY;
			if (m_count < HISTORY)
				m_count++;
			// The scale keeps the largest value seen, including the engine's own maximum.
			if (v > m_max)
				m_max = v;
			double max = maxOf(a);
			if (max > m_max)
				m_max = max;
		}

		/** Sample i, 0 being the oldest kept. */
		double get(int i)
		{
			// Adding HISTORY keeps the operand non-negative. With m_next 5 and m_count 60 the
			// oldest is slot 5; with m_next 3 and m_count 3 it is slot 0.
			int first = (m_next - m_count + HISTORY) % HISTORY;
			return m_values[(first + i) % HISTORY];
		}
	}

	public StatisticsGraph(int objectType, BaseData object)
	{
		m_objectType = objectType;
		m_object = object;
		m_stats = new Vector();
		// -1 differs from the 0 that currentEventNum falls back to, so the first update normally
		// adds a bar.
		m_lastSampleEvent = -1;

		setLayout(new BorderLayout(0, 0));
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		m_hint = new Label("Click a name for help, a graph for its profile.");
		m_hint.setFont(Util.getSmallFont());
		add("North", m_hint);

		m_canvas = new GraphCanvas();
		add("Center", m_canvas);

		m_scrollbar = new Scrollbar(Scrollbar.VERTICAL);
		m_scrollbar.addAdjustmentListener(this);
		add("East", m_scrollbar);

		m_canvas.addMouseListener(new SymMouse());
		m_canvas.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				updateScrollbar();
				m_canvas.repaint();
			}
		});
	}

	/**
	 * Shows the statistics of another object; the old values are dropped.
	 */
	public void newObject(BaseData object)
	{
		m_object = object;
		m_stats.removeAllElements();
		// Reset as in the constructor, so the new object's first update adds a bar.
		m_lastSampleEvent = -1;
		updateScrollbar();
		m_canvas.repaint();
	}

	/**
	 * Samples the statistics. flags -1 means the tab is being shown; the values are then read
	 * again, like at every update, but a bar is added only for a new event.
	 */
	public void updateNow(int flags, EventData data, int state)
	{
		long eventNum = currentEventNum(data);
		// A new bar is added only when the run moved on; otherwise the values are refreshed.
		sample(eventNum != m_lastSampleEvent);
		m_lastSampleEvent = eventNum;
		updateScrollbar();
		m_canvas.repaint();
	}

	/**
	 * The event in hand, else the control panel's count, else 0.
	 */
	private long currentEventNum(EventData data)
	{
		if (data != null)
			return data.m_eventNum;
		ControlPanel cp = ControlPanel.getInstance();
		if (cp != null)
			return cp.getNumEvents();
		return 0;
	}

	/**
	 * Reads the object's statistics. When addSample is false only the current values are
	 * refreshed and no new bar is added.
	 */
	private void sample(boolean addSample)
	{
		if (m_object == null)
			return;
		Attribute[] attrs = null;
		try {
			attrs = m_object.getStatistics();
		} catch (NoSuchObjectException e) {
			Debug.out.println("StatisticsGraph: no statistics for " + m_object.name());
		} catch (OutOfScopeException e) {
			Debug.out.println("StatisticsGraph: statistics out of scope");
		}
		// After either exception the rows stay as they were.
		if (attrs == null)
			return;
		// The rows follow the statistics collected now: one the user switched off goes away.
		Vector stats = new Vector();
		for (int i = 0; i < attrs.length; i++) {
			// The name is the key find matches on, so a statistic without one cannot have a row.
			if (attrs[i] == null || attrs[i].m_name == null)
				continue;
			History h = find(attrs[i].m_name);
			if (h == null) {
				h = new History(attrs[i].m_name);
				h.add(attrs[i]);
			} else if (addSample || h.m_count == 0) {
				h.add(attrs[i]);
			} else {
				// Only the shown value is refreshed; the graph keeps its bars.
				h.m_last = attrs[i];
			}
			stats.addElement(h);
		}
		// Histories of statistics no longer reported are dropped; if one comes back, it starts
		// empty.
		m_stats = stats;
	}

	private History find(String name)
	{
		for (int i = 0; i < m_stats.size(); i++) {
			History h = (History)m_stats.elementAt(i);
			if (h.m_name.equals(name))
				return h;
		}
		return null;
	}

	/** The kind of object, as a word for messages. */
	static String typeWord(int type)
	{
		// Any type not listed reads as "object".
		switch (type) {
		case 20:
			return "thread";
		case 18:
			return "mutex";
		case 19:
			return "condition variable";
		case 22:
			return "read/write lock";
		case 21:
			return "key";
		case 39:
			return "CPU";
		case 40:
			return "RAD";
		case -9:
			return "system call";
		default:
			return "object";
		}
	}

	/** The program-wide total of a statistic's profile, 0 when none was collected. */
	static double profileTotal(String name)
	{
		double total = 0;
		try {
			// A VTException ends the sum, and the total summed so far is returned.
			ProfileBucket[] buckets = ProgramModel.getEventDB().ProfileGet(name);
			for (int i = 0; i < buckets.length; i++)
				total += buckets[i].m_value;
		} catch (VTException e) {
		}
		return total;
	}

	static boolean isNumeric(Attribute a)
	{
		// Only these types get samples and bars; the others show their text only.
		switch (a.m_type) {
		case -6:
		case -5:
		case 4:
		case 5:
			return true;
		default:
			return false;
		}
	}

	static double valueOf(Attribute a)
	{
		// With type -5, an m_long of 1234 gives 12.34; with type -6, 250000 gives 2.5.
		switch (a.m_type) {
		case -6:
			return a.m_long / 100000.0;
		case -5:
			return a.m_long / 100.0;
		default:
			return (double)a.m_long;
		}
	}

	static double maxOf(Attribute a)
	{
		// Other types give 0, which never raises m_max.
		switch (a.m_type) {
		case -6:
			return a.m_max / 100000.0;
		case -5:
			return a.m_max / 100.0;
		case 4:
		case 5:
			return (double)a.m_max;
		default:
			return 0;
		}
	}

	private void updateScrollbar()
	{
		// At least 1, so a canvas not yet laid out still gives valid scrollbar values.
		int visible = Math.max(1, m_canvas.getSize().height);
		// Three rows need 3 * 58 + 6 = 180 pixels; in a canvas 100 high the value runs from 0 to
		// 80.
		int total = Math.max(visible, m_stats.size() * ROW_HEIGHT + MARGIN);
		// Clamped so that the view does not point past the end after rows go away.
		int value = Math.min(m_scrollbar.getValue(), total - visible);
		m_scrollbar.setValues(Math.max(0, value), visible, 0, total);
		// One page less one row, so a row stays in view when paging.
		m_scrollbar.setBlockIncrement(Math.max(1, visible - ROW_HEIGHT));
		m_scrollbar.setUnitIncrement(ROW_HEIGHT / 2);
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		m_canvas.repaint();
	}

	/**
	 * The statistic row at y in canvas coordinates, or null.
	 */
	private History rowAt(int y)
	{
		// Integer division truncates toward zero: y + value of 3 would give (3 - 6) / 58 = 0. The
		// check below keeps that top margin from hitting row 0.
		int row = (y + m_scrollbar.getValue() - MARGIN) / ROW_HEIGHT;
		if (y + m_scrollbar.getValue() < MARGIN || row < 0 || row >= m_stats.size())
			return null;
		return (History)m_stats.elementAt(row);
	}

	class SymMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent event)
		{
			History h = rowAt(event.getY());
			if (h == null)
				return;
			// Offset inside the row, with the same arithmetic as rowAt, so it is 0 or more here. A
			// right click anywhere in the row also opens the help.
			int y = (event.getY() + m_scrollbar.getValue() - MARGIN) % ROW_HEIGHT;
			FontMetrics fm = m_canvas.getFontMetrics(Util.getBoldFont());
			// The name line opens the help of the statistic, the graph its profile.
			if (y <= fm.getHeight() + 2 || (event.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				long helpId = ProgramModel.getEventDB().ObjectGetStatisticHelpID(h.m_name);
				VTHelp.getInstance().display(helpId);
			} else if (h.m_numeric && h.m_last != null
					&& ControlPanel.getInstance().statFlagSet(h.m_name, 8)) {
				// Only statistics with flag 8 have a profile. The profile is the program's, so its
				// total is the sum of its buckets, not this object's value.
				ProfileGraph.display(h.m_name, profileTotal(h.m_name), StatisticsGraph.this);
			}
		}
	}

	/**
	 * Draws the rows; double buffered.
	 */
	class GraphCanvas extends Canvas
	{
		private Image m_image;

		public Dimension getPreferredSize()
		{
			return new Dimension(380, 220);
		}

		public void update(Graphics g)
		{
			// Skips the background clear of the default update; the image covers the whole canvas
			// anyway.
			paint(g);
		}

		public void paint(Graphics screen)
		{
			Dimension d = getSize();
			if (d.width <= 0 || d.height <= 0)
				return;
			// The image is made again only when the size changes.
			if (m_image == null || m_image.getWidth(null) != d.width
			    || m_image.getHeight(null) != d.height)
				m_image = createImage(d.width, d.height);
			// createImage gives null while the canvas is not displayable.
			if (m_image == null)
				return;
			Graphics g = m_image.getGraphics();
			g.setColor(ColorDatabase.getTableBackground());
			g.fillRect(0, 0, d.width, d.height);
			Font bold = Util.getBoldFont();
			Font plain = Util.getTextFont();
			FontMetrics bfm = g.getFontMetrics(bold);
			FontMetrics pfm = g.getFontMetrics(plain);

			// With no rows, the loop below draws nothing and only this message shows.
			if (m_stats.size() == 0) {
				g.setColor(ColorDatabase.getTableForeground());
				g.setFont(plain);
				g.drawString("No statistics are collected for this " + typeWord(m_objectType)
					     + ".", MARGIN, MARGIN + pfm.getAscent());
				g.drawString("Use Setup... to choose the statistics to collect.", MARGIN,
					     MARGIN + pfm.getHeight() + pfm.getAscent());
			}

			int offset = m_scrollbar.getValue();
			for (int i = 0; i < m_stats.size(); i++) {
				int top = MARGIN + i * ROW_HEIGHT - offset;
				// Rows wholly above or below the view are not drawn.
				if (top + ROW_HEIGHT < 0 || top > d.height)
					continue;
				drawRow(g, (History)m_stats.elementAt(i), top, d.width, bold, bfm, plain, pfm);
			}
			// Only the image's Graphics is disposed; the screen Graphics belongs to the caller.
			g.dispose();
			screen.drawImage(m_image, 0, 0, null);
		}

		private void drawRow(Graphics g, History h, int top, int width, Font bold,
				     FontMetrics bfm, Font plain, FontMetrics pfm)
		{
			// Name (a link to the help) and the current value.
			g.setFont(bold);
			g.setColor(ColorDatabase.getDefObjectColor(0));
			g.drawString(h.m_name, MARGIN, top + bfm.getAscent());

			g.setFont(plain);
			g.setColor(ColorDatabase.getTableForeground());
			String value = "";
			if (h.m_last != null) {
				value = Util.formatAttribute(h.m_last);
				if (h.m_numeric && h.m_last.m_max != 0)
					value = value + "  (max " + Util.formatAttributeMax(h.m_last) + ")";
			}
			if (value == null)
				value = "";
			// Right-aligned, but always at least 10 pixels after the name.
			int vx = Math.max(MARGIN + bfm.stringWidth(h.m_name) + 10,
					  width - MARGIN - pfm.stringWidth(value));
			g.drawString(value, vx, top + pfm.getAscent());

			// Graph of the kept samples, scaled to the largest value seen.
			int gTop = top + bfm.getHeight() + 4;
			int gHeight = ROW_HEIGHT - bfm.getHeight() - 14;
			int gLeft = MARGIN;
			int gWidth = width - 2 * MARGIN;
			g.setColor(Color.white);
			g.fillRect(gLeft, gTop, gWidth, gHeight);
			g.setColor(Color.lightGray);
			g.drawRect(gLeft, gTop, gWidth, gHeight);
			if (!h.m_numeric || h.m_count == 0)
				return;
			double max = h.m_max;
			// A graph 368 pixels wide gives (368 - 2) / 60 = 6 pixels per bar. A narrow one gives
			// 1-pixel bars, and the oldest then fall left of the graph.
			int barWidth = Math.max(1, (gWidth - 2) / HISTORY);
			// Right-aligned: the newest bar ends at the right edge, and older ones extend to the
			// left.
			int x = gLeft + gWidth - 1 - h.m_count * barWidth;
			g.setColor(ColorDatabase.getThreadStateColor(1));
			for (int i = 0; i < h.m_count; i++) {
				double v = h.get(i);
				int bar = 0;
				if (max > 0)
					bar = (int)((gHeight - 2) * (v / max));
				// A positive value is at least 1 pixel high, however small against the scale.
				if (v > 0 && bar == 0)
					bar = 1;
				// Bars left of the graph's left edge are not drawn.
				if (x + i * barWidth > gLeft)
					g.fillRect(x + i * barWidth, gTop + gHeight - 1 - bar,
						   Math.max(1, barWidth - 1), bar);
			}
			// The scale value at the top left of the graph.
			g.setColor(Color.gray);
			g.setFont(Util.getSmallFont());
			g.drawString(Util.formatDouble(max, 2), gLeft + 2,
				     gTop + g.getFontMetrics().getAscent());
		}
	}
}
