/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCComponent, written from the program's
 * callers (AlarmDialog, ProfileGraph, ControlPanel, AttributeWindow).
 * A heavyweight panel, so it also shows above the heavyweight parts of the windows and tables it
 * is placed in. Subclasses paint in paintComponent.
 */
package jclass.bwt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Panel;

public abstract class JCComponent extends Panel {
	Insets m_insets = new Insets(2, 2, 2, 2);
	Object m_userData;
	int m_prefWidth = -1;
	int m_prefHeight = -1;
	boolean m_doubleBuffer;
	Image m_buffer;

	protected JCComponent() {
		setLayout(null);
	}

	public void setInsets(Insets insets) {
		m_insets = (Insets)insets.clone();
		invalidate();
		repaint();
	}

	public Insets getInsets() {
		return (Insets)m_insets.clone();
	}

	public void setUserData(Object data) {
		m_userData = data;
	}

	public Object getUserData() {
		return m_userData;
	}

	/**
	 * A width or height above 0 is a lower bound for the preferred size; 0 or less keeps the size
	 * computed from the content.
	 */
	public void setPreferredSize(int width, int height) {
		m_prefWidth = width;
		m_prefHeight = height;
		invalidate();
	}

	public void setDoubleBuffer(boolean on) {
		m_doubleBuffer = on;
		if (!on)
			m_buffer = null;
	}

	/** The size of the content, without the insets. */
	protected Dimension contentSize() {
		return new Dimension(0, 0);
	}

	public Dimension getPreferredSize() {
		Dimension d = contentSize();
		Insets in = m_insets;
		d.width += in.left + in.right;
		d.height += in.top + in.bottom;
		if (m_prefWidth > 0)
			d.width = Math.max(d.width, m_prefWidth);
		if (m_prefHeight > 0)
			d.height = Math.max(d.height, m_prefHeight);
		return d;
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	/** The font to paint and measure with, even before the component has a parent. */
	Font font() {
		Font f = getFont();
		return f != null ? f : new Font("Dialog", Font.PLAIN, 12);
	}

	/** Background and foreground, with defaults while none is set or inherited. */
	Color bg() {
		Color c = getBackground();
		return c != null ? c : java.awt.SystemColor.control;
	}

	Color fg() {
		Color c = getForeground();
		return c != null ? c : Color.black;
	}

	protected void paintComponent(Graphics g) {
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		int w = getSize().width, h = getSize().height;
		if (m_doubleBuffer && w > 0 && h > 0) {
			if (m_buffer == null || m_buffer.getWidth(null) != w || m_buffer.getHeight(null) != h)
				m_buffer = createImage(w, h);
			if (m_buffer != null) {
				Graphics bg = m_buffer.getGraphics();
				bg.setFont(font());
				bg.setColor(fg());
				paintComponent(bg);
				bg.dispose();
				g.drawImage(m_buffer, 0, 0, null);
				super.paint(g);
				return;
			}
		}
		g.setFont(font());
		paintComponent(g);
		super.paint(g);
	}
}
