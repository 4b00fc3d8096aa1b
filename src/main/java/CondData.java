/**
 * A condition variable (object type 19).
 * Made by VTDatabase, one instance per id.
 */
public class CondData extends BaseData
{
    public CondData(long id)
    {
	// 19 is the condition variable code also used by ChoiceObjectType.
	super(id, (byte) 19);
    }
}
