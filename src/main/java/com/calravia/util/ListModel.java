package com.calravia.util;

import javax.swing.event.ListDataListener;

/**
 * Base interface for all read-only list models.
 */

public interface ListModel<E> {
    public void addListDataListener (ListDataListener listener);
    public void removeListDataListener (ListDataListener listener);
    /**
     * Not javax.swing.ListModel: same listener type, but get and size instead.
     */
    public E get (int index);
    public int size ();
}
