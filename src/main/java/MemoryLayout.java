/*
 * Builds and draws a map of the program's data pages in a window. collectPages asks the event
 * database for every object of the five TYPES, rounds each nonzero variable address down to its
 * page, assigns the page a RAD and keeps the pages and their objects sorted by address. readPages
 * stores that result in m_pages and is rerun on construction, zoom, Update, reset and each
 * updateNow. LayoutCanvas.paint draws from m_pages and rebuilds m_hits, the clickable rectangles
 * that SymMouse searches. A click selects a page or object, then shows the page's access profile,
 * the object's window, the object's popup menu or an information message.
 */
import com.dec.vt.lib.BadValueException;
import com.dec.vt.lib.EventData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ProfileBucket;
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
 * The "Data Layout" window: the program's data pages (page size from the control panel) and the
 * pthread objects whose variables lie on them, each page with the RAD that holds it. The page
 * row is a bar as wide as the page with a mark for every variable at its offset; the variables
 * are listed below it. The selected page or object is highlighted. Zoom widens the bars.
 * Clicking a bar shows the page's RAD access profile, clicking a variable its object window.
 */
public class MemoryLayout extends FrameView implements ViewInterface
{
	/** Statistic whose profile a page click shows. */
	static final String PAGE_STATISTIC = "Number of page accesses";
	/**
	 * MARGIN pads the canvas and each page block, LABEL_WIDTH is the bar's left offset from the
	 * margin, and MAX_ZOOM caps zoom at the sixth doubling (1, 2, 4, 8, 16, 32).
	 */
	static final int MARGIN = 8;
	static final int LABEL_WIDTH = 150;
	static final int BAR_HEIGHT = 16;
	static final int MAX_ZOOM = 32;
	/** Object types that have variables. */
	static final int[] TYPES = {20, 18, 19, 22, 21};

	/**
	 * Kept only so shutdown can call resetMemoryLayout on it.
	 */
	private ControlPanel m_cp;
	/**
	 * Set by readPages and used for every address-to-page rounding and mark position until the
	 * next read.
	 */
	private int m_pageSize;
	/** The pages, ascending by address. */
	private Vector m_pages = new Vector();
	/**
	 * Address of the selected page; reset sets it to 0 and clicks or updateSelectedPage change it.
	 */
	private long m_selectedPage;
	private BaseData m_selectedObject;
	/**
	 * Always a power of two from 1 to MAX_ZOOM, and it multiplies the bar width.
	 */
	private int m_zoom = 1;
	/**
	 * Filled in drawing order by each paint, so areas drawn later, such as variable marks on top
	 * of a bar, come after the area beneath them.
	 */
	private Vector m_hits = new Vector();

	private LayoutCanvas m_canvas;
	private Scrollbar m_vScrollbar;
	private Scrollbar m_hScrollbar;
	private Label m_infoLabel;
	private ObjectPopup m_popup;
	Button zoomInButton;
	Button zoomOutButton;
	Button updateButton;
	Button dismissButton;
	Button helpButton;

	/**
	 * One data page and the objects on it.
	 */
	static class Page
	{
		/**
		 * A multiple of the page size, set by collectPages.
		 */
		long m_address;
		int m_rad;
		/** BaseData, ascending by variable address. */
		Vector m_objects = new Vector();

		Page(long address)
		{
			m_address = address;
		}

		/**
		 * Inserts after all objects with an equal or lower address, so objects sharing an address
		 * keep the order they were added in; adding 0x40 to [0x10, 0x40, 0x80] gives [0x10, 0x40,
		 * 0x40(new), 0x80].
		 */
		void add(BaseData object)
		{
			int i = 0;
			while (i < m_objects.size()
			       && ((BaseData)m_objects.elementAt(i)).m_variableAddress <= object.m_variableAddress)
				i++;
			m_objects.insertElementAt(object, i);
		}
	}

	/** A clickable area: a page bar or an object. */
	static class Hit
	{
		Rectangle m_rect;
		Page m_page;
		BaseData m_object;
		boolean m_onBar;

		/**
		 * onBar is true for the bar and for variable marks drawn on it, and false for the variable
		 * names listed below the bar.
		 */
		Hit(Rectangle rect, Page page, BaseData object, boolean onBar)
		{
			m_rect = rect;
			m_page = page;
			m_object = object;
			m_onBar = onBar;
		}
	}

	/**
	 * The canvas, scrollbars and info label must exist before readPages runs, because it sets the
	 * label, the scrollbars and the repaint.
	 */
	public MemoryLayout(ControlPanel cp)
	{
		m_cp = cp;
		setTitle("Data Layout");
		setLayout(new BorderLayout(0, 0));
		setVisible(false);
		setSize(600, 420);
		setBackground(ColorDatabase.getBackground());
		setForeground(ColorDatabase.getForeground());
		setFont(Util.getDefaultFont());

		Panel top = new Panel();
		top.setLayout(new BorderLayout(0, 0));
		m_infoLabel = new Label("");
		top.add("Center", m_infoLabel);
		Panel zoomPanel = new Panel();
		zoomPanel.setLayout(new FlowLayout(FlowLayout.RIGHT, 5, 2));
		zoomInButton = new Button("Zoom In");
		zoomOutButton = new Button("Zoom Out");
		zoomPanel.add(zoomInButton);
		zoomPanel.add(zoomOutButton);
		top.add("East", zoomPanel);
		add("North", top);

		VTBorderPanel center = new VTBorderPanel(5, 1);
		center.setLayout(new BorderLayout(0, 0));
		m_canvas = new LayoutCanvas();
		center.add("Center", m_canvas);
		m_vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
		center.add("East", m_vScrollbar);
		m_hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
		center.add("South", m_hScrollbar);
		add("Center", center);

		updateButton = new Button("Update");
		dismissButton = new Button("Dismiss");
		helpButton = new Button("Help");
		add("South", new ButtonPanel(updateButton, dismissButton, helpButton));

		m_popup = new ObjectPopup(m_canvas, true, true, false);

		SymAction action = new SymAction();
		zoomInButton.addActionListener(action);
		zoomOutButton.addActionListener(action);
		updateButton.addActionListener(action);
		dismissButton.addActionListener(action);
		helpButton.addActionListener(action);
		// Scrolling only repaints, because paint reads both scrollbar values as the drawing
		// offset.
		AdjustmentListener scroll = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e)
			{
				m_canvas.repaint();
			}
		};
		m_vScrollbar.addAdjustmentListener(scroll);
		m_hScrollbar.addAdjustmentListener(scroll);
		m_canvas.addMouseListener(new SymMouse());
		// The bar width depends on the canvas width, so a resize recomputes the scroll ranges
		// before repainting.
		m_canvas.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e)
			{
				updateScrollbars();
				m_canvas.repaint();
			}
		});
		addWindowListener(new SymWindow(this));

		readPages();
		ViewHandler.getInstance().register(this);
	}

	/**
	 * The page size of the program: the control panel's, else the system information's, else
	 * 8192.
	 */
	static int pageSize()
	{
		// Checked in order: a positive control panel page size, then a positive element 17 of the
		// system information when that array is long enough, then 8192.
		ControlPanel cp = ControlPanel.getInstance();
		if (cp != null && cp.getPagesize() > 0)
			return cp.getPagesize();
		long[] system = CpuGraph.systemInfo();
		if (system != null && system.length > 17 && system[17] > 0)
			return (int)system[17];
		return 8192;
	}

	/**
	 * The data pages that hold the variables of the program's objects (deleted ones included),
	 * ascending by address.
	 */
	static Vector collectPages(int pageSize)
	{
		// Example with pageSize 8192 (0x2000): variable 0x12345 gives 0x12345 % 0x2000 = 0x345, so
		// page 0x12000; another variable at 0x13000 lands on the separate page 0x12000 + 0x2000 =
		// 0x14000 only if it is at or past that boundary.
		Vector pages = new Vector();
		if (pageSize <= 0)
			pageSize = 8192;
		// Without a control panel, or with one RAD or fewer, every page gets RAD 0.
		int numRads = 1;
		ControlPanel cp = ControlPanel.getInstance();
		if (cp != null && cp.getNumberOfRADs() > 1)
			numRads = cp.getNumberOfRADs();
		for (int t = 0; t < TYPES.length; t++) {
			long[] ids;
			try {
				// A type the database rejects with BadValueException is skipped, and the other
				// types are still collected.
				ids = ProgramModel.getEventDB().ObjectGetAll(TYPES[t], 2);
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
				long address = object.m_variableAddress;
				// Objects whose variable address is 0 are left out of every page.
				if (address == 0)
					continue;
				long pageAddress = address - (address % pageSize);
				Page page = findPage(pages, pageAddress);
				if (page == null) {
					page = new Page(pageAddress);
					// Pages are spread over the RADs in turn; one RAD holds them all.
					page.m_rad = (int)((pageAddress / pageSize) % numRads);
					// Linear insertion keeps pages ascending by address, which paint's
					// top-to-bottom order and updateSelectedPage's scroll sum rely on.
					int j = 0;
					while (j < pages.size() && ((Page)pages.elementAt(j)).m_address < pageAddress)
						j++;
					pages.insertElementAt(page, j);
				}
				page.add(object);
			}
		}
		return pages;
	}

	/**
	 * Linear search on the exact page address, returning null when no page matches.
	 */
	static Page findPage(Vector pages, long pageAddress)
	{
		for (int i = 0; i < pages.size(); i++) {
			Page p = (Page)pages.elementAt(i);
			if (p.m_address == pageAddress)
				return p;
		}
		return null;
	}

	private void readPages()
	{
		m_pageSize = pageSize();
		m_pages = collectPages(m_pageSize);
		int objects = 0;
		for (int i = 0; i < m_pages.size(); i++)
			objects += ((Page)m_pages.elementAt(i)).m_objects.size();
		// Example label text: " 3 data pages of 8192 bytes, 5 objects, zoom 2x".
		m_infoLabel.setText(" " + m_pages.size() + " data page" + (m_pages.size() == 1 ? "" : "s")
				    + " of " + m_pageSize + " bytes, " + objects + " object"
				    + (objects == 1 ? "" : "s") + ", zoom " + m_zoom + "x");
		// The selected object is looked up again; a new run makes new objects.
		if (m_selectedObject != null) {
			// When lookupObject returns null the old object is kept, and it then matches no mark,
			// so nothing is drawn as selected.
			BaseData again = VTDatabase.getInstance().lookupObject(m_selectedObject.id(),
				m_selectedObject.type());
			if (again != null)
				m_selectedObject = again;
		}
		updateScrollbars();
		m_canvas.repaint();
	}

	/**
	 * Selects and shows a page. With isPageAddress false the address is a variable's, and that
	 * object is selected too.
	 */
	public void updateSelectedPage(long address, boolean isPageAddress)
	{
		// Reading first means an object created since the last read can be found on its page.
		readPages();
		// Rounds with the page size that readPages just stored, the same way collectPages does.
		long pageAddress = address - (address % m_pageSize);
		Page page = findPage(m_pages, pageAddress);
		// An address on no known page shows a warning with the address in hex and changes no
		// selection.
		if (page == null) {
			MessageHandler.getInstance().handleMessage(this,
				new Message(1, "PageNotData", Long.toHexString(address)));
			return;
		}
		m_selectedPage = pageAddress;
		m_selectedObject = null;
		// Only a variable at exactly the given address is selected; otherwise the page alone is
		// selected.
		if (!isPageAddress) {
			for (int i = 0; i < page.m_objects.size(); i++) {
				BaseData object = (BaseData)page.m_objects.elementAt(i);
				if (object.m_variableAddress == address) {
					m_selectedObject = object;
					break;
				}
			}
		}
		// Scroll so that the page is at the top.
		int y = 0;
		// The page's offset is the sum of the heights of the pages above it, matching paint, which
		// starts the first page at MARGIN minus the scroll value.
		for (int i = 0; i < m_pages.size(); i++) {
			Page p = (Page)m_pages.elementAt(i);
			if (p == page)
				break;
			y += pageHeight(p);
		}
		// AWT clamps the value to the range updateScrollbars set, so a page near the end may not
		// reach the top.
		m_vScrollbar.setValue(y);
		m_canvas.repaint();
	}

	private int lineHeight()
	{
		// The text font height plus two pixels is the height of the page header line and of each
		// variable line.
		return m_canvas.getFontMetrics(Util.getTextFont()).getHeight() + 2;
	}

	private int pageHeight(Page p)
	{
		// Example with lineHeight 16 and 3 objects: 16 header + 16 bar + 6 gap + 48 variable lines
		// + 8 margin = 94 pixels.
		return lineHeight() + BAR_HEIGHT + 6 + p.m_objects.size() * lineHeight() + MARGIN;
	}

	private int barWidth()
	{
		// Example: a 600-pixel canvas leaves 600 - 150 - 16 = 434; at zoom 4 the bar is 1736
		// pixels wide. Very narrow canvases still get at least 100 pixels times the zoom.
		int width = m_canvas.getSize().width - LABEL_WIDTH - 2 * MARGIN;
		return Math.max(100, width) * m_zoom;
	}

	private void updateScrollbars()
	{
		// Total content height is the top margin plus every page block, the same layout paint
		// draws.
		int height = MARGIN;
		for (int i = 0; i < m_pages.size(); i++)
			height += pageHeight((Page)m_pages.elementAt(i));
		int visible = Math.max(1, m_canvas.getSize().height);
		// Total is never below the visible size, so the maximum scroll value total - visible never
		// goes negative, and the current value is clamped into that range.
		int total = Math.max(visible, height);
		m_vScrollbar.setValues(Math.max(0, Math.min(m_vScrollbar.getValue(), total - visible)),
			visible, 0, total);
		m_vScrollbar.setUnitIncrement(lineHeight());
		m_vScrollbar.setBlockIncrement(Math.max(lineHeight(), visible - lineHeight()));

		int hVisible = Math.max(1, m_canvas.getSize().width);
		// Horizontal content is the label area, both margins and the zoomed bar.
		int hTotal = Math.max(hVisible, LABEL_WIDTH + 2 * MARGIN + barWidth());
		m_hScrollbar.setValues(Math.max(0, Math.min(m_hScrollbar.getValue(), hTotal - hVisible)),
			hVisible, 0, hTotal);
		m_hScrollbar.setUnitIncrement(20);
		m_hScrollbar.setBlockIncrement(Math.max(20, hVisible - 40));
	}

	/**
	 * Only the sign of factor matters: positive doubles, anything else halves.
	 */
	private void zoom(int factor)
	{
		int zoom = m_zoom;
		if (factor > 0)
			zoom = Math.min(MAX_ZOOM, m_zoom * 2);
		else
			zoom = Math.max(1, m_zoom / 2);
		// At the limits (32 doubled or 1 halved) nothing changes and nothing is reread.
		if (zoom == m_zoom)
			return;
		m_zoom = zoom;
		zoomInButton.setEnabled(m_zoom < MAX_ZOOM);
		zoomOutButton.setEnabled(m_zoom > 1);
		// Rereading refreshes the label's zoom text and recomputes the horizontal range for the
		// wider or narrower bar.
		readPages();
	}

	/**
	 * Shows the RAD access profile of a page.
	 */
	private void showPageProfile(Page page)
	{
		// If the profile cannot be read, the total stays 0 and the graph is still displayed.
		double total = 0;
		try {
			ProfileBucket[] buckets = ProgramModel.getEventDB().ProfileGetByObject(PAGE_STATISTIC,
				page.m_address, page.m_rad);
			for (int i = 0; i < buckets.length; i++)
				total += buckets[i].m_value;
		} catch (VTException e) {
			Debug.out.println("MemoryLayout: no access profile for page 0x"
					  + Long.toHexString(page.m_address));
		}
		ProfileGraph.displayByObject(PAGE_STATISTIC, null, page.m_address, page.m_rad, total, this);
	}

	//////////////////////////////////////////////////////////////////////
	// ViewInterface
	//////////////////////////////////////////////////////////////////////

	/**
	 * Reads the pages again; the control panel calls this when the memory data changed.
	 */
	public void updateNow(int which, EventData event, int flag)
	{
		// The arguments are ignored; every update rereads all pages.
		readPages();
	}

	public void reset()
	{
		// Clears the selection before reading, so a new run starts with nothing highlighted.
		m_selectedPage = 0;
		m_selectedObject = null;
		readPages();
	}

	public void refresh()
	{
		readPages();
	}

	public void shutdown()
	{
		// Unregisters first so no further updates reach a window that is being disposed.
		ViewHandler.getInstance().unregister(this);
		m_cp.resetMemoryLayout();
		dispose();
	}

	public boolean isPinned()
	{
		return false;
	}

	//////////////////////////////////////////////////////////////////////
	// Events
	//////////////////////////////////////////////////////////////////////

	class SymMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent event)
		{
			Hit hit = null;
			// Searches from the last drawn area back, so a variable mark wins over the bar it sits
			// on.
			for (int i = m_hits.size() - 1; i >= 0 && hit == null; i--) {
				Hit h = (Hit)m_hits.elementAt(i);
				if (h.m_rect.contains(event.getX(), event.getY()))
					hit = h;
			}
			if (hit == null)
				return;
			// The right button opens the object's popup menu, or, on a bar with no mark, only
			// selects the page.
			boolean popup = (event.getModifiers() & InputEvent.BUTTON3_MASK) != 0;
			if (hit.m_object != null) {
				m_selectedObject = hit.m_object;
				// Selecting an object also selects its page so both highlights agree.
				m_selectedPage = hit.m_page.m_address;
				m_canvas.repaint();
				if (popup) {
					m_popup.show(m_canvas, event.getX(), event.getY(), hit.m_object);
				} else if (hit.m_onBar) {
					// Access profiles exist per page and RAD, not per object.
					MessageHandler.getInstance().handleMessage(MemoryLayout.this,
						new Message(2, "NoObjectAccessProfiles"));
				} else {
					CpuGraph.showAttributeWindow(hit.m_object);
				}
			} else if (hit.m_page != null) {
				m_selectedPage = hit.m_page.m_address;
				m_selectedObject = null;
				m_canvas.repaint();
				// A left click on the bar itself opens the page's profile.
				if (!popup)
					showPageProfile(hit.m_page);
			}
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
			else if (object == updateButton)
				refresh();
			else if (object == dismissButton)
				shutdown();
			else if (object == helpButton)
				VTHelp.getInstance().display(170L);
		}
	}

	/**
	 * Closing the window through its frame runs the same shutdown as Dismiss.
	 */
	static class SymWindow extends java.awt.event.WindowAdapter
	{
		private MemoryLayout layout;

		public void windowClosing(java.awt.event.WindowEvent event)
		{
			if (event.getSource() == layout)
				layout.shutdown();
		}

		SymWindow(MemoryLayout layout)
		{
			this.layout = layout;
		}
	}

	/**
	 * Draws the pages; double buffered.
	 */
	class LayoutCanvas extends Canvas
	{
		/**
		 * Off-screen buffer, recreated whenever the canvas size differs from it.
		 */
		private Image m_image;

		public Dimension getPreferredSize()
		{
			return new Dimension(560, 300);
		}

		/**
		 * Skipping the default clear-then-paint avoids flicker, since paint covers the whole area
		 * from the buffer.
		 */
		public void update(Graphics g)
		{
			paint(g);
		}

		public void paint(Graphics screen)
		{
			Dimension d = getSize();
			if (d.width <= 0 || d.height <= 0)
				return;
			if (m_image == null || m_image.getWidth(null) != d.width
			    || m_image.getHeight(null) != d.height)
				m_image = createImage(d.width, d.height);
			// createImage returns null while the canvas is not displayable, and then nothing is
			// drawn.
			if (m_image == null)
				return;
			Graphics g = m_image.getGraphics();
			g.setColor(ColorDatabase.getTableBackground());
			g.fillRect(0, 0, d.width, d.height);
			// Cleared here and refilled only for pages drawn below, so clicks match what is on
			// screen.
			m_hits.removeAllElements();
			Font plain = Util.getTextFont();
			g.setFont(plain);
			FontMetrics fm = g.getFontMetrics();

			if (m_pages.size() == 0) {
				g.setColor(ColorDatabase.getTableForeground());
				g.drawString("No variables of pthread objects are known yet.", MARGIN,
					     MARGIN + fm.getAscent());
			}
			int y = MARGIN - m_vScrollbar.getValue();
			int dx = m_hScrollbar.getValue();
			for (int i = 0; i < m_pages.size(); i++) {
				Page p = (Page)m_pages.elementAt(i);
				int h = pageHeight(p);
				// Pages fully outside the visible area are skipped and add no hit areas, though y
				// still advances by their height.
				if (y + h >= 0 && y <= d.height)
					drawPage(g, p, y, dx, h, d.width, fm);
				y += h;
			}
			g.dispose();
			screen.drawImage(m_image, 0, 0, null);
		}

		private void drawPage(Graphics g, Page p, int y, int dx, int height, int width,
				      FontMetrics fm)
		{
			int line = lineHeight();
			if (p.m_address == m_selectedPage) {
				g.setColor(ColorDatabase.getTableHighLight());
				// The highlight starts half a margin above the block so the header is covered too.
				g.fillRect(0, y - MARGIN / 2, width, height);
			}

			// Header: RAD icon and page address.
			int x = MARGIN - dx;
			Image icon = null;
			// A failing icon lookup leaves the header without an icon, starting at the margin.
			try {
				icon = Util.getRadIcon(p.m_rad);
			} catch (RuntimeException e) {
				icon = null;
			}
			if (icon != null) {
				g.drawImage(icon, x, y, null);
				x += icon.getWidth(null) + 4;
			}
			g.setFont(Util.getBoldFont());
			g.setColor(ColorDatabase.getTableForeground());
			g.drawString("Page 0x" + Long.toHexString(p.m_address) + "   RAD " + p.m_rad, x,
				     y + fm.getAscent());
			g.setFont(Util.getTextFont());

			// The page bar, with a mark per variable at its offset.
			int barLeft = MARGIN + LABEL_WIDTH - dx;
			int barTop = y + line;
			int barWidth = barWidth();
			g.setColor(Color.white);
			g.fillRect(barLeft, barTop, barWidth, BAR_HEIGHT);
			g.setColor(Color.gray);
			g.drawRect(barLeft, barTop, barWidth, BAR_HEIGHT);
			g.drawString(p.m_objects.size() + " variable" + (p.m_objects.size() == 1 ? "" : "s"),
				     MARGIN - dx, barTop + fm.getAscent());
			m_hits.addElement(new Hit(new Rectangle(barLeft, barTop, barWidth, BAR_HEIGHT), p,
				null, true));
			for (int i = 0; i < p.m_objects.size(); i++) {
				BaseData object = (BaseData)p.m_objects.elementAt(i);
				long offset = object.m_variableAddress - p.m_address;
				// The mark's x is the offset's share of the page across the bar; example: offset
				// 0x345 (837) on a 434-pixel bar with pageSize 8192 gives 434 * 837 / 8192 = 44.
				// The double keeps the product from overflowing int at high zoom.
				int mx = barLeft + (int)((double)barWidth * offset / m_pageSize);
				// Marks are at least 4 pixels wide and widen by two pixels per zoom step.
				int mw = Math.max(4, 2 * m_zoom);
				g.setColor(object.color());
				g.fillRect(mx, barTop + 2, mw, BAR_HEIGHT - 3);
				if (object == m_selectedObject) {
					g.setColor(Color.black);
					g.drawRect(mx - 1, barTop + 1, mw + 1, BAR_HEIGHT - 2);
				}
				// The mark's hit area is one pixel wider on each side so thin marks are easier to
				// click.
				m_hits.addElement(new Hit(new Rectangle(mx - 1, barTop, mw + 2, BAR_HEIGHT), p,
					object, true));
			}

			// The variables of the page.
			int ly = barTop + BAR_HEIGHT + 6;
			for (int i = 0; i < p.m_objects.size(); i++) {
				BaseData object = (BaseData)p.m_objects.elementAt(i);
				long offset = object.m_variableAddress - p.m_address;
				String name = object.name();
				int nx = barLeft;
				g.setFont(object == m_selectedObject ? Util.getBoldFont() : Util.getTextFont());
				g.setColor(object.color());
				g.drawString(name, nx, ly + fm.getAscent());
				// Measured after setting the bold or plain font, so the offset text and the hit
				// area fit the name as drawn.
				int nameWidth = g.getFontMetrics().stringWidth(name);
				g.setFont(Util.getTextFont());
				g.setColor(ColorDatabase.getTableForeground());
				g.drawString("+0x" + Long.toHexString(offset) + "   " + object.typeName(false)
					     + "   " + object.variableName(), nx + nameWidth + 12, ly + fm.getAscent());
				// Only the name is clickable, not the offset and type text after it.
				m_hits.addElement(new Hit(new Rectangle(nx, ly, nameWidth, line), p, object,
					false));
				ly += line;
			}
		}
	}
}
