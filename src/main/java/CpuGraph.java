/*
 * Draws a scrollable per-processor utilization chart and turns clicks on it into object windows or
 * menus. readData loads a new CpuVPData, works out the processors, the RAD count and the summary
 * line, then resets the scrollbar and repaints; updates, refresh and reset all go through it.
 * GraphCanvas.paint draws RAD headers, one bar per processor and a three-column legend into an
 * off-screen image shifted by the scrollbar value, recording each clickable rectangle in m_hits,
 * which the mouse handler searches. m_threadOrder is shared by bars and legend, so a thread has
 * one colour in both.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.VTException;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Rectangle;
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
 * View > CPU Utilization. One row per processor (grouped by RAD when the host has several): a
 * bar split into the threads that ran on it, in the CPU thread colours, with the processor's
 * busy time and percentage, from CpuVPData. A legend names the threads. Clicking a processor
 * opens its attribute window, clicking a thread the thread's, and the right button gives the
 * object menu.
 */
public class CpuGraph extends FrameView implements ViewInterface
{
	/**
	 * Pixel sizes: each RAD header, processor and legend line is one ROW_HEIGHT high, LABEL_WIDTH
	 * is the processor label column, and TEXT_WIDTH is kept free right of the bars for the
	 * percentage and time.
	 */
	static final int ROW_HEIGHT = 26;
	static final int LABEL_WIDTH = 90;
	static final int TEXT_WIDTH = 170;
	static final int MARGIN = 8;

	private ControlPanel m_cp;
	private CpuVPData m_vpData;
	/** Processor ids shown, ascending. */
	private long[] m_cpus = new long[0];
	/**
	 * RADs used for grouping; readData always leaves it at least 1.
	 */
	private int m_numRads;
	/** Thread ids in the order they were first seen; the index picks the colour. */
	private Vector m_threadOrder = new Vector();
	/** Rectangles of the clickable items of the last paint. */
	private Vector m_hits = new Vector();

	private GraphCanvas m_canvas;
	private Scrollbar m_scrollbar;
	private Label m_totalLabel;
	private ObjectPopup m_popup;
	Button updateButton;
	Button dismissButton;
	Button helpButton;

	/** A clickable area and the object behind it. */
	static class Hit
	{
		/**
		 * Object type passed to getObject: 20 for thread segments and legend entries, 39 for
		 * processor labels, 40 for RAD headers.
		 */
		Rectangle m_rect;
		long m_id;
		int m_type;

		Hit(Rectangle r, long id, int type)
		{
			m_rect = r;
			m_id = id;
			m_type = type;
		}
	}

	/**
	 * @exception VTException The engine cannot give the system information.
	 */
	public CpuGraph(ControlPanel cp) throws VTException
	{
		m_cp = cp;
		// The processor count comes with the system information; without it there is nothing to
		// show.
		long[] system = ProgramModel.getEventDB().SummaryGet(32, 0);

		setTitle("CPU Utilization");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(560, 360);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		m_totalLabel = new Label("");
		Panel top = new Panel();
		top.setLayout(new BorderLayout(0, 0));
		top.add("Center", m_totalLabel);
		add("North", top);

		VTBorderPanel center = new VTBorderPanel(5, 1);
		center.setLayout(new BorderLayout(0, 0));
		m_canvas = new GraphCanvas();
		center.add("Center", m_canvas);
		m_scrollbar = new Scrollbar(Scrollbar.VERTICAL);
		center.add("East", m_scrollbar);
		add("Center", center);

		updateButton = new Button("Update");
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		add("South", new ButtonPanel(updateButton, dismissButton, helpButton));

		m_popup = new ObjectPopup(m_canvas, true, true, false);

		SymAction action = new SymAction();
		updateButton.addActionListener(action);
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		// The canvas uses the scrollbar value as its drawing offset, so a scroll needs only a
		// repaint.
		m_scrollbar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				m_canvas.repaint();
			}
		});
		m_canvas.addMouseListener(new SymMouse());
		// The scrollbar's visible amount and range depend on the canvas height, so they are reset
		// on every resize.
		m_canvas.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				updateScrollbar();
				m_canvas.repaint();
			}
		});
		addWindowListener(new SymWindow(this));

		// readData comes last because it writes to the label, scrollbar and canvas made above; the
		// view is registered only once its data is in place.
		readData(system);
		ViewHandler.getInstance().register(this);
	}

	/**
	 * The processors known: the active CPUs of the system information (system[12]) and every
	 * processor a thread ran on.
	 */
	static long[] getCpus(CpuVPData vp, long[] system)
	{
		// Example: system[12] = 2 and runtime data for CPUs 0, 3 and -1 give ids 0, 1 and 3.
		Vector ids = new Vector();
		int active = 0;
		if (system != null && system.length > 12)
			active = (int)system[12];
		for (int i = 0; i < active; i++)
			ids.addElement(new Long(i));
		if (vp != null && vp.data != null && vp.data.m_data != null) {
			for (int i = 0; i < vp.data.m_data.length; i++) {
				Long id = new Long(vp.data.m_data[i].m_cpuid);
				// Negative ids are skipped, and contains keeps each id once; new Long compares by
				// value with the Long elements added above.
				if (vp.data.m_data[i].m_cpuid >= 0 && !ids.contains(id))
					ids.addElement(id);
			}
		}
		long[] cpus = new long[ids.size()];
		for (int i = 0; i < cpus.length; i++)
			cpus[i] = ((Long)ids.elementAt(i)).longValue();
		// Ascending order lets paint draw each RAD's processors together under one header.
		java.util.Arrays.sort(cpus);
		return cpus;
	}

	/**
	 * The RAD of a processor. The engine gives no placement, so the processors are split
	 * evenly over the RADs in order; with one RAD every processor is on RAD 0.
	 */
	static int radOfCpu(long cpu, int numCpus, int numRads)
	{
		if (numRads <= 1 || numCpus <= 0)
			return 0;
		// perRad is the CPU count divided by the RAD count, rounded up: 8 CPUs in 3 RADs give 3,
		// so CPUs 0-2 are on RAD 0, 3-5 on RAD 1 and 6-7 on RAD 2.
		int perRad = Math.max(1, (numCpus + numRads - 1) / numRads);
		// The split uses the id itself, so an id beyond the last full RAD is clamped to the last
		// RAD: ids 0 and 5 with 2 RADs give perRad 1 and RADs 0 and 1.
		return (int)Math.min(numRads - 1, cpu / perRad);
	}

	/** Reads the system information; null when it is not available. */
	static long[] systemInfo()
	{
		try {
			return ProgramModel.getEventDB().SummaryGet(32, 0);
		} catch (BadValueException e) {
			// With no summary, getCpus uses only the processors in the runtime data and readData
			// takes the RAD count from the control panel or uses 1.
			return null;
		}
	}

	/** Reads the runtime data again. */
	private void readData(long[] system)
	{
		m_vpData = new CpuVPData(-1);
		m_cpus = getCpus(m_vpData, system);
		// RAD count, in order of precedence: the control panel, then system[15], then 1.
		m_numRads = m_cp.getNumberOfRADs();
		if (m_numRads <= 0 && system != null && system.length > 15)
			m_numRads = (int)system[15];
		if (m_numRads <= 0)
			m_numRads = 1;
		Vector threads = m_vpData.getUniqueThreads();
		for (int i = 0; i < threads.size(); i++) {
			// The thread ids come as Integer; they are stored as Long so contains and indexOf,
			// which compare with equals, match the Long values used by colorIndex.
			Long id = new Long(((Integer)threads.elementAt(i)).longValue());
			if (!m_threadOrder.contains(id))
				m_threadOrder.addElement(id);
		}

		// The average is the plain mean of the processors' percentages: CPUs at 20 % and 60 % give
		// 40.00 %.
		double total = 0;
		for (int i = 0; i < m_cpus.length; i++)
			total += m_vpData.getCPUPercent((int)m_cpus[i]);
		String text = m_cpus.length + " CPU" + (m_cpus.length == 1 ? "" : "s");
		if (m_numRads > 1)
			text = text + " in " + m_numRads + " RADs";
		if (m_cpus.length > 0)
			text = text + ", average utilization "
				+ Util.formatDouble(total / m_cpus.length, 2) + " %";
		text = text + ", " + m_threadOrder.size() + " thread"
			+ (m_threadOrder.size() == 1 ? "" : "s") + " ran";
		m_totalLabel.setText(" " + text);
		updateScrollbar();
		m_canvas.repaint();
	}

	private int colorIndex(long threadSeq)
	{
		// A thread not yet known is appended, so it keeps this colour index from then on; the
		// legend drawn later in the same paint includes it.
		int i = m_threadOrder.indexOf(new Long(threadSeq));
		if (i < 0) {
			m_threadOrder.addElement(new Long(threadSeq));
			i = m_threadOrder.size() - 1;
		}
		return i;
	}

	private int contentHeight()
	{
		int rows = m_cpus.length;
		if (m_numRads > 1)
			rows += m_numRads;
		// Content height: processor rows, one header per RAD when there are several, the legend
		// lines of three threads each plus its heading, and one more row. Example: 4 CPUs, 2 RADs
		// and 5 threads give 6 + 3 + 1 = 10 rows, 2*8 + 10*26 = 276 pixels.
		int legendRows = (m_threadOrder.size() + 2) / 3 + 1;
		return 2 * MARGIN + (rows + legendRows + 1) * ROW_HEIGHT;
	}

	private void updateScrollbar()
	{
		int visible = Math.max(1, m_canvas.getSize().height);
		int total = Math.max(visible, contentHeight());
		// The value is kept between 0 and total - visible: with 276 pixels of content in a
		// 200-pixel canvas it can reach 76; when everything fits, total equals visible and the
		// value is 0.
		int value = Math.max(0, Math.min(m_scrollbar.getValue(), total - visible));
		m_scrollbar.setValues(value, visible, 0, total);
		m_scrollbar.setUnitIncrement(ROW_HEIGHT);
		// A page step scrolls one canvas height less one row, but never less than a row.
		m_scrollbar.setBlockIncrement(Math.max(ROW_HEIGHT, visible - ROW_HEIGHT));
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	/**
	 * Reads the data again; also called by the control panel when the NUMA topology changed.
	 */
	public void updateNow(int which, EventData event, int flag)
	{
		readData(systemInfo());
	}

	public void reset()
	{
		// Clearing the order lets the colours start again from index 0 with the threads in the new
		// data.
		m_threadOrder.removeAllElements();
		readData(systemInfo());
	}

	public void refresh()
	{
		readData(systemInfo());
	}

	public void shutdown()
	{
		// Unregistered first so the view handler no longer sends updates, then the control panel
		// is told before the frame is disposed.
		ViewHandler.getInstance().unregister(this);
		m_cp.resetCpuGraphLayout();
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// Objects behind the graph
	//////////////////////////////////////////////////////////////////////

	/**
	 * The object of the given type and id; a processor or RAD the engine does not list is
	 * still made, so its window can show the runtime data.
	 */
	static BaseData getObject(long id, int type)
	{
		try {
			return VTDatabase.getInstance().getObject(id, type);
		} catch (NoSuchObjectException e) {
			// Only processors and RADs are made on the fly; an unknown thread or other object
			// gives null, and the click does nothing.
			if (type == 39)
				return new CpuDataObj(id);
			if (type == 40)
				return new RadDataObj(id);
			return null;
		}
	}

	static void showAttributeWindow(BaseData object)
	{
		if (object == null)
			return;
		// An object's existing window is reused; a new one is made only when it has none.
		FrameView aw = object.getAttributeWindow();
		if (aw == null)
			aw = object.createAttributeWindow();
		if (aw != null)
			aw.setVisible(true);
	}

	private Hit hitAt(int x, int y)
	{
		// Searched from the last hit added, so when rectangles overlap the one drawn later is
		// taken.
		for (int i = m_hits.size() - 1; i >= 0; i--) {
			Hit h = (Hit)m_hits.elementAt(i);
			if (h.m_rect.contains(x, y))
				return h;
		}
		return null;
	}

	class SymMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent event)
		{
			Hit h = hitAt(event.getX(), event.getY());
			if (h == null)
				return;
			BaseData object = getObject(h.m_id, h.m_type);
			if (object == null)
				return;
			// The right button gives the object menu; any other button opens the attribute window.
			if ((event.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
				m_popup.show(m_canvas, event.getX(), event.getY(), object);
			else
				showAttributeWindow(object);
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
				VTHelp.getInstance().display(174L);
		}
	}

	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private CpuGraph graph;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			if (event.getSource() == graph)
				graph.shutdown();
		}

		SymWindow(CpuGraph graph)
		{
			this.graph = graph;
		}
	}

	/**
	 * Draws the processors and the legend; double buffered.
	 */
	class GraphCanvas extends Canvas
	{
		private Image m_image;

		public Dimension getPreferredSize()
		{
			return new Dimension(520, 260);
		}

		public void update(Graphics g)
		{
			// Not clearing the background first, together with the off-screen image, keeps the
			// canvas from flickering.
			paint(g);
		}

		public void paint(Graphics screen)
		{
			Dimension d = getSize();
			if (d.width <= 0 || d.height <= 0)
				return;
			// A new image is made only when the canvas size changed since the last paint.
			if (m_image == null || m_image.getWidth(null) != d.width
			    || m_image.getHeight(null) != d.height)
				m_image = createImage(d.width, d.height);
			// createImage gives null while the canvas is not displayable; then nothing is drawn.
			if (m_image == null)
				return;
			Graphics g = m_image.getGraphics();
			g.setColor(ColorDatabase.getTableBackground());
			g.fillRect(0, 0, d.width, d.height);
			// The hits are rebuilt on every paint, so they always match what is on screen at the
			// current scroll position.
			m_hits.removeAllElements();

			Font plain = Util.getTextFont();
			Font bold = Util.getBoldFont();
			g.setFont(plain);
			FontMetrics fm = g.getFontMetrics();
			// Starting above the top by the scrollbar value shifts every row up as the user
			// scrolls down.
			int y = MARGIN - m_scrollbar.getValue();
			int barLeft = MARGIN + LABEL_WIDTH;
			// The bar keeps at least 20 pixels even in a narrow canvas.
			int barWidth = Math.max(20, d.width - barLeft - TEXT_WIDTH - MARGIN);

			if (m_cpus.length == 0) {
				g.setColor(ColorDatabase.getTableForeground());
				g.drawString("No processor data is available yet.", MARGIN, y + fm.getAscent());
			}

			int rad = -1;
			for (int i = 0; i < m_cpus.length; i++) {
				long cpu = m_cpus[i];
				int r = radOfCpu(cpu, m_cpus.length, m_numRads);
				// The processors are in ascending order and radOfCpu never decreases with the id,
				// so each RAD's header is drawn once, just before its first processor.
				if (m_numRads > 1 && r != rad) {
					rad = r;
					drawRadHeader(g, r, y, bold);
					y += ROW_HEIGHT;
				}
				drawCpu(g, cpu, y, barLeft, barWidth, fm, bold);
				y += ROW_HEIGHT;
			}

			y += ROW_HEIGHT / 2;
			drawLegend(g, y, d.width, fm, bold);
			g.dispose();
			screen.drawImage(m_image, 0, 0, null);
		}

		private void drawRadHeader(Graphics g, int rad, int y, Font bold)
		{
			int x = MARGIN;
			Image icon = null;
			try {
				// A failing icon lookup is ignored and the header is drawn as text only.
				icon = Util.getRadIcon(rad);
			} catch (RuntimeException e) {
				icon = null;
			}
			if (icon != null) {
				g.drawImage(icon, x, y + 2, null);
				x += icon.getWidth(null) + 4;
			}
			g.setFont(bold);
			g.setColor(ColorDatabase.getDefObjectColor(0));
			String text = "RAD " + rad;
			FontMetrics fm = g.getFontMetrics();
			g.drawString(text, x, y + (ROW_HEIGHT + fm.getAscent()) / 2 - 2);
			// The hit covers the icon and the text, from the left margin to the end of the name.
			m_hits.addElement(new Hit(new Rectangle(MARGIN, y, x - MARGIN + fm.stringWidth(text),
				ROW_HEIGHT), rad, 40));
			g.setFont(Util.getTextFont());
		}

		private void drawCpu(Graphics g, long cpu, int y, int barLeft, int barWidth,
				     FontMetrics fm, Font bold)
		{
			int textY = y + (ROW_HEIGHT + fm.getAscent()) / 2 - 2;
			String label = "CPU " + cpu;
			g.setColor(ColorDatabase.getDefObjectColor(0));
			// The label is indented under a RAD header when there are several RADs.
			g.drawString(label, MARGIN + (m_numRads > 1 ? 16 : 0), textY);
			m_hits.addElement(new Hit(new Rectangle(MARGIN, y, LABEL_WIDTH, ROW_HEIGHT), cpu, 39));

			int barTop = y + 4;
			int barHeight = ROW_HEIGHT - 8;
			g.setColor(Color.white);
			g.fillRect(barLeft, barTop, barWidth, barHeight);

			// One segment per thread, as wide as its share of the interval.
			Vector threads = m_vpData.getThreadsOnThisCPU((int)cpu, true);
			double x = barLeft;
			for (int t = 0; t < threads.size(); t++) {
				CpuObjectData data = (CpuObjectData)threads.elementAt(t);
				// A share is clamped to 0..1 of the bar: with a 300-pixel bar, threads at 0.25 and
				// 0.5 fill 0-75 and 75-225, and the rest stays white.
				double w = barWidth * Math.max(0.0, Math.min(1.0, data.m_percent));
				int left = (int)Math.round(x);
				// The right edge is clipped to the end of the bar, so shares adding up to more
				// than 1 never draw past it.
				int right = (int)Math.round(Math.min(barLeft + barWidth, x + w));
				// A segment that rounds to no width is neither drawn nor clickable, but its share
				// still moves x on below.
				if (right > left) {
					g.setColor(ColorDatabase.getCpuThreadColor(colorIndex(data.m_threadSeq)));
					g.fillRect(left, barTop, right - left, barHeight);
					m_hits.addElement(new Hit(new Rectangle(left, barTop, right - left, barHeight),
						data.m_threadSeq, 20));
				}
				// x stays a double, so rounding errors of one segment do not add up over the
				// following ones.
				x += w;
			}
			g.setColor(Color.gray);
			g.drawRect(barLeft, barTop, barWidth, barHeight);

			double percent = m_vpData.getCPUPercent((int)cpu);
			double time = m_vpData.getCPUTime(cpu, false);
			String text = Util.formatDouble(percent, 2) + " %   "
				+ Util.formatTime((long)time, 5) + " s";
			g.setColor(ColorDatabase.getTableForeground());
			g.drawString(text, barLeft + barWidth + 8, textY);
		}

		private void drawLegend(Graphics g, int y, int width, FontMetrics fm, Font bold)
		{
			g.setFont(bold);
			g.setColor(ColorDatabase.getTableForeground());
			g.drawString("Threads", MARGIN, y + fm.getAscent());
			y += ROW_HEIGHT;
			g.setFont(Util.getTextFont());
			// Three legend columns, each at least 120 pixels; entry i goes in column i % 3 of line
			// i / 3, so entry 4 is in the middle column of the second line.
			int column = Math.max(120, (width - 2 * MARGIN) / 3);
			for (int i = 0; i < m_threadOrder.size(); i++) {
				long seq = ((Long)m_threadOrder.elementAt(i)).longValue();
				int x = MARGIN + (i % 3) * column;
				int top = y + (i / 3) * ROW_HEIGHT;
				// The legend index is the same index colorIndex gives, so the swatch matches the
				// thread's bar segments.
				g.setColor(ColorDatabase.getCpuThreadColor(i));
				g.fillRect(x, top + 4, 14, 14);
				g.setColor(Color.gray);
				g.drawRect(x, top + 4, 14, 14);
				String name = threadName(seq);
				g.setColor(ColorDatabase.getDefObjectColor(0));
				g.drawString(name, x + 20, top + 4 + fm.getAscent());
				m_hits.addElement(new Hit(new Rectangle(x, top, 20 + fm.stringWidth(name),
					ROW_HEIGHT), seq, 20));
			}
		}

		private String threadName(long seq)
		{
			// A thread already loaded is used first; otherwise it is fetched, and a thread the
			// database does not know is shown by its sequence number.
			BaseData thread = VTDatabase.getInstance().lookupObject(seq, 20);
			if (thread == null) {
				try {
					thread = VTDatabase.getInstance().getObject(seq, 20);
				} catch (NoSuchObjectException e) {
					return "Seq # " + seq;
				}
			}
			return thread.name();
		}
	}
}
