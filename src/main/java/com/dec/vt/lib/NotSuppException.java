package com.dec.vt.lib;

/**
 * Not supported (for example a statically linked application).
 */
public class NotSuppException extends VTException {
}
