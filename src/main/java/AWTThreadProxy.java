import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * Runs code on the AWT event thread. The call is synchronous: it returns only after the code
 * has run. When the caller already is the AWT thread the code runs inline, so code reached from
 * an event handler does not deadlock waiting for itself.
 */
public class AWTThreadProxy {

	private AWTThreadProxy() {
	}

	/**
	 * Runs r on the AWT thread and waits for it. An exception thrown by r is passed on to the
	 * caller; an interrupted wait is reported as an InterruptedException.
	 */
	public static void runOnAWTThread(AWTRunnable r) throws Exception {
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		try {
			EventQueue.invokeAndWait(r);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception)
				throw (Exception)cause;
			if (cause instanceof Error)
				throw (Error)cause;
			throw e;
		}
	}

	/** True when the calling thread is the AWT event dispatch thread. */
	public static boolean isAWTThread() {
		return EventQueue.isDispatchThread();
	}
}
