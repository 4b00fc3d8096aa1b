import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;

/**
 * Base of the push buttons that draw their own face (VTImageButton). It draws a raised bevel,
 * sunken while pressed, and sends an ActionEvent (source = the button) when it is clicked. With
 * notifyWhilePressed set it sends the event as soon as it is pressed, and then repeatedly for as
 * long as it stays pressed.
 */
public abstract class VTButtonBase extends Canvas
{
	protected static final int BEVEL = 2;
	private static final int REPEAT_START = 1000;	// ms before the first repeat
	private static final int REPEAT_INTERVAL = 250;	// ms between repeats

	private ActionListener m_actionListener;
	private String m_actionCommand = "";
	private boolean m_notifyWhilePressed = false;
	private boolean m_pressed = false;
	private boolean m_inside = false;
	private Thread m_repeater;

	public VTButtonBase()
	{
		// Needed so processMouseEvent gets mouse events even when no MouseListener is registered.
		enableEvents(AWTEvent.MOUSE_EVENT_MASK);
	}

	public synchronized void addActionListener(ActionListener l)
	{
		m_actionListener = AWTEventMulticaster.add(m_actionListener, l);
	}

	public void setNotifyWhilePressed(boolean notify) throws PropertyVetoException
	{
		m_notifyWhilePressed = notify;
	}

	protected boolean isPressed()
	{
		// Drawn pressed only while the pointer is inside; dragging out shows it raised, and
		// releasing outside fires nothing.
		return m_pressed && m_inside;
	}

	public void setEnabled(boolean enable)
	{
		if (enable != isEnabled())
		{
			if (!enable)
			{
				// Disabling mid-press drops the press, so the later release fires nothing and the
				// repeat ends.
				m_pressed = false;
				stopRepeat();
			}
			super.setEnabled(enable);
			repaint();
		}
	}

	protected void processMouseEvent(MouseEvent e)
	{
		if (isEnabled())
		{
			switch (e.getID())
			{
			case MouseEvent.MOUSE_PRESSED:
				// Only the left button presses it.
				if ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
				{
					m_pressed = true;
					m_inside = true;
					repaint();
					if (m_notifyWhilePressed)
					{
						fireAction();
						startRepeat();
					}
				}
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (m_pressed)
				{
					// In repeat mode the event already fired on press, so release adds none; a
					// plain click fires only if released inside.
					boolean fire = m_inside && !m_notifyWhilePressed;
					m_pressed = false;
					stopRepeat();
					repaint();
					if (fire)
						fireAction();
				}
				break;
			case MouseEvent.MOUSE_ENTERED:
				m_inside = true;
				if (m_pressed)
					repaint();
				break;
			case MouseEvent.MOUSE_EXITED:
				m_inside = false;
				if (m_pressed)
					repaint();
				break;
			}
		}
		// Called even when disabled, so registered MouseListeners still get every event.
		super.processMouseEvent(e);
	}

	private void fireAction()
	{
		ActionListener l = m_actionListener;
		if (l != null)
			l.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, m_actionCommand));
	}

	private synchronized void startRepeat()
	{
		// Only one repeater runs at a time.
		stopRepeat();
		m_repeater = new Thread("VTButton repeat") {
			public void run()
			{
				try
				{
					Thread.sleep(REPEAT_START);
					// Identity check: once stopRepeat clears or replaces m_repeater, this thread
					// leaves the loop even if the interrupt came too late.
					while (m_repeater == this)
					{
						// Fired on the event thread; the state is checked again there because the
						// release may have come in between.
						EventQueue.invokeLater(new Runnable() {
							public void run()
							{
								if (m_pressed && m_inside && isEnabled())
									fireAction();
							}
						});
						Thread.sleep(REPEAT_INTERVAL);
					}
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		// Daemon, so a leftover repeater does not keep the JVM running.
		m_repeater.setDaemon(true);
		m_repeater.start();
	}

	private synchronized void stopRepeat()
	{
		if (m_repeater != null)
		{
			Thread t = m_repeater;
			m_repeater = null;
			t.interrupt();
		}
	}

	/**
	 * Size of the face, without the bevel.
	 */
	protected abstract Dimension getContentSize();

	/**
	 * Draws the face inside the bevel; w and h give the space available.
	 */
	protected abstract void paintContent(Graphics g, int x, int y, int w, int h);

	public Dimension getPreferredSize()
	{
		Dimension d = getContentSize();
		// Bevel on both sides plus 2 pixels each side: 16x16 content gives 24x24.
		return new Dimension(d.width + 2 * BEVEL + 4, d.height + 2 * BEVEL + 4);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	/**
	 * No clearing first: paint fills the whole area itself, which avoids flicker.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		Color bg = getBackground();
		if (bg == null)
			bg = Color.lightGray;
		g.setColor(bg);
		g.fillRect(0, 0, size.width, size.height);

		boolean down = isPressed();
		Color light = bg.brighter();
		Color dark = bg.darker();
		for (int i = 0; i < BEVEL; i++)
		{
			g.setColor(down ? dark : light);
			g.drawLine(i, i, size.width - 1 - i, i);
			g.drawLine(i, i, i, size.height - 1 - i);
			// When raised, the outermost bottom and right lines are dark gray, the inner ones a
			// darker background shade.
			g.setColor(down ? light : (i == 0 ? Color.darkGray : dark));
			g.drawLine(i, size.height - 1 - i, size.width - 1 - i, size.height - 1 - i);
			g.drawLine(size.width - 1 - i, i, size.width - 1 - i, size.height - 1 - i);
		}
		// The face moves one pixel down and right while pressed.
		int shift = down ? 1 : 0;
		paintContent(g, BEVEL + shift, BEVEL + shift, size.width - 2 * BEVEL, size.height - 2 * BEVEL);
	}
}
