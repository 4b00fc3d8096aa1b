package com.dec.vt.lib;

/**
 * The most recent events, by number (numbers are dense and increasing). Older events are
 * evicted when more than the capacity are held.
 */
class EventCache {
	/**
	 * Event n lives in slot n % length, so the ring needs no separate head index.
	 */
	private EventData[] m_ring;
	/** Number of the oldest event held, and how many are held. */
	private long m_first = 1;
	private int m_count;

	EventCache(int capacity) {
		// Capacity is never below 16 events, whatever is asked.
		m_ring = new EventData[Math.max(capacity, 16)];
	}

	void clear() {
		m_ring = new EventData[m_ring.length];
		m_first = 1;
		m_count = 0;
	}

	/** Number of the oldest event held (the next one to come when empty). */
	long first() {
		return m_first;
	}

	long last() {
		return m_first + m_count - 1;
	}

	void add(EventData ev) {
		// The first event fixes the numbering. After that, only last() + 1 is accepted: gaps and
		// repeats are dropped silently.
		if (m_count == 0)
			m_first = ev.m_eventNum;
		else if (ev.m_eventNum != last() + 1)
			return;
		// When the ring is full the oldest event is evicted. For example, with 16 slots holding
		// 1..16, adding 17 frees slot 1 and first() becomes 2.
		if (m_count == m_ring.length) {
			m_ring[(int)(m_first % m_ring.length)] = null;
			m_first++;
			m_count--;
		}
		m_ring[(int)(ev.m_eventNum % m_ring.length)] = ev;
		m_count++;
	}

	/** The event, or null when it is not held. */
	EventData get(long num) {
		if (m_count == 0 || num < m_first || num > last())
			return null;
		return m_ring[(int)(num % m_ring.length)];
	}

	/** Changes the capacity, keeping the newest events. */
	void setCapacity(int capacity) {
		capacity = Math.max(capacity, 16);
		EventData[] ring = new EventData[capacity];
		// The newest events are kept. For example, holding 1..100, a capacity of 16 keeps 85..100
		// and a capacity of 200 keeps all of them.
		long newFirst = Math.max(m_first, last() - capacity + 1);
		int count = 0;
		for (long n = newFirst; n <= last(); n++) {
			ring[(int)(n % capacity)] = get(n);
			count++;
		}
		m_ring = ring;
		// When nothing is held, m_first still names the next event to come.
		if (count > 0)
			m_first = newFirst;
		m_count = count;
	}
}
