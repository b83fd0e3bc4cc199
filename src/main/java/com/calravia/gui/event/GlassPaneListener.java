/*
 * Forwards mouse and drag-and-drop events received by an overlay to the deepest component under
 * the pointer. Subclasses supply the hit test and the coordinate conversion. updateMouseComponent
 * tracks the hovered component and sends synthetic exit and enter events when it changes, while a
 * press fixes the component that receives the following drags and the release. Drag events choose
 * that component's DropTarget and replay enter, over, exit and drop on it with converted
 * coordinates.
 */
package com.calravia.gui.event;

import java.awt.Component;
import java.awt.Point;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import javax.swing.JComponent;

public abstract class GlassPaneListener implements CombinedMouseListener, DropTargetListener
{
    /**
     * The component currently under the pointer, or null; it is refreshed on every move, drag,
     * enter and exit.
     */
    private Component mouseComponent;
    /**
     * The component that received the last press; drags and the release keep going to it even
     * after the pointer leaves it.
     */
    private Component mouseDragComponent;
    /**
     * The DropTarget that last received dragEnter, kept so that a change of target can first send
     * it dragExit.
     */
    private DropTarget dropTarget;

    protected abstract Component getDeepestComponentAt(int x, int y);

    protected abstract Point convertPoint(Point point, Component dest);

    /**
     * Rebuilds the event with dest as its source and coordinates relative to dest, keeping id,
     * time, modifiers, click count and the popup flag. Wheel events are rebuilt as MouseWheelEvent
     * so their scroll type, amount and rotation survive.
     */
    protected MouseEvent convertMouseEvent(MouseEvent evt, Component dest)
    {
        Point p = convertPoint(evt.getPoint(), dest);
        if (evt instanceof MouseWheelEvent) {
            MouseWheelEvent wheel = (MouseWheelEvent) evt;
            return new MouseWheelEvent(
                dest, evt.getID(), evt.getWhen(), evt.getModifiers(),
                p.x, p.y, evt.getClickCount(), evt.isPopupTrigger(),
                wheel.getScrollType(), wheel.getScrollAmount(), wheel.getWheelRotation()
            );
        }
        return new MouseEvent(
            dest, evt.getID(), evt.getWhen(), evt.getModifiers(),
            p.x, p.y, evt.getClickCount(), evt.isPopupTrigger(), evt.getButton()
        );
    }

    /**
     * The copy reuses the original drop target context, so accepting or rejecting it acts on the
     * same drag operation.
     */
    protected DropTargetDragEvent convertDropTargetDragEvent(DropTargetDragEvent dtde, Component dest)
    {
        return new DropTargetDragEvent(
            dtde.getDropTargetContext(), convertPoint(dtde.getLocation(), dest),
            dtde.getDropAction(), dtde.getSourceActions()
        );
    }

    protected DropTargetDropEvent convertDropTargetDropEvent(DropTargetDropEvent dtde, Component dest)
    {
        return new DropTargetDropEvent(
            dtde.getDropTargetContext(), convertPoint(dtde.getLocation(), dest),
            dtde.getDropAction(), dtde.getSourceActions()
        );
    }

    protected final void updateMouseComponent(Point p)
    {
        // p is in the listener's own coordinates, and the subclass maps it to the deepest
        // component there.
        Component target = getDeepestComponentAt(p.x, p.y);

        // If the hovered component has not changed, no synthetic events are sent, so moving within
        // one component produces none.
        if (target == mouseComponent) {
            return;
        }

        if (mouseComponent != null) {
            Point pt = convertPoint(p, mouseComponent);
            // The exit is sent before the field changes and the enter after it; both carry no
            // button and no modifiers, and they use the current wall-clock time.
            MouseEvent exit = new MouseEvent(
                mouseComponent, MouseEvent.MOUSE_EXITED, System.currentTimeMillis(),
                0, pt.x, pt.y, 0, false, MouseEvent.NOBUTTON
            );
            mouseComponent.dispatchEvent(exit);
        }

        mouseComponent = target;

        if (mouseComponent != null) {
            Point pt = convertPoint(p, mouseComponent);
            MouseEvent enter = new MouseEvent(
                mouseComponent, MouseEvent.MOUSE_ENTERED, System.currentTimeMillis(),
                0, pt.x, pt.y, 0, false, MouseEvent.NOBUTTON
            );
            mouseComponent.dispatchEvent(enter);
        }
    }

    /**
     * Clicks and wheel events go to the component found by the last enter, exit, move or drag,
     * without a fresh hit test.
     */
    public void mouseClicked(MouseEvent evt)
    {
        MouseEvent newEvent = convertMouseEvent(evt, mouseComponent);
        mouseComponent.dispatchEvent(newEvent);
    }

    public void mousePressed(MouseEvent evt)
    {
        // The pressed component is remembered so that the matching drags and the release reach it;
        // the release then clears it.
        mouseDragComponent = mouseComponent;
        MouseEvent newEvent = convertMouseEvent(evt, mouseDragComponent);
        mouseDragComponent.dispatchEvent(newEvent);
    }

    public void mouseReleased(MouseEvent evt)
    {
        MouseEvent newEvent = convertMouseEvent(evt, mouseDragComponent);
        mouseDragComponent.dispatchEvent(newEvent);
        mouseDragComponent = null;
    }

    public void mouseEntered(MouseEvent evt)
    {
        updateMouseComponent(evt.getPoint());
    }

    public void mouseExited(MouseEvent evt)
    {
        updateMouseComponent(evt.getPoint());
    }

    public void mouseMoved(MouseEvent evt)
    {
        // Refreshing first makes any exit and enter events arrive before the move, which then goes
        // to the new component.
        updateMouseComponent(evt.getPoint());
        MouseEvent newEvent = convertMouseEvent(evt, mouseComponent);
        mouseComponent.dispatchEvent(newEvent);
    }

    public void mouseDragged(MouseEvent evt)
    {
        // The hover target is still refreshed during a drag so that enter and exit follow the
        // pointer, but the drag event itself goes to the pressed component.
        updateMouseComponent(evt.getPoint());
        MouseEvent newEvent = convertMouseEvent(evt, mouseDragComponent);
        mouseDragComponent.dispatchEvent(newEvent);
    }

    public void mouseWheelMoved(MouseWheelEvent evt)
    {
        MouseEvent newEvent = convertMouseEvent(evt, mouseComponent);
        mouseComponent.dispatchEvent(newEvent);
    }

    /**
     * A component with a Swing TransferHandler is treated as having no drop target, so drags over
     * it are rejected.
     */
    protected void updateDropTarget(DropTargetDragEvent dtde)
    {
        updateMouseComponent(dtde.getLocation());

        DropTarget target = (mouseComponent == null) ? null : mouseComponent.getDropTarget();
        if (mouseComponent instanceof JComponent) {
            JComponent mouseJComponent = (JComponent) mouseComponent;
            if (mouseJComponent.getTransferHandler() != null) {
                target = null;
            }
        }

        // When the target changes, the old target gets dragExit with the original event, which is
        // also a DropTargetEvent, and the new target gets dragEnter. Staying on the same target
        // sends dragOver. When there is no target, the drag is rejected on every call.
        if (target != dropTarget) {
            if (dropTarget != null) {
                dropTarget.dragExit(dtde);
            }

            dropTarget = target;

            if (dropTarget != null) {
                DropTargetDragEvent newEvent = convertDropTargetDragEvent(dtde, mouseComponent);
                dropTarget.dragEnter(newEvent);
            }
            else {
                dtde.rejectDrag();
            }
        }
        else if (dropTarget != null) {
            DropTargetDragEvent newEvent = convertDropTargetDragEvent(dtde, mouseComponent);
            dropTarget.dragOver(newEvent);
        }
        else {
            dtde.rejectDrag();
        }
    }

    public void dragEnter(DropTargetDragEvent dtde)
    {
        updateDropTarget(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde)
    {
        updateDropTarget(dtde);
    }

    /**
     * Forwards only to a target that has already been chosen. mouseComponent is not refreshed
     * here, so the conversion uses the position from the last drag-over.
     */
    public void dropActionChanged(DropTargetDragEvent dtde)
    {
        if (dropTarget != null) {
            DropTargetDragEvent newEvent = convertDropTargetDragEvent(dtde, mouseComponent);
            dropTarget.dropActionChanged(newEvent);
        }
        else {
            dtde.rejectDrag();
        }
    }

    public void dragExit(DropTargetEvent dte)
    {
        // Forwards the exit and clears the target so the next dragEnter starts afresh;
        // mouseComponent is left unchanged.
        if (dropTarget != null) {
            dropTarget.dragExit(dte);
            dropTarget = null;
        }
    }

    /**
     * The drop goes to the target chosen by the last drag-over, with its location converted into
     * mouseComponent's coordinates.
     */
    public void drop(DropTargetDropEvent dtde)
    {
        if (dropTarget != null) {
            DropTargetDropEvent newEvent = convertDropTargetDropEvent(dtde, mouseComponent);
            dropTarget.drop(newEvent);
        }
        else {
            dtde.rejectDrop();
        }
    }

}
