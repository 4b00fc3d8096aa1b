package com.dec.vt.lib;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Reads a trace file, complete (replay) or still being written (follow).
 *
 * Trace file format (the engine reader, the trace writer and the example program all use it):
 * UTF-8 text, one record a line, fields separated by one TAB character. Blank lines and lines
 * starting with '#' after the header are ignored.
 * - Header, first line:  VTTRACE<TAB>1<TAB><image path><TAB><pid><TAB><page size><TAB><cpu count>
 * - Symbol record:       S<TAB><address hex, no 0x><TAB><function><TAB><file path or empty><TAB><line or 0>
 * - Event record:        E<TAB><time µs><TAB><thread id><TAB><cpu><TAB><event name><TAB><object type><TAB><object id><TAB><stack><TAB><arg1><TAB><arg2>...
 *   stack = comma-separated hex addresses, innermost frame first, or "-" when none. cpu = CPU number, -1 unknown.
 *   Object types: 18 mutex, 19 cond, 20 thread, 21 key, 22 rwlock, -8 system, 0 none (object id 0).
 *   Event names are those of Util.populateComboEvents (mutex.*, cond.*, rwlock.*, key.*, thread.*, system.*, once.*, trace.*).
 *   Conventions (args are 1-based):
 *   * trace.init.process first event: thread 1, object type 0 id 0, arg1 = image path.
 *   * thread.init  object = new thread (type 20), thread = creator; arg1 = start routine name, arg2 = start routine address hex.
 *     The main thread 1 gets thread.init too (thread 1, object 1, arg1 "main").
 *   * mutex.init/cond.init/rwlock.init/key.init: arg1 = variable name, arg2 = variable address hex; for mutex arg3 = mutex type (e.g. "normal").
 *   * <type>.setname (mutex/cond/rwlock/key/thread/trace): arg1 = new name.
 *   * thread.run the thread starts running on cpu; thread.ready it is preempted (ready); thread.block.start/.end.
 *   * mutex.lock.pending (waiting for it), mutex.lock (acquired), mutex.lock.trylock (acquired by trylock; arg1 = "busy" when it failed), mutex.unlock, mutex.destroy.
 *   * cond.wait.start arg1 = mutex id (the mutex is released), cond.wait.end (woken, mutex reacquired), cond.wait.timed.start/.end,
 *     cond.signal, cond.signal.broadcast, cond.destroy.
 *   * rwlock.lock.reader.pending/rwlock.lock.reader/rwlock.lock.writer.pending/rwlock.lock.writer/rwlock.unlock/rwlock.destroy.
 *   * key.setprop (setspecific), key.getprop (getspecific), thread.join.pending object = joined thread, thread.join.
 *   * thread.setprop with arg1 = "read" or "write" and arg2 = data address hex: a data access (for the unguarded-data rule).
 *   * thread.terminate the thread (object = itself) exits.
 *   * trace.destroy last record of a complete trace (thread 1, object 0).
 *   Event numbers are not stored: events are numbered from 1 in stream order (see EventDB).
 *
 * Symbol records may also come after events (a program still being written). Every header,
 * symbol and event line read is handed to the line sink (recording).
 */
class TraceReader {
	/** Receives every raw record line read. */
	interface LineSink {
		void line(String line);
	}

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private File m_file;
	private boolean m_follow;
	private FileInputStream m_in;
	/**
	 * Holds the bytes of the unfinished line across reads, so a line split between reads or writes
	 * is joined.
	 */
	private ByteArrayOutputStream m_partial = new ByteArrayOutputStream();
	private byte[] m_buf = new byte[65536];
	private int m_bufPos;
	private int m_bufLen;
	private LineSink m_sink;

	/** Header values (defaults until a header is read). */
	boolean m_haveHeader;
	String m_image = "";
	long m_pageSize = 8192;
	int m_cpuCount;
	Symbols m_symbols = new Symbols();
	/** True once trace.destroy has been read. */
	boolean m_destroySeen;

	/**
	 * @param follow true when the file is still being written (it may not even exist yet)
	 */
	TraceReader(File file, boolean follow, LineSink sink) {
		m_file = file;
		m_follow = follow;
		m_sink = sink;
	}

	void close() {
		if (m_in != null) {
			try {
				m_in.close();
			} catch (java.io.IOException e) {
			}
			m_in = null;
		}
	}

	/**
	 * Opens the file; a missing file is an error unless following.
	 */
	boolean open() throws FileNotFoundException, SecurityException {
		// Opening twice keeps the stream already open.
		if (m_in != null)
			return true;
		if (!m_file.exists()) {
			// When following, a file not created yet is not an error; the caller tries again
			// later.
			if (m_follow)
				return false;
			throw new FileNotFoundException(m_file.getPath());
		}
		if (m_file.isDirectory())
			throw new FileNotFoundException(m_file.getPath() + " is a directory");
		if (!m_file.canRead())
			throw new SecurityException("Permission denied: " + m_file.getPath());
		try {
			m_in = new FileInputStream(m_file);
		} catch (java.io.FileNotFoundException e) {
			// The file can vanish between exists() and opening. When following, that counts as not
			// there yet.
			if (m_follow)
				return false;
			throw new SecurityException(e.getMessage());
		} catch (java.lang.SecurityException e) {
			throw new SecurityException(e.getMessage());
		}
		return true;
	}

	/**
	 * The next complete line, or null when none is available now. For a complete file a
	 * last line without newline is returned at the end; when following, a partial line waits
	 * for its end unless flush is true (the writer has gone).
	 */
	String readLine(boolean flush) throws IOException {
		if (m_in == null) {
			try {
				if (!open())
					return null;
			} catch (VTException e) {
				// Open errors reach the caller as IOException.
				throw new IOException(e.getMessage());
			}
		}
		while (true) {
			while (m_bufPos < m_bufLen) {
				byte b = m_buf[m_bufPos++];
				if (b == '\n') {
					// The line is decoded only once complete, so a UTF-8 sequence split across
					// reads decodes correctly.
					String s = decode();
					return s;
				}
				m_partial.write(b);
			}
			int n;
			try {
				n = m_in.read(m_buf);
			} catch (java.io.IOException e) {
				throw new IOException(e.getMessage());
			}
			// No data for now. When following, an unfinished line stays buffered for a later call.
			if (n <= 0) {
				if ((!m_follow || flush) && m_partial.size() > 0)
					return decode();
				return null;
			}
			m_bufPos = 0;
			m_bufLen = n;
		}
	}

	private String decode() {
		String s = new String(m_partial.toByteArray(), UTF8);
		m_partial.reset();
		// CRLF line ends are accepted.
		if (s.endsWith("\r"))
			s = s.substring(0, s.length() - 1);
		return s;
	}

	/**
	 * Interprets one line: a header or symbol record is stored (and null returned), an event
	 * record is returned as an event without number. Blank, comment and bad lines give null.
	 */
	EventData parse(String line) {
		if (line.length() == 0 || line.charAt(0) == '#')
			return null;
		// The limit -1 keeps trailing empty fields, such as an empty file field or last argument.
		String[] f = line.split("\t", -1);
		if (f[0].equals("VTTRACE")) {
			// Only a header with at least an image field is stored and recorded.
			if (parseHeader(f)) {
				record(line);
			}
			return null;
		}
		if (f[0].equals("S")) {
			// A symbol needs an address and a function. A line with a bad hex address is dropped.
			if (f.length >= 3) {
				try {
					long addr = Long.parseLong(f[1], 16);
					String file = f.length > 3 ? f[3] : "";
					int lineNo = f.length > 4 ? parseInt(f[4], 0) : 0;
					m_symbols.add(addr, f[2], file, lineNo);
					record(line);
				} catch (NumberFormatException e) {
				}
			}
			return null;
		}
		// Lines with fewer than the 8 fixed fields are not events.
		if (f[0].equals("E") && f.length >= 8) {
			EventData ev = parseEvent(f);
			if (ev != null) {
				record(line);
				if (ev.m_eventName.equals("trace.destroy"))
					m_destroySeen = true;
			}
			return ev;
		}
		return null;
	}

	private void record(String line) {
		if (m_sink != null)
			m_sink.line(line);
	}

	private boolean parseHeader(String[] f) {
		if (f.length < 3)
			return false;
		m_haveHeader = true;
		m_image = f[2];
		if (f.length > 4) {
			long ps = parseLong(f[4], 0);
			if (ps > 0)
				m_pageSize = ps;
		}
		if (f.length > 5)
			m_cpuCount = parseInt(f[5], 0);
		return true;
	}

	static EventData parseEvent(String[] f) {
		try {
			long time = Long.parseLong(f[1].trim());
			long thread = Long.parseLong(f[2].trim());
			int cpu = Integer.parseInt(f[3].trim());
			String name = f[4].trim();
			// Type codes fit a byte, so -8 stays -8.
			byte type = (byte)Integer.parseInt(f[5].trim());
			long object = Long.parseLong(f[6].trim());
			long[] stack = parseStack(f[7].trim());
			// Arguments start at field 8; a line of exactly 8 fields has none.
			String[] args = new String[f.length - 8];
			System.arraycopy(f, 8, args, 0, args.length);
			if (name.length() == 0)
				return null;
			// Number 0: events are numbered later, in stream order.
			return new EventData(0, time, name, thread, cpu, type, object, stack, args);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static long[] parseStack(String s) {
		if (s.length() == 0 || s.equals("-"))
			return new long[0];
		String[] parts = s.split(",");
		ArrayList<Long> l = new ArrayList<Long>();
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i].trim();
			// Entries that fail to parse are skipped and the rest of the stack is kept.
			if (p.startsWith("0x") || p.startsWith("0X"))
				p = p.substring(2);
			if (p.length() == 0)
				continue;
			try {
				l.add(Long.valueOf(Long.parseLong(p, 16)));
			} catch (NumberFormatException e) {
			}
		}
		long[] r = new long[l.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = l.get(i).longValue();
		return r;
	}

	static long parseLong(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int parseInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Parses a hex number with or without 0x; 0 when it is not one. */
	static long parseHex(String s) {
		if (s == null)
			return 0;
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		try {
			// A valid 0 and an invalid string both give 0.
			return Long.parseLong(s, 16);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * What a first pass over a complete trace tells: header, whether it ends with trace.destroy,
	 * the CPUs used and whether it has timestamps.
	 */
	static class Scan {
		boolean m_complete;
		/**
		 * Cleared by any event with a non-zero time; a trace without events also ends up false.
		 */
		boolean m_noTimestamps = true;
		long m_events;
		TreeSet<Integer> m_cpus = new TreeSet<Integer>();
	}

	/**
	 * Reads the whole file once. Fails with IOException when the first record is not a
	 * header. When headerOnly, stops at the first event (header and leading symbols read).
	 */
	Scan scan(boolean headerOnly) throws FileNotFoundException, SecurityException, IOException {
		open();
		Scan sc = new Scan();
		LineSink sink = m_sink;
		// The sink is detached so a scan records nothing.
		m_sink = null;
		try {
			String line;
			boolean first = true;
			// Flush so a last line without newline is still read.
			while ((line = readLine(true)) != null) {
				if (line.length() == 0)
					continue;
				if (first) {
					first = false;
					// The first non-blank line must be the header; a leading '#' line fails too.
					if (!line.startsWith("VTTRACE\t"))
						throw new IOException(m_file.getPath() + " is not a trace file");
				}
				EventData ev = parse(line);
				if (ev == null)
					continue;
				if (headerOnly)
					break;
				sc.m_events++;
				if (ev.m_time != 0)
					sc.m_noTimestamps = false;
				if (ev.m_cpu >= 0)
					sc.m_cpus.add(Integer.valueOf(ev.m_cpu));
				if (ev.m_eventName.equals("trace.destroy"))
					sc.m_complete = true;
			}
			// A file of only blank lines counts as empty.
			if (first)
				throw new IOException(m_file.getPath() + " is empty");
		} finally {
			// Closing and clearing the buffers makes the next readLine start again at the top of
			// the file. Header values and symbols read here stay.
			m_sink = sink;
			close();
			m_partial.reset();
			m_bufPos = m_bufLen = 0;
			m_destroySeen = false;
		}
		if (sc.m_events == 0)
			sc.m_noTimestamps = false;
		return sc;
	}
}
