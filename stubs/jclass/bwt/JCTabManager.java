/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCTabManager, written from the
 * program's callers (AttributeWindow, ObjectBrowser, RuleSetupDialog, OptionsDialog).
 * Each component added is a page; page i belongs to tab label i ('\n' makes a two-line label).
 * Tabs are drawn on top; only the current page is visible. The first page added is current at
 * once. A switch fires tabManagerChangeBegin, shows the new page, then fires tabManagerChangeEnd.
 */
package jclass.bwt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class JCTabManager extends JCContainer {
	static final int PAD = 8;
	String[] m_labels = new String[0];
	int m_current = -1;
	Vector m_listeners = new Vector();

	public JCTabManager() {
		setLayout(null);
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	/** Accepted and ignored. */
	public void setVersion(String version) {
	}

	/** Only side 1 (TOP) is supported: tabs are always drawn on top. */
	public void setTabSide(int side) {
	}

	public void setTabLabels(String[] labels) {
		m_labels = labels != null ? (String[])labels.clone() : new String[0];
		invalidate();
		repaint();
	}

	public void addTabManagerListener(JCTabManagerListener l) {
		m_listeners.addElement(l);
	}

	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		if (m_current < 0)
			m_current = 0;
		else if (index >= 0 && index <= m_current)
			m_current++;
		comp.setVisible(comp == getCurrentPage());
		repaint();
	}

	public int getCurrentTab() {
		return m_current;
	}

	public Component getCurrentPage() {
		return m_current >= 0 && m_current < getComponentCount() ? getComponent(m_current) : null;
	}

	/** Selects tab index and shows its page, with the Begin/End events (also for the current tab). */
	public void setCurrentTab(int index, boolean showPage) {
		if (index < 0 || index >= getComponentCount())
			return;
		Component current = getCurrentPage(), next = getComponent(index);
		JCTabManagerEvent e = new JCTabManagerEvent(this, current, next, current != next);
		Vector v = (Vector)m_listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JCTabManagerListener)v.elementAt(i)).tabManagerChangeBegin(e);
		m_current = index;
		for (int i = 0; i < getComponentCount(); i++) {
			Component page = getComponent(i);
			if (page != next && page.isVisible())
				page.setVisible(false);
		}
		next.setVisible(true);
		validate();
		repaint();
		for (int i = 0; i < v.size(); i++)
			((JCTabManagerListener)v.elementAt(i)).tabManagerChangeEnd(e);
	}

	Font font() {
		Font f = getFont();
		return f != null ? f : new Font("Dialog", Font.PLAIN, 12);
	}

	int tabHeight(FontMetrics fm) {
		int lines = 1;
		for (int i = 0; i < m_labels.length; i++)
			lines = Math.max(lines, JCLabel.lines(m_labels[i]).length);
		return lines * fm.getHeight() + 8;
	}

	/** The rectangles of the unselected tabs. */
	Rectangle[] tabs() {
		FontMetrics fm = getFontMetrics(font());
		int h = tabHeight(fm), x = m_insets.left + 2;
		Rectangle[] r = new Rectangle[m_labels.length];
		for (int i = 0; i < r.length; i++) {
			String[] lines = JCLabel.lines(m_labels[i]);
			int w = 0;
			for (int j = 0; j < lines.length; j++)
				w = Math.max(w, fm.stringWidth(lines[j]));
			r[i] = new Rectangle(x, m_insets.top + 2, w + 2 * PAD, h - 2);
			x += r[i].width;
		}
		return r;
	}

	Rectangle pageArea() {
		int h = tabHeight(getFontMetrics(font()));
		Insets in = m_insets;
		Dimension d = getSize();
		return new Rectangle(in.left + 2, in.top + h + 2, d.width - in.left - in.right - 4,
			d.height - in.top - in.bottom - h - 4);
	}

	public void doLayout() {
		Rectangle a = pageArea();
		for (int i = 0; i < getComponentCount(); i++)
			getComponent(i).setBounds(a);
	}

	public Dimension getPreferredSize() {
		return size(true);
	}

	public Dimension getMinimumSize() {
		return size(false);
	}

	Dimension size(boolean preferred) {
		int w = 0, h = 0;
		for (int i = 0; i < getComponentCount(); i++) {
			Component c = getComponent(i);
			Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
			w = Math.max(w, d.width);
			h = Math.max(h, d.height);
		}
		Rectangle[] t = tabs();
		if (t.length > 0)
			w = Math.max(w, t[t.length - 1].x + t[t.length - 1].width);
		Insets in = m_insets;
		return new Dimension(w + 4 + in.left + in.right, h + 4 + tabHeight(getFontMetrics(font())) + in.top + in.bottom);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Color bg = getBackground() != null ? getBackground() : SystemColor.control;
		g.setColor(bg);
		g.fillRect(0, 0, d.width, d.height);
		Rectangle a = pageArea();
		frame(g, bg, a.x - 2, a.y - 2, a.width + 4, a.height + 4);
		Rectangle[] t = tabs();
		g.setFont(font());
		for (int i = 0; i < t.length; i++)
			if (i != m_current)
				tab(g, bg, t[i], m_labels[i], a.y - 2);
		if (m_current >= 0 && m_current < t.length) {
			Rectangle r = t[m_current];
			r = new Rectangle(r.x - 2, r.y - 2, r.width + 4, r.height + 2);
			tab(g, bg, r, m_labels[m_current], a.y);
			g.setColor(bg);
			g.fillRect(r.x + 1, a.y - 2, r.width - 2, 2);
		}
	}

	void frame(Graphics g, Color bg, int x, int y, int w, int h) {
		g.setColor(bg.brighter());
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(bg.darker());
		g.drawLine(x + 1, y + h - 2, x + w - 2, y + h - 2);
		g.drawLine(x + w - 2, y + 1, x + w - 2, y + h - 2);
		g.setColor(bg.darker().darker());
		g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	/** One tab whose outline runs from r's top down to bottom. */
	void tab(Graphics g, Color bg, Rectangle r, String label, int bottom) {
		g.setColor(bg);
		g.fillRect(r.x, r.y, r.width, bottom - r.y);
		g.setColor(bg.brighter());
		g.drawLine(r.x, bottom - 1, r.x, r.y + 2);
		g.drawLine(r.x + 1, r.y + 1, r.x + 1, r.y + 1);
		g.drawLine(r.x + 2, r.y, r.x + r.width - 3, r.y);
		g.setColor(bg.darker().darker());
		g.drawLine(r.x + r.width - 2, r.y + 1, r.x + r.width - 2, r.y + 1);
		g.drawLine(r.x + r.width - 1, r.y + 2, r.x + r.width - 1, bottom - 1);
		g.setColor(getForeground() != null ? getForeground() : Color.black);
		FontMetrics fm = g.getFontMetrics();
		String[] lines = JCLabel.lines(label);
		int y = r.y + (r.height - lines.length * fm.getHeight()) / 2 + fm.getAscent();
		for (int i = 0; i < lines.length; i++)
			g.drawString(lines[i], r.x + (r.width - fm.stringWidth(lines[i])) / 2, y + i * fm.getHeight());
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED) {
			Rectangle[] t = tabs();
			for (int i = 0; i < t.length; i++)
				if (i != m_current && t[i].contains(e.getX(), e.getY())) {
					setCurrentTab(i, true);
					break;
				}
		}
		super.processMouseEvent(e);
	}
}
