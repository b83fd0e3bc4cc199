/*
 * A named-value registry that fires a property change on every bind and unbind, using the binding
 * name as the property name. A parent context can absorb a child's bindings and then mirror the
 * child's later changes. Binding subclasses listen to one name and push its value into a button, a
 * ButtonPair or a ProxyAction. A Context can also be stored on a JComponent as a client property.
 */
package com.calravia.gui.event;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;

public class Context
{
    private Map<String, Object> bindings = new HashMap<>();
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener)
    {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener)
    {
        changeSupport.removePropertyChangeListener(name, listener);
    }


    public void addChildContext(Context child)
    {
        // The child's current bindings are copied first and only then is the listener added, so
        // later binds in the child are forwarded. A child name that matches one of the parent's
        // own bindings overwrites it.
        child.names().forEach(
            (String name) -> {
                bind(name, child.lookup(name));
            }
        );

        child.addPropertyChangeListener(childContextListener);
    }

    public void removeChildContext(Context child)
    {
        // Forwarding stops first, and then every name the child holds is unbound from the parent,
        // even if the parent has since rebound that name itself.
        child.removePropertyChangeListener(childContextListener);

        child.names().forEach(
            (String name) -> {
                unbind(name);
            }
        );
    }

    public void bind(String name, Object value)
    {
        Object oldValue = bindings.get(name);
        bindings.put(name, value);
        // PropertyChangeSupport fires no event when the old and new values are equal and non-null,
        // so rebinding the same value is silent.
        changeSupport.firePropertyChange(name, oldValue, value);
    }

    public void unbind(String name)
    {
        Object oldValue = bindings.get(name);
        bindings.remove(name);
        // Fires with a null new value, which the Binding subclasses treat as the name being unset.
        changeSupport.firePropertyChange(name, oldValue, null);
    }

    public Set<String> names()
    {
        // Returns the map's live key view, so it reflects later binds and unbinds.
        return bindings.keySet();
    }

    public Object lookup(String name)
    {
        return bindings.get(name);
    }


    private PropertyChangeListener childContextListener =
        new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt)
            {
                // A child's unbind arrives as a null new value, so the parent keeps the name bound
                // to null instead of removing it.
                Context.this.bind(evt.getPropertyName(), evt.getNewValue());
            }

        };


    /**
     * The class's canonical name serves as the client property key.
     */
    public static final String CONTEXT_PROPERTY_NAME =
        Context.class.getCanonicalName();

    public static void setComponentContext(JComponent c, Context context)
    {
        c.putClientProperty(CONTEXT_PROPERTY_NAME, context);
    }

    public static Context getComponentContext(JComponent c)
    {
        return (Context) c.getClientProperty(CONTEXT_PROPERTY_NAME);
    }


    public abstract static class Binding<T>
    {
        protected T target;

        /**
         * Registers for changes to one name and then applies the current value at once, so the
         * target starts in sync. The listener is never removed. updateValue runs before the
         * subclass constructor body, so implementations may rely only on target.
         */
        protected Binding(Context context, String name, T target)
        {
            this.target = target;
            context.addPropertyChangeListener(
                name,
                new PropertyChangeListener() {

                    public void propertyChange(PropertyChangeEvent evt)
                    {
                        updateValue(evt.getNewValue());
                    }

                }
            );
            updateValue(context.lookup(name));
        }

        protected abstract void updateValue(Object value);

    }


    public static class ButtonBinding extends Binding<AbstractButton>
    {
        public ButtonBinding(Context context, String name, AbstractButton target)
        {
            super(context, name, target);
        }

        private static final ButtonModel DEFAULT_VALUE = new DefaultButtonModel();

        protected void updateValue(Object value)
        {
            ButtonModel model = (ButtonModel) value;
            // A null or missing value disables the button and gives it a placeholder model that
            // all unbound ButtonBindings share, so the button stops driving the previous model. A
            // value that is not a ButtonModel throws ClassCastException.
            if (model == null) {
                target.setEnabled(false);
                target.setModel(DEFAULT_VALUE);
            }
            else {
                target.setModel(model);
                target.setEnabled(true);
            }
        }

    }


    public static class ButtonPairBinding extends Binding<ButtonPair>
    {
        public ButtonPairBinding(Context context, String name, ButtonPair target)
        {
            super(context, name, target);
        }

        protected void updateValue(Object value)
        {
            // A null value leaves the pair without a model, which ButtonPair reads as not
            // selected.
            target.setModel((ButtonModel) value);
        }

    }


    public static class ProxyActionBinding extends Binding<ProxyAction>
    {
        public ProxyActionBinding(Context context, String name, ProxyAction target)
        {
            super(context, name, target);
        }

        protected void updateValue(Object value)
        {
            // A null value clears the proxy's target, and clearing the target disables the proxy.
            target.setTarget((Action) value);
        }

    }

}
