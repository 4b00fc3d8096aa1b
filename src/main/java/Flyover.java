import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.IllegalComponentStateException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * A small borderless window shown over another component, like a tool tip. Its content (a
 * String or a JCString, for example) is painted and measured by a Render; the window keeps a
 * border of borderWidth pixels in the given background colour around it.
 * Positions passed to display and updatePosition are in the coordinates of the component the
 * flyover is shown over.
 */
public class Flyover extends Window
{
	private int m_borderWidth;
	private Color m_background;
	private Render m_renderer;
	private Component m_over;
	private Object m_content;
	private Vector m_listeners = new Vector();

	public Flyover(Frame parent, int borderWidth, Color background, Render renderer)
	{
		super(parent);
		// A negative width becomes 0, so the window size and the insets passed to the renderer are
		// never smaller than the content.
		m_borderWidth = Math.max(0, borderWidth);
		m_background = (background == null) ? new Color(255, 255, 200) : background;
		m_renderer = renderer;
		setBackground(m_background);
		setForeground(Color.black);
		// A tool tip must never take the keyboard focus from the window below it.
		setFocusableWindowState(false);
		// The owner is a frame, but the flyover may be shown over a modal dialog of that frame: it
		// must not be blocked (and so kept below) by that dialog.
		if (getToolkit().isModalExclusionTypeSupported(Dialog.ModalExclusionType.APPLICATION_EXCLUDE))
			setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
		// When always-on-top is refused by a security manager, the flyover is still used, only
		// without being kept above other windows.
		try
		{
			setAlwaysOnTop(true);
		}
		catch (SecurityException e)
		{
		}
		addMouseListener(new FlyoverMouse());
	}

	public void addFlyoverListener(FlyoverListener listener)
	{
		if (listener != null && !m_listeners.contains(listener))
			m_listeners.addElement(listener);
	}

	/**
	 * Shows content at (x, y) of the component over, sized to fit the content.
	 */
	public void display(Component over, int x, int y, Object content)
	{
		// Without a component, content or renderer, nothing is shown and the previous state is
		// left as it was.
		if (over == null || content == null || m_renderer == null)
			return;
		m_over = over;
		m_content = content;
		Font font = over.getFont();
		if (font == null)
			font = Util.getDefaultFont();
		setFont(font);

		int w = m_renderer.getWidth(content) + 2 * m_borderWidth;
		int h = m_renderer.getHeight(content) + 2 * m_borderWidth;
		Point p = toScreen(x, y);
		// When the component is no longer on the screen, the window is neither moved nor shown.
		if (p == null)
			return;
		// At least 4 by 4 pixels, so empty content with a border of 0 still gives a window.
		Rectangle r = fitOnScreen(new Rectangle(p.x, p.y, Math.max(w, 4), Math.max(h, 4)));
		setBounds(r);
		// An already visible flyover gets new bounds and a repaint for the new content.
		if (!isVisible())
			setVisible(true);
		else
			repaint();
	}

	/**
	 * Moves the flyover so that its top left corner is at (x, y) of the component it is shown
	 * over.
	 */
	public void updatePosition(int x, int y)
	{
		if (m_over == null || !isVisible())
			return;
		Point p = toScreen(x, y);
		if (p == null)
			return;
		// Keeps the current size and only moves the window back onto the screen if needed.
		Rectangle r = fitOnScreen(new Rectangle(p.x, p.y, getSize().width, getSize().height));
		setLocation(r.x, r.y);
	}

	/**
	 * Hides the flyover.
	 */
	public void remove()
	{
		if (isVisible())
			setVisible(false);
	}

	/**
	 * Skips the default clear before paint, which avoids flicker; paint fills the background
	 * itself.
	 */
	public void update(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		g.setColor(m_background);
		g.fillRect(0, 0, size.width, size.height);
		if (m_content == null || m_renderer == null)
			return;
		// The renderer works on a copy, so its font, colour or clip changes never reach the
		// caller's Graphics.
		Graphics g2 = g.create();
		try
		{
			// The clip equals the window size; TipRender reads it to draw its outline.
			g2.setClip(0, 0, size.width, size.height);
			g2.setFont(getFont());
			g2.setColor(getForeground());
			m_renderer.render(g2, m_content,
				new Insets(m_borderWidth, m_borderWidth, m_borderWidth, m_borderWidth));
		}
		finally
		{
			g2.dispose();
		}
	}

	private Point toScreen(int x, int y)
	{
		try
		{
			Point origin = m_over.getLocationOnScreen();
			return new Point(origin.x + x, origin.y + y);
		}
		catch (IllegalComponentStateException e)
		{
			// the component is not on the screen any more
			return null;
		}
	}

	private Rectangle fitOnScreen(Rectangle r)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Right and bottom overflow is corrected first and left and top last, so a window larger
		// than the screen keeps its top left corner visible. For example, on a screen 1024 wide, x
		// 1000 and width 100 give x 924.
		if (r.x + r.width > screen.width)
			r.x = screen.width - r.width;
		if (r.y + r.height > screen.height)
			r.y = screen.height - r.height;
		if (r.x < 0)
			r.x = 0;
		if (r.y < 0)
			r.y = 0;
		return r;
	}

	/**
	 * Turns a mouse event on the flyover into one on the component below it: the component it is
	 * shown over, or that component's child under the pointer.
	 */
	private MouseEvent translate(MouseEvent e)
	{
		if (m_over == null)
			return e;
		Point origin;
		Point overOrigin;
		try
		{
			origin = getLocationOnScreen();
			overOrigin = m_over.getLocationOnScreen();
		}
		catch (IllegalComponentStateException ex)
		{
			return e;
		}
		// Flyover screen origin plus the event offset, minus the component's screen origin. For
		// example, a flyover at 300,200, an event at 5,5 and a component at 100,100 give 205,105.
		int x = origin.x + e.getX() - overOrigin.x;
		int y = origin.y + e.getY() - overOrigin.y;
		Component target = m_over;
		if (m_over instanceof Container)
		{
			Component child = ((Container)m_over).getComponentAt(x, y);
			// getComponentAt returns the container itself where no child is, so only a different
			// child becomes the target, one level deep.
			if (child != null && child != m_over)
			{
				Point cl = child.getLocation();
				x -= cl.x;
				y -= cl.y;
				target = child;
			}
		}
		return new MouseEvent(target, e.getID(), e.getWhen(), e.getModifiers(), x, y,
			e.getClickCount(), e.isPopupTrigger(), e.getButton());
	}

	class FlyoverMouse extends MouseAdapter
	{
		public void mousePressed(MouseEvent e)
		{
			MouseEvent te = translate(e);
			// Iterates over a copy, so listeners added or removed during dispatch do not disturb
			// this loop.
			Vector v = (Vector)m_listeners.clone();
			for (int i = 0; i < v.size(); i++)
				((FlyoverListener)v.elementAt(i)).flyoverMousePressed(te);
		}

		public void mouseReleased(MouseEvent e)
		{
			MouseEvent te = translate(e);
			Vector v = (Vector)m_listeners.clone();
			for (int i = 0; i < v.size(); i++)
				((FlyoverListener)v.elementAt(i)).flyoverMouseReleased(te);
		}

		public void mouseClicked(MouseEvent e)
		{
			MouseEvent te = translate(e);
			Vector v = (Vector)m_listeners.clone();
			for (int i = 0; i < v.size(); i++)
				((FlyoverListener)v.elementAt(i)).flyoverMouseClicked(te);
		}
	}
}
