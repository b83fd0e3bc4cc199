package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.function.Function;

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
		return largestSize(parent, Component::getMinimumSize);
	}
	
	public @Override Dimension preferredLayoutSize(final Container parent)
	{
		return largestSize(parent, Component::getPreferredSize);
	}
	
	/* The largest of the children's sizes, in each dimension, plus the container's insets. */
	private static Dimension largestSize(final Container parent, final Function<Component, Dimension> size_of)
	{
		final Dimension largest = new Dimension();
		for (final Component child : parent.getComponents())
		{
			final Dimension size = size_of.apply(child);
			largest.width = Math.max(largest.width, size.width);
			largest.height = Math.max(largest.height, size.height);
		}
		
		return GuiUtils.addContainerInsets(parent, largest);
	}
}
