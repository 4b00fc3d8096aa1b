import jclass.table.JCTable;

/**
 * Base of the program's tables (ResizeableJCTable, EventTable, RuleTable): a JClass table.
 * The constructor does nothing else, so that it calls none of the methods the subclasses
 * override before their own fields are set up.
 */
public class VTJCTable extends JCTable
{
	public VTJCTable()
	{
		// Only the JClass constructor runs; subclasses do their own set up.
		super();
	}
}
