/*
 * Stand-in replacement for the JClass BWT class jclass.bwt.JCOutlinerNodeStyle, written from the
 * program's callers (StatDialog, functionBrowser). The look of outliner nodes: item icons
 * (null = none), folder icons, selection colours (null = the outliner's) and the shortcut flag
 * (a +/- box in front of folders).
 */
package jclass.bwt;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class JCOutlinerNodeStyle {
	static Image s_item, s_folderClosed, s_folderOpen;
	Image m_itemIcon, m_itemSelectedIcon, m_folderClosedIcon, m_folderOpenIcon;
	Color m_backgroundSelected, m_foregroundSelected;
	boolean m_shortcut;

	public JCOutlinerNodeStyle() {
		makeIcons();
		m_itemIcon = s_item;
		m_folderClosedIcon = s_folderClosed;
		m_folderOpenIcon = s_folderOpen;
	}

	public JCOutlinerNodeStyle(JCOutlinerNodeStyle copy) {
		m_itemIcon = copy.m_itemIcon;
		m_itemSelectedIcon = copy.m_itemSelectedIcon;
		m_folderClosedIcon = copy.m_folderClosedIcon;
		m_folderOpenIcon = copy.m_folderOpenIcon;
		m_backgroundSelected = copy.m_backgroundSelected;
		m_foregroundSelected = copy.m_foregroundSelected;
		m_shortcut = copy.m_shortcut;
	}

	public void setItemIcon(Image icon) {
		m_itemIcon = icon;
	}

	/** The icon of a selected item; while unset, the item icon is used. */
	public void setItemSelectedIcon(Image icon) {
		m_itemSelectedIcon = icon;
	}

	public void setBackgroundSelected(Color c) {
		m_backgroundSelected = c;
	}

	public void setForegroundSelected(Color c) {
		m_foregroundSelected = c;
	}

	/** The default icons: a page for items, a closed and an open folder. */
	static synchronized void makeIcons() {
		if (s_item != null)
			return;
		Color line = new Color(96, 96, 96), folder = new Color(240, 200, 80);
		BufferedImage im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		Graphics g = im.getGraphics();
		g.setColor(Color.white);
		g.fillRect(3, 1, 9, 14);
		g.setColor(line);
		g.drawRect(3, 1, 9, 14);
		for (int y = 4; y < 14; y += 2)
			g.drawLine(5, y, 10, y);
		g.dispose();
		s_item = im;
		for (int open = 0; open < 2; open++) {
			im = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
			g = im.getGraphics();
			g.setColor(folder);
			g.fillRect(1, 3, 5, 2);
			g.fillRect(1, 4, 13, 10);
			g.setColor(line);
			g.drawRect(1, 4, 13, 10);
			g.drawLine(1, 3, 5, 3);
			if (open == 1) {
				int[] xs = {1, 4, 15, 12}, ys = {14, 8, 8, 14};
				g.setColor(folder.brighter());
				g.fillPolygon(xs, ys, 4);
				g.setColor(line);
				g.drawPolygon(xs, ys, 4);
				s_folderOpen = im;
			} else {
				s_folderClosed = im;
			}
			g.dispose();
		}
	}
}
