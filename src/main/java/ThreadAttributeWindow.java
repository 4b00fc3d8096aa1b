/**
 * The details window of a thread (object type 20). AttributeWindow recognises the class, sets
 * the object type and the title prefix, and provides the Relations, Statistics and Details
 * tabs.
 */
public class ThreadAttributeWindow extends AttributeWindow
{
	/**
	 * All setup happens in AttributeWindow; the parameter type only ensures the object is a
	 * thread.
	 */
	public ThreadAttributeWindow(ThreadData object)
	{
		super(object);
	}
}
