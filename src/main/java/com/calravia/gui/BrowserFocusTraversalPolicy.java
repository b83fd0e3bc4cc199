package com.calravia.gui;

import javax.swing.LayoutFocusTraversalPolicy;

/**
 * A focus traversal policy for a browser, which moves focus through its columns as they are laid out, left to right.
 */
public class BrowserFocusTraversalPolicy extends LayoutFocusTraversalPolicy
{
	private static final long serialVersionUID = 3391478650265117085L;
	
	public BrowserFocusTraversalPolicy()
	{
	}
}
