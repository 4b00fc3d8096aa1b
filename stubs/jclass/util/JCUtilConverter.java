/*
 * Stand-in replacement for the outside library's class jclass.util.JCUtilConverter (JClass),
 * written from the program's callers (AttributeWindow, RuleSetupDialog, OptionsDialog).
 */
package jclass.util;

import java.util.Vector;

/**
 * Turns a delimited string into a list of strings (tab labels).
 */
public class JCUtilConverter
{
	/**
	 * Splits s at each ','; a '\n' inside an item stays (a two-line label).
	 */
	public static String[] toStringList(String s) {
		return toStringList(s, ',');
	}

	/**
	 * Splits s at each delimiter; empty items are kept, so "a,,b" gives three items.
	 */
	public static String[] toStringList(String s, char delimiter) {
		if (s == null) {
			return new String[0];
		}
		Vector items = new Vector();
		int start = 0;
		int end;
		while ((end = s.indexOf(delimiter, start)) != -1) {
			items.addElement(s.substring(start, end));
			start = end + 1;
		}
		items.addElement(s.substring(start));
		String[] list = new String[items.size()];
		items.copyInto(list);
		return list;
	}
}
