import java.util.BitSet;

/**
 * Keeps dialogs from being opened twice. Each dialog has a slot: 0 Run, 1 Replay, 2 Attach,
 * 3 Options, 4 Rules. The menu handler marks the slot in use and the dialog clears it when it
 * closes.
 */
public class Useage {
	private static Useage m_instance;
	private BitSet m_slots = new BitSet();

	public Useage() {
		// Every new Useage replaces the shared instance, and slots marked on the previous one are
		// no longer seen.
		m_instance = this;
	}

	public static Useage getInstance() {
		// Created on first use.
		if (m_instance == null)
			new Useage();
		return m_instance;
	}

	public synchronized boolean inUse(int slot) {
		return m_slots.get(slot);
	}

	public synchronized void setInUse(int slot) {
		m_slots.set(slot);
	}

	public synchronized void clearInUse(int slot) {
		m_slots.clear(slot);
	}
}
