import com.dec.vt.lib.EventData;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Label;

import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.util.JCUtilConverter;

/**
 * The details window of a processor (object type 39). Besides the tabs of every attribute
 * window it has a "Threads" tab: the threads that ran on the processor and their share of it,
 * from CpuVPData. Clicking a thread opens its window, the right button gives its menu.
 */
public class CpuAttributeWindow extends AttributeWindow
{
	private VTBorderPanel m_threadPage;
	private Label m_utilization;
	private ResizeableJCTable m_threadTable;
	private ObjectPopup m_threadPopup;

	public CpuAttributeWindow(CpuDataObj object)
	{
		super(object);

		m_threadPage = new VTBorderPanel();
		m_threadPage.setLayout(new BorderLayout(0, 0));
		m_threadPage.setVisible(false);
		m_utilization = new Label("");
		m_threadPage.add("North", m_utilization);

		m_threadTable = new ResizeableJCTable();
		m_threadTable.setNumColumns(2);
		m_threadTable.setColumnLabels(new String[] {"Thread", "Percent of CPU"});
		m_threadTable.setBorderSides(-998, -998, 8);
		m_threadTable.setPixelWidth(0, 250);
		m_threadTable.setPixelWidth(1, 120);
		m_threadTable.fixedWidthColumn(1);
		m_threadTable.addSelectListener(new ThreadSelect());
		m_threadPage.add("Center", m_threadTable);
		m_threadPopup = new ObjectPopup(m_threadTable, true, true, false);

		// The page is the fourth tab, so the labels must keep the base window's three tabs in
		// order and add Threads last.
		tabPanel1.add(m_threadPage);
		tabPanel1.setTabLabels(
		    JCUtilConverter.toStringList("Relations,Statistics,Details,Threads"));
		updateThreads();
	}

	/**
	 * The attribute window's update, then the threads of the processor.
	 */
	public void updateNow(int flags, EventData data, int oldState)
	{
		super.updateNow(flags, data, oldState);
		// The base constructor updates before this window's own parts exist.
		if (m_threadTable != null)
			updateThreads();
	}

	private void updateThreads()
	{
		int cpu = (int)getObject().id();
		CpuVPData vp = new CpuVPData(-1);
		java.util.Vector threads = vp.getThreadsOnThisCPU(cpu, true);

		// Repainting is off while the rows are filled, so the table is drawn once.
		m_threadTable.setRepaint(false);
		m_threadTable.setUserdata(-998, -998, null);
		m_threadTable.setNumRows(threads.size());
		for (int i = 0; i < threads.size(); i++) {
			CpuObjectData d = (CpuObjectData)threads.elementAt(i);
			// A thread the database does not give is shown with its runtime name and a null row
			// object, so selectBegin ignores clicks on it.
			BaseData thread = CpuGraph.getObject(d.m_threadSeq, 20);
			if (thread != null)
				m_threadTable.setCell(i, 0, thread.bestName());
			else
				m_threadTable.setCell(i, 0, d.m_threadName);
			m_threadTable.setUserdata(i, 0, thread);
			// m_percent is a fraction of the processor: 0.25 is shown as "25.00 %".
			m_threadTable.setCell(i, 1, Util.formatDouble(d.m_percent * 100.0, 2) + " %");
		}
		m_threadTable.setRepaint(true);
		m_utilization.setText(" Utilization " + Util.formatDouble(vp.getCPUPercent(cpu), 2)
				      + " %, " + threads.size() + " thread"
				      + (threads.size() == 1 ? "" : "s"));
	}

	class ThreadSelect implements JCSelectListener
	{
		public void selectBegin(JCSelectEvent s)
		{
			if (s.getStateChange() == 2)
				return;
			int row = s.getRow();
			// Only clicks on the thread column of an existing row act.
			if (row < 0 || row >= m_threadTable.getNumRows() || s.getColumn() != 0)
				return;
			BaseData thread = (BaseData)m_threadTable.getUserdata(row, 0);
			if (thread == null)
				return;
			Event event = s.getEvent();
			// On these AWT 1.0 style events META_MASK marks the right mouse button.
			if ((event.modifiers & Event.META_MASK) != 0)
				m_threadPopup.show(m_threadTable, event.x, event.y, thread);
			else
				CpuGraph.showAttributeWindow(thread);
		}

		public void selectEnd(JCSelectEvent s)
		{
		}
	}
}
