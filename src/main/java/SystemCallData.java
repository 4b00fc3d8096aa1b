/**
 * A system call (object type -9). Its name is the name of the call, which the engine gives as
 * the display name. Made by VTDatabase, one instance per id.
 */
public class SystemCallData extends BaseData
{
    public SystemCallData(long id)
    {
	super(id, (byte) -9);
    }

    public String typeName(boolean shortForm)
    {
	return "System Call";
    }

    /**
     * A system call has no type-specific information.
     */
    public String objectTypeLabel()
    {
	return null;
    }

    /**
     * Unless it was given a name, a system call is named by its call.
     */
    public int getTypeOfBestName()
    {
	int how = super.getTypeOfBestName();
	// Only the fallback to the object id is replaced, so a name given by the user or the engine
	// still wins over the call.
	if (how == NAME_BY_OBJECT_ID) {
	    return NAME_BY_SYSTEM_CALL;
	}
	return how;
    }
}
