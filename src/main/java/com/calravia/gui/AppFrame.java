/*
 * Extends JFrame to track the extended state and the bounds the frame last held in normal state.
 * On Mac OS X, a StateManager fed by window-state and component events keeps its own state field,
 * and getExtendedState reports that field instead of the superclass value. A component listener
 * copies the bounds whenever the frame moves or resizes while normal, so getNormalBounds can
 * return them later. frameInit also registers show, minimise and maximise actions in the root
 * pane's action map, and setTitle keeps the show action's name equal to the frame title.
 */
package com.calravia.gui;

import com.calravia.util.PlatformUtils;

import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowStateListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.JFrame;

/**
 * Manages the iconified or maximised state of a frame independent of platform quirks.
 */
public class AppFrame extends JFrame
{
	private static final long serialVersionUID = -6737155894745360189L;
	
	/**
	 * Field initialisers run after the JFrame constructor has called frameInit, so these start
	 * values are what the frame holds once construction ends.
	 */
	private Rectangle normal_bounds = getBounds();
	private int state = Frame.NORMAL;
	
	public AppFrame() throws HeadlessException {}
	public AppFrame(GraphicsConfiguration gc) { super(gc); }
	public AppFrame(String title, GraphicsConfiguration gc) { super(title, gc); }
	public AppFrame(String title) throws HeadlessException { super(title); }
	
	private class StateManager implements ComponentListener, WindowStateListener
	{
		/**
		 * Bounds seen at the first move or resize after a state change; null until then.
		 */
		private Rectangle state_bounds;
		
		public @Override void windowStateChanged(final WindowEvent evt)
		{
			state = evt.getNewState();
			state_bounds = null;
		}
		
		public void componentBoundsChanged(final ComponentEvent evt)
		{
			if (state != Frame.NORMAL)
			{
				final Rectangle bounds = getBounds();
				// The first bounds event after a state change records its bounds. A later event
				// with different bounds means the frame has left that state, so it is reported as
				// NORMAL. For example, a maximised frame at 0,0,1440,900 that is dragged to 100,50
				// becomes NORMAL.
				if (state_bounds == null)
				{
					state_bounds = bounds;
				}
				else if (!bounds.equals(state_bounds))
				{
					state = Frame.NORMAL;
				}
			}
		}
		
		public @Override void componentMoved(final ComponentEvent evt)
		{
			componentBoundsChanged(evt);
		}
		
		public @Override void componentResized(final ComponentEvent evt)
		{
			componentBoundsChanged(evt);
		}
		
		public @Override void componentShown(final ComponentEvent evt) {}
		public @Override void componentHidden(final ComponentEvent evt) {}
	}
	
	protected @Override void frameInit()
	{
		super.frameInit();
		
		if (PlatformUtils.OS_MAC_OS_X)
		{
			final StateManager state_manager = new StateManager();
			addWindowStateListener(state_manager);
			addComponentListener(state_manager);
		}
		
		addComponentListener(new ComponentAdapter()
		{
			public @Override void componentMoved(final ComponentEvent evt)
			{
				// Uses getExtendedState, so on Mac OS X the tracked state decides whether these
				// bounds count as normal.
				if (getExtendedState() == Frame.NORMAL) normal_bounds = getBounds();
			}
			
			public @Override void componentResized(final ComponentEvent evt)
			{
				if (getExtendedState() == Frame.NORMAL) normal_bounds = getBounds();
			}
		});
		
		show_action = new AbstractAction()
		{
			private static final long serialVersionUID = 8340825888898186739L;
			
			public @Override void actionPerformed(final ActionEvent evt) { setVisible(true); }
		};
		show_action.putValue(AbstractAction.NAME, getTitle());
		
		final AbstractAction minimise_action = new AbstractAction()
		{
			private static final long serialVersionUID = -6784807269416962217L;
			
			public @Override void actionPerformed(final ActionEvent evt) { setIconified(true); }
		};
		
		final AbstractAction maximise_action = new AbstractAction()
		{
			private static final long serialVersionUID = 2724386078420109283L;
			
			public @Override void actionPerformed(final ActionEvent evt) { setMaximised(!isMaximised()); }
		};
		
		final ActionMap actions = getRootPane().getActionMap();
		actions.put("window.show", show_action);
		actions.put("window.minimise", minimise_action);
		actions.put("window.maximise", maximise_action);
	}
	
	public synchronized @Override int getExtendedState()
	{
		if (PlatformUtils.OS_MAC_OS_X) return state;
		else return super.getExtendedState();
	}
	
	public synchronized @Override void setExtendedState(final int state)
	{
		// Recorded before the superclass call so the locally held state matches the request at
		// once.
		this.state = state ;
		super.setExtendedState(state);
	}
	
	/**
	 * Returns a copy, so callers cannot alter the stored rectangle.
	 */
	public Rectangle getNormalBounds() { return new Rectangle(normal_bounds); }
	
	private AbstractAction show_action;
	
	public boolean isIconified() { return GuiUtils.isIconified(this); }
	public void setIconified(final boolean iconified) { GuiUtils.setIconified(this, iconified); }
	public boolean isMaximised() { return GuiUtils.isMaximised(this); }
	public void setMaximised(final boolean maximised) { GuiUtils.setMaximised(this, maximised); }
	
	public @Override void setTitle(final String title)
	{
		show_action.putValue(AbstractAction.NAME, title);
		super.setTitle(title);
	}
}
