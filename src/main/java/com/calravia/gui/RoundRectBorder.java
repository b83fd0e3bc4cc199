/*
 * Outlines a component with a rounded rectangle that uses an optional stroke and paint, and
 * reserves half of each corner arc as the border insets.
 */
package com.calravia.gui;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class RoundRectBorder implements Border {

    private final int rx;
    private final int ry;
    private final BasicStroke stroke;
    private final Paint paint;

    public RoundRectBorder(int rx, int ry, BasicStroke stroke,
                           Paint paint) {
        this.rx = rx;
        this.ry = ry;
        this.paint = paint;
        this.stroke = stroke;
    }

    public RoundRectBorder(int rx, int ry, BasicStroke stroke) {
        this(rx, ry, stroke, null);
    }

    public RoundRectBorder(int rx, int ry) {
        this(rx, ry, null, null);
    }

    public Insets getBorderInsets(Component c) {
        // Each side gets half the arc size on its axis, with integer division. For example, rx=10
        // and ry=7 give Insets(3, 5, 3, 5).
        return new Insets(ry/2, rx/2, ry/2, rx/2);
    }

    public boolean isBorderOpaque() {
        return false;
    }

    public void paintBorder(Component c, Graphics g, int x, int y,
                            int width, int height) {
        // Works on a copy so that the stroke, paint and hint changes do not reach the caller's
        // Graphics. The copy is disposed at the end.
        Graphics2D g2d = (Graphics2D) g.create();
        // Antialiasing is turned on unless the context has it explicitly off.
        if (g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING) 
            != RenderingHints.VALUE_ANTIALIAS_OFF) {
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                 RenderingHints.VALUE_ANTIALIAS_ON);
        }
        // A null stroke or paint leaves the context's current one in effect.
        if (stroke != null)
            g2d.setStroke(stroke);
        if (this.paint != null)
            g2d.setPaint(paint);
        // Width and height shrink by one so that the right and bottom edges of the outline stay
        // inside the given area.
        g2d.drawRoundRect(x, y, width-1, height-1, rx, ry);
        g2d.dispose();
    }
}
