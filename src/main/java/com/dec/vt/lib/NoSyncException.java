/*
 * Constructible with or without a message; adds nothing to VTException.
 */
package com.dec.vt.lib;

/**
 * No synchronization.
 */
public class NoSyncException extends VTException {
	public NoSyncException() {
		super();
	}

	public NoSyncException(String msg) {
		super(msg);
	}
}
