/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCLabel, written from the program's
 * callers (ProfileGraph, AlarmDialog, ThreadState, ControlPanel, StatDialog, Util, ...).
 * Shows a String (lines split at '\n'), a jclass.util.JCString or an Image. Alignment numbers:
 * 0 TOPLEFT, 1 TOPCENTER, 2 TOPRIGHT, 3 MIDDLELEFT, 4 MIDDLECENTER, 5 MIDDLERIGHT, 6-8 BOTTOM*.
 * Mouse events are also handed to the JDK 1.0 handlers mouseDown/mouseUp/mouseMove/mouseDrag,
 * which subclasses override (ThreadState.JCClickableLabel).
 */
package jclass.bwt;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import jclass.util.JCString;

public class JCLabel extends JCComponent {
	Object m_label;
	int m_alignment = 4;

	public JCLabel() {
		this(null);
	}

	public JCLabel(Object label) {
		enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		setLabel(label);
	}

	/** A String, a JCString or an Image; anything else is shown as its toString(). */
	public void setLabel(Object label) {
		Dimension old = getPreferredSize();
		m_label = label;
		if (label instanceof Image)
			waitForImage((Image)label);
		if (!old.equals(getPreferredSize()))
			invalidate();
		repaint();
	}

	public void setText(String text) {
		setLabel(text);
	}

	/** The text last set; "" for no label or an image. */
	public String getText() {
		return textOf(m_label);
	}

	public void setAlignment(int alignment) {
		m_alignment = alignment;
		repaint();
	}

	static String textOf(Object o) {
		if (o == null || o instanceof Image)
			return "";
		if (o instanceof JCString)
			return ((JCString)o).getString();
		return o.toString();
	}

	void waitForImage(Image image) {
		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0, 2000);
		} catch (InterruptedException e) {
		}
	}

	protected Dimension contentSize() {
		return measure(m_label);
	}

	/** The size of one piece of content (String, JCString, Image or null). */
	Dimension measure(Object o) {
		FontMetrics fm = getFontMetrics(font());
		if (o instanceof Image) {
			Image im = (Image)o;
			return new Dimension(Math.max(0, im.getWidth(this)), Math.max(0, im.getHeight(this)));
		}
		if (o instanceof JCString) {
			JCString s = (JCString)o;
			return new Dimension(s.getWidth(this, font()), Math.max(s.getHeight(this, font()), fm.getHeight()));
		}
		String[] lines = lines(textOf(o));
		int w = 0;
		for (int i = 0; i < lines.length; i++)
			w = Math.max(w, fm.stringWidth(lines[i]));
		return new Dimension(w, lines.length * fm.getHeight());
	}

	static String[] lines(String s) {
		java.util.Vector v = new java.util.Vector();
		int start = 0, nl;
		while ((nl = s.indexOf('\n', start)) >= 0) {
			v.addElement(s.substring(start, nl));
			start = nl + 1;
		}
		v.addElement(s.substring(start));
		String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Draws content o, measured as size, at (x, y); hAlign 0/1/2 aligns the lines of a String. */
	void drawContent(Graphics g, Object o, int x, int y, Dimension size, int hAlign) {
		g.setColor(isEnabled() ? fg() : Color.gray);
		g.setFont(font());
		if (o instanceof Image) {
			g.drawImage((Image)o, x, y, this);
		} else if (o instanceof JCString) {
			((JCString)o).draw(this, g, new Rectangle(x, y, size.width, size.height), hAlign);
		} else {
			FontMetrics fm = g.getFontMetrics();
			String[] lines = lines(textOf(o));
			for (int i = 0; i < lines.length; i++) {
				int lx = x + (size.width - fm.stringWidth(lines[i])) * hAlign / 2;
				g.drawString(lines[i], lx, y + i * fm.getHeight() + fm.getAscent());
			}
		}
	}

	/** The area inside the insets. */
	Rectangle inner() {
		Insets in = m_insets;
		Dimension d = getSize();
		return new Rectangle(in.left, in.top, d.width - in.left - in.right, d.height - in.top - in.bottom);
	}

	/** Top-left corner of a block of the given size placed in r by the label's alignment. */
	Rectangle place(Rectangle r, Dimension size) {
		int h = m_alignment % 3, v = m_alignment / 3;
		return new Rectangle(r.x + (r.width - size.width) * h / 2, r.y + (r.height - size.height) * v / 2,
			size.width, size.height);
	}

	protected void paintComponent(Graphics g) {
		Dimension d = getSize();
		g.setColor(bg());
		g.fillRect(0, 0, d.width, d.height);
		Dimension size = measure(m_label);
		Rectangle p = place(inner(), size);
		drawContent(g, m_label, p.x, p.y, size, m_alignment % 3);
	}

	protected void processMouseEvent(MouseEvent e) {
		Event old = oldEvent(e);
		if (e.getID() == MouseEvent.MOUSE_PRESSED)
			mouseDown(old, e.getX(), e.getY());
		else if (e.getID() == MouseEvent.MOUSE_RELEASED)
			mouseUp(old, e.getX(), e.getY());
		super.processMouseEvent(e);
	}

	protected void processMouseMotionEvent(MouseEvent e) {
		Event old = oldEvent(e);
		if (e.getID() == MouseEvent.MOUSE_MOVED)
			mouseMove(old, e.getX(), e.getY());
		else if (e.getID() == MouseEvent.MOUSE_DRAGGED)
			mouseDrag(old, e.getX(), e.getY());
		super.processMouseMotionEvent(e);
	}

	Event oldEvent(MouseEvent e) {
		// MouseEvent ids equal the JDK 1.0 Event ids; the low modifier bits are the same too.
		Event old = new Event(this, e.getWhen(), e.getID(), e.getX(), e.getY(), 0, e.getModifiers() & 0xF);
		old.clickCount = e.getClickCount();
		return old;
	}
}
