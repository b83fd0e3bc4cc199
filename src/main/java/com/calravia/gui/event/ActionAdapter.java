/*
 * Wraps a Swing Action and rewrites each ActionEvent before forwarding it, replacing the source,
 * command or modifiers with values fixed at construction. Every other Action method passes
 * straight through to the wrapped action, so the adapter shares the target's enabled state, values
 * and listeners.
 */
package com.calravia.gui.event;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;

public class ActionAdapter implements Action
{
    private Action target;
    private Object source;
    private String command;
    /**
     * Boxed so that null can mean "not overridden"; the int constructors autobox their argument.
     */
    private Integer modifiers;

    public ActionAdapter(Action target, Object source)
    {
        this.target = target;
        this.source = source;
    }

    public ActionAdapter(Action target, String command)
    {
        this.target = target;
        this.command = command;
    }

    public ActionAdapter(Action target, int modifiers)
    {
        this.target = target;
        this.modifiers = modifiers;
    }

    public ActionAdapter(Action target, Object source, String command, int modifiers)
    {
        this.target = target;
        this.source = source;
        this.command = command;
        this.modifiers = modifiers;
    }

    public void actionPerformed(final ActionEvent event)
    {
        final int id = event.getID();
        final long when = event.getWhen();

        // Each field left null by the chosen constructor falls back to the incoming event's value.
        // For example, with only command set, source and modifiers come from the event. The event
        // id and timestamp are always copied unchanged.
        final Object src = (source == null) ? event.getSource() : source;
        final String cmd = (command == null) ? event.getActionCommand() : command;
        final int mods = (modifiers == null) ? event.getModifiers() : modifiers.intValue();

        target.actionPerformed(new ActionEvent(src, id, cmd, when, mods));
    }

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        target.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        target.removePropertyChangeListener(listener);
    }

    public Object getValue(String key)
    {
        return target.getValue(key);
    }

    public void putValue(String key, Object value)
    {
        target.putValue(key, value);
    }

    public boolean isEnabled()
    {
        return target.isEnabled();
    }

    public void setEnabled(boolean b)
    {
        target.setEnabled(b);
    }

}
