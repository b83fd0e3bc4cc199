/*
 * Wraps images as Swing icons, either as given or after running them through a BandCombineOp built
 * from a fixed four-row matrix; the filtered result backs the selected icon.
 */
package com.calravia.gui;

import com.calravia.image.BandCombineOp;

import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons
{
	private Icons()
	{
	}

	public static Icon defaultIcon(BufferedImage image)
	{
		return new ImageIcon(image);
	}

	public static Icon selectedIcon(BufferedImage image)
	{
		final float[][] matrix = new float[][]{
				{0.3F,0.2F,0.2F,0.0F,0},
				{0.2F,0.3F,0.2F,0.0F,0},
				{0.2F,0.2F,0.3F,0.0F,0},
				{0.0F,0.0F,0.0F,1.0F,0},
		};
		final BandCombineOp filter = new BandCombineOp(matrix, null);
		image = filter.filter(image, null);
		return new ImageIcon(image);
	}
}
