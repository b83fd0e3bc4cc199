package com.calravia.gui;

import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A non-opaque pane that fills itself with its background colour, which may be translucent.
 */
public class FilledGlassPane extends JComponent
{
	private static final long serialVersionUID = -2208569871163513406L;
	
	@Override
	protected void paintComponent(final Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
	}
}
