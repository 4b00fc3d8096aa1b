package com.dec.vt.lib;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The symbol records of a trace: functions by address, with their source file and line.
 * An address belongs to the nearest symbol at or below it.
 */
class Symbols {
	/** One symbol record. */
	static class Sym {
		long m_address;
		String m_function;
		String m_file;
		int m_line;

		Sym(long address, String function, String file, int line) {
			m_address = address;
			m_function = function;
			m_file = file;
			m_line = line;
		}
	}

	private TreeMap<Long, Sym> m_byAddress = new TreeMap<Long, Sym>();

	void add(long address, String function, String file, int line) {
		// A second symbol at the same address replaces the first.
		m_byAddress.put(Long.valueOf(address), new Sym(address, function, file, line));
	}

	boolean isEmpty() {
		return m_byAddress.isEmpty();
	}

	/** All symbols in address order. */
	List<Sym> all() {
		// A copy, so changes to it leave the symbol table alone.
		return new ArrayList<Sym>(m_byAddress.values());
	}

	/** The symbol covering pc (nearest at or below), or null. */
	Sym lookup(long pc) {
		// Has no upper bound: every pc above the last symbol belongs to it. A pc below the first
		// symbol gives null.
		Map.Entry<Long, Sym> e = m_byAddress.floorEntry(Long.valueOf(pc));
		return e == null ? null : e.getValue();
	}

	/** The location of pc; a location with an empty name when no symbol covers it. */
	Location location(long pc) {
		Sym s = lookup(pc);
		if (s == null)
			return new Location("", "", -1, pc);
		// A line of 0 or less becomes -1.
		return new Location(s.m_function, s.m_file, s.m_line > 0 ? s.m_line : -1, pc);
	}

	/** The address of the function named name, or 0. */
	long addressOf(String name) {
		if (name == null)
			return 0;
		// Linear scan in address order, so the lowest address with that name wins. A symbol at
		// address 0 reads the same as not found.
		for (Iterator<Sym> it = m_byAddress.values().iterator(); it.hasNext(); ) {
			Sym s = it.next();
			if (s.m_function.equals(name))
				return s.m_address;
		}
		return 0;
	}

	/** The module name of an image path (its last component); "" for none. */
	static String moduleName(String image) {
		if (image == null)
			return "";
		String s = image.trim();
		int i = s.lastIndexOf('/');
		// Example: "/usr/bin/app" gives "app". A path without '/' is returned trimmed.
		return i >= 0 ? s.substring(i + 1) : s;
	}

	private static String pattern(String p) {
		// A null or blank pattern matches everything.
		return p == null || p.trim().length() == 0 ? "*" : p.trim();
	}

	/**
	 * SymbolFind: kind 25 lists the modules; kinds 6 (functions) and 1 (symbols: functions and
	 * the program's variables) give a tree: [0] the module, then "\t<file>" folders holding
	 * "\t\t<name>" leaves. Every symbol of a trace belongs to the image's module.
	 * variables holds "name" strings of the data symbols (kind 1 only).
	 */
	String[] find(int kind, String namePattern, String module, String filePattern, String image,
		List<String> variables) throws BadValueException {
		String mod = moduleName(image);
		String np = pattern(namePattern);
		ArrayList<String> r = new ArrayList<String>();
		if (kind == 25) {
			// Kind 25 lists the module only when the name pattern matches it.
			if (mod.length() > 0 && Filters.glob(np, mod))
				r.add(mod);
			return r.toArray(new String[r.size()]);
		}
		if (kind != 1 && kind != 6)
			throw new BadValueException("Unknown symbol query " + kind);
		// Without an image there is no module, so there is no tree.
		if (mod.length() == 0)
			return new String[0];
		if (module != null && module.trim().length() > 0 && !Filters.glob(module.trim(), mod))
			return new String[0];
		String fp = pattern(filePattern);
		TreeMap<String, TreeSet<String>> byFile = new TreeMap<String, TreeSet<String>>();
		for (Iterator<Sym> it = m_byAddress.values().iterator(); it.hasNext(); ) {
			Sym s = it.next();
			// Symbols without a source file are grouped under "<no source>".
			String file = s.m_file.length() > 0 ? s.m_file : "<no source>";
			if (!Filters.glob(np, s.m_function))
				continue;
			// The file pattern may match either the full path or its last component.
			if (!Filters.glob(fp, file) && !Filters.glob(fp, moduleName(file)))
				continue;
			TreeSet<String> names = byFile.get(file);
			if (names == null) {
				names = new TreeSet<String>();
				byFile.put(file, names);
			}
			names.add(s.m_function);
		}
		// Variables have no file, so they are added under "<data>" only when no file pattern
		// restricts the query.
		if (kind == 1 && variables != null && fp.equals("*")) {
			TreeSet<String> names = new TreeSet<String>();
			for (int i = 0; i < variables.size(); i++) {
				String v = variables.get(i);
				if (v != null && v.trim().length() > 0 && Filters.glob(np, v))
					names.add(v.trim());
			}
			if (names.size() > 0)
				byFile.put("<data>", names);
		}
		// The module line comes first even when nothing matched.
		r.add(mod);
		for (Iterator<Map.Entry<String, TreeSet<String>>> it = byFile.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, TreeSet<String>> e = it.next();
			r.add("\t" + e.getKey());
			for (Iterator<String> ni = e.getValue().iterator(); ni.hasNext(); )
				r.add("\t\t" + ni.next());
		}
		return r.toArray(new String[r.size()]);
	}
}
