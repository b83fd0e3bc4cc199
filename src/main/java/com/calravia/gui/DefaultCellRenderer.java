/*
 * Builds a fresh opaque JLabel showing value.toString() on each call, wrapped in a JLayer that
 * sets the colours when painting.
 */
package com.calravia.gui;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.plaf.LayerUI;

class DefaultCellRenderer<E> implements SelectorCellRenderer<E>
{
	@Override public JComponent getSelectorCellRenderer(final Selector<E> selector, final E value, final int index,
			final boolean isSelected, final boolean cellHasFocus)
	{
		final JLabel label = new JLabel(value.toString());
		label.setOpaque(true);
		
		final LayerUI<JComponent> ui = new LayerUI<JComponent>()
		{
			@Override public void paint(final Graphics g, final JComponent c)
			{
				// Colours are chosen at paint time by comparing the selector's current selected
				// item with value by identity, so an equal but distinct object is painted as
				// unselected.
				if (selector.getSelectedItem() == value)
				{
					label.setBackground(selector.getSelectionBackground());
					label.setForeground(selector.getSelectionForeground());
				}
				else
				{
					label.setBackground(selector.getBackground());
					label.setForeground(selector.getForeground());
				}
				
				super.paint(g, c);
			}
		};
		
		return new JLayer<>(label, ui);
	}
}
