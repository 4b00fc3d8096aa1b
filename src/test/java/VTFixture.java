import java.awt.Window;
import java.io.File;
import java.util.concurrent.Callable;

/**
 * Starts the program once per test JVM as a user does (VT.main), with its settings in the
 * test home directory (surefire sets user.home; every test class runs in a JVM of its own).
 */
public class VTFixture {
	private static ControlPanel s_cp;

	/**
	 * Synchronized with the null check, so VT.main runs at most once per JVM even when tests start
	 * it from several threads.
	 */
	static synchronized ControlPanel start() throws Exception {
		if (s_cp == null) {
			new File(System.getProperty("user.home")).mkdirs();
			VT.main(new String[0]);
			s_cp = ControlPanel.getInstance();
		}
		return s_cp;
	}

	static String resource(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	/** Waits until cond is true; fails after ms. */
	static void waitFor(String what, long ms, Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!cond.call()) {
			// The condition is checked before the deadline, so one that is already true returns at
			// once even with ms 0. A timeout can come up to one 50 ms sleep late.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(50);
		}
	}

	/** Waits for a showing window of the class and returns it. */
	static <T extends Window> T waitForWindow(final Class<T> c, long ms) throws Exception {
		final Object[] found = new Object[1];
		waitFor(c.getName(), ms, new Callable<Boolean>() {
			public Boolean call() {
				found[0] = showing(c);
				return found[0] != null;
			}
		});
		return c.cast(found[0]);
	}

	/** The last showing window of the class, or null. */
	static <T extends Window> T showing(Class<T> c) {
		Window[] all = Window.getWindows();
		// The scan runs from the end, so the most recently created matching window wins.
		for (int i = all.length - 1; i >= 0; i--)
			if (c.isInstance(all[i]) && all[i].isShowing())
				return c.cast(all[i]);
		return null;
	}

	/** Runs r on the AWT thread and waits for it. */
	static void onAWT(Runnable r) throws Exception {
		// invokeAndWait throws an Error when called on the AWT thread itself, so this must be
		// called from another thread.
		java.awt.EventQueue.invokeAndWait(r);
	}

	/** Lets the AWT thread run what is queued. */
	static void flush() throws Exception {
		// The empty task runs after everything already queued, so returning means those events
		// have been handled.
		onAWT(new Runnable() {
			public void run() {
			}
		});
	}

	/** Starts r on a thread of its own, for handlers that open modal dialogs. */
	static Thread inBackground(Runnable r) {
		Thread t = new Thread(r, "test action");
		// A daemon thread still blocked in a modal dialog does not keep the JVM from exiting.
		t.setDaemon(true);
		t.start();
		return t;
	}
}
