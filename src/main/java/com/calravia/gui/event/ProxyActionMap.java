/*
 * Gives every key looked up a ProxyAction, created and stored on first lookup with the parent's
 * action for that key as its target; changing the parent retargets each stored proxy.
 */
package com.calravia.gui.event;

import javax.swing.Action;
import javax.swing.ActionMap;

public class ProxyActionMap extends ActionMap
{
	private static final long serialVersionUID = 9130202514271925967L;

	public ProxyActionMap()
	{
	}
	
	@Override
	public Action get(Object key)
	{
		ActionMap parent = super.getParent();
		// The parent is detached during the lookup so super.get sees only local entries instead of
		// falling back to the parent's action.
		super.setParent(null);

		// retrieve the Action
		Action action = super.get(key);
		if (action == null)
		{
			Action target = parent == null ? null : parent.get(key);
			action = new ProxyAction(target);			
			super.put(key, action);
		} 

		super.setParent(parent);
		return action;
	}

	@Override
	public void setParent(ActionMap map)
	{
		super.setParent(map);

		Object[] keys = keys();
		if (keys == null)
			return;
		
		for (Object key : keys())
		{
			Action action = this.get(key);
			if (action instanceof ProxyAction)
			{
				Action target = map == null ? null : map.get(key);				
				((ProxyAction)action).setTarget(target);
			}
		}
	}
}
