/**
 * The play/pause/stop state sink: ProgramModel tells the control panel when analysis starts,
 * pauses and ends.
 */
public interface VCRInterface {
	/** Analysis runs (after play or step). */
	public void setStarted();

	/** Analysis is paused. */
	public void setStopped();

	/** Nothing is loaded any more: the run ended. */
	public void setInvalid();
}
