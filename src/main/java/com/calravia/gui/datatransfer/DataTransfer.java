/*
 * Static helpers for drag and drop and data flavors: they build flavors whose MIME type carries a
 * class parameter, and they attach drag gesture recognizers and drop targets to components. The
 * flavor helpers feed LocalTransferable, and the listener helpers connect a component either to
 * the default drag source or to a new DropTarget.
 */
package com.calravia.gui.datatransfer;

import java.awt.Component;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetListener;

public class DataTransfer {
    private DataTransfer()
    {
    }

    public static DataFlavor createDataFlavor(
        String mime_type, Class<?> representation_class, String human_presentable_name)
    {
        // The representation class is appended as a class parameter of the MIME type, so a String
        // class produces mime_type followed by ";class=java.lang.String", and DataFlavor reads the
        // class from that string.
        return new DataFlavor(mime_type+";class="+representation_class.getName(), human_presentable_name);
    }

    public static DataFlavor getLocalDataFlavor(Class<?> data_class)
    {
        // A JVM-local flavor hands the object itself across within one JVM, and the presentable
        // name is left null.
        return createDataFlavor(DataFlavor.javaJVMLocalObjectMimeType, data_class, null);
    }

    public static DragSource getDragSource(Component component)
    {
        // The component argument is ignored, so every component shares the platform default drag
        // source.
        return DragSource.getDefaultDragSource();
    }

    public static DragGestureRecognizer addDragGestureListener(
        Component component, int actions, DragGestureListener listener)
    {
        return getDragSource(component).createDefaultDragGestureRecognizer(component, actions, listener);
    }

    public static DropTarget addDropTargetListener(
        Component component, int actions, DropTargetListener listener)
    {
        return new DropTarget(component, actions, listener);
    }

}
