import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Shows Messages to the user: an error, warning or information box with the message text, the
 * text of the exception that caused it, and a Help button when MessageBundle names a help topic.
 * Texts come from MessageBundle for the locale given at construction. It can be called from any
 * thread; the call returns when the user has dismissed the box.
 */
public class MessageHandler {
	private static MessageHandler m_instance;
	private Locale m_locale;
	private ResourceBundle m_bundle;

	private static final String[] m_titles = { "Error", "Warning", "Information" };
	private static final int[] m_icons = { Util.SEV_ERROR_BIG, Util.SEV_WARNING_BIG, Util.SEV_INFO_BIG };

	/** Creates the handler for locale; it becomes the one getInstance returns. */
	public MessageHandler(Locale locale) {
		// A null locale means the default locale.
		m_locale = (locale == null) ? Locale.getDefault() : locale;
		try {
			m_bundle = ResourceBundle.getBundle("MessageBundle", m_locale);
		} catch (MissingResourceException e) {
			// If no localized bundle is found, the base MessageBundle is used.
			m_bundle = new MessageBundle();
		}
		// The most recently constructed handler is the one getInstance returns.
		m_instance = this;
	}

	/** The handler; one for the default locale is made when none exists yet. */
	public static synchronized MessageHandler getInstance() {
		if (m_instance == null)
			new MessageHandler(Locale.getDefault());
		return m_instance;
	}

	/** Shows m (with the exception it carries, if any). */
	public void handleMessage(Component parent, Message m) {
		show(parent, m, m.getException(), false);
	}

	/** Shows m together with the text of e. */
	public void handleMessage(Component parent, Message m, Exception e) {
		show(parent, m, e, false);
	}

	/**
	 * Shows m and e with OK and, when allowCancel, Cancel buttons.
	 * @return true when the user chose Cancel (or closed the box)
	 */
	public boolean handleMessageCancel(Component parent, Message m, Exception e, boolean allowCancel) {
		return show(parent, m, e, allowCancel);
	}

	/** The complete text of m and e as shown to the user. */
	String getText(Message m, Exception e) {
		// An exception passed in here takes the place of the one the message carries.
		if (e == null)
			e = m.getException();
		String text = m.getText(m_bundle);
		if (e != null) {
			String exceptionText = Message.getExceptionText(m_bundle, e);
			// The message text comes first, then a blank line, then the exception text.
			if (text == null || text.length() == 0)
				text = exceptionText;
			else
				text = text + "\n\n" + exceptionText;
		}
		if (text == null)
			text = "";
		return text;
	}

	/** The help topic for m and e: the message's, else the exception's, else -1. */
	long getHelpID(Message m, Exception e) {
		if (e == null)
			e = m.getException();
		long help = m.getHelpID(m_bundle);
		if (help < 0 && e != null)
			help = Message.getExceptionHelpID(m_bundle, e);
		return help;
	}

	private boolean show(Component parent, Message m, Exception e, boolean allowCancel) {
		int severity = m.getSeverity();
		// An unknown severity is shown as an error and also keeps the array index in range.
		if (severity < 0 || severity >= m_titles.length)
			severity = 0;
		String text = getText(m, e);
		long help = getHelpID(m, e);
		Debug.out.println("Message (" + m_titles[severity] + "): " + text);
		if (e != null && Debug.isDebugMode())
			e.printStackTrace(Debug.out);

		// Without a display the text goes to standard error and the call counts as OK.
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(m_titles[severity] + ": " + text);
			return false;
		}

		String[] lines = splitLines(text);
		String[] buttons = allowCancel ? new String[] { "OK", "Cancel" } : new String[] { "OK" };
		QuestionDialog dialog = new QuestionDialog(parent, m_titles[severity], null, lines, buttons, 0,
			help, m_icons[severity]);
		dialog.setVisible(true);
		int answer = dialog.getAnswer();
		dialog.dispose();
		if (!allowCancel)
			return false;
		// Answer 0 is OK; any other answer counts as Cancel.
		return answer != 0;
	}

	/**
	 * Example: "a\nb\n" gives "a", "b" and "". An empty text gives one empty line.
	 */
	private static String[] splitLines(String text) {
		Vector v = new Vector();
		int start = 0;
		for (;;) {
			int nl = text.indexOf('\n', start);
			if (nl == -1) {
				v.addElement(text.substring(start));
				break;
			}
			v.addElement(text.substring(start, nl));
			start = nl + 1;
		}
		String[] lines = new String[v.size()];
		v.copyInto(lines);
		return lines;
	}
}
