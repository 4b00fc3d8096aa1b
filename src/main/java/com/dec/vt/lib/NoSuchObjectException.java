package com.dec.vt.lib;

/**
 * The object does not exist (or no longer exists).
 */
public class NoSuchObjectException extends VTException {
	/**
	 * The no-argument form gives no message of its own.
	 */
	public NoSuchObjectException() {
		super();
	}

	public NoSuchObjectException(String msg) {
		super(msg);
	}
}
