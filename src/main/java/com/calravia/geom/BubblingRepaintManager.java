/*
 * Passes Swing dirty regions to the nearest BubblingRepaintReceiver ancestor of the component, if
 * there is one, and otherwise queues them with the standard RepaintManager.
 */
package com.calravia.geom;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

public class BubblingRepaintManager extends RepaintManager {

	@Override
	public void addDirtyRegion(JComponent c, int x, int y, int width, int height) {
		BubblingRepaintReceiver receiver = (BubblingRepaintReceiver) SwingUtilities
				.getAncestorOfClass(BubblingRepaintReceiver.class, c);
		if (receiver != null) {
			receiver.repaint(c, x, y, width, height);
		} else {
			super.addDirtyRegion(c, x, y, width, height);
		}
	}
}
