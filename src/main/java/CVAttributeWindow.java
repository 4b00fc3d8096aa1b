/**
 * The details window of a condition variable (object type 19). AttributeWindow recognises the
 * class, sets the object type and the title prefix, and provides the Relations, Statistics and
 * Details tabs.
 */
public class CVAttributeWindow extends AttributeWindow
{
	/**
	 * This adds nothing to AttributeWindow; the CondData gives the type.
	 */
	public CVAttributeWindow(CondData object)
	{
		super(object);
	}
}
