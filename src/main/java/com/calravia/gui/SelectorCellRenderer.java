/*
 * Contract for building the component that displays one Selector item.
 */
package com.calravia.gui;

import javax.swing.JComponent;

public interface SelectorCellRenderer<T> {

  public JComponent getSelectorCellRenderer(Selector<T> selector, T item, int index,
      boolean isSelected, boolean hasFocus);

}
