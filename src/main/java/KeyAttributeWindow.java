/**
 * The details window of a thread-specific data key (object type 21). AttributeWindow
 * recognises the class, sets the object type and the title prefix, and provides the Relations,
 * Statistics and Details tabs.
 */
public class KeyAttributeWindow extends AttributeWindow
{
	public KeyAttributeWindow(KeyData object)
	{
		// All behaviour comes from AttributeWindow; this class only fixes the data type.
		super(object);
	}
}
