import java.awt.Component;
import java.awt.Cursor;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Registry of the open views. Every view registers here; the registration is passed on to
 * ProgramModel, which sends the views their updates. ViewHandler also knows the current event
 * window and the pinned and unpinned object attribute windows (unpinned ones are reused for the
 * next object of their type), resets the views for a new run, closes pinned views for a new
 * program and sets wait cursors on all windows.
 *
 * The instance is made while ProgramModel is being constructed, so nothing here may use
 * ProgramModel.getInstance() before a view registers.
 */
public class ViewHandler {
	private static ViewHandler m_instance = new ViewHandler();

	private Vector<ViewInterface> m_views = new Vector<ViewInterface>();
	private Vector<AttributeWindow> m_pinned = new Vector<AttributeWindow>();
	private Vector<AttributeWindow> m_unpinned = new Vector<AttributeWindow>();
	private EventWindow m_currentEventWindow;
	/** Nesting count of setWaitCursor(true) calls. */
	private int m_waitCount = 0;

	private ViewHandler() {
	}

	public static ViewHandler getInstance() {
		return m_instance;
	}

	/**
	 * The registered views. The enumeration works on a copy, so views may register, unregister or
	 * close while it is read.
	 */
	public static Enumeration<ViewInterface> getViews() {
		// Returns a copy, so views may register or unregister while it is read.
		return m_instance.snapshot().elements();
	}

	private synchronized Vector<ViewInterface> snapshot() {
		return new Vector<ViewInterface>(m_views);
	}

	/** Adds view and passes it on to ProgramModel for updates. */
	public void register(ViewInterface view) {
		if (view == null)
			return;
		boolean added = false;
		synchronized (this) {
			// A view is listed once; an event window that registers again still becomes current
			// and goes to ProgramModel again.
			if (!m_views.contains(view)) {
				m_views.addElement(view);
				added = true;
			}
			if (view instanceof EventWindow)
				m_currentEventWindow = (EventWindow)view;
		}
		Debug.out.println("ViewHandler: register " + view.getClass().getName());
		// A view that registers during a wait gets the wait cursor at once.
		if (m_waitCount > 0 && view instanceof Component)
			((Component)view).setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// ProgramModel is called outside this handler's lock.
		if (added || view instanceof EventWindow)
			ProgramModel.getInstance().register(view);
	}

	/**
	 * Removes view (also from the pinned and unpinned windows) and from ProgramModel. When the
	 * current event window goes, another open event window becomes current.
	 */
	public void unregister(ViewInterface view) {
		if (view == null)
			return;
		EventWindow nextEventWindow = null;
		boolean eventWindowGone = false;
		synchronized (this) {
			m_views.removeElement(view);
			if (view instanceof AttributeWindow) {
				m_pinned.removeElement(view);
				m_unpinned.removeElement(view);
			}
			if (view == m_currentEventWindow) {
				eventWindowGone = true;
				m_currentEventWindow = null;
				// The newest open event window takes over.
				for (int i = m_views.size() - 1; i >= 0; i--) {
					if (m_views.elementAt(i) instanceof EventWindow) {
						nextEventWindow = (EventWindow)m_views.elementAt(i);
						break;
					}
				}
				m_currentEventWindow = nextEventWindow;
			}
		}
		Debug.out.println("ViewHandler: unregister " + view.getClass().getName());
		ProgramModel.getInstance().unregister(view);
		// The new current window goes to ProgramModel the way a registering event window does.
		if (eventWindowGone && nextEventWindow != null)
			ProgramModel.getInstance().register(nextEventWindow);
	}

	/** The event window that "show in event window" actions use, or null when none is open. */
	public synchronized EventWindow getCurrentEventWindow() {
		return m_currentEventWindow;
	}

	public synchronized void addPinned(AttributeWindow window) {
		if (!m_pinned.contains(window))
			m_pinned.addElement(window);
	}

	public synchronized void removePinned(AttributeWindow window) {
		m_pinned.removeElement(window);
	}

	public synchronized void addUnpinned(AttributeWindow window) {
		if (!m_unpinned.contains(window))
			m_unpinned.addElement(window);
	}

	public synchronized void removeUnpinned(AttributeWindow window) {
		m_unpinned.removeElement(window);
	}

	/** The pinned attribute window that shows object id of type, or null. */
	public synchronized AttributeWindow getPinnedWindow(int type, long id) {
		for (int i = 0; i < m_pinned.size(); i++) {
			AttributeWindow window = m_pinned.elementAt(i);
			BaseData object = window.getObject();
			if (object != null && object.type() == type && object.id() == id)
				return window;
		}
		return null;
	}

	/** An unpinned attribute window for objects of type, to be reused; null when none is open. */
	public synchronized AttributeWindow getUnpinnedWindow(int type) {
		// The newest unpinned window of the type is reused first.
		for (int i = m_unpinned.size() - 1; i >= 0; i--) {
			AttributeWindow window = m_unpinned.elementAt(i);
			if (window.m_type == type)
				return window;
		}
		return null;
	}

	/**
	 * Turns the wait cursor on or off in every registered window. Calls nest: the cursor goes
	 * back to normal after as many false calls as there were true calls.
	 */
	public void setWaitCursor(boolean wait) {
		synchronized (this) {
			if (wait)
				m_waitCount++;
			else if (m_waitCount > 0)
				m_waitCount--;
			// Only the first true and the last false change cursors; true, true, false leaves the
			// wait cursor on.
			if (wait ? m_waitCount != 1 : m_waitCount != 0)
				return;
		}
		Cursor cursor = wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor();
		Vector<ViewInterface> views = snapshot();
		for (int i = 0; i < views.size(); i++) {
			Object view = views.elementAt(i);
			if (view instanceof Component)
				((Component)view).setCursor(cursor);
		}
		ControlPanel cp = ControlPanel.getInstance();
		// The ControlPanel gets the cursor even when it is not registered, and never twice.
		if (cp != null && !views.contains(cp))
			cp.setCursor(cursor);
	}

	/**
	 * Closes the pinned views; called before a different program or trace file is analysed.
	 */
	public void shutdownPinned() {
		// Pinned windows that are not registered views are added so they close too, each only
		// once.
		Vector<ViewInterface> views = snapshot();
		synchronized (this) {
			for (int i = 0; i < m_pinned.size(); i++) {
				if (!views.contains(m_pinned.elementAt(i)))
					views.addElement(m_pinned.elementAt(i));
			}
		}
		for (int i = 0; i < views.size(); i++) {
			ViewInterface view = views.elementAt(i);
			try {
				// Shutdown may unregister the view, which is why a copy is walked.
				if (view.isPinned())
					view.shutdown();
			} catch (Exception e) {
				// A result of 2 ends the program; any other result goes on with the next view.
				if (new InternalErrorDialog().displayError(e) == 2)
					System.exit(1);
			}
		}
	}

	/**
	 * A new run starts: every registered view is reset. Views that close themselves on reset
	 * unregister while this runs; that is allowed.
	 */
	public void reset() {
		// A copy, since views that close on reset unregister during the loop.
		Vector<ViewInterface> views = snapshot();
		for (int i = 0; i < views.size(); i++) {
			try {
				views.elementAt(i).reset();
			} catch (Exception e) {
				if (new InternalErrorDialog().displayError(e) == 2)
					System.exit(1);
			}
		}
	}
}
