/*
 * Swing action that cancels one given Future whenever it fires, passing on whether a running task
 * may be interrupted. The superclass receives task.cancel as the action's name.
 */
package com.calravia.concurrent;

import java.awt.event.ActionEvent;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;

public class CancelAction extends AbstractAction {
    private static final long serialVersionUID = 6917711586612046995L;

    private final Future<?> task;
    private final boolean interrupt;

    public CancelAction(Future<?> task, boolean mayInterruptIfRunning) {
        super("task.cancel");

        this.task = task;
        this.interrupt = mayInterruptIfRunning;
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        task.cancel(interrupt);
    }

}
