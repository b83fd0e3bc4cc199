/*
 * A content pane whose answer is an int option plus an optional typed value, both published as
 * bound properties. The approve, reject, cancel and close methods set the option, and the ESCAPE
 * key triggers close while the pane's window has focus. createDialog and createPopupDialog host
 * the pane and listen for option changes to hide the host; showDialog shows the dialog, then
 * disposes it and returns the chosen option.
 */
package com.calravia.gui;

import com.calravia.gui.event.Actions;
import com.calravia.gui.event.VisibilityAction;

import java.awt.Component;

import javax.swing.ActionMap;
import javax.swing.ComponentInputMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class DialogPane<T> extends JComponent
{
	private static final long serialVersionUID = 8875310574603227226L;
	
	public static final String SELECTED_OPTION_PROPERTY = "DialogPane.selectedOption";
	public static final String SELECTED_VALUE_PROPERTY = "DialogPane.selectedValue";
	
	public static final String APPROVE_OPTION_NAME = "DialogPane.approve";
	public static final String REJECT_OPTION_NAME = "DialogPane.reject";
	public static final String CANCEL_OPTION_NAME = "DialogPane.cancel";
	public static final String CLOSE_OPTION_NAME = "DialogPane.close";
	
	public static final int UNINITIALISED_OPTION = -1;
	public static final int APPROVE_OPTION = 0;
	public static final int REJECT_OPTION = 1;
	public static final int CANCEL_OPTION = 2;
	public static final int CLOSE_OPTION = 3;
	
	private int selectedOption = UNINITIALISED_OPTION;
	private T selectedValue;
	
	public DialogPane()
	{
		setActionMap(createActionMap());
		// WHEN_IN_FOCUSED_WINDOW requires a ComponentInputMap bound to this component, which
		// createInputMap supplies.
		setInputMap(WHEN_IN_FOCUSED_WINDOW, createInputMap());
	}
	
	protected ActionMap createActionMap()
	{
		final ActionMap actionMap = new ActionMap();
		// Each option name is bound to its method through Actions.create, so key bindings and
		// other callers reach the same actions by name.
		actionMap.put(APPROVE_OPTION_NAME, Actions.create(this::approve));
		actionMap.put(REJECT_OPTION_NAME, Actions.create(this::reject));
		actionMap.put(CANCEL_OPTION_NAME, Actions.create(this::cancel));
		actionMap.put(CLOSE_OPTION_NAME, Actions.create(this::close));
		
		return actionMap;
	}
	
	protected InputMap createInputMap()
	{
		final InputMap inputMap = new ComponentInputMap(this);
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), CLOSE_OPTION_NAME);
		
		return inputMap;
	}
	
	public JDialog createDialog(final Component parent, final String title)
	{
		final Component window = GuiUtils.getWindow(parent);
		final JDialog dialog = GuiUtils.createDialog(window, title, true);
		dialog.setContentPane(this);
		// Shown again, the pane starts unanswered, so that any option hides the dialog
		selectedOption = UNINITIALISED_OPTION;
		addPropertyChangeListener(SELECTED_OPTION_PROPERTY,
				Actions.onPropertyChange(new VisibilityAction(dialog, false)));
		
		dialog.setResizable(false);
		// Packed after the content pane is set, so the dialog takes the pane's preferred size.
		dialog.pack();
		dialog.setLocationRelativeTo(window);
		
		return dialog;
	}
	
	public int showDialog(final Component parent, final String title)
	{
		final JDialog dialog = createDialog(parent, title);
		dialog.setVisible(true);
		
		// The dialog is disposed before the option is read; the option is held by the pane, so the
		// result outlives the dialog.
		dialog.dispose();
		
		return getSelectedOption();
	}
	
	public PopupDialog createPopupDialog(final Component parent)
	{
		final PopupDialog popup = new PopupDialog(SwingUtilities.getRootPane(parent), true);
		popup.setLayout(new OverlayLayout());
		popup.add(this);
		selectedOption = UNINITIALISED_OPTION;
		addPropertyChangeListener(SELECTED_OPTION_PROPERTY,
				Actions.onPropertyChange(new VisibilityAction(popup, false)));
		
		return popup;
	}
	
	public int getSelectedOption() { return selectedOption; }
	
	public void setSelectedOption(final int option)
	{
		final int old_option = selectedOption;
		selectedOption = option;
		
		// firePropertyChange with ints sends no event when the option is unchanged, so setting the
		// same option twice hides the host only once.
		firePropertyChange(SELECTED_OPTION_PROPERTY, old_option, option);
	}
	
	public T getSelectedValue() { return selectedValue; }
	
	public void setSelectedValue(final T value)
	{
		final Object old_value = selectedValue;
		selectedValue = value;
		
		// No event fires when the old and new values are equal by equals, or both null.
		firePropertyChange(SELECTED_VALUE_PROPERTY, old_value, value);
	}
	
	public void approve() { setSelectedOption(APPROVE_OPTION); }
	public void reject() { setSelectedOption(REJECT_OPTION); }
	public void cancel() { setSelectedOption(CANCEL_OPTION); }
	public void close() { setSelectedOption(CLOSE_OPTION); }
}
