package com.calravia.validation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Enables an action while a component is valid, and disables it while it is not.
 */
public class ActionEnabler implements PropertyChangeListener
{
    /** The Boolean client property holding a component's validity; a component without it is valid. */
    static final String VALID_PROPERTY = "FormData.isValid";

    private final Action action;
    private final JComponent component;

    public ActionEnabler(Action action, JComponent component)
    {
        this.action = action;
        this.component = component;
        component.addPropertyChangeListener(VALID_PROPERTY, this);
        update();
    }

    static boolean isValid(JComponent component)
    {
        return !Boolean.FALSE.equals(component.getClientProperty(VALID_PROPERTY));
    }

    private void update()
    {
        action.setEnabled(isValid(component));
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        update();
    }
}
