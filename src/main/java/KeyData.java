/**
 * A thread-specific data key (object type 21).
 * Made by VTDatabase, one instance per id.
 */
public class KeyData extends BaseData
{
    public KeyData(long id)
    {
	// The fixed type 21 marks every instance as a key to BaseData.
	super(id, (byte) 21);
    }
}
