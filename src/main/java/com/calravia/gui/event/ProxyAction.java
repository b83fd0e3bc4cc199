/*
 * An Action that forwards actionPerformed to a swappable target and mirrors the target's enabled
 * state. It stays disabled while no target is set. Each swap moves the enabled listener to the new
 * target, recomputes the proxy's enabled state and fires a TARGET property change.
 */
package com.calravia.gui.event;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ProxyAction extends AbstractAction
{
    private static final long serialVersionUID = 7631610968218646813L;

    public static final String TARGET = "ProxyAction.target";

    private Action target;

    public ProxyAction(Action target)
    {
        setTarget(target);
    }

    public ProxyAction()
    {
        this(null);
    }

    public Action getTarget()
    {
        return target;
    }

    public void setTarget(Action newTarget)
    {
        // Only the proxy itself is refused as a target.
        if (newTarget == this) {
            throw new IllegalArgumentException("cannot set self as target");
        }

        Action oldTarget = target;

        if (oldTarget != null) {
            oldTarget.removePropertyChangeListener(targetEnabledListener);
        }

        target = newTarget;

        if (newTarget != null) {
            newTarget.addPropertyChangeListener(targetEnabledListener);
        }

        // The enabled state is recomputed on every swap; for example, a null target disables the
        // proxy, and Actions.perform then skips it.
        setEnabled(target != null && target.isEnabled());

        // AbstractAction's change support fires nothing when the old and new targets are equal and
        // non-null.
        firePropertyChange(TARGET, oldTarget, newTarget);
    }

    public void actionPerformed(ActionEvent evt)
    {
        // With no target, the event is dropped silently.
        if (target == null) {
            return;
        }

        target.actionPerformed(evt);
    }


    private PropertyChangeListener targetEnabledListener = new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt)
        {
            // Only "enabled" changes are mirrored; the target's other properties, such as its name
            // or icon, are not copied to the proxy.
            if ("enabled".equals(evt.getPropertyName())) {
                setEnabled(target.isEnabled());
            }
        }

    };

}
