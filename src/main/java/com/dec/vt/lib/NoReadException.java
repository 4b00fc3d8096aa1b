package com.dec.vt.lib;

/**
 * Cannot read the collection options from the application.
 */
public class NoReadException extends VTException {
	public NoReadException() {
		super();
	}

	public NoReadException(String msg) {
		super(msg);
	}
}
