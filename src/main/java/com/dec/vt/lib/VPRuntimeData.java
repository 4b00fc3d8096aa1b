package com.dec.vt.lib;

/**
 * Per CPU run time per thread over an interval.
 */
public class VPRuntimeData {
	/**
	 * Starts empty rather than null, so readers can loop without a check.
	 */
	public VPRuntime[] m_data = new VPRuntime[0];
	/** Length of the interval, µs. */
	public double m_interval;

	public VPRuntimeData() {
	}
}
