package com.dec.vt.lib;

/**
 * Cannot read the collection options from the application.
 */
public class NoReadException extends VTException {
}
