package com.dec.vt.lib;

/**
 * Cannot change the collection options.
 */
public class NoWriteException extends VTException {
	/**
	 * The no-argument form gives no message of its own.
	 */
	public NoWriteException() {
		super();
	}

	public NoWriteException(String msg) {
		super(msg);
	}
}
