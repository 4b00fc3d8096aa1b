/**
 * One thread that ran on a CPU, with its share of that CPU. CpuVPData.getThreadsOnThisCPU
 * returns a Vector of these.
 */
public class CpuObjectData
{
    /**
     * The thread's id.
     */
    public long m_threadSeq;

    /**
     * The object type of the thread (20).
     */
    public int m_type;

    /**
     * The thread's name, or "Seq # <id>" when the thread is unknown.
     */
    public String m_threadName;

    /**
     * The thread's time on the CPU, as a fraction of the interval or as the raw time.
     */
    public double m_percent;

    /**
     * Starts as an unnamed thread of type 20 with no time; the fields are public and the caller
     * sets them afterward.
     */
    public CpuObjectData()
    {
	m_threadSeq = 0;
	m_type = 20;
	m_threadName = "";
	m_percent = 0.0;
    }
}
