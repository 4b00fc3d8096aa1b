/*
 * Shows the details window of a RAD with an extra tab listing the processors that belong to it.
 * The constructor builds that tab and fills it through updateCpus, and updateNow fills it again
 * after each base update. updateCpus asks CpuGraph for the system's processors, keeps those whose
 * RAD number equals this object's id, and writes one row per processor, storing the processor
 * object as the userdata of column 0. CpuSelect reads that userdata back to open a popup or the
 * processor's window.
 */
import com.dec.vt.lib.EventData;

import java.awt.BorderLayout;
import java.awt.Event;
import java.awt.Label;

import jclass.table.JCSelectEvent;
import jclass.table.JCSelectListener;
import jclass.util.JCUtilConverter;

/**
 * The details window of a RAD, a NUMA Resource Affinity Domain (object type 40). Besides the
 * tabs of every attribute window it has a "CPUs" tab: the processors of the RAD with their
 * utilization (CpuVPData), and the program's data pages. Clicking a processor opens its window.
 */
public class RadAttributeWindow extends AttributeWindow
{
	private VTBorderPanel m_cpuPage;
	private Label m_memory;
	private ResizeableJCTable m_cpuTable;
	private ObjectPopup m_cpuPopup;

	public RadAttributeWindow(RadDataObj object)
	{
		super(object);

		m_cpuPage = new VTBorderPanel();
		m_cpuPage.setLayout(new BorderLayout(0, 0));
		m_cpuPage.setVisible(false);
		m_memory = new Label("");
		m_cpuPage.add("North", m_memory);

		m_cpuTable = new ResizeableJCTable();
		m_cpuTable.setNumColumns(3);
		m_cpuTable.setColumnLabels(new String[] {"CPU", "Utilization", "Threads"});
		m_cpuTable.setBorderSides(-998, -998, 8);
		m_cpuTable.setPixelWidth(0, 120);
		m_cpuTable.setPixelWidth(1, 120);
		m_cpuTable.setPixelWidth(2, 100);
		m_cpuTable.addSelectListener(new CpuSelect());
		m_cpuPage.add("Center", m_cpuTable);
		// One popup serves all rows; it offers details and last-event items but no relation items.
		m_cpuPopup = new ObjectPopup(m_cpuTable, true, true, false);

		// The labels are matched to pages by position, so the CPUs page must be added after the
		// three pages the base window adds.
		tabPanel1.add(m_cpuPage);
		tabPanel1.setTabLabels(
		    JCUtilConverter.toStringList("Relations,Statistics,Details,CPUs"));
		updateCpus();
	}

	/**
	 * The attribute window's update, then the processors of the RAD.
	 */
	public void updateNow(int flags, EventData data, int oldState)
	{
		super.updateNow(flags, data, oldState);
		// The base constructor updates before this window's own parts exist.
		if (m_cpuTable != null)
			updateCpus();
	}

	private void updateCpus()
	{
		// The RAD number that radOfCpu returns is compared against this object's id.
		int rad = (int)getObject().id();
		long[] system = CpuGraph.systemInfo();
		CpuVPData vp = new CpuVPData(-1);
		long[] cpus = CpuGraph.getCpus(vp, system);
		// Falls back to one RAD when the control panel is missing or reports none.
		int numRads = 1;
		ControlPanel cp = ControlPanel.getInstance();
		if (cp != null && cp.getNumberOfRADs() > 0)
			numRads = cp.getNumberOfRADs();

		java.util.Vector mine = new java.util.Vector();
		for (int i = 0; i < cpus.length; i++) {
			if (CpuGraph.radOfCpu(cpus[i], cpus.length, numRads) == rad)
				mine.addElement(new Long(cpus[i]));
		}

		// Repainting is held off while rows are rewritten so the table is not drawn half filled.
		m_cpuTable.setRepaint(false);
		m_cpuTable.setUserdata(-998, -998, null);
		m_cpuTable.setNumRows(mine.size());
		for (int i = 0; i < mine.size(); i++) {
			long cpu = ((Long)mine.elementAt(i)).longValue();
			BaseData object = CpuGraph.getObject(cpu, 39);
			m_cpuTable.setCell(i, 0, object.bestName());
			m_cpuTable.setUserdata(i, 0, object);
			m_cpuTable.setCell(i, 1, Util.formatDouble(vp.getCPUPercent((int)cpu), 2) + " %");
			m_cpuTable.setCell(i, 2, Integer.toString(vp.getThreadsOnThisCPU((int)cpu, true).size()));
		}
		m_cpuTable.setRepaint(true);

		int pageSize = MemoryLayout.pageSize();
		int pages = MemoryLayout.collectPages(pageSize).size();
		// For 2 processors and 1 page of 8192 bytes this gives " 2 CPUs, 1 data page of 8192
		// bytes".
		m_memory.setText(" " + mine.size() + " CPU" + (mine.size() == 1 ? "" : "s") + ", "
				 + pages + " data page" + (pages == 1 ? "" : "s") + " of "
				 + pageSize + " bytes");
	}

	class CpuSelect implements JCSelectListener
	{
		public void selectBegin(JCSelectEvent s)
		{
			if (s.getStateChange() == 2)
				return;
			int row = s.getRow();
			// Only column 0 of an existing row carries the processor object.
			if (row < 0 || row >= m_cpuTable.getNumRows() || s.getColumn() != 0)
				return;
			BaseData cpu = (BaseData)m_cpuTable.getUserdata(row, 0);
			if (cpu == null)
				return;
			Event event = s.getEvent();
			// In AWT's event model a right click sets META_MASK, so it opens the popup at the
			// click point; a plain click opens the processor's window.
			if ((event.modifiers & Event.META_MASK) != 0)
				m_cpuPopup.show(m_cpuTable, event.x, event.y, cpu);
			else
				CpuGraph.showAttributeWindow(cpu);
		}

		public void selectEnd(JCSelectEvent s)
		{
		}
	}
}
