/*
 * A VTException subtype thrown with only a message; it adds no state of its own.
 */
package com.dec.vt.lib;

/**
 * Permission failure.
 */
public class SecurityException extends VTException {
	public SecurityException(String msg) {
		super(msg);
	}
}
