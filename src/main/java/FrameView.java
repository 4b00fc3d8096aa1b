import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * Base class of the program's top-level windows. It places windows and dialogs relative to the
 * main window (the control panel), which registers itself with setLocationReference once shown.
 * A FrameView shown for the first time without an explicit location is cascaded below the main
 * window.
 */
public class FrameView extends Frame {
	/** The main window that windows and dialogs are placed against; null until it is shown. */
	private static Component m_locationReference;
	/** Next cascade step for new top-level windows. */
	private static int m_cascade = 0;
	private static final int CASCADE_STEP = 24;
	/**
	 * The cascade wraps after 8 windows, so offsets run from 0 to 7 * 24 = 168 pixels.
	 */
	private static final int CASCADE_COUNT = 8;
	/** Gap between the main window and what is placed below it. */
	private static final int GAP = 8;

	/** True once this window has been placed, by autoPosition or by its first show. */
	private boolean m_placed = false;

	public FrameView() {
		super();
	}

	/** Sets the main window that autoPosition(Window) places windows against. */
	public static void setLocationReference(Component reference) {
		m_locationReference = reference;
	}

	/**
	 * On the first show a window that nobody placed (it is still at 0,0) is put below the main
	 * window, each new one a step further down and to the right.
	 */
	public void show() {
		// Only the first show is placed; later shows keep wherever the window was moved to.
		if (!m_placed && !isShowing()) {
			m_placed = true;
			Point p = getLocation();
			// Position 0,0 counts as unplaced. The main window itself is never cascaded.
			if (p.x == 0 && p.y == 0 && m_locationReference != null && m_locationReference != this)
				cascadeBelowReference(this);
		}
		super.show();
	}

	/**
	 * Centres w over the main window (or over the screen when the main window is not shown yet).
	 */
	public static void autoPosition(Window w) {
		if (w == null)
			return;
		Rectangle ref = referenceBounds(m_locationReference);
		// While the main window is not shown, the owner is used, and failing that the screen.
		if (ref == null && w.getOwner() != null)
			ref = referenceBounds(w.getOwner());
		centerOver(w, ref);
	}

	/**
	 * Centres w over the window that contains reference; without a visible reference it behaves
	 * like autoPosition(w).
	 */
	public static void autoPosition(Window w, Component reference) {
		if (w == null)
			return;
		Rectangle ref = referenceBounds(reference);
		if (ref == null) {
			autoPosition(w);
			return;
		}
		centerOver(w, ref);
	}

	/**
	 * Puts w just below the main window, left edges aligned. When it does not fit below, it goes
	 * above the main window, and when it fits neither way it is centred.
	 */
	public static void autoPositionBelow(Window w) {
		if (w == null)
			return;
		Rectangle ref = referenceBounds(m_locationReference);
		if (ref == null) {
			autoPosition(w);
			return;
		}
		Dimension size = sizeOf(w);
		Rectangle screen = screenBounds();
		int x = ref.x;
		int y = ref.y + ref.height + GAP;
		// When the window does not fit below, it is tried above, and otherwise centred.
		if (screen != null && y + size.height > screen.y + screen.height) {
			if (ref.y - GAP - size.height >= screen.y)
				y = ref.y - GAP - size.height;
			else {
				centerOver(w, ref);
				return;
			}
		}
		setClampedLocation(w, x, y, size);
	}

	/** Cascades a new top-level window below the main window. */
	private static void cascadeBelowReference(Window w) {
		Rectangle ref = referenceBounds(m_locationReference);
		if (ref == null)
			return;
		int step;
		// Reading and advancing under a lock keeps two windows from getting the same step.
		synchronized (FrameView.class) {
			step = m_cascade;
			m_cascade = (m_cascade + 1) % CASCADE_COUNT;
		}
		Dimension size = sizeOf(w);
		int x = ref.x + step * CASCADE_STEP;
		int y = ref.y + ref.height + GAP + step * CASCADE_STEP;
		setClampedLocation(w, x, y, size);
	}

	private static void centerOver(Window w, Rectangle ref) {
		Dimension size = sizeOf(w);
		if (ref == null)
			ref = screenBounds();
		if (ref == null)
			return;
		// For example, reference x 100 and width 800 with a window 400 wide give x 300.
		int x = ref.x + (ref.width - size.width) / 2;
		int y = ref.y + (ref.height - size.height) / 2;
		setClampedLocation(w, x, y, size);
	}

	/** Moves w to x,y but keeps it on the screen. */
	private static void setClampedLocation(Window w, int x, int y, Dimension size) {
		Rectangle screen = screenBounds();
		if (screen != null) {
			// Right and bottom are clamped before left and top, so a window larger than the screen
			// keeps its top left corner visible.
			if (x + size.width > screen.x + screen.width)
				x = screen.x + screen.width - size.width;
			if (y + size.height > screen.y + screen.height)
				y = screen.y + screen.height - size.height;
			if (x < screen.x)
				x = screen.x;
			if (y < screen.y)
				y = screen.y;
		}
		w.setLocation(x, y);
		// Marks the window as placed, so its first show() does not cascade it again.
		if (w instanceof FrameView)
			((FrameView)w).m_placed = true;
	}

	/** The size w has, or will have when it is laid out. */
	private static Dimension sizeOf(Window w) {
		Dimension size = w.getSize();
		// A window not yet packed has size 0, so the preferred size is used.
		if (size.width <= 0 || size.height <= 0)
			size = w.getPreferredSize();
		return size;
	}

	/** Screen bounds of the window holding c, or null when c is not on the screen. */
	private static Rectangle referenceBounds(Component c) {
		if (c == null)
			return null;
		Component top = c;
		while (top != null && !(top instanceof Window))
			top = top.getParent();
		if (top == null || !top.isShowing())
			return null;
		// A window's own bounds are already in screen coordinates.
		if (top == c)
			return top.getBounds();
		try {
			Point p = c.getLocationOnScreen();
			Dimension d = c.getSize();
			return new Rectangle(p.x, p.y, d.width, d.height);
		} catch (RuntimeException e) {
			return top.getBounds();
		}
	}

	private static Rectangle screenBounds() {
		if (GraphicsEnvironment.isHeadless())
			return null;
		try {
			// The maximum window bounds leave out areas such as task bars. A null result means no
			// clamping.
			return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		} catch (RuntimeException e) {
			return null;
		}
	}
}
