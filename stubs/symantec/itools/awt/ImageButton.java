/*
 * Stand-in replacement for the Visual Cafe class symantec.itools.awt.ImageButton, written from the
 * program's callers (Util.initImageButton). A raised button face showing an image; it looks
 * pressed while the mouse button is held on it.
 */
package symantec.itools.awt;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.net.URL;

public class ImageButton extends Canvas {
	Image m_image;
	boolean m_pressed;

	public ImageButton() {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public void setImageURL(URL url) throws PropertyVetoException {
		Image image = Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0, 5000);
		} catch (InterruptedException e) {
		}
		m_image = tracker.isErrorAny() ? null : image;
		invalidate();
		repaint();
	}

	public Dimension getPreferredSize() {
		if (m_image == null)
			return new Dimension(20, 20);
		return new Dimension(Math.max(0, m_image.getWidth(this)) + 8, Math.max(0, m_image.getHeight(this)) + 8);
	}

	public Dimension getMinimumSize() {
		return getPreferredSize();
	}

	public void paint(Graphics g) {
		Dimension d = getSize();
		Color bg = getBackground() != null ? getBackground() : SystemColor.control;
		g.setColor(bg);
		g.fillRect(0, 0, d.width, d.height);
		g.setColor(bg);
		g.draw3DRect(0, 0, d.width - 1, d.height - 1, !m_pressed);
		g.draw3DRect(1, 1, d.width - 3, d.height - 3, !m_pressed);
		if (m_image != null) {
			int off = m_pressed ? 1 : 0;
			g.drawImage(m_image, (d.width - m_image.getWidth(this)) / 2 + off,
				(d.height - m_image.getHeight(this)) / 2 + off, this);
		}
	}

	/**
	 * Pressing and releasing only change how the face is drawn. This stub sends no ActionEvent,
	 * unlike the Symantec ImageButton, which notifies its action listeners when clicked.
	 */
	protected void processMouseEvent(MouseEvent e) {
		if (isEnabled() && (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED)) {
			m_pressed = e.getID() == MouseEvent.MOUSE_PRESSED;
			repaint();
		}
		super.processMouseEvent(e);
	}
}
