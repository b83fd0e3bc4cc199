/*
 * Receives a descendant's dirty rectangle, given in that descendant's coordinates, to repaint.
 */
package com.calravia.geom;

import javax.swing.JComponent;

public interface BubblingRepaintReceiver {
	public void repaint(JComponent c, int x, int y, int width, int height);
}
