/*
 * Stand-in replacement for the outside library's interface jclass.util.JCSortInterface
 * (JClass), written from the program's callers (ResizeableJCTable.SortOrder, Table.sortByColumn).
 */
package jclass.util;

/**
 * Decides the order of two values when a table sorts its rows.
 */
public interface JCSortInterface
{
	/**
	 * True when a sorts after b.
	 */
	boolean compare(Object a, Object b);
}
