/*
 * Marks a container valid or invalid from its children's validity, storing the result in the same
 * client property the children use, so validators can nest and an ActionEnabler can watch the
 * outermost container. It listens to that property on each child and to the container's add and
 * remove events, and recomputes after any of them.
 */
package com.calravia.validation;

import java.awt.Component;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Keeps a container valid while all of its children are valid, following the children as they are added and removed.
 */
public class ContainerValidator implements ContainerListener, PropertyChangeListener
{
    private final JComponent container;

    public ContainerValidator(JComponent container)
    {
        this.container = container;
        container.addContainerListener(this);
        for (Component child : container.getComponents()) {
            child.addPropertyChangeListener(ActionEnabler.VALID_PROPERTY, this);
        }
        validate();
    }

    /**
     * Children that are not JComponents are skipped, a single invalid child makes the container
     * invalid, and an empty container is valid.
     */
    private void validate()
    {
        boolean valid = true;
        for (Component child : container.getComponents()) {
            if (child instanceof JComponent && !ActionEnabler.isValid((JComponent) child)) {
                valid = false;
            }
        }
        container.putClientProperty(ActionEnabler.VALID_PROPERTY, valid);
    }

    public void componentAdded(ContainerEvent evt)
    {
        // The new child is listened to before recomputing, so its later validity changes are also
        // seen.
        evt.getChild().addPropertyChangeListener(ActionEnabler.VALID_PROPERTY, this);
        validate();
    }

    public void componentRemoved(ContainerEvent evt)
    {
        evt.getChild().removePropertyChangeListener(ActionEnabler.VALID_PROPERTY, this);
        validate();
    }

    public void propertyChange(PropertyChangeEvent evt)
    {
        validate();
    }
}
