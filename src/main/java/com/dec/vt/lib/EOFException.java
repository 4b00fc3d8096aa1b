package com.dec.vt.lib;

/**
 * End of the event stream.
 */
public class EOFException extends VTException {
	/**
	 * This has no message; EventDB throws a new one on every step once the stream has ended.
	 */
	public EOFException() {
		super();
	}
}
