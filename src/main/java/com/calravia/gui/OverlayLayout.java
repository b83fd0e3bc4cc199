package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * A layout manager that lays every child over the whole of the container's inner area. The minimum and preferred
 * sizes are the largest of the children's plus the container's insets. It keeps no state, so it can be shared.
 */
public class OverlayLayout implements LayoutManager
{
	public @Override void addLayoutComponent(final String name, final Component comp) {}
	public @Override void removeLayoutComponent(final Component comp) {}
	
	public @Override void layoutContainer(final Container parent)
	{
		final Rectangle bounds = GuiUtils.calculateInnerArea(parent, null);
		for (final Component child : parent.getComponents()) child.setBounds(bounds);
	}
	
	public @Override Dimension minimumLayoutSize(final Container parent)
	{
		final Dimension min = new Dimension();
		for (final Component child : parent.getComponents())
		{
			final Dimension size = child.getMinimumSize();
			min.width = Math.max(min.width, size.width);
			min.height = Math.max(min.height, size.height);
		}
		
		return GuiUtils.addContainerInsets(parent, min);
	}
	
	public @Override Dimension preferredLayoutSize(final Container parent)
	{
		final Dimension pref = new Dimension();
		for (final Component child : parent.getComponents())
		{
			final Dimension size = child.getPreferredSize();
			pref.width = Math.max(pref.width, size.width);
			pref.height = Math.max(pref.height, size.height);
		}
		
		return GuiUtils.addContainerInsets(parent, pref);
	}
}
