/*
 * Draws a drop shadow from eight images loaded once when the class initialises: four corners drawn
 * at natural size and four edges stretched between them. The insets are the thickness of the edge
 * images, whatever the component.
 */
package com.calravia.gui;

import com.calravia.util.Resources;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.border.AbstractBorder;

public class DropShadowBorder extends AbstractBorder
{
	private static final long serialVersionUID = 6413444237393888967L;
	
	private static final BufferedImage top, left, right, bottom, top_left, top_right, bottom_left, bottom_right;
	
	static
	{
		top = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-top.png");
		left = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-left.png");
		right = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-right.png");
		bottom = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-bottom.png");
		top_left = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-topleft.png");
		top_right = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-topright.png");
		bottom_left = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-bottomleft.png");
		bottom_right = Resources.getImage(DropShadowBorder.class, "resources/dropshadow-bottomright.png");
	}
	
	public @Override Insets getBorderInsets(final Component c)
	{
		// Both overloads report the same thickness; the second fills and returns the caller's
		// Insets instead of allocating a new one.
		return new Insets(top.getHeight(), left.getWidth(), bottom.getHeight(), right.getWidth());
	}
	
	public @Override Insets getBorderInsets(final Component c, final Insets insets)
	{
		insets.set(top.getHeight(), left.getWidth(), bottom.getHeight(), right.getWidth());
		return insets;
	}
	
	public @Override void paintBorder(final Component c, final Graphics g, final int x, final int y,
			final int width, final int height)
	{
		final int x1 = x;
		final int x2 = x + width;
		final int y1 = y;
		final int y2 = y + height;
		
		final int l_w = left.getWidth();
		final int r_w = right.getWidth();
		final int t_h = top.getHeight();
		final int b_h = bottom.getHeight();
		
		// Each edge runs between the corner images that bound it. For example, with width 100, a
		// 10 pixel wide top-left and a 12 pixel wide top-right, the top edge runs from x+10 to
		// x+88 and is stretched to 78 pixels.
		final int t_x1 = x1 + top_left.getWidth();
		final int t_x2 = x2 - top_right.getWidth();
		final int l_y1 = y1 + top_left.getHeight();
		final int l_y2 = y2 - bottom_left.getHeight();
		final int b_x1 = x1 + bottom_left.getWidth();
		final int b_x2 = x2 - bottom_right.getWidth();
		final int r_y1 = y1 + top_right.getHeight();
		final int r_y2 = y2 - bottom_right.getHeight();
		
		// Corners are drawn unscaled; the right and bottom ones are placed by subtracting their
		// own size from the far edges.
		g.drawImage(top_left, x1, y1, c);
		g.drawImage(top_right, t_x2, y1, c);
		g.drawImage(bottom_left, x1, l_y2, c);
		g.drawImage(bottom_right, b_x2, r_y2, c);
		
		g.drawImage(top, t_x1, y1, t_x2 - t_x1, t_h, c);
		// Edges use the scaling drawImage, so each image is stretched along its edge while keeping
		// its own thickness.
		g.drawImage(left, x1, l_y1, l_w, l_y2 - l_y1, c);
		g.drawImage(bottom, b_x1, y2 - b_h, b_x2 - b_x1, b_h, c);
		g.drawImage(right, x2 - r_w, r_y1, r_w, r_y2 - r_y1, c);
	}
}
