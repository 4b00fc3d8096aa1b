import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Panel;

/**
 * A group panel: an etched frame around its children, with an optional title set into the top
 * line. The children are laid out inside the frame by the panel's own layout manager, which sees
 * the frame through getInsets().
 *
 * The three numbers are the padding outside the frame, the frame line width (0 none, 1 a plain
 * line, 2 or more an etched line) and the space between the frame and the children.
 */
public class VTBorderPanel extends Panel
{
	private static final int DEFAULT_PADDING = 2;
	private static final int DEFAULT_LINE = 2;
	private static final int DEFAULT_GAP = 5;

	private String m_title;
	private int m_padding;
	private int m_lineWidth;
	private int m_gap;

	public VTBorderPanel()
	{
		this(null, DEFAULT_PADDING, DEFAULT_LINE, DEFAULT_GAP);
	}

	public VTBorderPanel(String title)
	{
		this(title, DEFAULT_PADDING, DEFAULT_LINE, DEFAULT_GAP);
	}

	/**
	 * padding outside the frame, and frame line width; the gap inside the frame equals the padding.
	 */
	public VTBorderPanel(int padding, int lineWidth)
	{
		this(null, padding, lineWidth, padding);
	}

	public VTBorderPanel(int padding, int lineWidth, int gap)
	{
		this(null, padding, lineWidth, gap);
	}

	private VTBorderPanel(String title, int padding, int lineWidth, int gap)
	{
		m_title = title;
		// Negative values are clamped to 0.
		m_padding = Math.max(0, padding);
		m_lineWidth = Math.max(0, lineWidth);
		m_gap = Math.max(0, gap);
	}

	/**
	 * The title sits in the top line, so the top inset grows to the title's height when there is
	 * one.
	 */
	public Insets getInsets()
	{
		// With the defaults each side is 2 + 2 + 5 = 9 pixels.
		int side = m_padding + m_lineWidth + m_gap;
		int top = side;
		if (hasTitle())
		{
			FontMetrics fm = getFontMetrics(getTitleFont());
			// The title covers the frame line, so the line width is left out; a 15-pixel font
			// gives 2 + 15 + 5 = 22 on top instead of 9.
			top = Math.max(top, m_padding + fm.getHeight() + m_gap);
		}
		return new Insets(top, side, side, side);
	}

	public Dimension getMinimumSize()
	{
		Dimension d = super.getMinimumSize();
		return widenForTitle(d);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		return widenForTitle(d);
	}

	private Dimension widenForTitle(Dimension d)
	{
		if (hasTitle())
		{
			FontMetrics fm = getFontMetrics(getTitleFont());
			// Room for the title, the frame on both sides and 20 more for its 10-pixel indent; a
			// 60-pixel title with the defaults needs 60 + 8 + 20 = 88.
			int w = fm.stringWidth(m_title) + 2 * (m_padding + m_lineWidth) + 20;
			if (d.width < w)
				d = new Dimension(w, d.height);
		}
		return d;
	}

	private boolean hasTitle()
	{
		return m_title != null && m_title.length() > 0;
	}

	private Font getTitleFont()
	{
		Font f = getFont();
		if (f == null)
			f = Util.getDefaultFont();
		return f;
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		Dimension size = getSize();
		int x = m_padding;
		int y = m_padding;
		int w = size.width - 2 * m_padding;
		int h = size.height - 2 * m_padding;
		FontMetrics fm = null;
		if (hasTitle())
		{
			g.setFont(getTitleFont());
			fm = g.getFontMetrics();
			// The line runs through the middle of the title text.
			y = m_padding + fm.getHeight() / 2;
			h = size.height - y - m_padding;
		}
		// Too small to draw: neither the frame nor the title is painted.
		if (w <= 0 || h <= 0)
			return;

		Color bg = getBackground();
		if (bg == null)
			bg = Color.lightGray;
		if (m_lineWidth == 1)
		{
			g.setColor(bg.darker());
			g.drawRect(x, y, w - 1, h - 1);
		}
		else if (m_lineWidth >= 2)
		{
			// Etched: a dark rectangle with a light one one pixel below and to the right.
			g.setColor(bg.darker());
			// The dark rectangle stops two pixels short so the light lines fit in the last row and
			// column.
			g.drawRect(x, y, w - 2, h - 2);
			g.setColor(bg.brighter());
			g.drawLine(x + 1, y + 1, x + w - 3, y + 1);
			g.drawLine(x + 1, y + 1, x + 1, y + h - 3);
			g.drawLine(x, y + h - 1, x + w - 1, y + h - 1);
			g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
		}

		if (fm != null)
		{
			int tx = x + 10;
			int tw = fm.stringWidth(m_title);
			g.setColor(bg);
			// Blanks the frame line behind the title, 3 pixels beyond each end of the text.
			g.fillRect(tx - 3, m_padding, tw + 6, fm.getHeight());
			Color fg = getForeground();
			g.setColor(fg == null ? Color.black : fg);
			// The baseline is at padding + ascent, so the top of the text lines up with the
			// padding.
			g.drawString(m_title, tx, m_padding + fm.getAscent());
		}
	}
}
