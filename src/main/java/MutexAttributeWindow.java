/**
 * The details window of a mutex (object type 18). AttributeWindow recognises the class, sets
 * the object type and the title prefix, and provides the Relations, Statistics and Details
 * tabs.
 */
public class MutexAttributeWindow extends AttributeWindow
{
	public MutexAttributeWindow(MutexData object)
	{
		// Object type, title prefix and tabs all come from AttributeWindow; nothing is added here.
		super(object);
	}
}
