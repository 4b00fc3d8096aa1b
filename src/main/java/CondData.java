/**
 * A condition variable (object type 19).
 * Made by VTDatabase, one instance per id.
 */
public class CondData extends BaseData
{
    public CondData(long id)
    {
	super(id, (byte) 19);
    }

    /**
     * The same as BaseData(long, byte); type must be 19.
     */
    public CondData(long id, byte type)
    {
	super(id, type);
    }
}
