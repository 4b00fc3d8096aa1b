import com.dec.vt.lib.EventData;

import java.util.Hashtable;

/**
 * Makes the "Event Details" windows. An event that already has a window gets that window again
 * (brought to the front); a window leaves the factory when it closes.
 */
public class EventAttributesFactory
{
    /**
     * Made on first use by getInstance(); getInstance() is synchronized so two threads can never
     * make two factories.
     */
    private static EventAttributesFactory m_instance = null;

    /**
     * The open windows by event number.
     */
    private Hashtable<Long, EventAttributes> m_windows;

    private EventAttributesFactory()
    {
	m_windows = new Hashtable<Long, EventAttributes>();
    }

    public static synchronized EventAttributesFactory getInstance()
    {
	if (m_instance == null) {
	    m_instance = new EventAttributesFactory();
	}
	return m_instance;
    }

    /**
     * Returns the details window of the event, made when there is none yet. The caller shows it.
     */
    public EventAttributes getEventAttributes(EventData event)
    {
	Long key = new Long(event.m_eventNum);
	// A window already open for this event number is reused instead of a second one being made.
	EventAttributes window = m_windows.get(key);
	if (window != null) {
	    window.toFront();
	    return window;
	}
	window = new EventAttributes(event);
	m_windows.put(key, window);
	return window;
    }

    /**
     * Forgets a window that is closing.
     */
    void remove(EventAttributes window)
    {
	Long key = new Long(window.getEvent().m_eventNum);
	// A window is forgotten only if it is still the one stored under its event number, so a
	// closing window never drops another window's entry.
	if (m_windows.get(key) == window) {
	    m_windows.remove(key);
	}
    }
}
