/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCButton, written from the program's
 * callers (EventWindowFindDialog, RunDialog).
 * A push button with a text and an image; a click fires a JCActionEvent carrying the action
 * command.
 */
package jclass.bwt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class JCButton extends JCLabel {
	static final int GAP = 4;
	Image m_image;
	int m_layout;
	String m_command;
	Vector m_listeners = new Vector();
	boolean m_armed;
	boolean m_inside;

	/** layout 0 (STRING_LEFT) puts the text left of the image; any other value puts it right. */
	public JCButton(String text, Image icon, int layout) {
		super(text);
		m_image = icon;
		m_layout = layout;
		if (icon != null)
			waitForImage(icon);
		setInsets(new Insets(4, 6, 4, 6));
	}

	public void setActionCommand(String command) {
		m_command = command;
	}

	public void addActionListener(JCActionListener l) {
		m_listeners.addElement(l);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		m_armed = false;
		repaint();
	}

	protected Dimension contentSize() {
		Dimension t = measure(m_label);
		if (m_image == null)
			return t;
		Dimension i = measure(m_image);
		return new Dimension(t.width + GAP + i.width, Math.max(t.height, i.height));
	}

	protected void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(bg());
		g.fillRect(0, 0, d.width, d.height);
		boolean down = m_armed && m_inside;
		Color light = bg().brighter(), dark = bg().darker();
		g.setColor(down ? dark : light);
		g.drawLine(0, 0, d.width - 1, 0);
		g.drawLine(0, 0, 0, d.height - 1);
		g.setColor(down ? light : dark);
		g.drawLine(0, d.height - 1, d.width - 1, d.height - 1);
		g.drawLine(d.width - 1, 0, d.width - 1, d.height - 1);

		Dimension c = contentSize();
		Rectangle p = place(inner(), c);
		int shift = down ? 1 : 0;
		Dimension t = measure(m_label);
		if (m_image == null) {
			drawContent(g, m_label, p.x + shift, p.y + shift, t, 0);
			return;
		}
		Dimension i = measure(m_image);
		int tx = m_layout == 0 ? p.x : p.x + i.width + GAP;
		int ix = m_layout == 0 ? p.x + t.width + GAP : p.x;
		drawContent(g, m_label, tx + shift, p.y + (c.height - t.height) / 2 + shift, t, 0);
		g.drawImage(m_image, ix + shift, p.y + (c.height - i.height) / 2 + shift, this);
	}

	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled()) {
			switch (e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
					m_armed = true;
					m_inside = true;
					repaint();
				}
				break;
			case MouseEvent.MOUSE_RELEASED:
				boolean fire = m_armed && contains(e.getX(), e.getY());
				m_armed = false;
				repaint();
				if (fire)
					fireAction(e.getModifiers());
				break;
			case MouseEvent.MOUSE_ENTERED:
			case MouseEvent.MOUSE_EXITED:
				m_inside = e.getID() == MouseEvent.MOUSE_ENTERED;
				if (m_armed)
					repaint();
				break;
			}
		}
		super.processMouseEvent(e);
	}

	void fireAction(int modifiers) {
		String command = m_command != null ? m_command : getText();
		JCActionEvent ev = new JCActionEvent(this, ActionEvent.ACTION_PERFORMED, command, modifiers);
		Vector v = (Vector)m_listeners.clone();
		for (int i = 0; i < v.size(); i++)
			((JCActionListener)v.elementAt(i)).actionPerformed(ev);
	}
}
