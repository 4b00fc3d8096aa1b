/**
 * A thread (object type 20).
 * Made by VTDatabase, one instance per id.
 */
public class ThreadData extends BaseData
{
    public ThreadData(long id)
    {
	super(id, (byte) 20);
    }

    /**
     * The same as BaseData(long, byte); type must be 20.
     */
    public ThreadData(long id, byte type)
    {
	super(id, type);
    }
}
