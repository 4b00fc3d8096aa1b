import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * One message for the user: a severity and a text. The text is a MessageBundle key (with values
 * for its %s places), a literal text, or, when neither is given, the text of the exception the
 * message is shown with. MessageHandler shows it.
 */
public class Message {
	private int m_severity;
	/** MessageBundle key, or null. */
	private String m_key;
	/** Literal text, or null. */
	private String m_text;
	/** Values for the %s places of the key's text, in order. */
	private String[] m_args;
	/** Exception given with the message, or null. */
	private Exception m_exception;

	/** The text comes from the exception passed to MessageHandler.handleMessage. */
	public Message(int severity) {
		m_severity = severity;
	}

	/** The text of a MessageBundle key. */
	public Message(int severity, String key) {
		this(severity, key, true);
	}

	/** A literal text (isKey false) or the text of a MessageBundle key (isKey true). */
	public Message(int severity, String text, boolean isKey) {
		// Only one of m_key and m_text is set.
		m_severity = severity;
		if (isKey)
			m_key = text;
		else
			m_text = text;
	}

	/** The text of a MessageBundle key with its %s filled by arg. */
	public Message(int severity, String key, String arg) {
		this(severity, key, new String[] { arg });
	}

	public Message(int severity, String key, String arg1, String arg2) {
		this(severity, key, new String[] { arg1, arg2 });
	}

	public Message(int severity, String key, String arg1, String arg2, String arg3) {
		this(severity, key, new String[] { arg1, arg2, arg3 });
	}

	private Message(int severity, String key, String[] args) {
		m_severity = severity;
		m_key = key;
		m_args = args;
	}

	/** The text of the exception, looked up as "class " + its class name. */
	public Message(int severity, Exception e) {
		m_severity = severity;
		m_exception = e;
	}

	/** 0 error, 1 warning, 2 information. */
	int getSeverity() {
		return m_severity;
	}

	Exception getException() {
		return m_exception;
	}

	/**
	 * The message's own text from bundle with every %s filled, or null when the text is to come
	 * from an exception. An unknown key is shown as it is.
	 */
	String getText(ResourceBundle bundle) {
		if (m_text != null)
			return m_text;
		// With neither a key nor a text, the caller takes the text from the exception.
		if (m_key == null)
			return null;
		String text = lookup(bundle, m_key);
		if (text == null)
			text = m_key;
		if (m_args == null)
			return text;
		// Each value goes into the next %s after the previous value, so a value that itself
		// contains %s is not filled again.
		StringBuffer done = new StringBuffer();
		String rest = text;
		for (int i = 0; i < m_args.length; i++) {
			int at = rest.indexOf("%s");
			// Surplus values are dropped, and %s places with no value are left as they are.
			if (at == -1)
				break;
			// A null value fills its place with nothing.
			String value = (m_args[i] == null) ? "" : m_args[i];
			String filled = Util.replacePerCentS(rest, value);
			// Example: for "Page %s of %s" with "3" and "7", the first pass moves "Page 3" into
			// done and leaves " of %s", and the second pass gives "Page 3 of 7".
			done.append(filled.substring(0, at + value.length()));
			rest = filled.substring(at + value.length());
		}
		done.append(rest);
		return done.toString();
	}

	/** The help id of the message's key, or -1. */
	long getHelpID(ResourceBundle bundle) {
		if (m_key == null || !(bundle instanceof MessageBundle))
			return -1;
		return ((MessageBundle)bundle).getHelpID(m_key);
	}

	/**
	 * The text for an exception: the bundle text of "class " + its class name, followed by the
	 * exception's own message when it adds something.
	 */
	static String getExceptionText(ResourceBundle bundle, Throwable e) {
		String text = lookup(bundle, "class " + e.getClass().getName());
		String detail = e.getMessage();
		// A blank exception message counts as none.
		if (detail != null && detail.trim().length() == 0)
			detail = null;
		// With no bundle text, the exception's message is used, else its class name.
		if (text == null || text.length() == 0) {
			if (detail != null)
				return detail;
			return e.getClass().getName();
		}
		// The exception's own message is added on a new line only when it differs from the bundle
		// text.
		if (detail != null && !detail.equals(text))
			return text + "\n" + detail;
		return text;
	}

	/** The help id for an exception, or -1. */
	static long getExceptionHelpID(ResourceBundle bundle, Throwable e) {
		if (!(bundle instanceof MessageBundle))
			return -1;
		return ((MessageBundle)bundle).getHelpID("class " + e.getClass().getName());
	}

	private static String lookup(ResourceBundle bundle, String key) {
		if (bundle == null || key == null)
			return null;
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String toString() {
		if (m_text != null)
			return m_text;
		if (m_key != null)
			return m_key;
		// This is empty when the message has no key, no text and no exception.
		return (m_exception == null) ? "" : m_exception.toString();
	}
}
