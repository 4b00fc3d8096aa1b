package com.dec.vt.lib;

/**
 * What getFileInfo tells about a path.
 */
public class FileInfo {
	public String m_path;
	public boolean m_isDirectory;
	public long m_size;
	public long m_modified;

	FileInfo(String path, boolean isDirectory, long size, long modified) {
		m_path = path;
		m_isDirectory = isDirectory;
		m_size = size;
		m_modified = modified;
	}
}
