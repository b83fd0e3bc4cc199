/*
 * Forwards each LayoutManager and LayoutManager2 call unchanged to a wrapped MigLayout. Subclasses
 * can then override a single method, such as layoutContainer, and still delegate the rest. The
 * class is abstract and package-private, so it serves only as a base for layouts in this package.
 */
package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;

import net.miginfocom.swing.MigLayout;

abstract class MigLayoutAdapter implements LayoutManager2
{
	//
	// Wrapped layout.
	//
	protected final MigLayout layout;

	/**
	 * The wrapped layout stays fixed for the adapter's lifetime, and subclasses reach it through
	 * the protected field to set per-component constraints directly.
	 */
	public MigLayoutAdapter(final MigLayout layout)
	{
		this.layout = layout;
	}
	//
	// Implementation of LayoutManager.
	//

	@Override
	public void addLayoutComponent(final String name, final Component comp)
	{
		// No state is held here: the wrapped layout alone records components and their
		// constraints.
		layout.addLayoutComponent(name, comp);
	}

	@Override
	public void removeLayoutComponent(final Component comp)
	{
		layout.removeLayoutComponent(comp);
	}

	//
	// Implementation of LayoutManager2.
	//

	@Override
	public void addLayoutComponent(final Component comp, final Object constraints)
	{
		layout.addLayoutComponent(comp, constraints);
	}

	@Override
	public void invalidateLayout(final Container target)
	{
		layout.invalidateLayout(target);
	}

	@Override
	public void layoutContainer(final Container target)
	{
		// MigLayoutByIndex overrides this to rewrite constraints first and then calls super, which
		// lays out with the wrapped MigLayout.
		layout.layoutContainer(target);
	}

	@Override
	public float getLayoutAlignmentX(final Container target)
	{
		return layout.getLayoutAlignmentX(target);
	}

	@Override
	public float getLayoutAlignmentY(final Container target)
	{
		return layout.getLayoutAlignmentY(target);
	}

	@Override
	public Dimension minimumLayoutSize(final Container target)
	{
		return layout.minimumLayoutSize(target);
	}

	@Override
	public Dimension preferredLayoutSize(final Container target)
	{
		return layout.preferredLayoutSize(target);
	}

	@Override
	public Dimension maximumLayoutSize(final Container target)
	{
		return layout.maximumLayoutSize(target);
	}
}
