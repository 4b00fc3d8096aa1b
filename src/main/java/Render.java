import java.awt.Graphics;
import java.awt.Insets;

/**
 * Paints and measures the content of a Flyover. The Graphics handed to render is clipped to the
 * whole flyover window; insets is the border the flyover keeps around the content.
 */
public interface Render
{
	/**
	 * The clip covers the whole window, so keeping the drawing inside the insets is up to the
	 * implementation.
	 */
	void render(Graphics g, Object o, Insets insets);

	int getWidth(Object o);

	int getHeight(Object o);
}
