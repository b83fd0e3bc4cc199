/*
 * Scrolls a JViewport with four arrow components placed around it, in place of scroll bars. Each
 * arrow gets a hover listener from Actions.onHover that moves the view by 10 pixels through
 * moveViewPosition. ScrollerLayout shows the arrows only on an axis where the view exceeds the
 * available space, and enables each arrow by the current position. It gives the viewport the area
 * that remains. setViewPosition keeps the position inside the view and revalidates, so the layout
 * refreshes the arrow states.
 */
package com.calravia.gui;

import com.calravia.gui.event.Actions;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JViewport;
import javax.swing.SwingConstants;

/**
 * A component which provides scroll buttons instead of scroll bars.
 *
 */
public class Scroller extends JComponent {

    private static final long serialVersionUID = 3064462496600167710L;

    /**
     * The view port which we are scrolling.
     */
    private JViewport viewport;

    /**
     * The scrolling components.
     */
    private Component upButton;
    private Component downButton;
    private Component leftButton;
    private Component rightButton;

    /**
     * Construct a new scroller component.
     */
    public Scroller() {
        // The setters below add each arrow and the viewport as children. ScrollerLayout ignores
        // add and remove callbacks and reads these fields directly, so all five must be set before
        // layout runs.
        setLayout(createLayout());
        setUpButton(createButton("\u25b2"));
        setDownButton(createButton("\u25bc"));
        setLeftButton(createButton("\u25c4"));
        setRightButton(createButton("\u25ba"));
        setViewport(new JViewport());
    }

    /**
     * Construct a new scroller for the specified component.
     *
     * @param view   the component to view.
     */
    public Scroller(Component view) {
        this();
        // this() has already created the viewport, so the view can be attached to it here.
        viewport.setView(view);
    }

    protected class ScrollerLayout implements LayoutManager {

        public void addLayoutComponent(String name, Component c) {
        }

        public void removeLayoutComponent(Component c) {
        }

        /**
         * Only the viewport's preferred size plus the insets counts here. The arrows are not
         * included.
         */
        public Dimension preferredLayoutSize(Container parent) {
            Dimension pref_size = viewport.getPreferredSize();
            Insets insets = parent.getInsets();
            pref_size.width += insets.left+insets.right;
            pref_size.height += insets.top+insets.bottom;
            return pref_size;
        }

        /**
         * The minimum size is the width of the left and right arrows by the height of the up and
         * down arrows, plus the insets. With the default 25x25 labels that is 50 by 50.
         */
        public Dimension minimumLayoutSize(Container parent) {
            int min_width  = leftButton.getPreferredSize().width
                + rightButton.getPreferredSize().width;
            int min_height = upButton.getPreferredSize().height
                + downButton.getPreferredSize().height;
            Insets insets = parent.getInsets();
            min_width  += insets.left+insets.right;
            min_height += insets.top+insets.bottom;
            return new Dimension(min_width, min_height);
        }

        public void layoutContainer(Container parent) {
            Insets insets = parent.getInsets();

            int x_min = insets.left;
            int x_max = parent.getWidth() - insets.right;
            int y_min = insets.top;
            int y_max = parent.getHeight() - insets.bottom;

            Dimension view_size = viewport.getViewSize();
            int view_width = view_size.width;
            int view_height = view_size.height;

            Point view_pos = viewport.getViewPosition();

            int x1 = x_min;
            int x2 = x_max;
            int y1 = y_min;
            int y2 = y_max;

            // Take a width of 200 with no insets and a view width of 300. Then x1=25, x2=175 and
            // the viewport is 150 wide. The right arrow stays enabled while view_pos.x < 300-150 =
            // 150.
            if (view_width > x_max) {
                x1 += leftButton.getPreferredSize().width;
                leftButton.setVisible(true);
                leftButton.setEnabled(view_pos.x > 0);

                x2 -= rightButton.getPreferredSize().width;
                rightButton.setVisible(true);
                // The arrow is enabled while the position is less than the view width minus the
                // viewport width just computed.
                rightButton.setEnabled(view_pos.x < view_width-(x2-x1));
            } else {
                leftButton.setVisible(false);
                rightButton.setVisible(false);
            }

            // The vertical axis works the same way, using the heights of the up and down arrows.
            if (view_height > y_max) {
                y1 += upButton.getPreferredSize().height;
                upButton.setVisible(true);
                upButton.setEnabled(view_pos.y > 0);

                y2 -= downButton.getPreferredSize().height;
                downButton.setVisible(true);
                downButton.setEnabled(view_pos.y < view_height-(y2-y1));
            } else {
                upButton.setVisible(false);
                downButton.setVisible(false);
            }

            // Side arrows span only y1..y2 and top and bottom arrows span only x1..x2, so corners
            // stay empty when both axes scroll. A hidden arrow gets zero thickness because x1 or
            // y1 was not moved.
            leftButton.setBounds(x_min, y1, x1-x_min, y2-y1);
            rightButton.setBounds(x2, y1, x_max-x2, y2-y1);

            upButton.setBounds(x1, y_min, x2-x1, y1-y_min);
            downButton.setBounds(x1, y2, x2-x1, y_max-y2);

            // The viewport takes the middle area left between the arrows.
            viewport.setBounds(x1, y1, x2-x1, y2-y1);
        }
    }


    protected LayoutManager createLayout() {
        return new ScrollerLayout();
    }

    /**
     * The default arrow is a centred 25x25 label. The layout sizes margins from each arrow's
     * preferred size, so a replacement component set through the setters controls its own margin.
     */
    protected Component createButton(String text) {
        JLabel arrow = new JLabel();
        arrow.setPreferredSize(new Dimension(25, 25));
        arrow.setHorizontalAlignment(SwingConstants.CENTER);
        arrow.setVerticalAlignment(SwingConstants.CENTER);
        arrow.setFont(new Font("Lucida Sans", Font.PLAIN, 8));
        arrow.setText(text);
        return arrow;
    }

    /**
     * x is clamped to [0, view width - viewport width]. The max comes after the min, so a view
     * narrower than the viewport gives 0. For example, a view of 300, a viewport of 150 and x=180
     * give 150. revalidate re-runs ScrollerLayout so the enabled states follow the new position.
     */
    public void setViewPosition(int x, int y) {
        x = Math.min(x, viewport.getView().getWidth()-viewport.getWidth());
        x = Math.max(x, 0);

        y = Math.min(y, viewport.getView().getHeight()-viewport.getHeight());
        y = Math.max(y, 0);        

        viewport.setViewPosition(new Point(x, y));
        viewport.revalidate();
    }

    /**
     * The move is relative to the current position and clamped by setViewPosition.
     */
    public void moveViewPosition(int dx, int dy) {
        Point p = viewport.getViewPosition();
        setViewPosition(p.x+dx, p.y+dy);
    }

    /**
     * The deltas are captured in the listener, so each arrow moves by a fixed amount.
     */
    private ActionListener moveViewAction(final int dx, final int dy) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                moveViewPosition(dx, dy);
            }
        };
    }

    public Component getUpButton() {
        return upButton;
    }

    /**
     * Negative dy moves toward the top. The component is added as a child so that ScrollerLayout
     * can position it.
     */
    public void setUpButton(Component up) {
        upButton = up;
        upButton.addMouseListener(Actions.onHover(40,
                                                  moveViewAction(0, -10)));
        add(upButton);
    }

    public Component getDownButton() {
        return downButton;
    }

    public void setDownButton(Component down) {
        downButton = down;
        downButton.addMouseListener(Actions.onHover(40,
                                                    moveViewAction(0, 10)));
        add(downButton);
    }

    public Component getLeftButton() {
        return leftButton;
    }

    public void setLeftButton(Component left) {
        leftButton = left;
        leftButton.addMouseListener(Actions.onHover(40,
                                                    moveViewAction(-10, 0)));
        add(leftButton);
    }

    public Component getRightButton() {
        return rightButton;
    }

    public void setRightButton(Component right) {
        rightButton = right;
        rightButton.addMouseListener(Actions.onHover(40,
                                                     moveViewAction(10, 0)));
        add(rightButton);
    }

    public JViewport getViewport() {
        return viewport;
    }

    /**
     * The viewport becomes a child and is placed in the centre by ScrollerLayout.
     */
    public void setViewport(JViewport vp) {
        viewport = vp;
        add(viewport);
    }
}
