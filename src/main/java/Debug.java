import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Debug trace output. Debug.out prints to standard output when the program is started with
 * -DDEBUG=true; otherwise it is a sink that discards everything.
 */
public class Debug {
	/**
	 * Read once when the class loads, so setting the property later has no effect; an unset
	 * property means off.
	 */
	private static final boolean m_debugMode = "true".equalsIgnoreCase(System.getProperty("DEBUG"));

	/** The trace stream; callers use Debug.out.println(...). */
	public static PrintStream out = m_debugMode ? System.out : new PrintStream(new NullOutputStream(), false);

	/** True when -DDEBUG=true was given. */
	public static boolean isDebugMode() {
		return m_debugMode;
	}

	/** Discards every byte written to it. */
	static class NullOutputStream extends OutputStream {
		public void write(int b) {
		}

		public void write(byte[] b, int off, int len) {
		}
	}
}
