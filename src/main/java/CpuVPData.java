import com.dec.vt.lib.EventDB;
import com.dec.vt.lib.NSGRuntimeData;
import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.VPRuntime;
import com.dec.vt.lib.VPRuntimeData;

import java.util.Vector;

/**
 * Accessor class for the VPRuntimeData.  View functions that need to
 * display the VP Runtime data will work with this class.
 */
public class CpuVPData {
	protected EventDB m_eventDB;
	protected VPRuntimeData data;
	protected NSGRuntimeData nsg_data;
	protected VTDatabase m_vtdb;

	/**
	 * @param sel   means "select".  0:first session only, 1:second session only,
	 *   -1:combined sessions
	 */
	public CpuVPData(int sel)
	{
		m_eventDB = ProgramModel.getInstance().getEventDB();

		if (sel != -1) {
			// sel 0 asks for the first session (true), any other non-negative value asks for the
			// second (false).
			data = m_eventDB.VPRuntimeGet(sel==0);
		} else {
			// The combined case (-1) fetches with false, so it gets the same data as sel 1.
			data = m_eventDB.VPRuntimeGet(false);
		}
		m_vtdb = VTDatabase.getInstance();
	}
	
	/** 
	 * get a vector of all the uniquely executing thread sequence numbers
	 */
	public Vector getUniqueThreads()
	{
		Vector vthreads = new Vector();
		int i;
		
		// Guards the read of element 0 below; an empty run yields an empty vector.
		if (data.m_data.length == 0)
			return vthreads;
		vthreads.addElement(new Integer((int)(data.m_data[0].m_threadSeq)));
		for (i=1; i<data.m_data.length; i++) {
			// contains() compares by Integer.equals, so each sequence number is listed once, in
			// first-seen order.
			if (!vthreads.contains(new Integer((int)(data.m_data[i].m_threadSeq))))
				vthreads.addElement(new Integer((int)(data.m_data[i].m_threadSeq)));
		}
		return vthreads;
	}

	/**
	 * Sums the raw values for one cpuid from the given data instead of this object's data; yields
	 * 0 when nothing matches.
	 */
	public double getCPUTotal(VPRuntimeData in_data, long cpuid)
	{
		int i;
		double total;

		total = 0;
		if (in_data.m_data.length == 0)
			return total;
		for (i=0; i<in_data.m_data.length; i++) {
			if (in_data.m_data[i].m_cpuid == cpuid) {
				total += in_data.m_data[i].m_value;
			}
		}
		return (total);
	}

	/**
	 * @param percent  determines if the number should be a percentage
	 */
	public double getCPUTime(long cpuid, boolean percent) 
	{
		int i;
		double total;

		total = 0;
		if (data.m_data.length == 0)
			return total;
		for (i=0; i<data.m_data.length; i++) {
			if (data.m_data[i].m_cpuid == cpuid) {
				if (percent) {
					// Each value is divided by the sample interval before summing, giving a
					// fraction of the interval, not a 0-100 figure.
					total += (data.m_data[i].m_value/data.m_interval);
				} else {
					total += data.m_data[i].m_value;
				}
			}
		}
		return (total);
	}

	/**
	 * Sums all the VP data for one CPU and returns it as a percentage
	 */
	public double getCPUPercent(int cpuid)
	{
		int i;
		double pct, total;

		total = 0;
		if (data.m_data.length == 0)
			return total;
		pct = 0;
		for (i=0; i<data.m_data.length; i++) {
			if (data.m_data[i].m_cpuid == cpuid) {
				// Each share is value/interval; for example values 2 and 3 with interval 10 sum to
				// 0.5 and return 50.
				pct += (data.m_data[i].m_value/data.m_interval);
			}
		}
		return (100*pct);
	}

	/**
	 * Gets a vector of CpuObjectData, that correlates thread name to a 
	 * cpu percentage utilization (Actually the last thread here was
	 * instrumented or running on this cpu, this is not a strict reflection of 
	 * the precessor-domain data).
	 * 
	 * @param cpuid the cpu number to find user threads
	 * @param percent determines if the number should be a percentage
	 */
	public Vector getThreadsOnThisCPU(int cpuid, boolean percent)
	{
		int i,k,j,end;
		long threadSeq;
		boolean done, found;
		CpuObjectData cpu_obj_dat; 
	
		Vector vec = new Vector();

		// sort by cpu
		dataSortByCpu(data.m_data, 0, data.m_data.length-1);

		if (data.m_data.length == 0)
			return vec;
		found = false;
		i=0;
		// move to first node of cpuid
		while (i < data.m_data.length && ! found) {
			if (data.m_data[i].m_cpuid == cpuid)
				found = true;
			else
				i++;
		}
		if (! found)
			return vec; /* cpu not found */ 

		k = 0;
		// Always true once found is set; the else branch cannot be reached.
		if (i < data.m_data.length) {
			k = i;
			done = false;
			while (!done && k < data.m_data.length) {
				if (data.m_data[k].m_cpuid == cpuid) {
					k++;
				} else {  // done with this cpu's list
					done = true;
				}
				
			}
		} else {
			Debug.out.println("did not find CPU");
			return vec;
		}
		// last node of this cpu
		end = k-1;
		// Sorting only this cpu's slice by thread puts repeat runs of a thread next to each other,
		// which the summing loop below relies on.
		dataSort(data.m_data, i, end);

		// -1 forces the first node to start a new entry.
		threadSeq = -1;
		for (; i<=end; i++) {
			if (threadSeq == data.m_data[i].m_threadSeq)
				continue;
			// new thread
			cpu_obj_dat = new CpuObjectData();
			
			threadSeq = data.m_data[i].m_threadSeq;
			// the same thread maybe scheduled onto a cpu more than once
			// sum their percentages, since we're listing threads and not nodes 
			for (j=i;j<=end; j++) {
				// Stops at the first node of the next thread, since the slice is sorted by
				// threadSeq.
				if (data.m_data[j].m_threadSeq != threadSeq)
					break;
				if (percent)
					cpu_obj_dat.m_percent += (data.m_data[j].m_value/data.m_interval);
				else 
					cpu_obj_dat.m_percent += data.m_data[j].m_value;
			}
			cpu_obj_dat.m_threadSeq = data.m_data[i].m_threadSeq;
			// 20 is the thread object type
			cpu_obj_dat.m_type = 20;

			// now to reverse the threadSeq to a name
			try {
				cpu_obj_dat.m_threadName = (VTDatabase.getInstance().getObject(
						data.m_data[i].m_threadSeq, 20)).name();
			} catch (NoSuchObjectException e) {
				// A sequence number with no matching database object is shown as "Seq # <n>"
				// instead of dropping the row.
				StringBuffer sb = new StringBuffer("Seq # ");
				sb.append(data.m_data[i].m_threadSeq);
				cpu_obj_dat.m_threadName = sb.toString();
			}
			vec.addElement(cpu_obj_dat);
		}
		return(vec);
	}

	protected void swap(VPRuntime[] data,int i,int k)
	{
		VPRuntime v;
	
		v = data[i];
		data[i] = data[k];
		data[k] = v;
	}
	
	/**
	 * In-place quicksort by m_threadSeq over the inclusive range start..end, using the middle
	 * element as pivot; recursion depth can reach n on bad input.
	 */
	protected void dataSort(VPRuntime[] data, int start, int end)
	{
		int i,k;
	
		if (start >= end)
			return;
		
		// The pivot is moved to start so the partition loop can compare every other element
		// against data[start].
		swap(data,start,(start+end)/2);
		k = start;
		for (i=start+1; i<=end; i++) {
			if (data[i].m_threadSeq <= data[start].m_threadSeq) {
				k++;
				swap(data,k,i);
			}
		}
		// Puts the pivot between the <= part and the > part; it is then in its final place and is
		// left out of both recursive calls.
		swap(data,start,k);
		dataSort(data,start,k-1);
		dataSort(data,k+1,end);
	}
	
	/**
	 * Used to sort by cpu
	 */
	protected void dataSortByCpu(VPRuntime[] data, int start, int end)
	{
		int i,k;
	
		if (start >= end)
			return;

		swap(data,start,(start+end)/2);
		k = start;
		for (i=start+1; i<=end; i++) {
			if (data[i].m_cpuid <= data[start].m_cpuid) {
				k++;
				swap(data,k,i);
			}
		}
		swap(data,start,k);
		dataSortByCpu(data,start,k-1);
		dataSortByCpu(data,k+1,end);
	}
}
