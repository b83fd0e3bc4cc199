/*
 * Both buttons follow the model's enabled state, while button1 shows its selection and button2 the
 * inverse; a null model counts as disabled and unselected.
 */
package com.calravia.gui.event;

public class SelectedButtonPair extends ButtonPair
{
	@Override
	protected void update()
	{
		boolean enabled = model != null && model.isEnabled();
		boolean selected = model != null && model.isSelected();

		if (button1 != null)
		{
			button1.setEnabled(enabled);
			button1.setSelected(selected);
		}
			
		if (button2 != null)
		{
			button2.setEnabled(enabled);
			button2.setSelected(!selected);
		}
	}
}
