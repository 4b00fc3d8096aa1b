/*
 * Stand-in replacement for the outside library's class jclass.table.JCResizeCellEvent (JClass
 * LiveTable), written from the program's caller (ResizeableJCTable).
 */
package jclass.table;

import java.util.EventObject;

/**
 * A column width changed by the user; the source is the table.
 */
public class JCResizeCellEvent extends EventObject
{
	private final int m_column;
	private final int m_currentWidth;
	private final int m_newWidth;

	JCResizeCellEvent(Object source, int column, int currentWidth, int newWidth) {
		super(source);
		m_column = column;
		m_currentWidth = currentWidth;
		m_newWidth = newWidth;
	}

	public int getColumn() {
		return m_column;
	}

	/** The width before the drag. */
	public int getCurrentColumnWidth() {
		return m_currentWidth;
	}

	/** The width after the drag. */
	public int getNewColumnWidth() {
		return m_newWidth;
	}
}
