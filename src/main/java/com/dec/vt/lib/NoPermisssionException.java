package com.dec.vt.lib;

/**
 * No permission (the name is spelled as MessageBundle spells it).
 */
public class NoPermisssionException extends VTException {
	/**
	 * The no-argument form gives no message of its own.
	 */
	public NoPermisssionException() {
		super();
	}

	public NoPermisssionException(String msg) {
		super(msg);
	}
}
