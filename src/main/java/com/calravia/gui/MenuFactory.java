package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;

/**
 * Builds Swing menus from resource entries keyed by component name. The value stored under a name
 * selects the component type, and suffixed keys such as name.items or name.text supply the
 * children, text, action and state.
 */
public class MenuFactory
{
	public static final String DEFAULT_MENU_BAR_NAME	= "menubar";

	public static final String ITEM_SEPARATOR			= " ";
	public static final String ACCEL_SEPARATOR			= ", "; // override initialiseJMenuItem if this is changed

	// Component types
	public static final String TYPE_MENUBAR				= "menubar";
	public static final String TYPE_MENU				= "menu";
	public static final String TYPE_ITEM				= "menuitem";
	public static final String TYPE_RADIO				= "radioitem";
	public static final String TYPE_CHECK				= "checkitem";
	public static final String SEPARATOR				= "-";

	// Sub-resource suffixes
	public static final String SUBMENU_SUFFIX			= ".items";
	public static final String TEXT_SUFFIX				= ".text";
	public static final String MNEMONIC_SUFFIX			= ".mnemonic";
	public static final String ACCELERATOR_SUFFIX		= ".accelerator";
	public static final String ACTION_SUFFIX			= ".action";
	public static final String SELECTED_SUFFIX			= ".selected";
	public static final String ENABLED_SUFFIX			= ".enabled";
	public static final String ICON_SUFFIX				= ".icon";

	private final ResourceManager						resources;
	private final ActionMap								actions;

	/**
	 * Shared by radio items created one after another, even across different menus, until a
	 * separator sets it back to null.
	 */
	private ButtonGroup									buttonGroup;

	public MenuFactory(final ResourceManager resources, final ActionMap actions)
	{
		this.resources = resources;
		this.actions = actions;
	}

	public Component createComponent(final String name) throws IllegalArgumentException
	{
		// Checked before the resource lookup, so "-" is never looked up as a name. It also ends
		// the current radio group.
		if (name.equals(SEPARATOR))
		{
			buttonGroup = null;
			return new JSeparator();
		}

		final Object item = resources.get(name);
		// A Component stored as a resource is returned as is, without initialisation. Adding that
		// one instance to a second container moves it out of the first.
		if (item instanceof Component) return ((Component) item);

		// The constant is on the left, so a missing (null) resource falls through to the exception
		// instead of failing here.
		if (TYPE_MENUBAR.equals(item)) return createJMenuBar(name);
		else if (TYPE_MENU.equals(item)) return createJMenu(name);
		else if (TYPE_ITEM.equals(item)) return createJMenuItem(name);
		else if (TYPE_RADIO.equals(item)) return createJRadioButtonMenuItem(name);
		else if (TYPE_CHECK.equals(item)) return createJCheckBoxMenuItem(name);

		throw new IllegalArgumentException(String.format("could not find or create resource '%s'", name));
	}

	public JMenuBar createJMenuBar(final String name)
	{
		final JMenuBar menuBar = new JMenuBar();
		initialiseJComponent(menuBar, name);
		return menuBar;
	}

	public JMenuBar createJMenuBar()
	{
		return createJMenuBar(DEFAULT_MENU_BAR_NAME);
	}

	public JMenu createJMenu(final String name)
	{
		final JMenu menu = new JMenu();
		initialiseJMenuItem(menu, name);
		return menu;
	}

	public JMenuItem createJMenuItem(final String name)
	{
		final JMenuItem menuItem = new JMenuItem();
		initialiseJMenuItem(menuItem, name);
		return menuItem;
	}

	public JRadioButtonMenuItem createJRadioButtonMenuItem(final String name)
	{
		final JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem();
		initialiseJRadioButtonMenuItem(menuItem, name);
		return menuItem;
	}

	public JCheckBoxMenuItem createJCheckBoxMenuItem(final String name)
	{
		final JCheckBoxMenuItem menuItem = new JCheckBoxMenuItem();
		initialiseJMenuItem(menuItem, name);
		return menuItem;
	}

	/**
	 * Initialise each of the items in a {@link Container}.
	 * The items in the collection will be looked-up under the key <tt><i>name</i>.items</tt>,
	 * and added to the container in the order returned by the {@link String#split(String)} method.
	 *
	 * @param item
	 * 		the {@link Container} to be initialised
	 * @param name
	 * 		the name of the container
	 */
	protected void initialiseContainer(final Container item, final String name)
	{
		final String children = resources.getString(name + SUBMENU_SUFFIX);
		// Children are created in the listed order and recurse through createComponent. Names are
		// split on single spaces, so a doubled space produces an empty name that is looked up like
		// any other.
		if (children != null) for (final String s: children.split(ITEM_SEPARATOR)) item.add(createComponent(s));
	}

	/**
	 * Initialise a {@link JComponent} instance.
	 * This method looks at the component's enabled state under the key <tt><i>name</i>.enabled</tt>.
	 * If no value is found, the default is to retain the current value,
	 * which may have been previously set by calling the component's {@link JComponent#setEnabled(boolean)} method.
	 * <p/>
	 * This method also initialises its contents using {@link #initialiseContainer(Container, String)}.
	 *
	 * @param item
	 * 		the {@link JComponent} to be initialised
	 * @param name
	 * 		the name of the component
	 */
	protected void initialiseJComponent(final JComponent item, final String name)
	{
		// Children are built before the enabled state is read, so this item's own .enabled key is
		// applied after the children exist.
		initialiseContainer(item, name);
		boolean enabled = item.isEnabled();
		enabled = resources.getBoolean(name + ENABLED_SUFFIX, enabled);
		item.setEnabled(enabled);
	}

	/**
	 * Initialise a {@link AbstractButton} instance.
	 * This method will look for an action named by the value of the resource <tt><i>name</i>.action</tt>,
	 * and then a button text under the key <tt><i>name</i>.text</tt>.
	 * If the item is not also an instance of the class {@link JMenu},
	 * then by default it will be disabled unless enabled by a resource or by its action.
	 * <p/>
	 * The button's selected state is looked-up under the key <tt><i>name</i>.selected</tt>.
	 * If no value is found, the default is to retain the current value,
	 * which may have been previously set by calling the button's {@link AbstractButton#setSelected(boolean)} method.
	 * <p/>
	 * The button's icon is looked-up under the key <tt><i>name</i>.icon</tt>,
	 * either as the name of a class path resource to be loaded,
	 * or directly as an instance of the class {@link java.awt.image.BufferedImage}.
	 * <p/>
	 * This method also initialises its contents using {@link #initialiseJComponent(JComponent, String)}.
	 *
	 * @param item
	 * 		the {@link AbstractButton} to be initialised
	 * @param name
	 * 		the name of the component
	 */
	protected void initialiseButton(final AbstractButton item, final String name)
	{
		if (!(item instanceof JMenu))	// By default, leave JMenu enabled so it can show its submenu.
			item.setEnabled(false);

		// This runs after the disable above, so for non-menu items the .enabled resource defaults
		// to false.
		initialiseJComponent(item, name);

		final String actionKey = resources.getString(name + ACTION_SUFFIX);
		if (actionKey != null)
		{
			final Action action = actions.get(actionKey);
			// Setting an action also takes the enabled state, text and icon from the action,
			// replacing what was set above. An action key with no entry in the map is ignored.
			if (action != null) item.setAction(action);
		}

		// Read after the action, so a .text resource overrides the text taken from the action.
		final String text = resources.getString(name + TEXT_SUFFIX);
		if (text != null) item.setText(text);

		final Icon icon = resources.getIcon(name + ICON_SUFFIX);
		if (icon != null) item.setIcon(icon);

		final String mnemonic = resources.getString(name + MNEMONIC_SUFFIX);
		// The value must be a KeyStroke string such as "F". Only its key code is kept, so any
		// modifiers in it are dropped.
		if (mnemonic != null) item.setMnemonic(KeyStroke.getKeyStroke(mnemonic).getKeyCode());

		boolean selected = item.isSelected();
		selected = resources.getBoolean(name + SELECTED_SUFFIX, selected);
		item.setSelected(selected);
	}

	/**
	 * Initialise a {@link JMenuItem} instance.
	 * This method will look for a <em>hot-key accelerator</em> under the key <tt><i>name</i>.accelerator</tt>;
	 * the first {@link KeyStroke} definition in the string is set as the item's accelerator,
	 * and any further ones, separated by {@link #ACCEL_SEPARATOR}, are added to the item's {@link InputMap}.
	 * <p/>
	 * This method also initialises its contents using {@link #initialiseButton(AbstractButton, String)}.
	 *
	 * @param item
	 * 		the {@link JMenuItem} to be initialised
	 * @param name
	 * 		the name of the component
	 */
	protected void initialiseJMenuItem(final JMenuItem item, final String name)
	{
		initialiseButton(item, name);

		final String accels = resources.getString(name + ACCELERATOR_SUFFIX);
		if (accels != null)
		{
			// The string is split into at most two parts. For "ctrl O, meta O, F3", "ctrl O"
			// becomes the accelerator and "meta O, F3" holds the extra keys.
			final String[] cons = accels.split(ACCEL_SEPARATOR, 2);
			final String accel = cons[0];
			final String auxs = cons.length > 1 ? cons[1] : null;
			item.setAccelerator(KeyStroke.getKeyStroke(accel));
			if (auxs != null)
			{
				final InputMap inputMap = item.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
				// Each extra keystroke triggers the item's "doClick" action whenever its window
				// has focus.
				for (final String aux: auxs.split(ACCEL_SEPARATOR)) inputMap.put(KeyStroke.getKeyStroke(aux), "doClick");
			}
		}
	}

	/**
	 * Initialise a {@link JRadioButtonMenuItem} instance.
	 * This method will add the component to a {@link ButtonGroup} to permit only one such item to be selected at any one time.
	 * A new {@link ButtonGroup} is created for the first such component,
	 * and again after each separator created by {@link #createComponent(String)}.
	 * <p/>
	 * This method also initialises its contents using {@link #initialiseJMenuItem(JMenuItem, String)}.
	 *
	 * @param item
	 * 		the {@link JRadioButtonMenuItem} to be initialised
	 * @param name
	 * 		the name of the component
	 */
	protected void initialiseJRadioButtonMenuItem(final JRadioButtonMenuItem item, final String name)
	{
		// The item is initialised before it joins the group, so .selected is already applied. If
		// the group already has a selected item, ButtonGroup.add deselects this newly added one.
		initialiseJMenuItem(item, name);

		if (buttonGroup == null) buttonGroup = new ButtonGroup();
		buttonGroup.add(item);
	}
}
