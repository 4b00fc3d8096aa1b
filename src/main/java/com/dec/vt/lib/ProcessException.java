package com.dec.vt.lib;

/**
 * Failure running or controlling the program.
 */
public class ProcessException extends VTException {
	/**
	 * Carries only a message; no cause exception is kept.
	 */
	public ProcessException(String msg) {
		super(msg);
	}
}
