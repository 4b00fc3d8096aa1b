package com.dec.vt.lib;

/**
 * Cannot talk to the other process.
 */
public class BrokenConnectException extends VTException {
	/**
	 * EventDB.ProcessInstrumentFinish lists this among the failures it passes on.
	 */
	public BrokenConnectException(String msg) {
		super(msg);
	}
}
