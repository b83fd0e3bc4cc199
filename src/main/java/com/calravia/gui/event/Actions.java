/*
 * Factory helpers that turn listeners and tasks into Swing Actions and look Actions up in
 * component action maps. They also build listeners that fire an Action when a property changes, a
 * window is closing or a hyperlink is activated, and listeners that start a Swing Timer while the
 * mouse hovers. The Action-firing listeners go through perform, which skips disabled actions and
 * builds an ACTION_PERFORMED event, so they all respect the action's enabled state.
 */
package com.calravia.gui.event;

import com.calravia.util.URIs;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.Timer;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class Actions
{
    private Actions()
    {
    }

    /**
     * Adapts a plain ActionListener to AbstractAction so that it gains an enabled state and
     * key/value storage; no name or other values are set.
     */
    private static class ActionListenerAction extends AbstractAction
    {
        private final ActionListener listener;

        public ActionListenerAction(ActionListener listener)
        {
            this.listener = listener;
        }

        public void actionPerformed(ActionEvent evt)
        {
            listener.actionPerformed(evt);
        }
    }

    public static Action create(ActionListener listener)
    {
        return new ActionListenerAction(listener);
    }

    public static Action create(Runnable task)
    {
        return new ActionListenerAction(evt -> task.run());
    }


    public static Action get(JComponent c, Object key)
    {
        return c.getActionMap().get(key);
    }

    /**
     * Only JComponents have an ActionMap, so any other component yields null.
     */
    public static Action get(Component c, Object key)
    {
        if (c instanceof JComponent) {
            return get((JComponent) c, key);
        }
        return null;
    }

    /**
     * Walks from c up through its parents and returns the first action bound to key, so a nearer
     * component's binding shadows an ancestor's. It returns null when nothing matches or when c is
     * null.
     */
    public static Action find(Component c, Object key)
    {
        for ( ; c != null; c = c.getParent()) {
            Action action = get(c, key);
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    public static void perform(Action action, Object src, String command)
    {
        // A disabled action is skipped silently. The event's timestamp is the most recent one on
        // the event queue, and its modifiers are always 0.
        if (!action.isEnabled()) {
            return;
        }
        ActionEvent evt = new ActionEvent(src, ActionEvent.ACTION_PERFORMED, command,
            EventQueue.getMostRecentEventTime(), 0);
        action.actionPerformed(evt);
    }

    public static void perform(Action action, Object src)
    {
        // The command is the action's ACTION_COMMAND_KEY value, which may be null; a value of any
        // other type there throws ClassCastException.
        String command = (String) action.getValue(Action.ACTION_COMMAND_KEY);
        perform(action, src, command);
    }


    /**
     * Shared predicate that accepts every event, used by the overloads that take no filter.
     */
    private static final Predicate<Object> ALWAYS = x -> true;

    public static PropertyChangeListener onPropertyChange(
        Predicate<? super PropertyChangeEvent> predicate, Action action)
    {
        return evt -> {
            if (predicate.test(evt)) {
                perform(action, evt.getSource());
            }
        };
    }

    public static PropertyChangeListener onPropertyChange(Action action)
    {
        return onPropertyChange(ALWAYS, action);
    }


    private static class WindowClosingHandler extends WindowAdapter
    {
        private final Predicate<? super WindowEvent> predicate;
        private final Action action;
    
        private WindowClosingHandler(Predicate<? super WindowEvent> predicate, Action action)
        {
            this.predicate = predicate;
            this.action = action;
        }
    
        public void windowClosing(WindowEvent evt)
        {
            // A null predicate is treated as accepting every event.
            if (predicate == null || predicate.test(evt)) {
                perform(action, evt.getSource());
            }
        }
    }

    public static WindowListener onWindowClosing(
        Predicate<? super WindowEvent> predicate, Action action)
    {
        return new WindowClosingHandler(predicate, action);
    }

    public static WindowListener onWindowClosing(Action action)
    {
        return new WindowClosingHandler(ALWAYS, action);
    }


    private static class HoverHandler extends MouseAdapter
    {
        private final Timer timer;
    
        private HoverHandler(Timer timer)
        {
            this.timer = timer;
        }
    
        /**
         * Entering the component starts the timer and leaving stops it, so the listener fires only
         * while the pointer stays inside; whether it repeats follows the timer's own settings.
         */
        public void mouseEntered(MouseEvent evt)
        {
            timer.start();
        }
    
        public void mouseExited(MouseEvent evt)
        {
            timer.stop();
        }
    }

    public static MouseListener onHover(Timer timer)
    {
        return new HoverHandler(timer);
    }

    public static MouseListener onHover(int delay, ActionListener action)
    {
        Timer timer = new Timer(0, action);
        timer.setDelay(delay);
        return new HoverHandler(timer);
    }


    /**
     * Only ACTIVATED events fire; ENTERED and EXITED do not. The command is the link URL as text,
     * or the raw description when no URL could be formed.
     */
    public static HyperlinkListener onHyperlinkActivated(Action action)
    {
        return evt -> {
            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                URL url = evt.getURL();
                String uri = (url != null) ? URIs.toString(url) : evt.getDescription();
                perform(action, evt.getSource(), uri);
            }
        };
    }

}
