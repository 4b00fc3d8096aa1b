import com.dec.vt.lib.Attribute;

import java.util.Vector;

/**
 * A processor (object type 39); the id is the CPU number. Made by VTDatabase, one instance per
 * CPU. A CPU is not an object of the program, so its details come from the CPU run times.
 */
public class CpuDataObj extends BaseData
{
    public CpuDataObj(long id)
    {
	super(id, (byte) 39);
    }

    public String typeName(boolean shortForm)
    {
	return "CPU";
    }

    /**
     * A CPU has no type-specific information.
     */
    public String objectTypeLabel()
    {
	return null;
    }

    /**
     * The CPU's number, its use and the threads that ran on it.
     */
    public Attribute[] getAttributes()
    {
	// The runtime data is made anew on each call, so the attributes follow the current data.
	CpuVPData data = new CpuVPData(0);
	int cpu = (int) id();
	Vector threads = data.getThreadsOnThisCPU(cpu, true);
	// There are four attributes in a fixed order: CPU number, percent, time, thread count.
	Attribute[] a = new Attribute[4];
	a[0] = new Attribute("CPU", Integer.toString(cpu));
	a[1] = new Attribute("Percent of CPU",
	    Util.formatDouble(data.getCPUPercent(cpu), 2) + " %");
	a[2] = new Attribute("CPU time",
	    Util.formatTime((long) data.getCPUTime(cpu, false), 1));
	a[3] = new Attribute("Threads run", Integer.toString(threads.size()));
	return a;
    }
}
