import com.dec.vt.lib.EventData;
import com.dec.vt.lib.VTException;

/**
 * The range of events that the Event window displays: event numbers m_lowerEvent up to
 * m_upperEvent, both included. The Find dialog starts its searches from this range.
 */
public class EventList
{
    /**
     * The first event number displayed; 0 when nothing is displayed.
     */
    public long m_lowerEvent;

    /**
     * The last event number displayed; 0 when nothing is displayed.
     */
    public long m_upperEvent;

    /**
     * An empty list.
     */
    public EventList()
    {
	this(0, 0);
    }

    /**
     * The events lowerEvent to upperEvent, both included.
     */
    public EventList(long lowerEvent, long upperEvent)
    {
	m_lowerEvent = lowerEvent;
	m_upperEvent = upperEvent;
    }

    /**
     * Returns the event at the given offset from the first displayed event, or null when the
     * offset is outside the range or the event is no longer available.
     */
    public EventData getEventAt(int offset)
    {
	// Offset 0 is m_lowerEvent. With lower 5 and upper 9, offsets 0 to 4 give events 5 to 9, and
	// offset 5 gives null.
	long eventNum = m_lowerEvent + offset;
	// A lower event of 0 or less means the list is empty.
	if (offset < 0 || m_lowerEvent <= 0 || eventNum > m_upperEvent) {
	    return null;
	}
	try {
	    return EventCache.getInstance().retrieve(eventNum);
	} catch (VTException e) {
	    // A failed read is logged and shown to the caller as null, the same as an offset out of
	    // range.
	    Debug.out.println("EventList: event " + eventNum + " not available");
	    return null;
	}
    }
}
