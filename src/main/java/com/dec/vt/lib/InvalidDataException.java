/*
 * Carries only a message string; adds no state to VTException.
 */
package com.dec.vt.lib;

/**
 * Invalid data.
 */
public class InvalidDataException extends VTException {
	public InvalidDataException(String msg) {
		super(msg);
	}
}
