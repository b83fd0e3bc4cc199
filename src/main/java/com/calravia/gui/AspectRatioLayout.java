/*
 * Lays out at most one child and throws AWTError when a container holds more. Layout and minimum
 * size both follow the child plus the container's insets; only the preferred size changes when a
 * maximum size is set.
 */
package com.calravia.gui;

import java.awt.AWTError;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * A layout manager for a single child that fills the container's inner area. When the container has a maximum size,
 * the preferred size is the child's preferred size scaled to fit it.
 */
public class AspectRatioLayout implements LayoutManager
{
	public @Override void addLayoutComponent(final String name, final Component comp) {}
	public @Override void removeLayoutComponent(final Component comp) {}
	
	public @Override void layoutContainer(final Container parent)
	{
		switch(parent.getComponentCount())
		{
			case 0: break;
			
			case 1:
			{
				final Component child = parent.getComponent(0);
				// The child receives the whole area that GuiUtils.calculateInnerArea computes for
				// the parent.
				final Rectangle bounds = GuiUtils.calculateInnerArea(parent, null);
				child.setBounds(bounds);
				
				break;
			}
			
			default: throw new AWTError("can only lay out one component");
		}
	}
	
	public @Override Dimension minimumLayoutSize(final Container parent)
	{
		final Dimension min;
		switch(parent.getComponentCount())
		{
			case 0: min = new Dimension(); break;
			
			case 1:
			{
				final Component child = parent.getComponent(0);
				min = child.getMinimumSize();
				
				break;
			}
			
			default: throw new AWTError("can only lay out one component");
		}
		
		// An empty container reports just its insets.
		GuiUtils.addContainerInsets(parent, min);
		return min;
	}
	
	public @Override Dimension preferredLayoutSize(final Container parent)
	{
		final Insets insets = parent.getInsets();
		final Dimension pref;
		switch(parent.getComponentCount())
		{
			case 0: pref = new Dimension(); break;
			
			case 1:
			{
				final Component child = parent.getComponent(0);
				pref = child.getPreferredSize();
				if (parent.isMaximumSizeSet())
				{
					// The maximum size minus the insets is the bound; for example, a 210x110
					// maximum with 5 pixel insets on every side leaves 200x100.
					final Dimension maxSize = parent.getMaximumSize();
					maxSize.width -= insets.left + insets.right;
					maxSize.height -= insets.top + insets.bottom;
					
					// Each preferred dimension is raised to at least 1 before scaling, so a zero
					// width or height never reaches scaleToFit.
					pref.width = Math.max(pref.width, 1);
					pref.height = Math.max(pref.height, 1);
					GuiUtils.scaleToFit(pref, maxSize);
				}
				
				break;
			}
			
			default: throw new AWTError("can only lay out one component");
		}
		
		// Insets are added back after scaling, so the result covers the full container.
		pref.width += insets.left + insets.right;
		pref.height += insets.top + insets.bottom;
		
		return pref;
	}
}
