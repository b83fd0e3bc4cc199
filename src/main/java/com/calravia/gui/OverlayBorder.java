/*
 * Draws two borders over each other, lower first and then upper, in an area as deep as the larger
 * of their insets on each side. Each border is pushed inward by the gap between the combined
 * insets and its own, so both end flush with the content edge.
 */
package com.calravia.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class OverlayBorder implements Border
{
	private final Border									upperBorder;
	private final Border									lowerBorder;

	public OverlayBorder(final Border upperBorder, final Border lowerBorder)
	{
		this.upperBorder = upperBorder;
		this.lowerBorder = lowerBorder;
	}

	public static Insets maxInsets(final Insets insets1, final Insets insets2)
	{
		// Takes the larger value for each side separately, so the result can mix sides from both
		// arguments.
		return new Insets(	Math.max(insets1.top, insets2.top),
							Math.max(insets1.left, insets2.left),
							Math.max(insets1.bottom, insets2.bottom),
							Math.max(insets1.right, insets2.right));
	}

	public static Insets subtractInsets(final Insets insets1, final Insets insets2)
	{
		return new Insets(	insets1.top - insets2.top,
							insets1.left - insets2.left,
							insets1.bottom - insets2.bottom,
							insets1.right - insets2.right);
	}

	@Override
	public void paintBorder(final Component c, final Graphics g, final int x, final int y, final int width, final int height)
	{
		Insets lowerInsets = lowerBorder.getBorderInsets(c);
		Insets upperInsets = upperBorder.getBorderInsets(c);
		final Insets maxInsets = maxInsets(lowerInsets, upperInsets);

		// With lower insets of 2 and upper insets of 5 on every side, the combined insets are 5.
		// The lower border is moved in by 3 on each side and drawn 6 narrower and 6 shorter. The
		// upper border's offsets are 0, so it fills the whole area.
		lowerInsets = subtractInsets(maxInsets, lowerInsets);
		lowerBorder.paintBorder(c, g,
								x + lowerInsets.left,
								y + lowerInsets.top,
								width - (lowerInsets.left + lowerInsets.right),
								height - (lowerInsets.top + lowerInsets.bottom));

		upperInsets = subtractInsets(maxInsets, upperInsets);
		upperBorder.paintBorder(c, g,
								x + upperInsets.left,
								y + upperInsets.top,
								width - (upperInsets.left + upperInsets.right),
								height - (upperInsets.top + upperInsets.bottom));
	}

	@Override
	public Insets getBorderInsets(final Component c)
	{
		return maxInsets(lowerBorder.getBorderInsets(c), upperBorder.getBorderInsets(c));
	}

	@Override
	public boolean isBorderOpaque()
	{
		// The overlay counts as opaque only when both borders are, since either may leave gaps.
		return lowerBorder.isBorderOpaque() && upperBorder.isBorderOpaque();
	}
}
