/*
 * Stand-in replacement for the Visual Cafe class symantec.itools.awt.HorizontalSlider, written
 * from the program's callers (ControlPanel and its VTSpeedSlider subclass). A horizontal slider
 * over the values 1..10 (step 1) with a tick per value. Dragging or clicking the thumb, or the
 * arrow keys, change the value; each user change sends one ActionEvent whose source is the slider
 * (for the mouse, when the button is released). setValue sends none.
 */
package symantec.itools.awt;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

public class HorizontalSlider extends Canvas {
	/**
	 * The range is fixed at 1 to 10 in this stub, unlike the Symantec slider, whose minimum and
	 * maximum are properties that can be set.
	 */
	static final int MIN = 1;
	static final int MAX = 10;
	static final int MARGIN = 8;
	int m_value = MIN;
	boolean m_showBorder = true;
	ActionListener m_listeners;
	boolean m_dragging;
	int m_pressValue;
	Image m_buffer;

	public HorizontalSlider() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}

	public void setShowBorder(boolean show) throws PropertyVetoException {
		m_showBorder = show;
		repaint();
	}

	/** Values outside 1..10 are clamped. */
	public void setValue(int value) throws PropertyVetoException {
		m_value = Math.max(MIN, Math.min(MAX, value));
		repaint();
	}

	public int getValue() {
		return m_value;
	}

	public void addActionListener(ActionListener l) {
		m_listeners = AWTEventMulticaster.add(m_listeners, l);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_dragging = false;
		repaint();
	}

	public Dimension getPreferredSize() {
		return new Dimension(100, 32);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	int xFor(int value) {
		int right = getSize().width - MARGIN - 1;
		return MARGIN + (value - MIN) * (right - MARGIN) / (MAX - MIN);
	}

	int valueAt(int x) {
		int span = Math.max(1, getSize().width - 2 * MARGIN - 1);
		int v = MIN + ((x - MARGIN) * (MAX - MIN) + span / 2) / span;
		return Math.max(MIN, Math.min(MAX, v));
	}

	public void update(Graphics g) {
		Dimension d = getSize();
		if (d.width <= 0 || d.height <= 0)
			return;
		if (m_buffer == null || m_buffer.getWidth(null) != d.width || m_buffer.getHeight(null) != d.height)
			m_buffer = createImage(d.width, d.height);
		if (m_buffer == null) {
			paint(g);
			return;
		}
		Graphics bg = m_buffer.getGraphics();
		paint(bg);
		bg.dispose();
		g.drawImage(m_buffer, 0, 0, null);
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Color bg = getBackground() != null ? getBackground() : SystemColor.control;
		g.setColor(bg);
		g.fillRect(0, 0, d.width, d.height);
		if (m_showBorder)
			g.draw3DRect(0, 0, d.width - 1, d.height - 1, false);
		int cy = (d.height - 6) / 2;
		g.setColor(bg.darker());
		g.drawLine(MARGIN, cy, d.width - MARGIN - 1, cy);
		g.setColor(bg.brighter());
		g.drawLine(MARGIN, cy + 1, d.width - MARGIN - 1, cy + 1);
		g.setColor(isEnabled() ? Color.black : Color.gray);
		for (int v = MIN; v <= MAX; v++)
			g.drawLine(xFor(v), cy + 10, xFor(v), cy + 13);
		int x = xFor(m_value);
		g.setColor(isEnabled() ? bg : bg.brighter());
		g.fillRect(x - 4, cy - 8, 9, 16);
		g.setColor(bg);
		g.draw3DRect(x - 4, cy - 8, 8, 15, true);
		g.setColor(isEnabled() ? bg.darker() : bg);
		g.drawLine(x, cy - 5, x, cy + 4);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled()) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				requestFocus();
				m_dragging = true;
				m_pressValue = m_value;
				moveTo(e.getX());
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED && m_dragging) {
				m_dragging = false;
				if (m_value != m_pressValue)
					fire();
			}
		}
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		if (m_dragging && e.getID() == MouseEvent.MOUSE_DRAGGED)
			moveTo(e.getX());
		super.processMouseMotionEvent(e);
	}

	protected void processKeyEvent(KeyEvent e) {
		if (isEnabled() && !m_dragging && e.getID() == KeyEvent.KEY_PRESSED) {
			int v = m_value;
			if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_DOWN)
				v = Math.max(MIN, v - 1);
			else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_UP)
				v = Math.min(MAX, v + 1);
			if (v != m_value) {
				m_value = v;
				repaint();
				fire();
			}
		}
		super.processKeyEvent(e);
	}

	void moveTo(int x) {
		int v = valueAt(x);
		if (v != m_value) {
			m_value = v;
			repaint();
		}
	}

	void fire() {
		if (m_listeners != null)
			m_listeners.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, Integer.toString(m_value)));
	}
}
