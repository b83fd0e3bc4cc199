/*
 * Wraps an optional icon in an optional border. The reported size is the icon's size plus the
 * border insets, the icon is painted inset by the top and left insets, and the border is painted
 * over the full area afterwards.
 */
package com.calravia.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.border.Border;

public class BorderedIcon implements Icon
{
	private Icon icon;
	private Border border;
	private Insets insets;
	
	public BorderedIcon()
	{
		this(null);
	}
	
	public BorderedIcon(final Icon icon)
	{
		this(icon, null);
	}
	
	public BorderedIcon(final Icon icon, final Border border)
	{
		setIcon(icon);
		setBorder(border);
	}
	
	public Icon getIcon() { return icon; }
	
	public void setIcon(final Icon icon)
	{
		this.icon = icon;
	}
	
	public Border getBorder() { return border; }
	
	public void setBorder(final Border border)
	{
		this.border = border;
		// Insets are read once here with a null component and cached, so a border whose insets
		// vary by component is measured without one.
		insets = border == null ? null : border.getBorderInsets(null);
	}

	public @Override int getIconWidth()
	{
		// With no icon the size is only the border insets; for example, a 16x16 icon in a 2 pixel
		// border reports 20x20.
		int width = icon == null ? 0 : icon.getIconWidth();
		if (insets != null) width += insets.left + insets.right;
		
		return width;
	}

	public @Override int getIconHeight()
	{
		int height = icon == null ? 0 : icon.getIconHeight();
		if (insets != null) height += insets.top + insets.bottom;
		
		return height;
	}
	
	public @Override void paintIcon(Component c, Graphics g, int x, int y)
	{
		if (icon != null)
		{
			int ix = x;
			int iy = y;
			if (insets != null)
			{
				ix += insets.left;
				iy += insets.top;
			}
			
			icon.paintIcon(c, g, ix, iy);
		}

		if (border != null)
		{
			final int width = getIconWidth();
			final int height = getIconHeight();
			border.paintBorder(c, g, x, y, width, height);
		}
	}
}
