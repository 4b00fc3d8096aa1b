/*
 * Paints two one-pixel rows across its full width, a darker and a brighter shade of its
 * background, which give the etched look.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * A horizontal etched separator line; it takes the width its layout gives it.
 */
public class VTLine extends Canvas
{
	public VTLine()
	{
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(10, 2);
	}

	public Dimension getMinimumSize()
	{
		return getPreferredSize();
	}

	public void paint(Graphics g)
	{
		Dimension size = getSize();
		Color bg = getBackground();
		if (bg == null)
			bg = Color.lightGray;
		// Centres the pair: a height of 2 gives y = 0, and Math.max keeps heights 0 or 1 at y = 0.
		int y = Math.max(0, size.height / 2 - 1);
		g.setColor(bg.darker());
		g.drawLine(0, y, size.width - 1, y);
		g.setColor(bg.brighter());
		g.drawLine(0, y + 1, size.width - 1, y + 1);
	}
}
