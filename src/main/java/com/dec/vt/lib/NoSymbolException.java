package com.dec.vt.lib;

/**
 * The image has no (or missing) symbols.
 */
public class NoSymbolException extends VTException {
	/**
	 * Carries only the message.
	 */
	public NoSymbolException(String msg) {
		super(msg);
	}
}
