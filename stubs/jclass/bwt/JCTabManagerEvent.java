/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCTabManagerEvent, written from the program's
 * callers (AttributeWindow, ObjectBrowser, RuleSetupDialog).
 */
package jclass.bwt;

import java.awt.Component;
import java.util.EventObject;

public class JCTabManagerEvent extends EventObject {
	Component m_currentPage;
	Component m_nextPage;
	boolean m_changePage;

	JCTabManagerEvent(JCTabManager source, Component currentPage, Component nextPage, boolean changePage) {
		super(source);
		m_currentPage = currentPage;
		m_nextPage = nextPage;
		m_changePage = changePage;
	}

	/** The page shown before the switch; null when there was none. */
	public Component getCurrentPage() {
		return m_currentPage;
	}

	/** The page being shown. */
	public Component getNextPage() {
		return m_nextPage;
	}

	/** False when the selected tab's page is already the current one. */
	public boolean getChangePage() {
		return m_changePage;
	}
}
