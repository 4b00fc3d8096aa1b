import java.awt.Button;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Panel;

/**
 * A centred row of dialog buttons, all of the same width. The optional first number is the
 * horizontal gap between the buttons.
 */
public class ButtonPanel extends Panel
{
	private static final int DEFAULT_GAP = 20;

	private Panel m_row;

	public ButtonPanel(Button b1, Button b2)
	{
		this(DEFAULT_GAP, new Button[] { b1, b2 });
	}

	public ButtonPanel(Button b1, Button b2, Button b3)
	{
		this(DEFAULT_GAP, new Button[] { b1, b2, b3 });
	}

	public ButtonPanel(int gap, Button b1, Button b2)
	{
		this(gap, new Button[] { b1, b2 });
	}

	public ButtonPanel(int gap, Button b1, Button b2, Button b3)
	{
		this(gap, new Button[] { b1, b2, b3 });
	}

	private ButtonPanel(int gap, Button[] buttons)
	{
		// FlowLayout keeps the row at its preferred size and centres it, so the buttons are not
		// stretched to the panel width.
		setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
		// The grid gives every button the width of the widest one.
		m_row = new Panel();
		// A negative gap is taken as 0.
		m_row.setLayout(new GridLayout(1, buttons.length, Math.max(0, gap), 0));
		for (int i = 0; i < buttons.length; i++)
		{
			if (buttons[i] != null)
				m_row.add(buttons[i]);
		}
		add(m_row);
	}
}
