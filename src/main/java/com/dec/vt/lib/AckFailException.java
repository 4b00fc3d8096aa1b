package com.dec.vt.lib;

/**
 * Could not acknowledge a synchronization request.
 */
public class AckFailException extends VTException {
	/**
	 * EventDB.ProcessStartFastForward throws this while an earlier fast forward is on.
	 */
	public AckFailException(String msg) {
		super(msg);
	}
}
