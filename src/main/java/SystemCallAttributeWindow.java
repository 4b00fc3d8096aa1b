/**
 * The details window of a system call (object type -9). AttributeWindow recognises the class,
 * sets the object type and the title prefix, and provides the Relations, Statistics and
 * Details tabs.
 */
public class SystemCallAttributeWindow extends AttributeWindow
{
	/**
	 * All setup happens in AttributeWindow; the parameter type only ensures the object is a system
	 * call.
	 */
	public SystemCallAttributeWindow(SystemCallData object)
	{
		super(object);
	}
}
