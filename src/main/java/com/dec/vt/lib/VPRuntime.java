package com.dec.vt.lib;

/**
 * Run time of one thread on one CPU.
 */
public class VPRuntime {
	public long m_threadSeq;
	public long m_cpuid;
	/** Time on the CPU, µs. */
	public double m_value;

	/**
	 * Fields in declaration order; value is time on the CPU in µs.
	 */
	public VPRuntime(long threadSeq, long cpuid, double value) {
		m_threadSeq = threadSeq;
		m_cpuid = cpuid;
		m_value = value;
	}
}
