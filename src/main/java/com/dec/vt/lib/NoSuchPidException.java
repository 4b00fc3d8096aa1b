package com.dec.vt.lib;

/**
 * No process with that id.
 */
public class NoSuchPidException extends VTException {
	/**
	 * Carries only the message.
	 */
	public NoSuchPidException(String msg) {
		super(msg);
	}
}
