package com.dec.vt.lib;

/**
 * Not yet implemented.
 */
public class NYIException extends VTException {
	/**
	 * Carries only the message.
	 */
	public NYIException(String msg) {
		super(msg);
	}
}
