import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.VTException;

/**
 * State of the trace file that records a live run (the "log file"). The engine writes the file
 * (EventDB.OutputFileSet/OutputFileClose); this class keeps its name and state:
 * <ul>
 * <li>0 NO_NAME: no file named;
 * <li>1 NAMED: a name is known but not checked (from the settings, or after a close);
 * <li>2 VERIFIED: the name was checked and can be opened without asking the user again;
 * <li>3 RECORDING: the file is open and events are recorded;
 * <li>4 PAUSED: the file is open, recording is switched off (by a rule's "stop logging").
 * </ul>
 */
public class LogFile {
	static final int NO_NAME = 0;
	static final int NAMED = 1;
	static final int VERIFIED = 2;
	static final int RECORDING = 3;
	static final int PAUSED = 4;

	private static LogFile m_instance;
	private String m_filename;
	private int m_state = NO_NAME;

	public LogFile() {
		// Each construction replaces the instance getInstance returns.
		m_instance = this;
	}

	public static LogFile getInstance() {
		if (m_instance == null)
			new LogFile();
		return m_instance;
	}

	public synchronized int getState() {
		return m_state;
	}

	/** The trace file's name, or null when none is named. */
	public synchronized String getFilename() {
		return m_filename;
	}

	/**
	 * Names the trace file without checking it; null or "" clears the name. An open file stays
	 * open until closeFile().
	 */
	public synchronized void setFilename(String filename) {
		if (filename != null && filename.trim().length() == 0)
			filename = null;
		m_filename = filename;
		// While a file is open its state is kept, so a new name only takes effect at the next
		// open.
		if (!isOpen())
			m_state = (filename == null) ? NO_NAME : NAMED;
	}

	/**
	 * Names the trace file and checks that it can be written, without opening it. The name is
	 * kept (state VERIFIED) even when the file's directory is not found, so the caller may accept
	 * a name whose directory will exist by the time the file is opened; a name that may not be
	 * written is dropped.
	 */
	public void setFileAndVerify(String filename)
		throws com.dec.vt.lib.SecurityException, com.dec.vt.lib.FileNotFoundException
	{
		String oldName;
		int oldState;
		// The old name and state are kept so a refused name can be put back; the engine check runs
		// outside the lock.
		synchronized (this) {
			oldName = m_filename;
			oldState = m_state;
			m_filename = filename;
			// An open file keeps RECORDING or PAUSED; only the name changes.
			if (!isOpen())
				m_state = VERIFIED;
		}
		try {
			getEventDB().OutputFileSet(filename, true);
		} catch (com.dec.vt.lib.SecurityException e) {
			synchronized (this) {
				m_filename = oldName;
				m_state = oldState;
			}
			throw e;
		}
		Debug.out.println("LogFile: verified " + filename);
	}

	/**
	 * Opens filename for recording (the engine creates or truncates it). The file is then open
	 * but paused; setLogging(true) starts recording.
	 */
	public void openFile(String filename) throws VTException {
		// The engine opens the file first, so if it throws, the name and state stay as they were.
		getEventDB().OutputFileSet(filename, false);
		synchronized (this) {
			m_filename = filename;
			m_state = PAUSED;
		}
		Debug.out.println("LogFile: opened " + filename);
	}

	/** Closes the trace file; its name is kept for the next open. */
	public void closeFile() {
		boolean wasOpen;
		// The state is set under the lock before the engine closes the file, so readers never see
		// an open state for a closing file.
		synchronized (this) {
			wasOpen = isOpen();
			m_state = (m_filename == null) ? NO_NAME : NAMED;
		}
		EventDB db = getEventDB();
		// The engine close is called even when no file was open.
		if (db != null)
			db.OutputFileClose();
		if (wasOpen)
			Debug.out.println("LogFile: closed " + m_filename);
	}

	/**
	 * Switches recording on (state RECORDING) or off (state PAUSED) while the file is open;
	 * without an open file nothing changes.
	 */
	public synchronized void setLogging(boolean on) {
		if (!isOpen()) {
			Debug.out.println("LogFile: setLogging(" + on + ") without an open file");
			return;
		}
		// The engine is switched before the state changes, so a throwing call leaves the state as
		// it was.
		getEventDB().OutputFileEnable(on);
		m_state = on ? RECORDING : PAUSED;
		Debug.out.println("LogFile: logging " + (on ? "on" : "off"));
	}

	/**
	 * The last name could not be used: a VERIFIED name becomes NAMED, so the next open asks the
	 * user again instead of retrying it.
	 */
	public synchronized void invalidate() {
		if (m_state == VERIFIED)
			m_state = NAMED;
	}

	private boolean isOpen() {
		return m_state == RECORDING || m_state == PAUSED;
	}

	private static EventDB getEventDB() {
		return ProgramModel.getEventDB();
	}
}
