import com.dec.vt.lib.EventData;
import com.dec.vt.lib.VTException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the most recently used events by event number, so that views which look up the same
 * events again and again (the running graph paints an icon per violation) do not ask the engine
 * each time. It is emptied by reset() when a new run starts.
 */
public class EventCache
{
    private static EventCache m_instance = null;

    /**
     * The number of events kept.
     */
    private static final int m_maxEvents = 1000;

    /**
     * Events by event number, least recently used first.
     */
    private LinkedHashMap<Long, EventData> m_events;

    private EventCache()
    {
	// The third argument makes the map keep access order, so get() moves an event to the end.
	// After each put, the eldest entry is dropped once the size passes m_maxEvents, which keeps at
	// most 1000 events.
	m_events = new LinkedHashMap<Long, EventData>(64, 0.75f, true) {
	    protected boolean removeEldestEntry(Map.Entry<Long, EventData> eldest) {
		return size() > m_maxEvents;
	    }
	};
    }

    public static synchronized EventCache getInstance()
    {
	if (m_instance == null) {
	    m_instance = new EventCache();
	}
	return m_instance;
    }

    /**
     * Returns the event with the given number.
     * @exception VTException The engine no longer has the event (OutOfScopeException) or could
     *            not read it.
     */
    public synchronized EventData retrieve(long eventNum)
	throws VTException
    {
	Long key = new Long(eventNum);
	EventData event = m_events.get(key);
	if (event == null) {
	    // When the engine throws, nothing is put, so the next call for this number asks the engine
	    // again.
	    event = ProgramModel.getEventDB().EventGetData(eventNum);
	    m_events.put(key, event);
	}
	return event;
    }

    /**
     * Forgets every event; called when a new run starts.
     */
    public synchronized void reset()
    {
	m_events.clear();
    }
}
