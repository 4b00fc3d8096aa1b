/**
 * A mutex (object type 18).
 * Made by VTDatabase, one instance per id.
 */
public class MutexData extends BaseData
{
    public MutexData(long id)
    {
	// Type 18 marks a mutex; ObjectPopup offers a details window for this type.
	super(id, (byte) 18);
    }
}
