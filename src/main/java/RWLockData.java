/**
 * A read/write lock (object type 22).
 * Made by VTDatabase, one instance per id.
 */
public class RWLockData extends BaseData
{
    public RWLockData(long id)
    {
	super(id, (byte) 22);
    }
}
