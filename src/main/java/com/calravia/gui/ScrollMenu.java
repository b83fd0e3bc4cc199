package com.calravia.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A scrollable menu popup for JMenu.
 *
 */
public class ScrollMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    /**
     * The menu panel is a menu component because we want to delegate events 
     * to it from JMenu.
     *
     */
    protected static class MenuPanel extends JComponent
        implements MenuElement {

        private static final long serialVersionUID = -6832959146665251295L;

        public MenuPanel() {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        }

        public Component getComponent() {
            return this;
        }

        /**
         * Only MenuElement children are reported, so separators and other plain components are
         * left out of menu navigation.
         */
        public MenuElement[] getSubElements() {
            List<Object> elements = new ArrayList<Object>();
            for (Component c : getComponents()) {
                if (c instanceof MenuElement)
                    elements.add(c);
            }
            return elements.toArray(new MenuElement[0]);
        }

        /**
         * On entering the selected path, extends it with the first MenuElement child only, so a
         * selection inside the panel starts at its top item.
         */
        public void menuSelectionChanged(boolean is_included) {
            if (is_included) {
                for (Component c : getComponents()) {
                    if (c instanceof MenuElement) {
                        MenuSelectionManager m_sm;
                        m_sm = MenuSelectionManager.defaultManager();
                        MenuElement[] path = m_sm.getSelectedPath();

                        int path_len = path.length;
                        path = Arrays.copyOf(path, path_len+1);
                        path[path_len] = (MenuElement) c;
                        m_sm.setSelectedPath(path);
                        return;
                    }
                }
            }
        }

        public void processKeyEvent(KeyEvent evt, MenuElement [] path,
                                    MenuSelectionManager manager) {
            
        }

        public void processMouseEvent(MouseEvent evt, MenuElement [] path,
                                      MenuSelectionManager manager) {

        }
    }

    /**
     * Lays out a single child component to fill the inner area of the
     * parent. The preferred size is limited to the maximum window bounds
     * minus 10 pixels in each direction.
     *
     */
    protected static class FullScreenLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component c) {
        }

        public void removeLayoutComponent(Component c) {
        }

        public Dimension preferredLayoutSize(Container parent) {
            // Every method of this layout throws unless the parent has exactly one child.
            if (parent.getComponentCount() != 1) 
                throw new ArrayIndexOutOfBoundsException("layout must contain exactly one child component");

            Component child = parent.getComponent(0);
            Dimension pref_size = child.getPreferredSize();

            GuiUtils.addContainerInsets(parent, pref_size);

            GraphicsEnvironment g_env;
            g_env = GraphicsEnvironment.getLocalGraphicsEnvironment();
            Dimension screen_size = g_env.getMaximumWindowBounds().getSize();

            // Caps the size at the usable screen minus 10 pixels; for example maximum window
            // bounds of 1920x1040 allow at most 1910x1030.
            pref_size.width  = Math.min(pref_size.width, screen_size.width-10);
            pref_size.height = Math.min(pref_size.height, screen_size.height-10);

            return pref_size;
        }

        public Dimension minimumLayoutSize(Container parent) {
            if (parent.getComponentCount() != 1) 
                throw new ArrayIndexOutOfBoundsException("layout must contain exactly one child component");

            Component child = parent.getComponent(0);
            Dimension min_size = child.getMinimumSize();

            GuiUtils.addContainerInsets(parent, min_size);
            return min_size;
        }

        public void layoutContainer(Container parent) {
            if (parent.getComponentCount() != 1) 
                throw new ArrayIndexOutOfBoundsException("layout must contain exactly one child component");

            Component child = parent.getComponent(0);
            // The single child fills the parent's inner area.
            Rectangle bounds = GuiUtils.calculateInnerArea(parent, null);
            child.setBounds(bounds);
        }
    }

    /**
     * Where we move all of the embedded components.
     */
    private Container target = getPopupMenu();

    /**
     * Create a new scrollable popup menu, with no label.
     */
    public ScrollMenu() {
        super();
    }

    /**
     * Create a new scrollable popup menu, with an action label.
     */
    public ScrollMenu(Action action) {
        super(action);
    }

    /**
     * Create a new scrollable popup menu, with a text label.
     *
     * @param text   the text of the label
     */
    public ScrollMenu(String text) {
        super(text);
    }

    /**
     * Create a new scrollable popup menu, with a text label 
     * and a tear-off flag.
     *
     * @param text    the text of the label
     * @param tearOff   whether the menu can be torn off
     */
    public ScrollMenu(String text, boolean tearOff) {
        super(text, tearOff);
    }

    /**
     * Additions go to target: the popup before addNotify replaces it, the scrolling menu panel
     * after.
     */
    public Component add(Component c) {
        return target.add(c);
    }

    public Component add(Component c, int i) {
        return target.add(c, i);
    }

    protected class MenuItemSelectionListener implements ChangeListener {

        public void stateChanged(ChangeEvent evt) {
            // Assumes the listener is only attached to JMenuItems, as add(JMenuItem) does.
            JMenuItem mi = (JMenuItem) evt.getSource();
            // Scrolls an armed item, for example one reached with the keyboard, into the visible
            // part of the scroller.
            if (mi.isArmed()) {
                Rectangle bounds;
                bounds = new Rectangle(0, 0, mi.getWidth(), mi.getHeight());
                mi.scrollRectToVisible(bounds);
            }
        }
    }

    protected ChangeListener createMenuItemSelectionListener() {
        return new MenuItemSelectionListener();
    }

    private ChangeListener menuItemSelectionListener;
    {
        // Runs after the JMenu constructor but before the constructor body, so an overriding
        // factory method must not rely on its own subclass fields.
        menuItemSelectionListener = createMenuItemSelectionListener();
    }

    public JMenuItem add(JMenuItem menuItem) {        
        // Each item gets the listener so that arming it scrolls it into view.
        menuItem.addChangeListener(menuItemSelectionListener);
        target.add(menuItem);
        return menuItem;
    }

    public JMenuItem add(Action a) {
        JMenuItem mi = createActionComponent(a);
        mi.setAction(a);
        return add(mi);
    }

    public JMenuItem add(String s) {
        return add(new JMenuItem(s));
    }

    public void addSeparator() {
        // Goes through add(Component), so the separator also ends up in target.
        add(new JSeparator());
    }

    protected Container createMenuContainer() {
        return new MenuPanel();
    }

    protected LayoutManager createPopupLayout() {
        return new FullScreenLayout();
    }

    protected Component createScrollComponent(Component target) {
        return new Scroller(target);
    }

    protected class MenuVisibilityListener implements PropertyChangeListener {

        public void propertyChange(PropertyChangeEvent evt) {
            // Reacts only when the popup becomes visible.
            if (evt.getNewValue() == Boolean.TRUE) {
                MenuSelectionManager m_sm;
                m_sm = MenuSelectionManager.defaultManager();
                MenuElement[] path = m_sm.getSelectedPath();

                int path_len = path.length;
                path = Arrays.copyOf(path, path_len+1);
                // Appends the menu panel to the selected path; the listener is registered only
                // after target has become the panel.
                path[path_len] = (MenuElement) target;
                m_sm.setSelectedPath(path);
            }
        }
    }

    protected PropertyChangeListener createMenuVisibilityListener() {
        return new MenuVisibilityListener();
    }

    /**
     * Replaces the plain popup content with a scrolling menu panel
     * the first time the menu is added to a lightweight hierarchy.
     */
    public void addNotify() {
        super.addNotify();

        JPopupMenu m_popup = getPopupMenu();
        // Comparing target with the popup makes this replacement happen once; later addNotify
        // calls leave the popup as it is.
        if (target == m_popup && isLightweight()) {
            target = createMenuContainer();

            // Add the components which were previously added to this
            // component to the new menu container.
            for (Component c : m_popup.getComponents())
                target.add(c);

            // Set the popup menu to a full screen size
            m_popup.setLayout(createPopupLayout());

            // Place the new menu container into a scroll component
            m_popup.add(createScrollComponent(target));

            // Extend the selected path to the menu container when the
            // popup is shown
            m_popup.addPropertyChangeListener("visible",
                                              createMenuVisibilityListener());
        }
    }

    protected void processMouseEvent(MouseEvent evt) {
        // Discard mouse entered events while the menu container is on
        // the selected path.
        if (evt.getID() == MouseEvent.MOUSE_ENTERED) {
            MenuSelectionManager m_sm;
            m_sm = MenuSelectionManager.defaultManager();
            for (MenuElement me : m_sm.getSelectedPath())
                if (me == target)
                    return;
        }
       super.processMouseEvent(evt);
    }

    public boolean isMenuComponent(Component c) {
        if (c == this) 
            return true;
        if (c == getPopupMenu()) 
            return true;
        if (getPopupMenu().isAncestorOf(c)) 
            return true;
        
        // Check the sub-menus
        for (Component child : target.getComponents()) {
            if (child instanceof JMenu) {
                JMenu childMenu = (JMenu) child;
                if (childMenu.isMenuComponent(c)) {
                    return true;
                }
            }
        }
        return false;
    }
}
