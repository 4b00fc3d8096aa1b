import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton that shows a short help text (a tool tip) when the pointer rests over a registered
 * component. The text appears in a Flyover below the pointer after a short delay and goes away
 * when the pointer leaves the component or a button is pressed.
 */
public class HelpFlyover
{
	private static HelpFlyover m_instance;

	private static final int SHOW_DELAY = 700;	// ms the pointer must rest before the tip shows
	private static final int HIDE_DELAY = 8000;	// ms the tip stays up
	private static final Color TIP_BACKGROUND = new Color(255, 255, 200);

	private Hashtable m_helpTexts = new Hashtable();
	private HelpMouse m_mouse = new HelpMouse();
	private HelpMouseMotion m_mouseMotion = new HelpMouseMotion();
	private Flyover m_flyover;
	private Frame m_flyoverFrame;
	private Timer m_timer;
	private TimerTask m_pending;
	private Component m_current;
	private int m_lastX;
	private int m_lastY;

	private HelpFlyover()
	{
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized HelpFlyover getInstance()
	{
		if (m_instance == null)
			m_instance = new HelpFlyover();
		return m_instance;
	}

	/**
	 * Registers (or replaces) the help text of c. A null or empty text removes it.
	 */
	public void addComponent(Component c, String helpText)
	{
		if (c == null)
			return;
		// Listeners are attached only on the first registration, so replacing a text does not add
		// them twice.
		boolean known = m_helpTexts.containsKey(c);
		if (helpText == null || helpText.length() == 0)
		{
			if (known)
			{
				m_helpTexts.remove(c);
				c.removeMouseListener(m_mouse);
				c.removeMouseMotionListener(m_mouseMotion);
			}
			return;
		}
		m_helpTexts.put(c, helpText);
		if (!known)
		{
			c.addMouseListener(m_mouse);
			c.addMouseMotionListener(m_mouseMotion);
		}
		// Text changed while its tip shows: show the new text.
		if (c == m_current && m_flyover != null && m_flyover.isVisible())
			showNow(c);
	}

	private synchronized void schedule(final Component c, int delay, final boolean show)
	{
		// Only one task is ever pending: a new show or hide replaces the previous one.
		cancel();
		if (m_timer == null)
			m_timer = new Timer(true);
		m_pending = new TimerTask() {
			public void run()
			{
				// The timer thread hands the window work to the AWT event thread.
				EventQueue.invokeLater(new Runnable() {
					public void run()
					{
						if (show)
						{
							// The pointer may have left or moved on during the delay; the tip
							// shows only while c is still current.
							if (c == m_current)
								showNow(c);
						}
						else
							hide();
					}
				});
			}
		};
		m_timer.schedule(m_pending, delay);
	}

	private synchronized void cancel()
	{
		if (m_pending != null)
		{
			m_pending.cancel();
			m_pending = null;
		}
	}

	private void showNow(Component c)
	{
		String text = (String)m_helpTexts.get(c);
		if (text == null || !c.isShowing())
			return;
		Frame frame = Util.getParentFrame(c);
		// The flyover is owned by a frame, so a component in another frame gets a new flyover and
		// the old one is disposed.
		if (m_flyover == null || frame != m_flyoverFrame)
		{
			if (m_flyover != null)
				m_flyover.dispose();
			m_flyoverFrame = frame;
			m_flyover = new Flyover(frame, 2, TIP_BACKGROUND, new TipRender());
		}
		// Below the pointer, or below the component when the pointer position is not known.
		int y = Math.max(m_lastY + 20, 0);
		if (m_lastY < 0 || m_lastY >= c.getSize().height)
			y = c.getSize().height + 2;
		m_flyover.display(c, m_lastX, y, text);
		// The pending task now becomes the hide after HIDE_DELAY.
		schedule(c, HIDE_DELAY, false);
	}

	private void hide()
	{
		cancel();
		if (m_flyover != null)
			m_flyover.remove();
	}

	class HelpMouse extends MouseAdapter
	{
		public void mouseEntered(MouseEvent e)
		{
			m_current = e.getComponent();
			m_lastX = e.getX();
			m_lastY = e.getY();
			schedule(m_current, SHOW_DELAY, true);
		}

		public void mouseExited(MouseEvent e)
		{
			if (e.getComponent() == m_current)
				m_current = null;
			hide();
		}

		public void mousePressed(MouseEvent e)
		{
			m_current = null;
			hide();
		}
	}

	class HelpMouseMotion extends MouseMotionAdapter
	{
		public void mouseMoved(MouseEvent e)
		{
			m_lastX = e.getX();
			m_lastY = e.getY();
			// The tip waits until the pointer rests.
			if (m_flyover == null || !m_flyover.isVisible())
			{
				m_current = e.getComponent();
				schedule(m_current, SHOW_DELAY, true);
			}
		}
	}

	/**
	 * Plain text on the tip's light yellow, with a thin outline.
	 */
	static class TipRender implements Render
	{
		public void render(Graphics g, Object o, Insets insets)
		{
			Rectangle r = g.getClipBounds();
			if (r != null)
			{
				g.setColor(Color.black);
				g.drawRect(0, 0, r.width - 1, r.height - 1);
			}
			g.setFont(Util.getDefaultFont());
			FontMetrics fm = g.getFontMetrics();
			g.setColor(Color.black);
			g.drawString(String.valueOf(o), insets.left + 2, insets.top + fm.getAscent());
		}

		public int getWidth(Object o)
		{
			// 4 leaves 2 pixels on each side, matching the 2-pixel offset in render.
			return metrics().stringWidth(String.valueOf(o)) + 4;
		}

		public int getHeight(Object o)
		{
			FontMetrics fm = metrics();
			return fm.getAscent() + fm.getDescent();
		}

		private FontMetrics metrics()
		{
			return java.awt.Toolkit.getDefaultToolkit().getFontMetrics(Util.getDefaultFont());
		}
	}
}
