/*
 * Saves and restores a frame's normal bounds and maximised flag in a Preferences node, storing
 * each rectangle as four int entries: key plus ".x", ".y", ".width" and ".height". restore reads
 * what save wrote under the same key and pulls the bounds onto the frame's current screen.
 */
package com.calravia.gui;

import java.awt.Frame;
import java.awt.Rectangle;
import java.util.prefs.Preferences;

public class GuiPrefs
{
	private GuiPrefs()
	{
	}

	public static Rectangle getRect(Preferences node, String key, Rectangle def)
	{
		// Each missing entry keeps the value from def, or 0 when def is null; def is copied, not
		// changed.
		final Rectangle rect = (def==null) ? new Rectangle() : new Rectangle(def);
		rect.x = node.getInt(key+".x", rect.x);
		rect.y = node.getInt(key+".y", rect.y);
		rect.width = node.getInt(key+".width", rect.width);
		rect.height = node.getInt(key+".height", rect.height);
		return rect;
	}

	public static void putRect(Preferences node, String key, Rectangle rect)
	{
		node.putInt(key+".x", rect.x);
		node.putInt(key+".y", rect.y);
		node.putInt(key+".width", rect.width);
		node.putInt(key+".height", rect.height);
	}

	public static void restore(Preferences node, String key, Frame frame)
	{
		final Rectangle device_bounds = frame.getGraphicsConfiguration().getBounds();
		Rectangle bounds = frame.getBounds();
		bounds = getRect(node, key+".bounds", bounds);
		// The size is shrunk to the screen first, then the corner is moved so the right and bottom
		// edges fit. For example, screen 0,0,1920x1080 and stored 1800,100,400x300 give x =
		// min(1800, 1520) = 1520.
		bounds.width = Math.min(bounds.width, device_bounds.width);
		bounds.height = Math.min(bounds.height, device_bounds.height);
		bounds.x = Math.min(bounds.x, device_bounds.x+device_bounds.width-bounds.width);
		bounds.y = Math.min(bounds.y, device_bounds.y+device_bounds.height-bounds.height);
		bounds.x = Math.max(bounds.x, device_bounds.x);
		bounds.y = Math.max(bounds.y, device_bounds.y);
		frame.setBounds(bounds);

		boolean maximised = GuiUtils.isMaximised(frame);
		maximised = node.getBoolean(key+".maximised", maximised);
		GuiUtils.setMaximised(frame, maximised);
	}

	public static void save(Preferences node, String key, Frame frame)
	{
		final Rectangle bounds;
		// A maximised or iconified frame's getBounds is not its normal size, so only an AppFrame's
		// normal bounds are stored; for other frames the old bounds entries are kept.
		if(frame.getExtendedState()==Frame.NORMAL)
			bounds = frame.getBounds();
		else if(frame instanceof AppFrame)
			bounds = ((AppFrame)frame).getNormalBounds();
		else
			bounds = null;
		if(bounds!=null)
			putRect(node, key+".bounds", bounds);
		final boolean maximised = GuiUtils.isMaximised(frame);
		node.putBoolean(key+".maximised", maximised);
	}
}
