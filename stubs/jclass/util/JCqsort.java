/*
 * Stand-in replacement for the outside library's class jclass.util.JCqsort (JClass), written
 * from the program's callers (ResizeableJCTable.SortOrder, jclass.table.Table.sortByColumn).
 */
package jclass.util;

import java.util.Date;

/**
 * The order used to sort table rows.
 */
public class JCqsort
{
	/**
	 * True when a sorts after b: s decides when it is given, otherwise the default order
	 * (null lowest, numbers by value, dates by time, text by String.compareTo; a JCString by
	 * its plain text, anything else by its toString()).
	 */
	public static boolean gt(Object a, Object b, JCSortInterface s) {
		if (s != null) {
			return s.compare(a, b);
		}
		if (a == null) {
			return false;
		}
		if (b == null) {
			return true;
		}
		if (a instanceof Number && b instanceof Number) {
			return ((Number)a).doubleValue() > ((Number)b).doubleValue();
		}
		if (a instanceof Date && b instanceof Date) {
			return ((Date)a).getTime() > ((Date)b).getTime();
		}
		return text(a).compareTo(text(b)) > 0;
	}

	private static String text(Object o) {
		if (o instanceof JCString) {
			return ((JCString)o).getString();
		}
		String s = o.toString();
		return (s == null) ? "" : s;
	}
}
