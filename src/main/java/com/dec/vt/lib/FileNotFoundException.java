package com.dec.vt.lib;

/**
 * The file does not exist.
 */
public class FileNotFoundException extends VTException {
	/**
	 * translate also throws this for an unknown user or environment variable.
	 */
	public FileNotFoundException(String msg) {
		super(msg);
	}
}
