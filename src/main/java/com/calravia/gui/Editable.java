/*
 * Declares one accessor returning a JComponent used as an editor.
 */
package com.calravia.gui;

import javax.swing.JComponent;

public interface Editable
{
	public JComponent getEditor();
}
