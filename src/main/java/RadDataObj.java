import com.dec.vt.lib.Attribute;
import com.dec.vt.lib.BadValueException;

/**
 * A RAD, a NUMA Resource Affinity Domain (object type 40); the id is the RAD number. Made by
 * VTDatabase, one instance per RAD. A RAD is not an object of the program, so its details come
 * from the system summary.
 */
public class RadDataObj extends BaseData
{
    public RadDataObj(long id)
    {
	super(id, (byte) 40);
    }

    public String typeName(boolean shortForm)
    {
	return "RAD";
    }

    /**
     * A RAD has no type-specific information.
     */
    public String objectTypeLabel()
    {
	return null;
    }

    /**
     * The RAD's number and its CPUs. On a host with one RAD, every CPU is in it.
     */
    public Attribute[] getAttributes()
    {
	long cpus = 0;
	long rads = 1;
	try {
	    // Fields 12 and 15 are read only when the summary is long enough. Otherwise, as when there
	    // is no summary at all, 0 CPUs and 1 RAD are shown.
	    long[] system = ProgramModel.getEventDB().SummaryGet(32, 0);
	    if (system.length > 15) {
		cpus = system[12];
		rads = system[15];
	    }
	} catch (BadValueException e) {
	    Debug.out.println("RadDataObj: no system summary");
	}
	Attribute[] a = new Attribute[3];
	a[0] = new Attribute("RAD", Long.toString(id()));
	a[1] = new Attribute("RADs in the system", Long.toString(rads));
	// The summary's CPU count is shown as this RAD's only when there is at most one RAD.
	a[2] = new Attribute("CPUs", (rads <= 1) ? Long.toString(cpus) : "Unknown");
	return a;
    }
}
