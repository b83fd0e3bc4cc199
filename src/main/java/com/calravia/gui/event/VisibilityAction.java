/*
 * An action that, each time it fires, shows or hides one fixed component, according to the flag
 * given when it was built.
 */
package com.calravia.gui.event;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class VisibilityAction extends AbstractAction
{
	private static final long serialVersionUID = -5101291366877225605L;
	
	private final Component component;

	private final boolean visible;
	
	public VisibilityAction(Component component, boolean visible)
	{
		this.component = component;
		this.visible = visible;
	}
	
	@Override
	public void actionPerformed(ActionEvent evt)
	{
		component.setVisible(visible);
	}
}
