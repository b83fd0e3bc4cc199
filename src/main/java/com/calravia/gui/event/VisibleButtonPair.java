/*
 * Both buttons follow the model's enabled state, and only one is visible: button2 while the model
 * is selected, button1 otherwise or when the model is null.
 */
package com.calravia.gui.event;

public class VisibleButtonPair extends ButtonPair
{
	@Override
	protected void update()
	{
		boolean enabled = model != null && model.isEnabled();
		boolean selected = model != null && model.isSelected();

		if (button1 != null)
		{
			button1.setEnabled(enabled);
			button1.setVisible(!selected);
		}
			
		if (button2 != null)
		{
			button2.setEnabled(enabled);
			button2.setVisible(selected);
		}
	}
}
