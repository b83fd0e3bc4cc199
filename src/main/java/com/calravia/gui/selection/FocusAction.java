/*
 * Forwards to whichever action the permanent focus owner binds under one key, retargeting on each
 * focus change. It listens to the current keyboard focus manager, and when that manager reports it
 * no longer manages focus, it moves both listeners to the new current manager.
 */
package com.calravia.gui.selection;

import com.calravia.gui.event.Actions;
import com.calravia.gui.event.ProxyAction;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class FocusAction extends ProxyAction
{
	private static final long serialVersionUID = 5510779180065153440L;

	private KeyboardFocusManager focusManager;
	
	private Object actionKey;
	
	
	public FocusAction(Object actionKey)
	{
		this.actionKey = actionKey;
		// The listener fields are initialised before this constructor body runs, so they are
		// already set when registered here.
		this.updateFocusManager();
	}
	
	private void updateFocusManager()
	{
		if (focusManager != null)
		{
			focusManager.removePropertyChangeListener("managingFocus", this.focusManagerListener);				
			focusManager.removePropertyChangeListener("permanentFocusOwner", this.focusOwnerListener);				
		}
		
		focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		focusManager.addPropertyChangeListener("managingFocus", this.focusManagerListener);
		focusManager.addPropertyChangeListener("permanentFocusOwner", this.focusOwnerListener);				
	}
	
	private PropertyChangeListener focusManagerListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (Boolean.FALSE.equals(evt.getNewValue()))
				updateFocusManager();
		}		
	};
	

	private PropertyChangeListener focusOwnerListener = new PropertyChangeListener()
	{
		@Override
		public void propertyChange(PropertyChangeEvent evt)
		{
			Component focus_owner = (Component)evt.getNewValue();				
			Action target = Actions.find(focus_owner, actionKey);
			// A FocusAction found under the key is not used and leaves no target, so focus proxies
			// never forward to one another.
			setTarget(target instanceof FocusAction ? null : target);
		}		
	};
}
