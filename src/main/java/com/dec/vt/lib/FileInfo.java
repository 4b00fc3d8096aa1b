package com.dec.vt.lib;

/**
 * What getFileInfo tells about a path.
 */
public class FileInfo {
	public boolean m_isDirectory;

	/**
	 * Only the directory flag is reported; info() checks existence before it builds one.
	 */
	FileInfo(boolean isDirectory) {
		m_isDirectory = isDirectory;
	}
}
