package com.dec.vt.lib;

/**
 * The data (event) is no longer available.
 */
public class OutOfScopeException extends VTException {
	/**
	 * msg is passed to VTException unchanged.
	 */
	public OutOfScopeException(String msg) {
		super(msg);
	}
}
