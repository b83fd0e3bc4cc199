/*
 * Renders TreeNode values, taking colours and icons from the Browser.* UIManager keys. When the
 * cell lacks focus, selection colours come from the inactive pair, falling back to the inherited
 * ones when those are null. Branch nodes get an expansion icon at the right edge: updateRenderer
 * picks it, getInsets widens the right inset to keep content clear of it, and paintComponent draws
 * it.
 */
package com.calravia.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.tree.TreeNode;

public class BrowserListCellRenderer extends LabelListCellRenderer
{
	private static final long serialVersionUID = 3087067635357240192L;
	
	private Color inactiveSelectionBackground, inactiveSelectionForeground;
	private Icon expandedIcon, selectedExpandedIcon, expansionIcon;
	
	public BrowserListCellRenderer()
	{
		setSelectionBackground(UIManager.getColor("Browser.selectionBackground"));
		setSelectionForeground(UIManager.getColor("Browser.selectionForeground"));
		setInactiveSelectionBackground(UIManager.getColor("Browser.inactiveSelectionBackground"));
		setInactiveSelectionForeground(UIManager.getColor("Browser.inactiveSelectionForeground"));
		setExpandedIcon(UIManager.getIcon("Browser.expandedIcon"));
		setSelectedExpandedIcon(UIManager.getIcon("Browser.selectedExpandedIcon"));
	}
	
	public Color getInactiveSelectionBackground() { return inactiveSelectionBackground; }
	public void setInactiveSelectionBackground(final Color color) { inactiveSelectionBackground = color; }
    
    public Color getInactiveSelectionForeground() { return inactiveSelectionForeground; }
	public void setInactiveSelectionForeground(final Color color) { inactiveSelectionForeground = color; }
	
	public @Override Color getSelectionBackground()
	{
		if (!cellHasFocus())
		{
			return getInactiveSelectionBackground() != null ? getInactiveSelectionBackground() :
					super.getSelectionBackground();
		}
		
		return super.getSelectionBackground();
	}
	
	public @Override Color getSelectionForeground()
	{
		if (!cellHasFocus())
		{
			return getInactiveSelectionForeground() != null ? getInactiveSelectionForeground() :
					super.getSelectionForeground();
		}
		
		return super.getSelectionForeground();
	}
	
	public Icon getExpandedIcon() { return expandedIcon; }
	public void setExpandedIcon(final Icon icon) { expandedIcon = icon; }
	
	public Icon getSelectedExpandedIcon() { return selectedExpandedIcon; }
	public void setSelectedExpandedIcon(final Icon icon) { selectedExpandedIcon = icon; }
	
	protected @Override void updateRenderer()
	{
		// The value must be a TreeNode. Leaves get no icon, and selected branches get the selected
		// variant; the icon is set before the superclass update so getInsets already reflects this
		// node.
		final TreeNode node = (TreeNode)getValue();
		expansionIcon = node.isLeaf() ? null : isSelected() ? selectedExpandedIcon : expandedIcon;
		super.updateRenderer();
	}
	
	public @Override Insets getInsets() { return getInsets(null); }

	public @Override Insets getInsets(final Insets insets)
	{
		final Insets result = super.getInsets(insets);
		// For example, an 8 pixel icon with a 4 pixel gap widens the right inset by 12.
		if (expansionIcon != null) result.right += expansionIcon.getIconWidth() + getIconTextGap();
		
		return result;
	}
	
	/**
	 * Scratch objects shared by every instance and reused on each paint.
	 */
	private static Dimension size = new Dimension();
	private static Insets insets = new Insets(0, 0, 0, 0);
	
	protected @Override void paintComponent(final Graphics g)
	{
		super.paintComponent(g);
		
		if (expansionIcon != null)
		{
			super.getSize(size);
			// Reads the superclass insets, without the icon space, so the icon sits just inside
			// the original right inset.
			super.getInsets(insets);
			
			// With width 200, right inset 4 and an 8 pixel icon, x is 188. With height 20, top and
			// bottom insets of 2 and a 10 pixel icon, y is (20+2-2-10)/2 = 5, which centres the
			// icon vertically.
			final int x = size.width - insets.right - expansionIcon.getIconWidth();
			final int y = (size.height + insets.top - insets.bottom - expansionIcon.getIconHeight()) / 2;
			expansionIcon.paintIcon(this, g, x, y);
		}
	}
}
