/*
 * Turns user paths into files and reads source text. translate expands ~ and environment
 * variables, and file and info resolve the result against the JVM working directory. findSource
 * searches the directories given to setSource, and contents reads what it finds. The search list
 * is the only per-instance state; until setSource is called it is empty, so only the path itself
 * and the working directory are tried. Failures surface as this package's FileNotFoundException or
 * IOException.
 */
package com.dec.vt.lib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * The engine host's files as the GUI sees them: paths (~ and $VAR expansion), file
 * information, source text found through the source search path.
 */
class FileAccess {
	private String[] m_sourceDirs = new String[0];

	/**
	 * Blank and null entries are dropped and the rest trimmed; a null array empties the list.
	 * Entries stay unexpanded and are translated at each lookup.
	 */
	void setSource(String[] dirs) {
		ArrayList<String> l = new ArrayList<String>();
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++)
				if (dirs[i] != null && dirs[i].trim().length() > 0)
					l.add(dirs[i].trim());
		}
		m_sourceDirs = l.toArray(new String[l.size()]);
	}

	static String workingDirectory() {
		return System.getProperty("user.dir");
	}

	/** Expands a leading ~ or ~user and $NAME / ${NAME} variables. */
	static String translate(String path) throws FileNotFoundException {
		if (path == null)
			throw new FileNotFoundException("No path");
		String p = path.trim();
		if (p.startsWith("~")) {
			int slash = p.indexOf('/');
			String user = slash < 0 ? p.substring(1) : p.substring(1, slash);
			String rest = slash < 0 ? "" : p.substring(slash);
			String home;
			if (user.length() == 0 || user.equals(System.getProperty("user.name")))
				home = System.getProperty("user.home");
			else
				home = homeOf(user);
			if (home == null)
				throw new FileNotFoundException("Unknown user " + user);
			p = home + rest;
		}
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (i < p.length()) {
			char c = p.charAt(i);
			// A '$' that is the last character is copied as it is.
			if (c != '$' || i + 1 >= p.length()) {
				sb.append(c);
				i++;
				continue;
			}
			int start, end;
			if (p.charAt(i + 1) == '{') {
				start = i + 2;
				end = p.indexOf('}', start);
				if (end < 0)
					throw new FileNotFoundException("Bad variable in " + path);
			} else {
				start = i + 1;
				end = start;
				while (end < p.length() && (Character.isLetterOrDigit(p.charAt(end)) || p.charAt(end) == '_'))
					end++;
			}
			String name = p.substring(start, end);
			// No name after '$' (as in "$/" or "${}"): the '$' is copied and scanning resumes on
			// the next character.
			if (name.length() == 0) {
				sb.append(c);
				i++;
				continue;
			}
			String val = System.getenv(name);
			if (val == null)
				throw new FileNotFoundException("Unknown variable " + name + " in " + path);
			sb.append(val);
			// Skip the closing brace for ${NAME}; for $NAME, end already points past the name.
			// With HOME=/u/me, "$HOME/src" gives "/u/me/src".
			i = p.charAt(i + 1) == '{' ? end + 1 : end;
		}
		return sb.toString();
	}

	/** The home directory of a user from /etc/passwd, or null. */
	private static String homeOf(String user) {
		BufferedReader r = null;
		try {
			r = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/passwd"), "UTF-8"));
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.split(":");
				// The home directory is the sixth colon-separated field; shorter lines are
				// skipped, and a read failure yields null, which translate reports as an unknown
				// user.
				if (f.length > 5 && f[0].equals(user))
					return f[5];
			}
		} catch (java.io.IOException e) {
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (java.io.IOException e) {
				}
			}
		}
		return null;
	}

	/** A relative path is taken from the working directory. */
	static File file(String path) throws FileNotFoundException {
		File f = new File(translate(path));
		if (!f.isAbsolute())
			f = new File(workingDirectory(), f.getPath());
		return f;
	}

	static FileInfo info(String path) throws FileNotFoundException {
		File f = file(path);
		if (!f.exists())
			throw new FileNotFoundException(path);
		return new FileInfo(f.isDirectory());
	}

	/** Finds a source file: as given, then in each source directory (by path, then by name). */
	File findSource(String name) throws FileNotFoundException {
		File f = new File(translate(name));
		if (f.isAbsolute() && f.isFile())
			return f;
		// An absolute path that is not a file is tried by its base name only; a relative one by
		// its whole path, then its name. For "src/a.c" with source directory /s: /s/src/a.c,
		// /s/a.c, then src/a.c under the working directory.
		String[] tries = f.isAbsolute() ? new String[] { f.getName() } : new String[] { f.getPath(), f.getName() };
		for (int t = 0; t < tries.length; t++) {
			for (int i = 0; i < m_sourceDirs.length; i++) {
				// Each directory is translated here, so an unknown variable in one ends the whole
				// search with FileNotFoundException.
				File c = new File(translate(m_sourceDirs[i]), tries[t]);
				if (c.isFile())
					return c;
			}
		}
		if (!f.isAbsolute()) {
			File c = new File(workingDirectory(), f.getPath());
			if (c.isFile())
				return c;
		}
		throw new FileNotFoundException(name);
	}

	char[] contents(String name) throws FileNotFoundException, IOException {
		File f = findSource(name);
		if (!f.canRead())
			throw new IOException("Cannot read " + f.getPath());
		InputStreamReader r = null;
		try {
			r = new InputStreamReader(new FileInputStream(f), Charset.forName("UTF-8"));
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[8192];
			int n;
			// read blocks until at least one character arrives or returns -1 at end of file, so
			// the loop stops only at the end.
			while ((n = r.read(buf)) > 0)
				sb.append(buf, 0, n);
			char[] out = new char[sb.length()];
			sb.getChars(0, sb.length(), out, 0);
			return out;
		} catch (java.io.IOException e) {
			throw new IOException("Cannot read " + f.getPath() + ": " + e.getMessage());
		} finally {
			if (r != null) {
				try {
					r.close();
				} catch (java.io.IOException e) {
				}
			}
		}
	}
}
