/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCOutliner, written from the program's
 * callers (StatDialog, functionBrowser). A scrolling tree of JCOutlinerNodes drawn in a
 * JCOutlinerComponent. A press selects a node (JCItemEvent: the old node deselected, 2, then the
 * new one selected, 1); a double click or Enter fires a JCActionEvent (and opens or closes a
 * folder); the +/- box of a folder (shortcut styles) opens or closes it. Keys: Up, Down, Left
 * (close or go to the parent), Right (open), Enter.
 */
package jclass.bwt;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class JCOutliner extends JCComponent {
	static final int MARGIN = 4;
	static final int BOX = 12;	// column left of a folder icon holding its +/- box
	static final int SB = 16;
	JCOutlinerComponent m_outliner;
	Scrollbar m_vsb = new Scrollbar(Scrollbar.VERTICAL);
	Scrollbar m_hsb = new Scrollbar(Scrollbar.HORIZONTAL);
	JCOutlinerNode m_root;
	JCOutlinerNode m_selected;
	JCOutlinerNode m_scrollTo;	// to be scrolled into view once laid out
	boolean m_rootVisible = true;
	JCOutlinerNodeStyle m_defaultStyle = new JCOutlinerNodeStyle();
	Vector m_itemListeners = new Vector();
	Vector m_actionListeners = new Vector();
	Vector m_rows;	// the visible nodes from top to bottom; null = to be rebuilt
	int m_iconHeight;
	int m_indent = 18;

	public JCOutliner() {
		setLayout(new BorderLayout());
		m_outliner = new JCOutlinerComponent(this);
		m_vsb.setVisible(false);
		m_hsb.setVisible(false);
		add(m_outliner, BorderLayout.CENTER);
		add(m_vsb, BorderLayout.EAST);
		add(m_hsb, BorderLayout.SOUTH);
		AdjustmentListener l = new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				m_outliner.repaint();
			}
		};
		m_vsb.addAdjustmentListener(l);
		m_hsb.addAdjustmentListener(l);
	}

	public JCOutlinerComponent getOutliner() {
		return m_outliner;
	}

	public void addItemListener(JCItemListener l) {
		m_itemListeners.addElement(l);
	}

	public void addActionListener(JCActionListener l) {
		m_actionListeners.addElement(l);
	}

	/** Sets the shortcut flag (+/- boxes on folders) of the default style. */
	public void setDefaultShortcut(boolean on) {
		m_defaultStyle.m_shortcut = on;
		treeChanged(true);
	}

	public JCOutlinerNodeStyle getDefaultNodeStyle() {
		return m_defaultStyle;
	}

	public void setRootNode(JCOutlinerNode root) {
		if (m_root != null)
			m_root.m_outliner = null;
		m_root = root;
		if (root != null)
			root.m_outliner = this;
		m_selected = null;
		m_scrollTo = null;
		m_vsb.setValue(0);
		m_hsb.setValue(0);
		treeChanged(true);
	}

	public void setRootVisible(boolean visible) {
		m_rootVisible = visible;
		treeChanged(true);
	}

	/** Opens the folders above node, selects it and scrolls it into view; null does nothing. */
	public void setFocusNode(JCOutlinerNode node, Event evt) {
		if (node == null)
			return;
		for (JCOutlinerNode n = node; n.m_parent != null; n = n.m_parent)
			if (!n.m_parent.shows(n))
				n.m_parent.m_state = 5;
		treeChanged(true);
		select(node);
	}

	public JCOutlinerNode getSelectedNode() {
		return m_selected;
	}

	/** The node in the row at the event's y (getOutliner() coordinates), or null. */
	public JCOutlinerNode eventToNode(Event evt) {
		return nodeAt(evt.y);
	}

	/**
	 * Fills r with the node's label rectangle in getOutliner() coordinates, without the node's
	 * indentation: callers add getNodeIndent() for each level of depth. Returns r, or null when
	 * the node is not shown.
	 */
	public Rectangle getBounds(JCOutlinerNode node, Rectangle r) {
		int row = rows().indexOf(node);
		if (row < 0)
			return null;
		r.setBounds(margin() + iconWidth(node) - m_hsb.getValue(), row * rowHeight() - m_vsb.getValue(),
			labelWidth(node), rowHeight());
		return r;
	}

	public int getNodeIndent() {
		return m_indent;
	}

	protected Dimension contentSize() {
		return new Dimension(100, 60);
	}

	protected void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(bg());
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(bg().darker());
		g.drawLine(0, 0, d.width - 1, 0);
		g.drawLine(0, 0, 0, d.height - 1);
		g.setColor(bg().brighter());
		g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
		g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);
	}

	// ---- the visible rows and their geometry ----

	void treeChanged(boolean structure) {
		if (structure) {
			m_rows = null;
			invalidate();
			if (isShowing())
				validate();
		}
		m_outliner.repaint();
	}

	Vector rows() {
		if (m_rows == null) {
			m_rows = new Vector();
			m_iconHeight = 0;
			if (m_root != null) {
				if (m_rootVisible)
					addRow(m_root);
				else
					addChildren(m_root);
			}
		}
		return m_rows;
	}

	void addRow(JCOutlinerNode n) {
		m_rows.addElement(n);
		Image icon = icon(n);
		if (icon != null)
			m_iconHeight = Math.max(m_iconHeight, icon.getHeight(m_outliner));
		addChildren(n);
	}

	void addChildren(JCOutlinerNode n) {
		if (!(n instanceof JCOutlinerFolderNode))
			return;
		JCOutlinerFolderNode f = (JCOutlinerFolderNode)n;
		for (int i = 0; i < f.m_children.size(); i++) {
			JCOutlinerNode c = (JCOutlinerNode)f.m_children.elementAt(i);
			if (f.shows(c))
				addRow(c);
		}
	}

	FontMetrics metrics() {
		return m_outliner.getFontMetrics(font(m_outliner));
	}

	static java.awt.Font font(java.awt.Component c) {
		java.awt.Font f = c.getFont();
		return f != null ? f : new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12);
	}

	int rowHeight() {
		rows();
		return Math.max(metrics().getHeight() + 4, m_iconHeight + 2);
	}

	JCOutlinerNodeStyle style(JCOutlinerNode n) {
		return n.m_style != null ? n.m_style : m_defaultStyle;
	}

	Image icon(JCOutlinerNode n) {
		JCOutlinerNodeStyle s = style(n);
		if (n instanceof JCOutlinerFolderNode)
			return ((JCOutlinerFolderNode)n).m_state == 1 ? s.m_folderClosedIcon : s.m_folderOpenIcon;
		if (n == m_selected && s.m_itemSelectedIcon != null)
			return s.m_itemSelectedIcon;
		return s.m_itemIcon;
	}

	int iconWidth(JCOutlinerNode n) {
		Image icon = icon(n);
		return icon == null ? 0 : Math.max(0, icon.getWidth(m_outliner));
	}

	int labelWidth(JCOutlinerNode n) {
		return metrics().stringWidth(n.getLabelString()) + 6;
	}

	int margin() {
		return MARGIN + (m_defaultStyle.m_shortcut ? BOX : 0);
	}

	/** Left edge of the node's icon in tree coordinates. */
	int x0(JCOutlinerNode n) {
		return margin() + (n.getLevel() - (m_rootVisible ? 0 : 1)) * m_indent;
	}

	JCOutlinerNode nodeAt(int y) {
		int rh = rowHeight();
		int row = (y + m_vsb.getValue()) / rh;
		if (y + m_vsb.getValue() < 0 || row >= rows().size())
			return null;
		return (JCOutlinerNode)rows().elementAt(row);
	}

	// ---- layout and scrolling ----

	public void doLayout() {
		Dimension d = getSize();
		Insets in = getInsets();
		int w = d.width - in.left - in.right, h = d.height - in.top - in.bottom;
		int rh = rowHeight(), th = rows().size() * rh, tw = treeWidth();
		boolean v = th > h;
		boolean hz = tw > (v ? w - SB : w);
		if (hz && !v && th > h - SB)
			v = true;
		if (m_vsb.isVisible() != v)
			m_vsb.setVisible(v);
		if (m_hsb.isVisible() != hz)
			m_hsb.setVisible(hz);
		super.doLayout();
		Dimension view = m_outliner.getSize();
		m_vsb.setValues(v ? Math.min(m_vsb.getValue(), Math.max(0, th - view.height)) : 0,
			Math.max(1, view.height), 0, Math.max(th, 1));
		m_vsb.setUnitIncrement(rh);
		m_vsb.setBlockIncrement(Math.max(rh, view.height - rh));
		m_hsb.setValues(hz ? Math.min(m_hsb.getValue(), Math.max(0, tw - view.width)) : 0,
			Math.max(1, view.width), 0, Math.max(tw, 1));
		m_hsb.setUnitIncrement(m_indent);
		m_hsb.setBlockIncrement(Math.max(m_indent, view.width - m_indent));
		if (m_scrollTo != null && view.height > 0) {
			JCOutlinerNode n = m_scrollTo;
			m_scrollTo = null;
			scrollTo(n);
		}
	}

	int treeWidth() {
		int w = 0;
		Vector rows = rows();
		for (int i = 0; i < rows.size(); i++) {
			JCOutlinerNode n = (JCOutlinerNode)rows.elementAt(i);
			w = Math.max(w, x0(n) + iconWidth(n) + labelWidth(n));
		}
		return w + MARGIN;
	}

	void scrollTo(JCOutlinerNode n) {
		int row = rows().indexOf(n), view = m_outliner.getSize().height;
		if (row < 0)
			return;
		if (view <= 0) {
			m_scrollTo = n;
			return;
		}
		int rh = rowHeight(), y = row * rh, v = m_vsb.getValue();
		if (y < v)
			m_vsb.setValue(y);
		else if (y + rh > v + view)
			m_vsb.setValue(y + rh - view);
		m_outliner.repaint();
	}

	// ---- painting ----

	void paintRows(Graphics g, Dimension d) {
		Color bg = m_outliner.getBackground(), fg = m_outliner.getForeground();
		g.setColor(bg != null ? bg : Color.white);
		g.fillRect(0, 0, d.width, d.height);
		g.setFont(font(m_outliner));
		FontMetrics fm = g.getFontMetrics();
		Vector rows = rows();
		int rh = rowHeight(), sx = m_hsb.getValue(), sy = m_vsb.getValue();
		for (int row = Math.max(0, sy / rh); row < rows.size() && row * rh - sy < d.height; row++) {
			JCOutlinerNode n = (JCOutlinerNode)rows.elementAt(row);
			JCOutlinerNodeStyle s = style(n);
			int x = x0(n) - sx, y = row * rh - sy;
			g.setColor(fg != null ? fg : Color.black);
			if (n instanceof JCOutlinerFolderNode && s.m_shortcut) {
				int bx = x - BOX + 1, by = y + (rh - 9) / 2;
				g.drawRect(bx, by, 8, 8);
				g.drawLine(bx + 2, by + 4, bx + 6, by + 4);
				if (((JCOutlinerFolderNode)n).m_state == 1)
					g.drawLine(bx + 4, by + 2, bx + 4, by + 6);
			}
			Image icon = icon(n);
			int iw = iconWidth(n);
			if (icon != null)
				g.drawImage(icon, x, y + (rh - icon.getHeight(m_outliner)) / 2, m_outliner);
			int lx = x + iw, lw = labelWidth(n);
			if (n == m_selected) {
				g.setColor(s.m_backgroundSelected != null ? s.m_backgroundSelected : SystemColor.textHighlight);
				g.fillRect(lx, y, lw, rh);
				g.setColor(s.m_foregroundSelected != null ? s.m_foregroundSelected : SystemColor.textHighlightText);
			} else {
				g.setColor(fg != null ? fg : Color.black);
			}
			g.drawString(n.getLabelString(), lx + 3, y + (rh - fm.getHeight()) / 2 + fm.getAscent());
		}
	}

	// ---- input and events ----

	void pressed(MouseEvent e) {
		m_outliner.requestFocus();
		JCOutlinerNode n = nodeAt(e.getY());
		if (n == null)
			return;
		if (n instanceof JCOutlinerFolderNode && style(n).m_shortcut) {
			int x = x0(n) - m_hsb.getValue();
			if (e.getX() >= x - BOX && e.getX() < x) {
				toggle((JCOutlinerFolderNode)n);
				return;
			}
		}
		select(n);
		if (e.getClickCount() == 2) {
			if (n instanceof JCOutlinerFolderNode)
				toggle((JCOutlinerFolderNode)n);
			fireAction();
		}
	}

	void keyPressed(KeyEvent e) {
		Vector rows = rows();
		int row = rows.indexOf(m_selected);
		JCOutlinerFolderNode f = m_selected instanceof JCOutlinerFolderNode ? (JCOutlinerFolderNode)m_selected : null;
		switch (e.getKeyCode()) {
		case KeyEvent.VK_UP:
			if (row > 0)
				select((JCOutlinerNode)rows.elementAt(row - 1));
			break;
		case KeyEvent.VK_DOWN:
			if (row + 1 < rows.size())
				select((JCOutlinerNode)rows.elementAt(row + 1));
			break;
		case KeyEvent.VK_LEFT:
			if (f != null && f.m_state != 1)
				toggle(f);
			else if (m_selected != null && rows.contains(m_selected.m_parent))
				select(m_selected.m_parent);
			break;
		case KeyEvent.VK_RIGHT:
			if (f != null && f.m_state == 1)
				toggle(f);
			break;
		case KeyEvent.VK_ENTER:
			if (m_selected != null)
				fireAction();
			break;
		}
	}

	void toggle(JCOutlinerFolderNode f) {
		f.setState(f.m_state == 1 ? 5 : 1);
	}

	void select(JCOutlinerNode n) {
		if (n != m_selected) {
			JCOutlinerNode old = m_selected;
			m_selected = n;
			m_outliner.repaint();
			if (old != null)
				fireItem(old, 2);
			fireItem(n, 1);
		}
		scrollTo(n);
	}

	void fireItem(JCOutlinerNode n, int stateChange) {
		JCItemEvent ev = new JCItemEvent(this, n, stateChange);
		Vector v = (Vector)m_itemListeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JCItemListener)v.elementAt(i)).itemStateChanged(ev);
	}

	void fireAction() {
		JCActionEvent ev = new JCActionEvent(this, ActionEvent.ACTION_PERFORMED, m_selected.getLabelString(), 0);
		Vector v = (Vector)m_actionListeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JCActionListener)v.elementAt(i)).actionPerformed(ev);
	}
}
