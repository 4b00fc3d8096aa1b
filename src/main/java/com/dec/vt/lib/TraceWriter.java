package com.dec.vt.lib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * The output trace file (recording). Every raw line of the stream passes through line(); while a
 * file is open the lines are copied to it, so it replays with the same events (event lines are
 * left out while recording is switched off). The header and
 * the symbol records of the current stream are kept, and a file opened in the middle of a
 * stream starts with them. A new stream (a new header) starts the file again: a trace file holds
 * one stream.
 */
class TraceWriter {
	private List<String> m_preamble = new ArrayList<String>();
	private Writer m_out;
	private File m_file;
	private boolean m_written;
	/** Events are written (recording is not switched off by a rule). */
	private boolean m_enabled = true;

	/** Opens file for writing (truncating it) and writes the current stream's header and symbols. */
	synchronized void open(File file) throws java.io.IOException {
		// Closing first flushes and releases any previous file before m_file is replaced; open
		// always truncates.
		close();
		m_file = file;
		// A new file records events again even if a rule had switched recording off for the
		// previous one.
		m_enabled = true;
		start();
	}

	/** Switches the writing of events on or off; the file stays open. */
	synchronized void setEnabled(boolean on) {
		m_enabled = on;
	}

	synchronized void close() {
		if (m_out != null) {
			try {
				m_out.close();
			} catch (java.io.IOException e) {
			}
		}
		m_out = null;
		m_file = null;
	}

	/** One raw line of the stream, without its line end. */
	synchronized void line(String line) {
		// Empty lines and comment lines never reach the file or the preamble.
		if (line.length() == 0 || line.startsWith("#"))
			return;
		if (line.startsWith("VTTRACE")) {
			m_preamble.clear();
			m_preamble.add(line);
			// Restarts only if the file already holds lines; if it is still empty, the header
			// falls through and is written once below.
			if (m_out != null && m_written) {
				// a new stream: the file starts again with it
				try {
					m_out.close();
					// Reopens the same file truncated; the preamble now holds only the new header,
					// so the return keeps it from being written twice.
					start();
				} catch (java.io.IOException e) {
					failed(e);
				}
				return;
			}
		} else if (line.startsWith("S\t"))
			m_preamble.add(line);
		// Header and symbol lines are always written; only event lines are held back while
		// recording is off.
		if (m_out == null || (!m_enabled && line.startsWith("E\t")))
			return;
		try {
			write(line);
		} catch (java.io.IOException e) {
			failed(e);
		}
	}

	private void start() throws java.io.IOException {
		m_out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(m_file, false), "UTF-8"));
		m_written = false;
		for (int i = 0; i < m_preamble.size(); i++)
			write(m_preamble.get(i));
	}

	private void write(String line) throws java.io.IOException {
		m_out.write(line);
		m_out.write('\n');
		// Flushed per line, so the file is complete up to the last line if the program stops.
		m_out.flush();
		m_written = true;
	}

	/**
	 * The preamble is kept, so a later open() still starts with the stream's header and symbols.
	 */
	private void failed(java.io.IOException e) {
		System.err.println("Recording to " + m_file + " stopped: " + e.getMessage());
		close();
	}
}
