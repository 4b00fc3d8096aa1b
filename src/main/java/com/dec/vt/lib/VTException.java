package com.dec.vt.lib;

/**
 * Base of every checked exception the engine throws. All others are direct subclasses
 * (a flat hierarchy: the GUI catches them in orders that forbid any nesting).
 */
public class VTException extends Exception {
	/**
	 * Without a message, getMessage() returns null.
	 */
	public VTException() {
		super();
	}

	public VTException(String msg) {
		super(msg);
	}
}
