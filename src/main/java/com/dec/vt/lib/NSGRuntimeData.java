package com.dec.vt.lib;

/**
 * Per NUMA domain run time; a one-RAD host has none.
 */
public class NSGRuntimeData {
}
