/**
 * An open/closed gate. enter() returns at once while the latch is open and blocks while it is
 * closed, until another thread opens it. A new latch is closed.
 */
public class Latch {
	private boolean m_open = false;

	public Latch() {
	}

	/** Opens the gate and releases every waiting thread. */
	public synchronized void open() {
		m_open = true;
		// notifyAll rather than notify: every waiting thread must pass once the latch is open.
		notifyAll();
	}

	/** Closes the gate; later enter() calls block until open(). */
	public synchronized void close() {
		// Does not notify; no thread waits for the latch to close.
		m_open = false;
	}

	/**
	 * Waits while the gate is closed. An interrupt does not end the wait: the engine thread is
	 * interrupted only to cut a sleep short, and a closed latch must still hold it.
	 */
	public synchronized void enter() {
		// Rechecked after every wake-up, so a spurious wake-up, or a close before the thread runs,
		// keeps it waiting.
		while (!m_open) {
			try {
				wait();
			} catch (InterruptedException e) {
				Debug.out.println("Latch.enter interrupted, still waiting");
			}
		}
	}

	/** True when the gate is open. */
	public synchronized boolean getState() {
		return m_open;
	}
}
