/*
 * Stand-in replacement for the outside library's class jclass.util.JCString (JClass rich text),
 * written from the program's callers (BaseData, Util, EventTable, ThreadState, ObjectBrowserPanel,
 * AttributeWindow, AlarmDialog, ProfileGraph, StatDialog, RunDialog, ResizeableJCTable).
 */
package jclass.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.util.Vector;

/**
 * A rich-text string: a list of runs drawn one after the other. A run is a String (text; '\n'
 * starts a new line), a Color (colour of the text that follows), a Font (font of the text that
 * follows), an Image (an inline icon) or one of the control constants below.
 *
 * Markup read by parse and written by toString2:
 *   [color=R-G-B]  [DEFAULT_COLOR]  [FONT=Name-style-size]  [DEFAULT_FONT]  [UL]  [/UL]
 *   [NEWLINE]  [image=N] (N from registerImage)  [href=target] ... [/href] (no visible effect:
 *   the program colours its links itself).
 * A backslash takes the next character literally (\[ \] \\); an unknown tag is plain text.
 */
public class JCString
{
	/** The text that follows is underlined. */
	public static final Integer UNDERLINE = new Integer(-2);
	/** Starts a new line. */
	public static final Integer NEWLINE = new Integer(-8);
	/** The text that follows has the colour the string is drawn with. */
	public static final Integer DEFAULT_COLOR = new Integer(-11);

	private static final Integer NO_UNDERLINE = new Integer(-3);
	private static final Integer DEFAULT_FONT = new Integer(-10);
	private static final Integer HREF_END = new Integer(-20);
	private static final Font PLAIN_FONT = new Font("Dialog", Font.PLAIN, 12);

	private static final Vector s_images = new Vector();

	private final Vector m_runs = new Vector();

	public JCString() {
	}

	/** A string of one plain text run (no markup is read). */
	public JCString(String s) {
		if (s != null) {
			m_runs.addElement(s);
		}
	}

	/** Appends a run: String, Color, Font, Image or a control constant. */
	public void add(Object run) {
		if (run != null) {
			m_runs.addElement(run);
		}
	}

	/** The plain text (line breaks as '\n'), used for widths and sorting. */
	public String getString() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_runs.size(); i++) {
			Object o = m_runs.elementAt(i);
			if (o instanceof Integer && control(o) != 0) {
				if (control(o) == -8) {
					sb.append('\n');
				}
			}
			else if (!(o instanceof Color || o instanceof Font || o instanceof Image || o instanceof Link)) {
				sb.append(o.toString());
			}
		}
		return sb.toString();
	}

	public String toString() {
		return getString();
	}

	/** The string as markup that parse reads back. */
	public String toString2() {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < m_runs.size(); i++) {
			Object o = m_runs.elementAt(i);
			if (o instanceof Color) {
				Color c = (Color)o;
				sb.append("[color=").append(c.getRed()).append('-').append(c.getGreen()).append('-').append(c.getBlue()).append(']');
			}
			else if (o instanceof Font) {
				Font f = (Font)o;
				String style = f.isBold() ? (f.isItalic() ? "bolditalic" : "bold") : (f.isItalic() ? "italic" : "plain");
				sb.append("[FONT=").append(f.getName()).append('-').append(style).append('-').append(f.getSize()).append(']');
			}
			else if (o instanceof Image) {
				sb.append("[image=").append(registerImage((Image)o)).append(']');
			}
			else if (o instanceof Link) {
				sb.append("[href=").append(escape(((Link)o).m_target)).append(']');
			}
			else if (o instanceof Integer && control(o) != 0) {
				switch (control(o)) {
				case -2: sb.append("[UL]"); break;
				case -3: sb.append("[/UL]"); break;
				case -8: sb.append("[NEWLINE]"); break;
				case -10: sb.append("[DEFAULT_FONT]"); break;
				case -11: sb.append("[DEFAULT_COLOR]"); break;
				default: sb.append("[/href]"); break;
				}
			}
			else {
				sb.append(escape(o.toString()));
			}
		}
		return sb.toString();
	}

	/**
	 * Reads markup (see the class comment). The component is not needed and may be null.
	 */
	public static JCString parse(Component comp, String s) {
		JCString js = new JCString();
		if (s == null) {
			return js;
		}
		StringBuffer text = new StringBuffer();
		int len = s.length();
		int i = 0;
		while (i < len) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < len) {
				text.append(s.charAt(i + 1));
				i += 2;
				continue;
			}
			if (c == '[') {
				StringBuffer tag = new StringBuffer();
				int j = i + 1;
				boolean closed = false;
				while (j < len) {
					char d = s.charAt(j);
					if (d == '\\' && j + 1 < len) {
						tag.append(s.charAt(j + 1));
						j += 2;
						continue;
					}
					if (d == ']') {
						closed = true;
						break;
					}
					if (d == '[') {
						break;
					}
					tag.append(d);
					j++;
				}
				Object run = closed ? tagRun(tag.toString()) : null;
				if (run != null) {
					if (text.length() > 0) {
						js.m_runs.addElement(text.toString());
						text.setLength(0);
					}
					js.m_runs.addElement(run);
					i = j + 1;
					continue;
				}
			}
			text.append(c);
			i++;
		}
		if (text.length() > 0) {
			js.m_runs.addElement(text.toString());
		}
		return js;
	}

	/** Keeps an image for [image=N] markup and returns N (the same N for the same image). */
	public static int registerImage(Image image) {
		synchronized (s_images) {
			int index = s_images.indexOf(image);
			if (index == -1) {
				s_images.addElement(image);
				index = s_images.size() - 1;
			}
			return index;
		}
	}

	/**
	 * Paints the string inside r with the Graphics' font and colour as the defaults.
	 * align: 0-2 top, 3-5 middle, 6-8 bottom; left, centre, right within each.
	 */
	public void draw(Component comp, Graphics g, Rectangle r, int align) {
		Font oldFont = g.getFont();
		Color oldColor = g.getColor();
		Font base = oldFont;
		if (base == null) {
			base = (comp != null && comp.getFont() != null) ? comp.getFont() : PLAIN_FONT;
		}
		Vector lines = layout(comp, g, base);
		if (align < 0 || align > 8) {
			align = 0;
		}
		int vertical = align / 3;
		int horizontal = align % 3;
		int total = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line line = (Line)lines.elementAt(i);
			total += line.m_ascent + line.m_descent;
		}
		int y = r.y;
		if (vertical == 1) {
			y += (r.height - total) / 2;
		}
		else if (vertical == 2) {
			y += r.height - total;
		}
		for (int i = 0; i < lines.size(); i++) {
			Line line = (Line)lines.elementAt(i);
			int x = r.x;
			if (horizontal == 1) {
				x += Math.max(0, (r.width - line.m_width) / 2);
			}
			else if (horizontal == 2) {
				x += Math.max(0, r.width - line.m_width);
			}
			int baseline = y + line.m_ascent;
			for (int k = 0; k < line.m_pieces.size(); k++) {
				Piece p = (Piece)line.m_pieces.elementAt(k);
				if (p.m_image != null) {
					int h = p.m_image.getHeight(comp);
					g.drawImage(p.m_image, x, baseline - Math.max(h, 0), comp);
				}
				else {
					g.setFont(p.m_font);
					g.setColor(p.m_color != null ? p.m_color : oldColor);
					g.drawString(p.m_text, x, baseline);
					if (p.m_underline) {
						g.drawLine(x, baseline + 1, x + p.m_width - 1, baseline + 1);
					}
				}
				x += p.m_width;
			}
			y += line.m_ascent + line.m_descent;
		}
		g.setFont(oldFont);
		g.setColor(oldColor);
	}

	/** The width of the widest line, with font as the default font. */
	public int getWidth(Component comp, Font font) {
		Vector lines = layout(comp, null, font != null ? font : PLAIN_FONT);
		int width = 0;
		for (int i = 0; i < lines.size(); i++) {
			width = Math.max(width, ((Line)lines.elementAt(i)).m_width);
		}
		return width;
	}

	/** The height of all lines, with font as the default font. */
	public int getHeight(Component comp, Font font) {
		Vector lines = layout(comp, null, font != null ? font : PLAIN_FONT);
		int height = 0;
		for (int i = 0; i < lines.size(); i++) {
			Line line = (Line)lines.elementAt(i);
			height += line.m_ascent + line.m_descent;
		}
		return height;
	}

	// -----------------------------------------------------------------------------------------

	private static final class Link
	{
		final String m_target;

		Link(String target) {
			m_target = target;
		}
	}

	private static final class Piece
	{
		String m_text;
		Image m_image;
		Font m_font;
		Color m_color;
		boolean m_underline;
		int m_width;
	}

	private static final class Line
	{
		final Vector m_pieces = new Vector();
		int m_width;
		int m_ascent;
		int m_descent;
	}

	/** The value of a control constant, or 0 for any other Integer. */
	private static int control(Object o) {
		int v = ((Integer)o).intValue();
		return (v == -2 || v == -3 || v == -8 || v == -10 || v == -11 || v == -20) ? v : 0;
	}

	private static Object tagRun(String tag) {
		String t = tag.trim();
		String lower = t.toLowerCase();
		if (lower.startsWith("color=")) {
			return parseColor(t.substring(6));
		}
		if (lower.equals("default_color") || lower.equals("/color")) {
			return DEFAULT_COLOR;
		}
		if (lower.equals("ul")) {
			return UNDERLINE;
		}
		if (lower.equals("/ul")) {
			return NO_UNDERLINE;
		}
		if (lower.equals("newline")) {
			return NEWLINE;
		}
		if (lower.startsWith("href=")) {
			return new Link(t.substring(5));
		}
		if (lower.equals("/href")) {
			return HREF_END;
		}
		if (lower.startsWith("font=")) {
			return Font.decode(t.substring(5).trim());
		}
		if (lower.equals("default_font") || lower.equals("/font")) {
			return DEFAULT_FONT;
		}
		if (lower.startsWith("image=")) {
			try {
				int n = Integer.parseInt(t.substring(6).trim());
				synchronized (s_images) {
					if (n >= 0 && n < s_images.size()) {
						return s_images.elementAt(n);
					}
				}
			}
			catch (NumberFormatException e) {
			}
		}
		return null;
	}

	private static Color parseColor(String s) {
		String[] parts = JCUtilConverter.toStringList(s.trim(), '-');
		if (parts.length != 3) {
			return null;
		}
		try {
			int r = Integer.parseInt(parts[0].trim());
			int g = Integer.parseInt(parts[1].trim());
			int b = Integer.parseInt(parts[2].trim());
			return new Color(clamp(r), clamp(g), clamp(b));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	private static int clamp(int v) {
		return Math.max(0, Math.min(255, v));
	}

	private static String escape(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '[' || c == ']') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static FontMetrics metrics(Component comp, Graphics g, Font f) {
		if (g != null) {
			return g.getFontMetrics(f);
		}
		if (comp != null) {
			return comp.getFontMetrics(f);
		}
		return Toolkit.getDefaultToolkit().getFontMetrics(f);
	}

	/** Breaks the runs into lines of measured pieces. */
	private Vector layout(Component comp, Graphics g, Font base) {
		Vector lines = new Vector();
		Line line = new Line();
		lines.addElement(line);
		Font font = base;
		Color color = null;
		boolean underline = false;
		for (int i = 0; i < m_runs.size(); i++) {
			Object o = m_runs.elementAt(i);
			if (o instanceof Color) {
				color = (Color)o;
			}
			else if (o instanceof Font) {
				font = (Font)o;
			}
			else if (o instanceof Image) {
				Piece p = new Piece();
				p.m_image = (Image)o;
				p.m_width = Math.max(0, p.m_image.getWidth(comp));
				line.m_pieces.addElement(p);
			}
			else if (o instanceof Link) {
				// a link is shown through the runs around it
			}
			else if (o instanceof Integer && control(o) != 0) {
				switch (control(o)) {
				case -2: underline = true; break;
				case -3: underline = false; break;
				case -8: line = new Line(); lines.addElement(line); break;
				case -10: font = base; break;
				case -11: color = null; break;
				default: break;
				}
			}
			else {
				String s = o.toString();
				int start = 0;
				while (true) {
					int nl = s.indexOf('\n', start);
					String part = (nl == -1) ? s.substring(start) : s.substring(start, nl);
					if (part.length() > 0) {
						Piece p = new Piece();
						p.m_text = part;
						p.m_font = font;
						p.m_color = color;
						p.m_underline = underline;
						p.m_width = metrics(comp, g, font).stringWidth(part);
						line.m_pieces.addElement(p);
					}
					if (nl == -1) {
						break;
					}
					line = new Line();
					lines.addElement(line);
					start = nl + 1;
				}
			}
		}
		FontMetrics baseMetrics = metrics(comp, g, base);
		for (int i = 0; i < lines.size(); i++) {
			Line l = (Line)lines.elementAt(i);
			boolean hasText = false;
			for (int k = 0; k < l.m_pieces.size(); k++) {
				Piece p = (Piece)l.m_pieces.elementAt(k);
				l.m_width += p.m_width;
				if (p.m_image != null) {
					l.m_ascent = Math.max(l.m_ascent, Math.max(0, p.m_image.getHeight(comp)));
				}
				else {
					FontMetrics fm = metrics(comp, g, p.m_font);
					l.m_ascent = Math.max(l.m_ascent, fm.getAscent());
					l.m_descent = Math.max(l.m_descent, fm.getDescent() + fm.getLeading());
					hasText = true;
				}
			}
			if (!hasText) {
				// an empty or image-only line is at least one text line high
				l.m_ascent = Math.max(l.m_ascent, baseMetrics.getAscent());
				l.m_descent = Math.max(l.m_descent, baseMetrics.getDescent() + baseMetrics.getLeading());
			}
		}
		return lines;
	}
}
