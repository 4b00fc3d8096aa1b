import java.awt.Choice;

/**
 * The choice of what an object expression of a TemplateArgPanelObject is matched against. The
 * codes are the ObjectRef expression types: 7 the name (best name), 1 the object name given with
 * setname, 2 the id, 3 the start routine (threads), 4 the variable name.
 */
public class ChoiceObjectExp extends Choice
{
	private static final String[] m_names = { "Name", "Object name", "ID", "Routine",
		"Variable" };
	/**
	 * These codes are parallel to m_names: entry i of the choice has code m_types[i], so the two
	 * arrays must keep the same length and order.
	 */
	private static final int[] m_types = { 7, 1, 2, 3, 4 };

	public ChoiceObjectExp()
	{
		for (int i = 0; i < m_names.length; i++)
			add(m_names[i]);
		select(0);
	}

	public int getExpressionType()
	{
		int i = getSelectedIndex();
		// With no selection (-1), the name type 7 is returned.
		if (i < 0 || i >= m_types.length)
			return m_types[0];
		return m_types[i];
	}

	/**
	 * Selects the entry of the expression type; an unknown code selects "Name".
	 */
	public void setValue(int expressionType)
	{
		for (int i = 0; i < m_types.length; i++)
		{
			if (m_types[i] == expressionType)
			{
				select(i);
				return;
			}
		}
		select(0);
	}
}
