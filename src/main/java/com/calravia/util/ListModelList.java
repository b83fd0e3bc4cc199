/*
 * Wraps a backing list, forwarding reads and writes to it. After each single-index change it fires
 * a ListDataEvent, so listeners already see the new contents. Bulk operations inherited from
 * AbstractList go through these single-element methods, so each element fires its own event.
 */
package com.calravia.util;

import java.util.AbstractList;
import java.util.List;

import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list that notifies its list data listeners after each change.
 */

public class ListModelList<E> extends AbstractList<E> implements ListModel<E> {
    /**
     * Changes made directly to this backing list, not through the wrapper, fire no events.
     */
    private final List<E> list;
    private final EventListenerList listeners = new EventListenerList();

    public ListModelList (List<E> list) {
        this.list = list;
    }

    @Override
    public E get (int index) {
        return list.get(index);
    }

    @Override
    public int size () {
        return list.size();
    }

    /** Fires contentsChanged even when the same element is set again. */
    @Override
    public E set (int index, E element) {
        E old = list.set(index, element);
        fire(ListDataEvent.CONTENTS_CHANGED, index);
        return old;
    }

    @Override
    public void add (int index, E element) {
        // An exception from the backing list, such as a bad index, propagates before any event
        // fires.
        list.add(index, element);
        fire(ListDataEvent.INTERVAL_ADDED, index);
    }

    @Override
    public E remove (int index) {
        E old = list.remove(index);
        fire(ListDataEvent.INTERVAL_REMOVED, index);
        return old;
    }

    @Override
    public void addListDataListener (ListDataListener listener) {
        listeners.add(ListDataListener.class, listener);
    }

    @Override
    public void removeListDataListener (ListDataListener listener) {
        listeners.remove(ListDataListener.class, listener);
    }

    private void fire (int type, int index) {
        // index0 and index1 are both the changed index, because each event covers exactly one
        // element.
        ListDataEvent evt = new ListDataEvent(this, type, index, index);
        // getListeners returns an array, so listeners added or removed during firing do not change
        // this loop.
        for (ListDataListener listener : listeners.getListeners(ListDataListener.class)) {
            switch (type) {
            case ListDataEvent.INTERVAL_ADDED:
                listener.intervalAdded(evt);
                break;
            case ListDataEvent.INTERVAL_REMOVED:
                listener.intervalRemoved(evt);
                break;
            // CONTENTS_CHANGED, and any other type, reaches contentsChanged.
            default:
                listener.contentsChanged(evt);
            }
        }
    }
}
