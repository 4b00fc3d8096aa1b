/*
 * Stand-in replacement for the outside library's class jclass.table.JCTable (JClass LiveTable),
 * written from the program's callers (VTJCTable, ResizeableJCTable, EventTable, ThreadState,
 * ObjectBrowserPanel, AttributeWindow, DisplayList).
 */
package jclass.table;

/**
 * The table the program uses; all of its behaviour is in Table.
 */
public class JCTable extends Table
{
	public JCTable() {
		super();
	}
}
