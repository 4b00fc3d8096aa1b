package com.dec.vt.lib;

/**
 * I/O failure; on EventGetNext the stream broke.
 */
public class IOException extends VTException {
	/**
	 * Also raised for unreadable source files, with the java.io message appended.
	 */
	public IOException(String msg) {
		super(msg);
	}
}
