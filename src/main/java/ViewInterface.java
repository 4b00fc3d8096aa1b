import com.dec.vt.lib.EventData;

/**
 * A view that ProgramModel keeps up to date. Views register with ViewHandler.
 */
public interface ViewInterface {
	/**
	 * A new event, or a refresh when event is null.
	 * @param which the event's action bits (EventData.m_action), 0 for an ordinary event
	 * @param event the current event, or null
	 * @param flags ProgramModel.EVENT_M_* bits: 1 pausing, 2 end of file, 4 terminated
	 */
	public void updateNow(int which, EventData event, int flags);

	/** A new run starts: forget everything about the old one. */
	public void reset();

	/** Close the view. */
	public void shutdown();

	/** A pinned view keeps its object and is not reused for another. */
	public boolean isPinned();
}
