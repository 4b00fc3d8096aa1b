package com.dec.vt.lib;

/**
 * The trace does not cover a whole run; it is loaded all the same.
 */
public class LogFileException extends VTException {
	/**
	 * Carries only the message.
	 */
	public LogFileException(String msg) {
		super(msg);
	}
}
