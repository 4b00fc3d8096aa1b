/*
 * Stand-in replacement for the Visual Cafe class symantec.itools.awt.ScrollingPanel, written from
 * the program's callers (AttributeWindow). A container for one child that shows scrollbars when
 * the child is larger than the panel.
 */
package symantec.itools.awt;

import java.awt.ScrollPane;

public class ScrollingPanel extends ScrollPane {
	public ScrollingPanel() {
		super(ScrollPane.SCROLLBARS_AS_NEEDED);
	}
}
