package com.calravia.gui;

import java.awt.Component;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * A focus traversal policy for a browser, which moves focus through its columns in the order they were added. It
 * visits the focusable descendants in container order, accepting the same components as
 * {@link LayoutFocusTraversalPolicy} does, so scroll panes and viewports around the columns are passed over.
 */
public class BrowserFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
	private static final long serialVersionUID = 3391478650265117085L;
	
	public BrowserFocusTraversalPolicy()
	{
		setComparator(BrowserFocusTraversalPolicy::compareContainerOrder);
	}
	
	/* Orders components as a depth-first walk of the containment hierarchy meets them. */
	private static int compareContainerOrder(final Component c1, final Component c2)
	{
		final List<Component> path1 = getPath(c1);
		final List<Component> path2 = getPath(c2);
		int i = 0;
		while (i < path1.size() && i < path2.size() && path1.get(i) == path2.get(i)) i++;
		if (i == path1.size() || i == path2.size()) return path1.size() - path2.size();
		
		final List<Component> siblings = Arrays.asList(path1.get(i).getParent().getComponents());
		return siblings.indexOf(path1.get(i)) - siblings.indexOf(path2.get(i));
	}
	
	private static List<Component> getPath(Component c)
	{
		final LinkedList<Component> path = new LinkedList<Component>();
		for (; c != null; c = c.getParent()) path.addFirst(c);
		return path;
	}
}
