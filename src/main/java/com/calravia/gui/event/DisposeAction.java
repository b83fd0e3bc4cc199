/*
 * An Action, named "window.dispose", that first hides and then disposes the window it was given.
 */
package com.calravia.gui.event;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class DisposeAction extends AbstractAction
{
    private static final long serialVersionUID = 2730645890898247468L;

    private final Window window;

    public DisposeAction(Window window)
    {
        super("window.dispose");
        this.window = window;
    }

    public void actionPerformed(ActionEvent evt)
    {
        window.setVisible(false);
        window.dispose();
    }

}
