package com.dec.vt.lib;

/**
 * Bad handle or argument, or nothing available yet.
 */
public class BadValueException extends VTException {
	/**
	 * EventDB throws this for an unknown summary kind, and before any event exists.
	 */
	public BadValueException(String msg) {
		super(msg);
	}
}
