package com.dec.vt.lib;

/**
 * A step function of time (µs) for the statistics with an averaging interval: the number of
 * ready threads, whether a thread runs, the number of locks taken so far. set() records a new
 * level from a time on (times never decrease); integral() and valueAt() answer for any time
 * since the oldest point kept. Points older than the horizon the owner passes are dropped.
 */
class StatSeries {
	private long[] m_time = new long[16];
	private double[] m_level = new double[16];
	/** Integral of the function from the first point ever to m_time[i]. */
	private double[] m_integral = new double[16];
	private int m_first;
	private int m_count;

	/** The level from time t on; points before horizon (t minus the longest interval asked) may go. */
	void set(long t, double level, long horizon) {
		if (m_count > 0) {
			int last = m_first + m_count - 1;
			// A time before the last point is moved up to it, so the series never goes back and
			// the call only replaces the last level.
			if (t < m_time[last])
				t = m_time[last];
			if (t == m_time[last]) {
				m_level[last] = level;
				return;
			}
			// An unchanged level adds no point; the step goes on and the integral is unaffected.
			if (m_level[last] == level)
				return;
		}
		prune(horizon);
		if (m_first + m_count == m_time.length)
			grow();
		int i = m_first + m_count;
		if (m_count == 0) {
			m_integral[i] = 0;
		} else {
			// This adds the area of the step that ends here. After level 2 at time 100, a point at
			// 150 adds 2 x 50 = 100 to the previous integral.
			m_integral[i] = m_integral[i - 1] + m_level[i - 1] * (t - m_time[i - 1]);
		}
		m_time[i] = t;
		m_level[i] = level;
		m_count++;
	}

	/** The last level set, 0 when none. */
	double last() {
		return m_count == 0 ? 0 : m_level[m_first + m_count - 1];
	}

	/** Index of the last point at or before t, or -1. */
	private int find(long t) {
		if (m_count == 0 || t < m_time[m_first])
			return -1;
		// the usual questions are about the newest point and the oldest ones
		int last = m_first + m_count - 1;
		if (t >= m_time[last])
			return last;
		if (t < m_time[m_first + 1])
			return m_first;
		int lo = m_first;
		int hi = m_first + m_count - 1;
		int r = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (m_time[mid] <= t) {
				r = mid;
				lo = mid + 1;
			} else {
				hi = mid - 1;
			}
		}
		return r;
	}

	/** The level at time t (0 before the first point kept). */
	double valueAt(long t) {
		int i = find(t);
		return i < 0 ? 0 : m_level[i];
	}

	/** Integral of the function up to time t (the time before the first point kept counts 0). */
	private double integral(long t) {
		int i = find(t);
		if (i < 0)
			return m_count == 0 ? 0 : m_integral[m_first];
		return m_integral[i] + m_level[i] * (t - m_time[i]);
	}

	/** Integral of the function over [from, to], in level x µs. */
	double integral(long from, long to) {
		if (to <= from || m_count == 0)
			return 0;
		return integral(to) - integral(from);
	}

	private void prune(long horizon) {
		// keep the last point at or before the horizon: it gives the level there
		while (m_count > 1 && m_time[m_first + 1] <= horizon) {
			m_first++;
			m_count--;
		}
		// Kept points move to the front once half the array is dropped space, so grow() runs only
		// when the points fill it.
		if (m_first > 0 && m_first >= m_time.length / 2) {
			System.arraycopy(m_time, m_first, m_time, 0, m_count);
			System.arraycopy(m_level, m_first, m_level, 0, m_count);
			System.arraycopy(m_integral, m_first, m_integral, 0, m_count);
			m_first = 0;
		}
	}

	private void grow() {
		int n = m_time.length * 2;
		long[] t = new long[n];
		double[] l = new double[n];
		double[] g = new double[n];
		System.arraycopy(m_time, m_first, t, 0, m_count);
		System.arraycopy(m_level, m_first, l, 0, m_count);
		System.arraycopy(m_integral, m_first, g, 0, m_count);
		m_time = t;
		m_level = l;
		m_integral = g;
		m_first = 0;
	}
}
