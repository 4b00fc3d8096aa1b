/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCOutlinerComponent, written from the
 * program's callers (StatDialog, functionBrowser). The drawing area inside a JCOutliner: it paints
 * the visible rows and passes mouse and key presses to the outliner; its own mouse listeners see
 * coordinates in this component.
 */
package jclass.bwt;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class JCOutlinerComponent extends Canvas {
	JCOutliner m_owner;
	Image m_buffer;

	JCOutlinerComponent(JCOutliner owner) {
		m_owner = owner;
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	public Dimension getPreferredSize() {
		return new Dimension(50, 50);
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0)
			return;
		if (m_buffer == null || m_buffer.getWidth(null) != d.width || m_buffer.getHeight(null) != d.height)
			m_buffer = createImage(d.width, d.height);
		if (m_buffer == null) {
			m_owner.paintRows(g, d);
			return;
		}
		Graphics bg = m_buffer.getGraphics();
		m_owner.paintRows(bg, d);
		bg.dispose();
		g.drawImage(m_buffer, 0, 0, null);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			m_owner.pressed(e);
		super.processMouseEvent(e);
	}

	protected void processKeyEvent(KeyEvent e) {
		if (e.getID() == KeyEvent.KEY_PRESSED)
			m_owner.keyPressed(e);
		super.processKeyEvent(e);
	}
}
