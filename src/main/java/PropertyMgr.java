/**
 * Key/value persistence, used by VTComboBox to keep its history. GlobalState implements it.
 */
public interface PropertyMgr {
	/** The value stored under token, or null when there is none. */
	public String getString(String token);

	/** Stores value under token (null is stored as ""). */
	public void set(String token, String value);
}
