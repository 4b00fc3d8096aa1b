/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCCheckbox, written from the program's
 * callers (RunDialog). A check box (indicator 1) or radio button (indicator 2) with a label that
 * may be a String or a JCString; a click toggles it, or turns it on inside a group.
 */
package jclass.bwt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

public class JCCheckbox extends JCLabel {
	static final int BOX = 13;
	static final int GAP = 5;
	int m_state;
	int m_indicator = 1;
	JCCheckboxGroup m_group;
	boolean m_armed;

	public JCCheckbox(Object label) {
		this(label, 0, null);
	}

	public JCCheckbox(Object label, int state, JCCheckboxGroup group) {
		super(label);
		m_alignment = 3;
		m_group = group;
		if (group != null)
			group.add(this);
		setState(state);
	}

	/** 1 = check mark, 2 = circle (radio button). */
	public void setIndicator(int indicator) {
		m_indicator = indicator;
		repaint();
	}

	/** 1 = on, 0 = off. */
	public void setState(int state) {
		m_state = state;
		if (state != 0 && m_group != null)
			m_group.selected(this);
		repaint();
	}

	public int getState() {
		return m_state;
	}

	protected Dimension contentSize() {
		Dimension t = measure(m_label);
		return new Dimension(BOX + GAP + t.width, Math.max(BOX, t.height));
	}

	protected void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(bg());
		g.fillRect(0, 0, d.width, d.height);
		Dimension c = contentSize();
		Rectangle p = place(inner(), c);
		int bx = p.x, by = p.y + (c.height - BOX) / 2;
		Color mark = isEnabled() ? fg() : Color.gray;
		g.setColor(m_armed ? bg() : Color.white);
		if (m_indicator == 2) {
			g.fillOval(bx, by, BOX - 1, BOX - 1);
			g.setColor(bg().darker());
			g.drawOval(bx, by, BOX - 1, BOX - 1);
			if (m_state != 0) {
				g.setColor(mark);
				g.fillOval(bx + 3, by + 3, BOX - 6, BOX - 6);
			}
		} else {
			g.fillRect(bx, by, BOX - 1, BOX - 1);
			g.setColor(bg().darker());
			g.drawRect(bx, by, BOX - 1, BOX - 1);
			if (m_state != 0) {
				g.setColor(mark);
				for (int i = 0; i < 2; i++) {
					g.drawLine(bx + 3, by + 5 + i, bx + 5, by + 7 + i);
					g.drawLine(bx + 5, by + 7 + i, bx + 9, by + 3 + i);
				}
			}
		}
		Dimension t = measure(m_label);
		drawContent(g, m_label, bx + BOX + GAP, p.y + (c.height - t.height) / 2, t, 0);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled()) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED && (e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				m_armed = true;
				repaint();
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED && m_armed) {
				m_armed = false;
				if (contains(e.getX(), e.getY()))
					setState(m_group != null || m_state == 0 ? 1 : 0);
				repaint();
			}
		}
		super.processMouseEvent(e);
	}
}
