/**
 * A thread-specific data key (object type 21).
 * Made by VTDatabase, one instance per id.
 */
public class KeyData extends BaseData
{
    public KeyData(long id)
    {
	super(id, (byte) 21);
    }

    /**
     * The same as BaseData(long, byte); type must be 21.
     */
    public KeyData(long id, byte type)
    {
	super(id, type);
    }
}
