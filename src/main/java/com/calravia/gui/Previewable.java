package com.calravia.gui;

import javax.swing.JComponent;

/**
 * Interface for Swing elements which provide content suitable for previewing in another component.
 * <p>
 * This interface provides access to a {@link JComponent} that can supply a preview or a thumbnail of the
 * implementing object.
 */
public interface Previewable
{
	/**
	 * @return a {@link JComponent} that can be used to provide a preview or a thumbnail.
	 */
	JComponent getPreviewer();
}
