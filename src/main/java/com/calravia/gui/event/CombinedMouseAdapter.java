package com.calravia.gui.event;

import java.awt.event.MouseAdapter;

/**
 * A {@link CombinedMouseListener} that does nothing with the events it receives.
 */
public class CombinedMouseAdapter extends MouseAdapter implements CombinedMouseListener
{
}
