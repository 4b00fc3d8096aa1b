/*
 * Stand-in replacement for the outside library's class jclass.table.JCCellPosition (JClass
 * LiveTable), written from the program's callers (ResizeableJCTable, ThreadState, AttributeWindow).
 */
package jclass.table;

/**
 * A cell address; row -1 is the column-label row.
 */
public class JCCellPosition
{
	public int row;
	public int column;

	public JCCellPosition(int row, int column) {
		this.row = row;
		this.column = column;
	}
}
