/*
 * Stand-in replacement for the outside library's class jclass.table.Table (JClass LiveTable),
 * written from the program's callers (ResizeableJCTable, EventTable, ThreadState,
 * ObjectBrowserPanel, AttributeWindow, DisplayList, Util).
 */
package jclass.table;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import jclass.util.JCSortInterface;
import jclass.util.JCString;
import jclass.util.JCqsort;

/**
 * A spreadsheet-like AWT table: an optional column-label row, rows of cells, scrollbars.
 *
 * Rows and columns count from 0; row or column -998 means every row or column, row -1 the
 * column-label row. Cell values are Strings, JCStrings, Images or any object (shown through
 * toString()); each cell also keeps a hidden userdata object and may hold a live component.
 * Values and userdata belong to their row (sorting and deleting move them); colours, borders,
 * alignment, datatype and row heights belong to the position and are looked up as the last
 * setting whose row and column match (so a later setting for one cell overrides an earlier one
 * for a whole column).
 *
 * Constants (literal numbers, as the program uses them): alignment 0-8 = TOP/MIDDLE/BOTTOM x
 * LEFT/CENTER/RIGHT; border type 0 none, 3 in, 4 out, others a plain line; border sides
 * 1 left, 2 top, 4 bottom, 8 right; scrollbar display 0 as needed, 1 always, 2 never;
 * datatype 4 integer, 5 string; sort method 0 ascending, 1 descending.
 *
 * Layout: child 0 is the cell area (it holds the embedded components), below the label row; the
 * scrollbars follow. "Table coordinates" are relative to the table; the cell area coordinates
 * that getBounds and getPosition give are relative to the cell area (scrolling applied), which
 * sits at (0, label height) in the table.
 *
 * Mouse handling goes through the AWT 1.0 methods mouseDown/mouseUp/mouseMove/mouseExit, which
 * the table calls itself with table coordinates, so that subclasses and embedded components can
 * intercept or forward clicks.
 *
 * Nothing in the constructor calls an overridable method of this class (a subclass's fields are
 * not set yet at that time), and the internal code keeps its counts in its own fields.
 */
public class Table extends Panel
{
	private static final int ALL = -998;
	private static final int LABEL = -1;
	private static final int NONE = -2;
	private static final int SB_SIZE = 16;
	private static final int MARGIN_X = 3;
	private static final int MARGIN_Y = 2;
	private static final int DEFAULT_WIDTH = 80;
	private static final int MIN_DRAG_WIDTH = 4;
	private static final int RESIZE_ZONE = 3;
	private static final int PLAIN_BORDER = -1;
	private static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 12);
	private static final Color GRID_COLOR = new Color(192, 192, 192);

	private int m_numRows;
	private int m_numColumns;
	private final Vector m_rows = new Vector();
	private final Row m_labelRow = new Row();
	private int[] m_widths = new int[0];
	private int m_defaultLines = 1;
	private final Hashtable m_lines = new Hashtable();

	private final Series m_foreground = new Series();
	private final Series m_background = new Series();
	private final Series m_alignment = new Series();
	private final Series m_borderType = new Series();
	private final Series m_borderSides = new Series();
	private final Series m_datatype = new Series();
	private Color m_selectedBackground = new Color(184, 207, 229);

	private boolean m_repaint = true;
	private boolean m_doubleBuffer = true;
	private boolean m_filling;
	private int m_vertSBDisplay = 0;
	private int m_horizSBDisplay = 0;
	private int m_vertSBOffset = 0;
	private int m_top;
	private int m_left;
	private int m_componentCount;

	private int m_selectedRow = NONE;
	private int m_selectedColumn = NONE;
	private int m_dragColumn = NONE;
	private int m_dragStartX;
	private int m_dragStartWidth;
	private boolean m_resizeCursor;

	private final Vector m_selectListeners = new Vector();
	private final Vector m_valueListeners = new Vector();
	private final Vector m_resizeListeners = new Vector();

	private final CellArea m_cellArea = new CellArea();
	private final Scrollbar m_vertSB = new Scrollbar(Scrollbar.VERTICAL);
	private final Scrollbar m_horizSB = new Scrollbar(Scrollbar.HORIZONTAL);

	public Table() {
		super();
		setLayout(null);
		add(m_cellArea);
		add(m_vertSB);
		add(m_horizSB);
		m_vertSB.setSize(SB_SIZE, 50);
		m_horizSB.setSize(50, SB_SIZE);
		m_vertSB.setVisible(false);
		m_horizSB.setVisible(false);
		m_vertSB.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				m_top = e.getValue();
				placeComponents();
				m_cellArea.repaint();
			}
		});
		m_horizSB.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				m_left = e.getValue();
				placeComponents();
				repaint();
			}
		});
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	// =========================================================================================
	// Structure and size

	public void setNumColumns(int columns) {
		m_numColumns = Math.max(0, columns);
		ensureWidths(m_numColumns);
		if (m_selectedColumn >= m_numColumns) {
			clearSelection();
		}
		relayout();
	}

	public int getNumColumns() {
		return m_numColumns;
	}

	/** Sets the row count; values of rows beyond it are kept until they are overwritten. */
	public void setNumRows(int rows) {
		m_numRows = Math.max(0, rows);
		if (m_selectedRow >= m_numRows) {
			clearSelection();
		}
		relayout();
	}

	public int getNumRows() {
		return m_numRows;
	}

	/** Column width in pixels; column -998 sets all columns; a negative width is ignored. */
	public void setPixelWidth(int column, int width) {
		if (width < 0) {
			return;
		}
		if (column == ALL) {
			for (int c = 0; c < m_numColumns; c++) {
				m_widths[c] = width;
			}
		}
		else if (column >= 0) {
			ensureWidths(column + 1);
			m_widths[column] = width;
		}
		relayout();
	}

	public int getPixelWidth(int column) {
		return columnWidth(column);
	}

	/** Column width in characters of the table font. */
	public int getCharWidth(int column) {
		return columnWidth(column) / Math.max(1, metrics().charWidth('0'));
	}

	/** Row height in text lines; row -998 sets the height of every row. */
	public void setCharHeight(int row, int lines) {
		lines = Math.max(1, lines);
		if (row == ALL) {
			m_defaultLines = lines;
			m_lines.clear();
		}
		else if (row >= 0) {
			if (lines == m_defaultLines) {
				m_lines.remove(new Integer(row));
			}
			else {
				m_lines.put(new Integer(row), new Integer(lines));
			}
		}
		relayout();
	}

	/** false holds back repainting during bulk changes; true lays out and repaints. */
	public void setRepaint(boolean repaint) {
		m_repaint = repaint;
		if (repaint) {
			layoutTable();
			repaint();
		}
	}

	public void setDoubleBuffer(boolean doubleBuffer) {
		m_doubleBuffer = doubleBuffer;
	}

	public void setColumnLabels(String[] labels) {
		m_labelRow.m_cells = (labels == null) ? new Object[0] : (Object[])labels.clone();
		relayout();
	}

	public void setColumnLabels(Vector labels) {
		m_labelRow.m_cells = new Object[(labels == null) ? 0 : labels.size()];
		if (labels != null) {
			labels.copyInto(m_labelRow.m_cells);
		}
		relayout();
	}

	/** The column labels; empty when the table has none. */
	public Vector getColumnLabels() {
		Vector v = new Vector();
		Object[] labels = m_labelRow.m_cells;
		for (int i = 0; i < labels.length; i++) {
			v.addElement(labels[i]);
		}
		return v;
	}

	public void setVertSBDisplay(int display) {
		m_vertSBDisplay = display;
		relayout();
	}

	public int getVertSBDisplay() {
		return m_vertSBDisplay;
	}

	public void setHorizSBDisplay(int display) {
		m_horizSBDisplay = display;
		relayout();
	}

	/** Gap in pixels between the cells and the vertical scrollbar. */
	public void setVertSBOffset(int offset) {
		m_vertSBOffset = Math.max(0, offset);
		relayout();
	}

	/** The vertical scrollbar (sized even while hidden), or null when it is never shown. */
	public Component getVertSB() {
		return (m_vertSBDisplay == 2) ? null : m_vertSB;
	}

	// =========================================================================================
	// Values and userdata

	public void setCell(int row, int column, Object value) {
		if (row == ALL) {
			for (int r = 0; r < Math.max(m_numRows, m_rows.size()); r++) {
				putValue(row(r, true), false, column, value);
			}
		}
		else if (row == LABEL) {
			putValue(m_labelRow, false, column, value);
			relayout();
			return;
		}
		else if (row >= 0) {
			putValue(row(row, true), false, column, value);
		}
		repaintCells();
	}

	/** The value set for the cell, or null. */
	public Object getCell(int row, int column) {
		Row r = (row == LABEL) ? m_labelRow : row(row, false);
		return (r == null) ? null : get(r.m_cells, column);
	}

	/** null clears every cell value (userdata and components stay); otherwise data[row][column]. */
	public void setCells(Object[][] data) {
		for (int r = 0; r < m_rows.size(); r++) {
			((Row)m_rows.elementAt(r)).m_cells = new Object[0];
		}
		if (data != null) {
			for (int r = 0; r < data.length; r++) {
				if (data[r] != null) {
					row(r, true).m_cells = (Object[])data[r].clone();
				}
			}
		}
		repaintCells();
	}

	public void setUserdata(int row, int column, Object data) {
		if (row == ALL) {
			for (int r = 0; r < Math.max(m_numRows, m_rows.size()); r++) {
				putValue(row(r, true), true, column, data);
			}
		}
		else if (row == LABEL) {
			putValue(m_labelRow, true, column, data);
		}
		else if (row >= 0) {
			putValue(row(row, true), true, column, data);
		}
	}

	public Object getUserdata(int row, int column) {
		Row r = (row == LABEL) ? m_labelRow : row(row, false);
		return (r == null) ? null : get(r.m_userdata, column);
	}

	/**
	 * Sorts all rows (values, userdata and components) by the values of a column, stably.
	 * s decides the order (null: JCqsort's default order); method 0 ascending, 1 descending.
	 */
	public boolean sortByColumn(int column, JCSortInterface s, int method) {
		if (column < 0 || column >= m_numColumns) {
			return false;
		}
		Row[] rows = new Row[m_numRows];
		for (int r = 0; r < m_numRows; r++) {
			rows[r] = row(r, true);
		}
		mergeSort(rows, new Row[rows.length], 0, rows.length, column, s, method == 1);
		for (int r = 0; r < rows.length; r++) {
			m_rows.setElementAt(rows[r], r);
		}
		clearSelection();
		placeComponents();
		repaintCells();
		return true;
	}

	/** Deletes rows; later rows move up. */
	public boolean deleteRows(int start, int count) {
		if (start < 0 || count <= 0 || start >= m_numRows) {
			return false;
		}
		count = Math.min(count, m_numRows - start);
		for (int i = 0; i < count && start < m_rows.size(); i++) {
			Row r = (Row)m_rows.elementAt(start);
			for (int c = 0; c < r.m_components.length; c++) {
				if (r.m_components[c] != null) {
					m_cellArea.remove(r.m_components[c]);
					m_componentCount--;
				}
			}
			m_rows.removeElementAt(start);
		}
		Hashtable lines = (Hashtable)m_lines.clone();
		m_lines.clear();
		for (Enumeration e = lines.keys(); e.hasMoreElements();) {
			Integer key = (Integer)e.nextElement();
			int k = key.intValue();
			if (k < start) {
				m_lines.put(key, lines.get(key));
			}
			else if (k >= start + count) {
				m_lines.put(new Integer(k - count), lines.get(key));
			}
		}
		m_numRows -= count;
		clearSelection();
		relayout();
		return true;
	}

	/** The selected cells (JCCellPosition); the table selects one cell at a time. */
	public Vector getSelectedCells() {
		Vector v = new Vector();
		if (m_selectedRow >= 0 && m_selectedColumn >= 0) {
			v.addElement(new JCCellPosition(m_selectedRow, m_selectedColumn));
		}
		return v;
	}

	// =========================================================================================
	// Appearance

	/** Text colour; null restores the default. */
	public void setForeground(int row, int column, Color color) {
		m_foreground.set(row, column, color);
		repaintAll();
	}

	/** Cell colour; null restores the default. */
	public void setBackground(int row, int column, Color color) {
		m_background.set(row, column, color);
		repaintAll();
	}

	/** Background of the selected cell; null shows no selection. */
	public void setSelectedBackground(Color color) {
		m_selectedBackground = color;
		repaintCells();
	}

	public void setAlignment(int row, int column, int alignment) {
		m_alignment.set(row, column, new Integer(alignment));
		repaintAll();
	}

	public void setBorderType(int row, int column, int type) {
		m_borderType.set(row, column, new Integer(type));
		repaintAll();
	}

	public void setBorderSides(int row, int column, int sides) {
		m_borderSides.set(row, column, new Integer(sides));
		repaintAll();
	}

	/** The cell type (4 integer, 5 string); values are shown as they are stored. */
	public void setDatatype(int row, int column, int type) {
		m_datatype.set(row, column, new Integer(type));
	}

	/** Shows a live component over the cell; null removes it. */
	public void setComponent(int row, int column, Component comp) {
		if (row < 0 || column < 0) {
			return;
		}
		Row r = row(row, true);
		Component old = (Component)get(r.m_components, column);
		if (old == comp) {
			return;
		}
		if (old != null) {
			m_cellArea.remove(old);
			m_componentCount--;
		}
		if (r.m_components.length <= column) {
			Component[] grown = new Component[column + 1];
			System.arraycopy(r.m_components, 0, grown, 0, r.m_components.length);
			r.m_components = grown;
		}
		r.m_components[column] = comp;
		if (comp != null) {
			m_cellArea.add(comp);
			m_componentCount++;
		}
		placeComponents();
		repaintCells();
	}

	// =========================================================================================
	// Geometry and hit testing

	/**
	 * Fills r with the cell's rectangle in cell area coordinates (row -1: the label row, above
	 * the cell area) and tells whether the cell exists and is at least partly on screen.
	 */
	public boolean getBounds(int row, int column, Rectangle r) {
		int x = columnX(column) - m_left;
		int w = columnWidth(column);
		if (row == LABEL) {
			int h = labelHeight();
			r.setBounds(x, -h, w, h);
			return h > 0 && column >= 0 && column < m_numColumns;
		}
		if (row < 0) {
			r.setBounds(0, 0, 0, 0);
			return false;
		}
		r.setBounds(x, rowY(row) - m_top, w, rowHeight(row));
		if (row >= m_numRows || column < 0 || column >= m_numColumns) {
			return false;
		}
		Dimension d = m_cellArea.getSize();
		return r.x < d.width && r.x + r.width > 0 && r.y < d.height && r.y + r.height > 0;
	}

	/** The cell's top left corner in cell area coordinates; a new Point when p is null. */
	public Point getPosition(int row, int column, Point p) {
		if (p == null) {
			p = new Point();
		}
		p.x = columnX(column) - m_left;
		p.y = (row == LABEL) ? -labelHeight() : rowY(Math.max(row, 0)) - m_top;
		return p;
	}

	/** The cell (row -1 for a label) under event.x/event.y in table coordinates, or null. */
	public JCCellPosition eventToCell(Event event) {
		return (event == null) ? null : cellAt(event.x, event.y);
	}

	/** True for a real cell, false for the label row and for "every row/column". */
	public static boolean isCell(int row, int column) {
		return row >= 0 && column >= 0;
	}

	// =========================================================================================
	// Listeners

	public void addSelectListener(JCSelectListener l) {
		if (l != null && !m_selectListeners.contains(l)) {
			m_selectListeners.addElement(l);
		}
	}

	public void addCellValueListener(JCCellValueListener l) {
		if (l != null && !m_valueListeners.contains(l)) {
			m_valueListeners.addElement(l);
		}
	}

	public void addResizeCellListener(JCResizeCellListener l) {
		if (l != null && !m_resizeListeners.contains(l)) {
			m_resizeListeners.addElement(l);
		}
	}

	// =========================================================================================
	// AWT

	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		layoutTable();
	}

	public void doLayout() {
		layoutTable();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) {
			return super.getPreferredSize();
		}
		int w = columnX(m_numColumns) + ((m_vertSBDisplay == 2) ? 0 : SB_SIZE + m_vertSBOffset);
		int h = labelHeight() + rowY(Math.min(m_numRows, 10));
		return new Dimension(Math.max(w, 50), Math.max(h, rowHeight(0)));
	}

	public void update(Graphics g) {
		paint(g);
	}

	/** Paints the label row and the spaces between the children, then the children. */
	public void paint(Graphics g) {
		Dimension d = getSize();
		int labelH = labelHeight();
		int cellW = m_cellArea.getWidth();
		Rectangle cells = m_cellArea.getBounds();
		g.setColor(SystemColor.control);
		g.fillRect(cellW, 0, d.width - cellW, d.height);
		g.fillRect(0, cells.y + cells.height, d.width, d.height - cells.y - cells.height);
		if (labelH > 0) {
			Graphics lg = g.create(0, 0, cellW, labelH);
			try {
				lg.fillRect(0, 0, cellW, labelH);
				lg.setFont(tableFont());
				int x = -m_left;
				for (int c = 0; c < m_numColumns && x < cellW; c++) {
					int w = columnWidth(c);
					if (x + w > 0 && w > 0) {
						drawCell(lg, LABEL, c, x, 0, w, labelH, get(m_labelRow.m_cells, c), false);
					}
					x += w;
				}
			}
			finally {
				lg.dispose();
			}
		}
		super.paint(g);
	}

	public boolean mouseDown(Event event, int x, int y) {
		if (event == null) {
			return false;
		}
		// x and y are the table coordinates; a subclass may have shifted event.x/event.y.
		event.x = x;
		event.y = y;
		int border = borderAt(x, y);
		if (border >= 0) {
			m_dragColumn = border;
			m_dragStartX = x;
			m_dragStartWidth = columnWidth(border);
			fireResize(true, new JCResizeCellEvent(this, border, m_dragStartWidth, m_dragStartWidth));
			return true;
		}
		JCCellPosition cp = cellAt(x, y);
		if (cp == null) {
			return false;
		}
		JCSelectEvent e = new JCSelectEvent(this, event, cp.row, cp.column, 1);
		Vector listeners = (Vector)m_selectListeners.clone();
		for (int i = 0; i < listeners.size(); i++) {
			((JCSelectListener)listeners.elementAt(i)).selectBegin(e);
		}
		if (e.m_allowSelection && cp.row >= 0 && cp.row < m_numRows && cp.column < m_numColumns) {
			m_selectedRow = cp.row;
			m_selectedColumn = cp.column;
			repaintCells();
		}
		for (int i = 0; i < listeners.size(); i++) {
			((JCSelectListener)listeners.elementAt(i)).selectEnd(e);
		}
		return true;
	}

	public boolean mouseUp(Event event, int x, int y) {
		if (m_dragColumn == NONE) {
			return false;
		}
		int column = m_dragColumn;
		m_dragColumn = NONE;
		fireResize(false, new JCResizeCellEvent(this, column, m_dragStartWidth, columnWidth(column)));
		relayout();
		return true;
	}

	public boolean mouseMove(Event event, int x, int y) {
		setResizeCursor(borderAt(x, y) >= 0);
		return false;
	}

	public boolean mouseExit(Event event, int x, int y) {
		if (m_dragColumn == NONE) {
			setResizeCursor(false);
		}
		return false;
	}

	/** Mouse events on the label row come here and go on as AWT 1.0 events. */
	protected void processMouseEvent(MouseEvent e) {
		if (e.getSource() == this) {
			toOldEvent(e, e.getX(), e.getY());
		}
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		if (e.getSource() == this) {
			toOldEvent(e, e.getX(), e.getY());
		}
		super.processMouseMotionEvent(e);
	}

	// =========================================================================================
	// Internals

	/** One row: values, userdata and components by column. */
	private static final class Row
	{
		Object[] m_cells = new Object[0];
		Object[] m_userdata = new Object[0];
		Component[] m_components = new Component[0];
	}

	/** Settings by position; the last one whose row and column match wins. */
	private static final class Series
	{
		private final Vector m_entries = new Vector();

		synchronized void set(int row, int column, Object value) {
			for (int i = m_entries.size() - 1; i >= 0; i--) {
				Object[] e = (Object[])m_entries.elementAt(i);
				int r = ((Integer)e[0]).intValue();
				int c = ((Integer)e[1]).intValue();
				if ((row == ALL || row == r) && (column == ALL || column == c)) {
					m_entries.removeElementAt(i);
				}
			}
			m_entries.addElement(new Object[] { new Integer(row), new Integer(column), value });
		}

		synchronized Object get(int row, int column) {
			for (int i = m_entries.size() - 1; i >= 0; i--) {
				Object[] e = (Object[])m_entries.elementAt(i);
				int r = ((Integer)e[0]).intValue();
				int c = ((Integer)e[1]).intValue();
				if ((r == ALL || r == row) && (c == ALL || c == column)) {
					return e[2];
				}
			}
			return null;
		}

		int getInt(int row, int column, int defaultValue) {
			Object v = get(row, column);
			return (v == null) ? defaultValue : ((Integer)v).intValue();
		}
	}

	/** The cell area: paints the cells and holds the embedded components. */
	private final class CellArea extends Container
	{
		private Image m_buffer;

		CellArea() {
			setLayout(null);
			enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
				| AWTEvent.MOUSE_WHEEL_EVENT_MASK);
		}

		public void update(Graphics g) {
			paint(g);
		}

		public void paint(Graphics g) {
			Dimension d = getSize();
			if (d.width <= 0 || d.height <= 0) {
				return;
			}
			fillVisibleRows();
			Graphics bg = g;
			if (m_doubleBuffer) {
				if (m_buffer == null || m_buffer.getWidth(null) != d.width || m_buffer.getHeight(null) != d.height) {
					m_buffer = createImage(d.width, d.height);
				}
				if (m_buffer != null) {
					bg = m_buffer.getGraphics();
				}
			}
			try {
				paintCells(bg, d);
			}
			finally {
				if (bg != g) {
					bg.dispose();
					g.drawImage(m_buffer, 0, 0, null);
				}
			}
			super.paint(g);
		}

		protected void processMouseEvent(MouseEvent e) {
			forward(e);
			super.processMouseEvent(e);
		}

		protected void processMouseMotionEvent(MouseEvent e) {
			forward(e);
			super.processMouseMotionEvent(e);
		}

		protected void processMouseWheelEvent(MouseWheelEvent e) {
			if (m_vertSB.isVisible()) {
				m_vertSB.setValue(m_top + e.getUnitsToScroll() * lineHeight());
				m_top = m_vertSB.getValue();
				placeComponents();
				repaint();
			}
			super.processMouseWheelEvent(e);
		}

		/** Passes the event on in table coordinates (also one forwarded from another component). */
		private void forward(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			Object source = e.getSource();
			if (source != this && source instanceof Component) {
				try {
					Point from = ((Component)source).getLocationOnScreen();
					Point to = getLocationOnScreen();
					x += from.x - to.x;
					y += from.y - to.y;
				}
				catch (IllegalComponentStateException ex) {
				}
			}
			toOldEvent(e, x + getX(), y + getY());
		}
	}

	/** Calls the AWT 1.0 handler for a mouse event at (x, y) in table coordinates. */
	private void toOldEvent(MouseEvent e, int x, int y) {
		int id;
		switch (e.getID()) {
		case MouseEvent.MOUSE_PRESSED: id = Event.MOUSE_DOWN; break;
		case MouseEvent.MOUSE_RELEASED: id = Event.MOUSE_UP; break;
		case MouseEvent.MOUSE_MOVED: id = Event.MOUSE_MOVE; break;
		case MouseEvent.MOUSE_DRAGGED: id = Event.MOUSE_DRAG; break;
		case MouseEvent.MOUSE_EXITED: id = Event.MOUSE_EXIT; break;
		default: return;
		}
		Event event = new Event(this, e.getWhen(), id, x, y, 0, e.getModifiers());
		event.clickCount = e.getClickCount();
		switch (id) {
		case Event.MOUSE_DOWN: mouseDown(event, x, y); break;
		case Event.MOUSE_UP: mouseUp(event, x, y); break;
		case Event.MOUSE_MOVE: mouseMove(event, x, y); break;
		case Event.MOUSE_EXIT: mouseExit(event, x, y); break;
		default: dragTo(x); break;
		}
	}

	private void dragTo(int x) {
		if (m_dragColumn == NONE) {
			return;
		}
		ensureWidths(m_dragColumn + 1);
		m_widths[m_dragColumn] = Math.max(MIN_DRAG_WIDTH, m_dragStartWidth + x - m_dragStartX);
		layoutTable();
		repaint();
	}

	private void fireResize(boolean begin, JCResizeCellEvent e) {
		Vector listeners = (Vector)m_resizeListeners.clone();
		for (int i = 0; i < listeners.size(); i++) {
			if (begin) {
				((JCResizeCellListener)listeners.elementAt(i)).resizeCellBegin(e);
			}
			else {
				((JCResizeCellListener)listeners.elementAt(i)).resizeCellEnd(e);
			}
		}
	}

	private void setResizeCursor(boolean resize) {
		if (resize != m_resizeCursor) {
			m_resizeCursor = resize;
			Cursor c = resize ? Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR) : null;
			setCursor(c);
			m_cellArea.setCursor(c);
		}
	}

	/**
	 * The column whose right border is at (x, y) in table coordinates, or -1. Borders are
	 * dragged in the label row, or anywhere when the table has no labels.
	 */
	private int borderAt(int x, int y) {
		int labelH = labelHeight();
		if (x < 0 || x >= m_cellArea.getWidth() || y < 0) {
			return -1;
		}
		if (labelH > 0 ? y >= labelH : y >= m_cellArea.getY() + m_cellArea.getHeight()) {
			return -1;
		}
		int right = -m_left;
		for (int c = 0; c < m_numColumns; c++) {
			right += columnWidth(c);
			if (Math.abs(x - right) <= RESIZE_ZONE) {
				return c;
			}
		}
		return -1;
	}

	private JCCellPosition cellAt(int x, int y) {
		Rectangle area = m_cellArea.getBounds();
		if (x < 0 || x >= area.width || y < 0) {
			return null;
		}
		int column = columnAt(x + m_left);
		if (column < 0) {
			return null;
		}
		if (y < labelHeight()) {
			return new JCCellPosition(LABEL, column);
		}
		if (y < area.y || y >= area.y + area.height) {
			return null;
		}
		int row = rowAt(y - area.y + m_top);
		return (row < 0 || row >= m_numRows) ? null : new JCCellPosition(row, column);
	}

	private int columnAt(int px) {
		int x = 0;
		for (int c = 0; c < m_numColumns; c++) {
			x += columnWidth(c);
			if (px < x) {
				return c;
			}
		}
		return -1;
	}

	private void ensureWidths(int n) {
		if (m_widths.length < n) {
			int[] grown = new int[n];
			System.arraycopy(m_widths, 0, grown, 0, m_widths.length);
			for (int i = m_widths.length; i < n; i++) {
				grown[i] = DEFAULT_WIDTH;
			}
			m_widths = grown;
		}
	}

	private int columnWidth(int column) {
		if (column < 0) {
			return 0;
		}
		int[] widths = m_widths;
		return (column < widths.length) ? widths[column] : DEFAULT_WIDTH;
	}

	/** Left edge of a column, before scrolling. */
	private int columnX(int column) {
		int x = 0;
		for (int c = 0; c < column; c++) {
			x += columnWidth(c);
		}
		return x;
	}

	private Font tableFont() {
		Font f = getFont();
		return (f == null) ? PLAIN_FONT : f;
	}

	private FontMetrics metrics() {
		return getFontMetrics(tableFont());
	}

	private int lineHeight() {
		return metrics().getHeight();
	}

	private int heightForLines(int lines) {
		return lines * lineHeight() + 2 * MARGIN_Y;
	}

	private int linesOf(int row) {
		Integer n = (Integer)m_lines.get(new Integer(row));
		return (n == null) ? m_defaultLines : n.intValue();
	}

	private int rowHeight(int row) {
		return heightForLines(linesOf(row));
	}

	/** The label row is one text line high; 0 without labels. */
	private int labelHeight() {
		return (m_labelRow.m_cells.length == 0) ? 0 : heightForLines(1);
	}

	/** Top of a row, before scrolling. */
	private int rowY(int row) {
		int defaultH = heightForLines(m_defaultLines);
		int y = row * defaultH;
		for (Enumeration e = m_lines.keys(); e.hasMoreElements();) {
			Integer key = (Integer)e.nextElement();
			if (key.intValue() < row) {
				y += heightForLines(((Integer)m_lines.get(key)).intValue()) - defaultH;
			}
		}
		return y;
	}

	/** The row at y (before scrolling); may be >= the row count. */
	private int rowAt(int y) {
		if (y < 0) {
			return -1;
		}
		if (m_lines.isEmpty()) {
			return y / heightForLines(m_defaultLines);
		}
		int lo = 0;
		int hi = m_numRows;
		while (lo < hi) {
			int mid = (lo + hi + 1) / 2;
			if (rowY(mid) <= y) {
				lo = mid;
			}
			else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	private Row row(int r, boolean create) {
		if (r < 0) {
			return null;
		}
		if (r < m_rows.size()) {
			return (Row)m_rows.elementAt(r);
		}
		if (!create) {
			return null;
		}
		while (m_rows.size() <= r) {
			m_rows.addElement(new Row());
		}
		return (Row)m_rows.elementAt(r);
	}

	private void putValue(Row r, boolean userdata, int column, Object value) {
		if (column == ALL) {
			int n = Math.max(m_numColumns, userdata ? r.m_userdata.length : r.m_cells.length);
			for (int c = 0; c < n; c++) {
				putValue(r, userdata, c, value);
			}
			return;
		}
		if (column < 0) {
			return;
		}
		Object[] a = userdata ? r.m_userdata : r.m_cells;
		if (a.length <= column) {
			if (value == null) {
				return;
			}
			Object[] grown = new Object[column + 1];
			System.arraycopy(a, 0, grown, 0, a.length);
			a = grown;
		}
		a[column] = value;
		if (userdata) {
			r.m_userdata = a;
		}
		else {
			r.m_cells = a;
		}
	}

	private static Object get(Object[] a, int i) {
		return (i >= 0 && i < a.length) ? a[i] : null;
	}

	private static void mergeSort(Row[] a, Row[] tmp, int from, int to, int column, JCSortInterface s, boolean descending) {
		if (to - from < 2) {
			return;
		}
		int mid = (from + to) / 2;
		mergeSort(a, tmp, from, mid, column, s, descending);
		mergeSort(a, tmp, mid, to, column, s, descending);
		int i = from;
		int j = mid;
		int k = from;
		while (i < mid && j < to) {
			Object left = get(a[i].m_cells, column);
			Object right = get(a[j].m_cells, column);
			boolean after = descending ? JCqsort.gt(right, left, s) : JCqsort.gt(left, right, s);
			tmp[k++] = after ? a[j++] : a[i++];
		}
		while (i < mid) {
			tmp[k++] = a[i++];
		}
		while (j < to) {
			tmp[k++] = a[j++];
		}
		System.arraycopy(tmp, from, a, from, to - from);
	}

	private void clearSelection() {
		m_selectedRow = NONE;
		m_selectedColumn = NONE;
	}

	private void relayout() {
		layoutTable();
		repaintAll();
	}

	private void repaintAll() {
		if (m_repaint && !m_filling) {
			repaint();
		}
	}

	private void repaintCells() {
		if (m_repaint && !m_filling) {
			m_cellArea.repaint();
		}
	}

	/** Places the cell area, the scrollbars and the embedded components. */
	private void layoutTable() {
		Dimension d = getSize();
		int labelH = labelHeight();
		int contentW = columnX(m_numColumns);
		int contentH = rowY(m_numRows);
		int availH = Math.max(0, d.height - labelH);
		int vertW = SB_SIZE + m_vertSBOffset;
		boolean vert = m_vertSBDisplay == 1;
		boolean horiz = m_horizSBDisplay == 1;
		for (int pass = 0; pass < 2; pass++) {
			if (m_vertSBDisplay == 0) {
				vert = contentH > availH - (horiz ? SB_SIZE : 0);
			}
			if (m_horizSBDisplay == 0) {
				// a few pixels of overflow (rounding of proportional widths) are clipped, not scrolled
				horiz = contentW > d.width - (vert ? vertW : 0) + 2 * m_numColumns;
			}
		}
		int cellW = Math.max(0, d.width - (vert ? vertW : 0));
		int cellH = Math.max(0, availH - (horiz ? SB_SIZE : 0));
		m_top = Math.max(0, Math.min(m_top, contentH - cellH));
		m_left = Math.max(0, Math.min(m_left, contentW - cellW));
		if (!horiz) {
			m_left = 0;
		}
		m_cellArea.setBounds(0, labelH, cellW, cellH);

		m_vertSB.setBounds(d.width - SB_SIZE, labelH, SB_SIZE, Math.max(cellH, 1));
		m_vertSB.setValues(m_top, Math.max(cellH, 1), 0, Math.max(contentH, cellH));
		m_vertSB.setUnitIncrement(Math.max(1, lineHeight()));
		m_vertSB.setBlockIncrement(Math.max(1, cellH - lineHeight()));
		if (m_vertSB.isVisible() != vert) {
			m_vertSB.setVisible(vert);
		}
		m_horizSB.setBounds(0, labelH + cellH, Math.max(cellW, 1), SB_SIZE);
		m_horizSB.setValues(m_left, Math.max(cellW, 1), 0, Math.max(contentW, cellW));
		m_horizSB.setUnitIncrement(10);
		m_horizSB.setBlockIncrement(Math.max(1, cellW - 10));
		if (m_horizSB.isVisible() != horiz) {
			m_horizSB.setVisible(horiz);
		}
		placeComponents();
	}

	private void placeComponents() {
		if (m_componentCount <= 0) {
			return;
		}
		for (int r = 0; r < m_rows.size(); r++) {
			Row row = (Row)m_rows.elementAt(r);
			for (int c = 0; c < row.m_components.length; c++) {
				Component comp = row.m_components[c];
				if (comp == null) {
					continue;
				}
				boolean shown = r < m_numRows && c < m_numColumns;
				if (shown) {
					comp.setBounds(columnX(c) - m_left, rowY(r) - m_top,
						Math.max(0, columnWidth(c) - 1), Math.max(0, rowHeight(r) - 1));
				}
				if (comp.isVisible() != shown) {
					comp.setVisible(shown);
				}
			}
		}
	}

	/** Asks the cell value listeners for visible rows that hold no value yet. */
	private void fillVisibleRows() {
		if (m_valueListeners.isEmpty() || !m_repaint || m_filling) {
			return;
		}
		m_filling = true;
		try {
			int height = m_cellArea.getHeight();
			Vector listeners = (Vector)m_valueListeners.clone();
			for (int r = Math.max(0, rowAt(m_top)); r < m_numRows && rowY(r) - m_top < height; r++) {
				if (rowIsEmpty(r)) {
					JCValueEvent e = new JCValueEvent(this, r);
					try {
						for (int i = 0; i < listeners.size(); i++) {
							((JCCellValueListener)listeners.elementAt(i)).cellValue(e);
						}
					}
					catch (RuntimeException ex) {
						// a failing listener must not stop the table from painting
						ex.printStackTrace();
						return;
					}
				}
			}
		}
		finally {
			m_filling = false;
		}
	}

	private boolean rowIsEmpty(int r) {
		Row row = row(r, false);
		if (row == null) {
			return true;
		}
		for (int c = 0; c < row.m_cells.length; c++) {
			if (row.m_cells[c] != null) {
				return false;
			}
		}
		return true;
	}

	private Color cellBackground() {
		return isBackgroundSet() ? getBackground() : Color.white;
	}

	private Color cellForeground() {
		return isForegroundSet() ? getForeground() : Color.black;
	}

	private void paintCells(Graphics g, Dimension d) {
		g.setFont(tableFont());
		g.setColor(cellBackground());
		g.fillRect(0, 0, d.width, d.height);
		for (int r = Math.max(0, rowAt(m_top)); r < m_numRows; r++) {
			int y = rowY(r) - m_top;
			if (y >= d.height) {
				break;
			}
			int h = rowHeight(r);
			Row row = row(r, false);
			int x = -m_left;
			for (int c = 0; c < m_numColumns && x < d.width; c++) {
				int w = columnWidth(c);
				if (x + w > 0 && w > 0) {
					Object value = (row == null) ? null : get(row.m_cells, c);
					drawCell(g, r, c, x, y, w, h, value, r == m_selectedRow && c == m_selectedColumn);
				}
				x += w;
			}
		}
	}

	private void drawCell(Graphics g, int row, int column, int x, int y, int w, int h, Object value, boolean selected) {
		boolean label = row == LABEL;
		Graphics cg = g.create(x, y, w, h);
		try {
			Color bg = (Color)m_background.get(row, column);
			if (selected && m_selectedBackground != null) {
				bg = m_selectedBackground;
			}
			else if (bg == null) {
				bg = label ? SystemColor.control : cellBackground();
			}
			cg.setColor(bg);
			cg.fillRect(0, 0, w, h);
			Color fg = (Color)m_foreground.get(row, column);
			if (fg == null) {
				fg = label ? SystemColor.controlText : cellForeground();
			}
			cg.setColor(fg);
			cg.setFont(g.getFont());
			Rectangle inner = new Rectangle(MARGIN_X, MARGIN_Y, w - 2 * MARGIN_X, h - 2 * MARGIN_Y);
			drawValue(cg, value, inner, m_alignment.getInt(row, column, 0));
			drawBorder(cg, w, h, m_borderSides.getInt(row, column, 15),
				m_borderType.getInt(row, column, label ? 4 : PLAIN_BORDER));
		}
		finally {
			cg.dispose();
		}
	}

	private void drawValue(Graphics g, Object value, Rectangle r, int align) {
		if (value == null || value instanceof Component) {
			return;
		}
		if (align < 0 || align > 8) {
			align = 0;
		}
		if (value instanceof JCString) {
			((JCString)value).draw(m_cellArea, g, r, align);
			return;
		}
		int vertical = align / 3;
		int horizontal = align % 3;
		if (value instanceof Image) {
			Image img = (Image)value;
			int iw = Math.max(0, img.getWidth(m_cellArea));
			int ih = Math.max(0, img.getHeight(m_cellArea));
			int x = r.x + ((horizontal == 1) ? (r.width - iw) / 2 : (horizontal == 2) ? r.width - iw : 0);
			int y = r.y + ((vertical == 1) ? (r.height - ih) / 2 : (vertical == 2) ? r.height - ih : 0);
			g.drawImage(img, x, y, m_cellArea);
			return;
		}
		String s = value.toString();
		if (s == null || s.length() == 0) {
			return;
		}
		FontMetrics fm = g.getFontMetrics();
		Vector lines = new Vector();
		int start = 0;
		int nl;
		while ((nl = s.indexOf('\n', start)) != -1) {
			lines.addElement(s.substring(start, nl));
			start = nl + 1;
		}
		lines.addElement(s.substring(start));
		int total = lines.size() * fm.getHeight();
		int y = r.y + ((vertical == 1) ? (r.height - total) / 2 : (vertical == 2) ? r.height - total : 0);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String)lines.elementAt(i);
			int lw = fm.stringWidth(line);
			int x = r.x + ((horizontal == 1) ? Math.max(0, (r.width - lw) / 2) : (horizontal == 2) ? Math.max(0, r.width - lw) : 0);
			g.drawString(line, x, y + fm.getAscent());
			y += fm.getHeight();
		}
	}

	private static void drawBorder(Graphics g, int w, int h, int sides, int type) {
		if (type == 0 || sides == 0) {
			return;
		}
		Color topLeft = GRID_COLOR;
		Color bottomRight = GRID_COLOR;
		if (type == 4) {
			topLeft = Color.white;
			bottomRight = Color.gray;
		}
		else if (type == 3) {
			topLeft = Color.gray;
			bottomRight = Color.white;
		}
		if ((sides & 1) != 0) {
			g.setColor(topLeft);
			g.drawLine(0, 0, 0, h - 1);
		}
		if ((sides & 2) != 0) {
			g.setColor(topLeft);
			g.drawLine(0, 0, w - 1, 0);
		}
		if ((sides & 4) != 0) {
			g.setColor(bottomRight);
			g.drawLine(0, h - 1, w - 1, h - 1);
		}
		if ((sides & 8) != 0) {
			g.setColor(bottomRight);
			g.drawLine(w - 1, 0, w - 1, h - 1);
		}
	}
}
