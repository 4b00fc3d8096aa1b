import java.awt.Choice;

/**
 * The object-type choice of a TemplateArgPanelObject. Its first entry is the wildcard (any
 * object, or any mutex or lock), which has type 0; the others are the pthread object types with
 * their type codes (20 thread, 18 mutex, 19 condition variable, 22 read/write lock, 21 key).
 */
public class ChoiceObjectType extends Choice
{
	private static final String[] m_allNames = { "Any object", "Thread", "Mutex",
		"Condition variable", "Read/write lock", "Key" };
	/**
	 * These codes are parallel to m_allNames; 0 is the wildcard.
	 */
	private static final int[] m_allTypes = { 0, 20, 18, 19, 22, 21 };
	private static final String[] m_lockNames = { "Any lock", "Mutex", "Read/write lock" };
	private static final int[] m_lockTypes = { 0, 18, 22 };

	/**
	 * This is the code table in use, parallel to the entries added in the constructor.
	 */
	private int[] m_types;

	/**
	 * mutexOrLockOnly limits the choice to mutexes and read/write locks.
	 */
	public ChoiceObjectType(boolean mutexOrLockOnly)
	{
		String[] names = mutexOrLockOnly ? m_lockNames : m_allNames;
		m_types = mutexOrLockOnly ? m_lockTypes : m_allTypes;
		for (int i = 0; i < names.length; i++)
			add(names[i]);
		select(0);
	}

	/**
	 * The type code of the selected entry; 0 for the wildcard.
	 */
	public int getObjectType()
	{
		int i = getSelectedIndex();
		// An invalid index gives 0, so wildcardSelected is also true when nothing is selected.
		if (i < 0 || i >= m_types.length)
			return 0;
		return m_types[i];
	}

	/**
	 * Selects the entry of the type code; an unknown code selects the wildcard.
	 */
	public void setValue(int objType)
	{
		for (int i = 0; i < m_types.length; i++)
		{
			if (m_types[i] == objType)
			{
				select(i);
				return;
			}
		}
		select(0);
	}

	public boolean wildcardSelected()
	{
		return getObjectType() == 0;
	}
}
