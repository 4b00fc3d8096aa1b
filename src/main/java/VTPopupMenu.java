import java.awt.Component;
import java.awt.PopupMenu;

/**
 * Base of the program's popup menus: a PopupMenu that shows its items in the default font.
 */
public class VTPopupMenu extends PopupMenu
{
	public VTPopupMenu()
	{
		super();
		// Items added after this get the font when show applies it again.
		setFont(Util.getDefaultFont());
	}

	/**
	 * Items may be added after construction, so the font is applied to all of them each time.
	 */
	public void show(Component origin, int x, int y)
	{
		Util.applyDefaultMenuFont(this);
		super.show(origin, x, y);
	}
}
