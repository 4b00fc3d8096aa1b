/*
 * Stand-in replacement for the outside library's interface jclass.table.JCResizeCellListener
 * (JClass LiveTable), written from the program's caller (ResizeableJCTable).
 */
package jclass.table;

import java.util.EventListener;

/**
 * Told when the user drags a column border.
 */
public interface JCResizeCellListener extends EventListener
{
	/** The drag starts (the new width is still the old one). */
	void resizeCellBegin(JCResizeCellEvent e);

	/** The drag has ended; the column already has its new width. */
	void resizeCellEnd(JCResizeCellEvent e);
}
