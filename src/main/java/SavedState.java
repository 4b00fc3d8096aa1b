import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The settings file behind GlobalState (~/.vtini): a java.util.Properties file. Values are kept
 * as text; booleans as "true"/"false", integers as decimal numbers. Nothing is written until
 * saveState() is called.
 */
public class SavedState {
	private String m_path;
	private Properties m_properties = new Properties();

	public SavedState(String path) {
		m_path = path;
	}

	/** Reads the file. A missing file leaves the values as they are (first start). */
	public void loadState() {
		File file = new File(m_path);
		if (!file.exists()) {
			Debug.out.println("SavedState: no settings file " + m_path);
			return;
		}
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			m_properties.load(in);
			Debug.out.println("SavedState: loaded " + m_path);
		} catch (IOException e) {
			System.err.println("Cannot read settings file " + m_path + ": " + e.getMessage());
		} catch (IllegalArgumentException e) {
			// a malformed \\u escape in the file
			System.err.println("Settings file " + m_path + " is damaged: " + e.getMessage());
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Writes all values to the file. The values go to a temporary file first, which then replaces
	 * the old one, so a failed write does not destroy the saved settings.
	 */
	public void saveState() {
		File file = new File(m_path);
		File tmp = new File(m_path + ".tmp");
		OutputStream out = null;
		try {
			out = new FileOutputStream(tmp);
			m_properties.store(out, "settings");
			// The stream is closed before the rename. Setting out to null keeps the finally block
			// from closing it again.
			out.close();
			out = null;
			// Until the second rename succeeds, no settings file exists at m_path.
			if (!tmp.renameTo(file)) {
				// some file systems do not replace on rename
				file.delete();
				if (!tmp.renameTo(file))
					throw new IOException("cannot rename " + tmp + " to " + file);
			}
			Debug.out.println("SavedState: saved " + m_path);
		} catch (IOException e) {
			System.err.println("Cannot write settings file " + m_path + ": " + e.getMessage());
			tmp.delete();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** The value of key, or null when it is not set. */
	public String getProperty(String key) {
		return m_properties.getProperty(key);
	}

	/** "true" or "false" (any case) as a boolean; dflt when missing or anything else. */
	public boolean getBooleanProperty(String key, boolean dflt) {
		String value = m_properties.getProperty(key);
		if (value == null)
			return dflt;
		// Surrounding spaces are ignored, so " TRUE " reads as true.
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		if (value.equalsIgnoreCase("false"))
			return false;
		return dflt;
	}

	/** The value as a decimal integer; dflt when missing or not a number. */
	public int getIntProperty(String key, int dflt) {
		String value = m_properties.getProperty(key);
		if (value == null)
			return dflt;
		try {
			// Only decimal is accepted; "0x10" or "1.5" give dflt.
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return dflt;
		}
	}

	/** Stores a boolean as the text "true" or "false". */
	public void put(String key, boolean value) {
		m_properties.setProperty(key, value ? "true" : "false");
	}

	/** Stores a text value; null removes the key. */
	public void put(String key, String value) {
		if (value == null)
			m_properties.remove(key);
		else
			m_properties.setProperty(key, value);
	}

	public void remove(String key) {
		m_properties.remove(key);
	}
}
