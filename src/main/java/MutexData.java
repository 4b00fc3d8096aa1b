/**
 * A mutex (object type 18).
 * Made by VTDatabase, one instance per id.
 */
public class MutexData extends BaseData
{
    public MutexData(long id)
    {
	super(id, (byte) 18);
    }

    /**
     * The same as BaseData(long, byte); type must be 18.
     */
    public MutexData(long id, byte type)
    {
	super(id, type);
    }
}
