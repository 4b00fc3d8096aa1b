/**
 * A thread (object type 20).
 * Made by VTDatabase, one instance per id.
 */
public class ThreadData extends BaseData
{
    public ThreadData(long id)
    {
	// Type 20 is also the type ThreadStateGraph looks up thread columns by.
	super(id, (byte) 20);
    }
}
