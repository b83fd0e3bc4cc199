package com.calravia.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A panel that stretches to the viewport on an axis when its content fits there or when that axis
 * shows no scroll bar.
 */
public class ScrollablePanel extends JPanel implements Scrollable {

    private static final long serialVersionUID = -3846654952469697680L;

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    /**
     * Returns the ancestor scroll pane.
     *
     * @return the ancestor scroll pane or <b>null</b> if we don't have one.
     */
    private JScrollPane getScrollPane() {
        Component c;
        c = getParent();
        // Only a JViewport parent directly inside a JScrollPane counts.
        if (c instanceof JViewport) {
            c = c.getParent();
            if (c instanceof JScrollPane)
                return (JScrollPane) c;
        }
        return null;
    }

    /**
     * Returns <b>true</b> if the preferred width is less than the width of
     * the viewport, or the ancestor scroll pane does not show a horizontal
     * scroll bar.
     */
    public boolean getScrollableTracksViewportWidth() {
        JScrollPane sp = getScrollPane();
        // Outside a scroll pane the panel never tracks the viewport size.
        if (sp == null) 
            return false;
        JViewport vp = sp.getViewport();
        if (getPreferredSize().width < vp.getWidth())
            return true;
        JScrollBar hsb = sp.getHorizontalScrollBar();
        // Without a visible horizontal scroll bar the width follows the viewport, so content is
        // not cut off with no way to scroll to it.
        return hsb == null || !hsb.isVisible();
    }

    /**
     * Returns <b>true</b> if the preferred height is less than the height of
     * the viewport, or the ancestor scroll pane does not show a vertical
     * scroll bar.
     */
    public boolean getScrollableTracksViewportHeight() {
        JScrollPane sp = getScrollPane();
        if (sp == null) 
            return false;
        JViewport vp = sp.getViewport();
        if (getPreferredSize().height < vp.getHeight())
            return true;
        JScrollBar vsb = sp.getVerticalScrollBar();
        return vsb == null || !vsb.isVisible();
    }

    /**
     * Compute a block scroll offset. This computes either the height or
     * width of the visible area depending on the scroll orientation.
     *
     * @param r    the visible rectangle.
     * @param orientation   the scroll axis.
     * @param asc    positive direction of movement.
     */
    public int getScrollableBlockIncrement(Rectangle r, int orientation, int asc) {
        // One block scrolls by the whole visible width or height.
        return orientation == SwingConstants.VERTICAL ? r.height : r.width;
    }

    /**
     * Compute a unit scroll offset. This computes 10% of the height or width
     * of the visible area depending on the scroll orientation.
     *
     * @param r    the visible rectangle.
     * @param orientation  the scroll axis.
     * @param asc    positive direction of movement.
     */
    public int getScrollableUnitIncrement(Rectangle r, int orientation, int asc) {
        int block_inc = getScrollableBlockIncrement(r, orientation, asc);
        // Integer division: a 95-pixel block gives 9, and anything below 10 gives 0.
        return (block_inc / 10);
    }
}
