/*
 * List cell renderer that records the arguments of each render call in fields, then sets its label
 * properties from overridable getRenderer hooks. getListCellRendererComponent is final, so
 * subclasses change appearance by overriding the hooks or updateRenderer, which read the stored
 * list, value and selection state. Colours set on the renderer take priority, and a null colour
 * falls back to the list's own selection or normal colour.
 */
package com.calravia.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;

public class LabelListCellRenderer
		extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 6515188556629694943L;

	/**
	 * Null means the matching colour of the list being rendered is used.
	 */
	private Color nonSelectionBackground;
	private Color nonSelectionForeground;
	private Color selectionBackground;
	private Color selectionForeground;

	/**
	 * These fields hold the state of the current render call. The hooks that read list are valid
	 * only during or after getListCellRendererComponent and throw NullPointerException before the
	 * first call.
	 */
	private JList list;
	private Object value;
	private int index;
	private boolean selected;
	private boolean cellHasFocus;

	public Color getNonSelectionBackground()
	{
		return nonSelectionBackground;
	}

	public void setNonSelectionBackground(Color nonSelectionBackground)
	{
		this.nonSelectionBackground = nonSelectionBackground;
	}

	public Color getNonSelectionForeground()
	{
		return nonSelectionForeground;
	}

	public void setNonSelectionForeground(Color nonSelectionForeground)
	{
		this.nonSelectionForeground = nonSelectionForeground;
	}

	public Color getSelectionBackground()
	{
		return selectionBackground;
	}

	public void setSelectionBackground(Color selectionBackground)
	{
		this.selectionBackground = selectionBackground;
	}

	public Color getSelectionForeground()
	{
		return selectionForeground;
	}

	public void setSelectionForeground(Color selectionForeground)
	{
		this.selectionForeground = selectionForeground;
	}

	public final JList getList()
	{
		return list;
	}

	public final Object getValue()
	{
		return value;
	}

	public final int getIndex()
	{
		return index;
	}

	public final boolean isSelected()
	{
		return selected;
	}

	public final boolean cellHasFocus()
	{
		return cellHasFocus;
	}

	public boolean isRendererEnabled()
	{
		return list.isEnabled();
	}

	public ComponentOrientation getRendererOrientation()
	{
		return list.getComponentOrientation();
	}

	public Font getRendererFont()
	{
		return list.getFont();
	}

	public Color getRendererBackground()
	{
		Color bg = (selected) ? getSelectionBackground() : getNonSelectionBackground();
		if(bg==null)
			bg = (selected) ? list.getSelectionBackground() : list.getBackground();
		return bg;
	}

	public Color getRendererForeground()
	{
		Color fg = (selected) ? getSelectionForeground() : getNonSelectionForeground();
		if(fg==null)
			fg = (selected) ? list.getSelectionForeground() : list.getForeground();
		return fg;
	}

	/**
	 * An Icon value is shown as the icon with empty text, and any other value as text with no
	 * icon.
	 */
	public Icon getRendererIcon()
	{
		return (value instanceof Icon) ? (Icon)value : null;
	}

	public String getRendererText()
	{
		return (value instanceof Icon || value == null) ? "" : value.toString(); // no null
	}

	protected void updateRenderer()
	{
		setEnabled(isRendererEnabled());
		setComponentOrientation(getRendererOrientation());
		setFont(getRendererFont());
		setBackground(getRendererBackground());
		setForeground(getRendererForeground());
		setIcon(getRendererIcon());
		setText(null); // this clears the text to force a resize
		setText(getRendererText());
	}

	@Override
	public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// The arguments are stored before updateRenderer because every hook reads these fields
		// instead of parameters. One instance is reused for each cell, so each call overwrites
		// them.
		this.list = list;
		this.value = value;
		this.index = index;
		this.selected = isSelected;
		this.cellHasFocus = cellHasFocus;

		updateRenderer();
		return this;
	}
}
