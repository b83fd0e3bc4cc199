/*
 * Draws one shape as an overlay, filling it, stroking it or both according to the style, which
 * defaults to fill. A null paint or stroke keeps whatever the Graphics2D already holds. With
 * graphics normalisation on, the shape is mapped into device space before drawing.
 */
package com.calravia.svg;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

public class ShapeOverlay extends AbstractOverlay {

    public enum Style {
        FILL, STROKE, BOTH
    };

    private Shape shape;
    private Paint fillPaint;
    private Paint strokePaint;
    private Stroke stroke;
    private boolean graphicsNormalised;
    private Style style = Style.FILL;

    public ShapeOverlay(Shape s) {
        shape = s;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(Shape s) {
        shape = s;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public Paint getFillPaint() {
        return fillPaint;
    }

    public void setFillPaint(Paint p) {
        fillPaint = p;
    }

    public Paint getStrokePaint() {
        return strokePaint;
    }

    public void setStrokePaint(Paint p) {
        strokePaint = p;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setStroke(Stroke s) {
        stroke = s;
    }

    public boolean isGraphicsNormalised() {
        return graphicsNormalised;
    }

    public void setGraphicsNormalised(boolean graphicsNormalised) {
        this.graphicsNormalised = graphicsNormalised;
    }

    @Override
    public void paintBackground(Graphics2D g2d) {
        Shape s = shape;
        // Mapping the shape by the current transform and then drawing under the identity puts it
        // in the same place, but stroke widths stay in device pixels; under a 2x scale, a 1-pixel
        // stroke stays 1 pixel wide.
        if (graphicsNormalised) {
            AffineTransform at = g2d.getTransform();
            s = at.createTransformedShape(s);
            g2d.setTransform(new AffineTransform());
        }
        if (style == Style.BOTH || style == Style.FILL) {
            if (fillPaint != null) {
                g2d.setPaint(fillPaint);
            }
            g2d.fill(s);
        }
        // With BOTH, the stroke comes after the fill, so the outline lies on top of it.
        if (style == Style.BOTH || style == Style.STROKE) {
            if (strokePaint != null) {
                g2d.setPaint(strokePaint);
            }
            if (stroke != null) {
                g2d.setStroke(stroke);
            }
            g2d.draw(s);
        }
    }

}
