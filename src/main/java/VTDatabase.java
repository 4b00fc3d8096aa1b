import com.dec.vt.lib.NoSuchObjectException;
import com.dec.vt.lib.ObjectData;
import com.dec.vt.lib.VPRuntimeData;
import com.dec.vt.lib.VTException;

import java.util.Hashtable;

/**
 * Per-run cache of the program's objects. There is one BaseData per (type, id), so windows and
 * lists that compare objects by reference see the same instance, and the instance is of the
 * subclass that BaseData.createAttributeWindow expects for its type. The cache is emptied by
 * reset() when a new trace, run or attach starts.
 */
public class VTDatabase
{
    private static VTDatabase m_instance = null;

    /**
     * The cached objects, keyed by key(type, id).
     */
    private Hashtable<String, BaseData> m_objects;

    /**
     * Creates the database and makes it the instance returned by getInstance.
     */
    public VTDatabase()
    {
	m_objects = new Hashtable<String, BaseData>();
	// The constructor replaces the shared instance, so callers of getInstance from now on see this
	// new, empty cache while holders of the old one keep the old one.
	m_instance = this;
    }

    /**
     * Returns the database. Views built before the ControlPanel (or without one) get a database
     * made here.
     */
    public static synchronized VTDatabase getInstance()
    {
	if (m_instance == null) {
	    // The constructor stores itself in m_instance.
	    new VTDatabase();
	}
	return m_instance;
    }

    /**
     * Returns the object of the given type and id. It is taken from the cache, or created when
     * the engine knows it.
     * @exception NoSuchObjectException The engine does not know the object, or the type has no
     *            object class (system, none).
     */
    public synchronized BaseData getObject(long seq, int type)
	throws NoSuchObjectException
    {
	// The key joins type and id, for example type 20 and id 7 give "20:7", so equal ids of
	// different types stay apart.
	String key = key(type, seq);
	BaseData object = m_objects.get(key);
	if (object != null) {
	    // A cached object that the engine did not know yet is looked up again here.
	    object.makeValid();
	    return object;
	}
	// The type is checked before the engine is asked, so an unlisted type never reaches the engine
	// or createObject.
	if (!isKnownType(type) || !engineKnows(seq, type)) {
	    throw new NoSuchObjectException();
	}
	object = createObject(seq, type);
	// Only objects the engine knows are cached; an unknown one is asked for again on every call.
	m_objects.put(key, object);
	Debug.out.println("VTDatabase: new " + object.typeName(true) + " " + seq);
	return object;
    }

    /**
     * Returns a thread.
     * @param refresh When true, the names of a cached thread are read again from the engine.
     * @exception NoSuchObjectException The engine does not know the thread.
     */
    public synchronized BaseData getThread(long threadSeq, boolean refresh)
	throws NoSuchObjectException
    {
	BaseData thread = getObject(threadSeq, 20);
	if (refresh) {
	    try {
		// When the engine cannot refresh the thread, it is still returned with the names it had.
		thread.updateThis(ProgramModel.getEventDB().ObjectGetData(
		    thread.getObjectDataPart()));
		// setName with the current object name rebuilds the cached names and label.
		thread.setName(thread.objectName());
	    } catch (VTException e) {
		Debug.out.println("VTDatabase: thread " + threadSeq + " not refreshed");
	    }
	}
	return thread;
    }

    /**
     * Returns the cached object of the given type and id, or null when no view has asked for it
     * yet. Nothing is created.
     */
    public synchronized BaseData lookupObject(long seq, int type)
    {
	// Unlike getObject, this does not call makeValid.
	return m_objects.get(key(type, seq));
    }

    /**
     * Forgets every object; called when a new run starts.
     */
    public synchronized void reset()
    {
	// Later calls create new instances, which are not the same references as those older windows
	// still hold.
	m_objects.clear();
    }

    private static String key(int type, long seq)
    {
	return Integer.toString(type) + ":" + Long.toString(seq);
    }

    /**
     * Only these types have a BaseData subclass and an attribute window; a system object (-8) is
     * a plain BaseData without one.
     */
    private static boolean isKnownType(int type)
    {
	switch (type) {
	case -8:
	case 18:
	case 19:
	case 20:
	case 21:
	case 22:
	case 39:
	case 40:
	case -9:
	    return true;
	}
	return false;
    }

    /**
     * Asks the engine for the object; true when it knows it. CPUs and RADs are not objects of the
     * program: a CPU is known when threads ran on it or its number is below the number of CPUs,
     * a RAD when its number is below the number of RADs.
     */
    private static boolean engineKnows(long seq, int type)
    {
	if (type == 39 || type == 40) {
	    // CPUs and RADs are not looked up with ObjectGetData.
	    return hardwareKnown(seq, type);
	}
	// Checked before the engine call, so system object 0 is never created or cached.
	if (type == -8 && seq == 0) {
	    // System object 0 stands for no object: a thread blocked in the system itself.
	    return false;
	}
	try {
	    ObjectData data = ProgramModel.getEventDB().ObjectGetData(
		new ObjectData((byte) type, seq));
	    // The engine answers an unknown object either with null or with an exception; both mean
	    // unknown.
	    return data != null;
	} catch (VTException e) {
	    return false;
	}
    }

    private static boolean hardwareKnown(long seq, int type)
    {
	// A negative number is never a CPU or RAD.
	if (seq < 0) {
	    return false;
	}
	// Count starts at 1, so number 0 is known even when the summary fails, is short or holds 0 or
	// less.
	long count = 1;
	try {
	    long[] system = ProgramModel.getEventDB().SummaryGet(32, 0);
	    // Entry 12 of the summary is read for type 39 and entry 15 for type 40.
	    int index = (type == 39) ? 12 : 15;
	    if (system.length > index && system[index] > 0) {
		count = system[index];
	    }
	} catch (VTException e) {
	    Debug.out.println("VTDatabase: no system summary");
	}
	if (seq < count) {
	    return true;
	}
	// Only a CPU gets this second check; a RAD at or above the count is unknown.
	if (type == 39) {
	    VPRuntimeData data = ProgramModel.getEventDB().VPRuntimeGet(true);
	    for (int i = 0; data != null && i < data.m_data.length; i++) {
		if (data.m_data[i].m_cpuid == seq) {
		    return true;
		}
	    }
	}
	return false;
    }

    private static BaseData createObject(long seq, int type)
    {
	switch (type) {
	case 20:
	    return new ThreadData(seq);
	case 18:
	    return new MutexData(seq);
	case 19:
	    return new CondData(seq);
	case 22:
	    return new RWLockData(seq);
	case 21:
	    return new KeyData(seq);
	case 39:
	    return new CpuDataObj(seq);
	case 40:
	    return new RadDataObj(seq);
	case -8:
	    return new BaseData(seq, (byte) -8);
	// Of the types isKnownType accepts, only -9 reaches this branch.
	default:
	    return new SystemCallData(seq);
	}
    }
}
