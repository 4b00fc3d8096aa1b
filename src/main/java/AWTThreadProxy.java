import java.awt.EventQueue;

/**
 * Runs code on the AWT event thread. The call is synchronous: it returns only after the code
 * has run. When the caller already is the AWT thread the code runs inline, so code reached from
 * an event handler does not deadlock waiting for itself.
 */
public class AWTThreadProxy {

	/**
	 * Runs r on the AWT thread and waits for it. An exception thrown by r is passed on to the
	 * caller.
	 */
	public static void runOnAWTThread(AWTRunnable r) throws Exception {
		// Waiting here would block the dispatch thread on an event that only it can run.
		if (EventQueue.isDispatchThread()) {
			r.run();
			return;
		}
		final AWTRunnable code = r;
		// One-element arrays let the queued code hand back its result; done is also the lock the
		// caller waits on.
		final Throwable[] failure = new Throwable[1];
		final boolean[] done = new boolean[1];
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					code.run();
				} catch (Throwable t) {
					failure[0] = t;
				} finally {
					// Set in finally, so the caller wakes even when the code throws.
					synchronized (done) {
						done[0] = true;
						done.notifyAll();
					}
				}
			}
		});
		// An interrupt (ProgramModel.stop wakes the engine thread) must not abandon the update
		// half way: wait on, then restore the interrupt for the caller's sleep.
		boolean interrupted = false;
		synchronized (done) {
			while (!done[0]) {
				try {
					done.wait();
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		}
		if (interrupted)
			Thread.currentThread().interrupt();
		// Rethrown on the calling thread, after the interrupt flag is restored.
		if (failure[0] instanceof Exception)
			throw (Exception)failure[0];
		if (failure[0] instanceof Error)
			throw (Error)failure[0];
	}

	/** True when the calling thread is the AWT event dispatch thread. */
	public static boolean isAWTThread() {
		return EventQueue.isDispatchThread();
	}
}
