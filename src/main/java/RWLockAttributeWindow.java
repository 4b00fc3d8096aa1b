/**
 * The details window of a read/write lock (object type 22). AttributeWindow recognises the
 * class, sets the object type and the title prefix, and provides the Relations, Statistics and
 * Details tabs.
 */
public class RWLockAttributeWindow extends AttributeWindow
{
	public RWLockAttributeWindow(RWLockData object)
	{
		super(object);
	}
}
