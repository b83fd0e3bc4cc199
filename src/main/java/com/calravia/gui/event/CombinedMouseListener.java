/*
 * A single interface covering click, motion and wheel mouse callbacks, so one object can be
 * registered for all three.
 */
package com.calravia.gui.event;

import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface CombinedMouseListener extends MouseListener, MouseMotionListener, MouseWheelListener
{
}
