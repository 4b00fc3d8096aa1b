package com.dec.vt.lib;

/**
 * A code location: function, source file, line and address.
 */
public class Location {
	/** Function name; "" = unknown. */
	public String m_name;
	public String m_filename;
	/** Line; < 0 = none. */
	public int m_lineno;
	/** The pc. */
	public long m_address;

	/**
	 * A null name or file becomes "", so hasSource and toString never see null.
	 */
	public Location(String name, String filename, int lineno, long address) {
		m_name = name == null ? "" : name;
		m_filename = filename == null ? "" : filename;
		m_lineno = lineno;
		m_address = address;
	}

	/** True when the location names a source file and a line. */
	public boolean hasSource() {
		return m_filename.length() > 0 && m_lineno > 0;
	}

	/** Locations are always files here (no VMS style modules). */
	public boolean useFilename() {
		return true;
	}

	/** What the server needs to fetch the source text: the file path. */
	public String getAccessString() {
		return m_filename;
	}

	public String toString() {
		return m_name + " " + m_filename + ":" + m_lineno + " 0x" + Long.toHexString(m_address);
	}
}
