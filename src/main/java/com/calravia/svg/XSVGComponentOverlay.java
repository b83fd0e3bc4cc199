package com.calravia.svg;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

import org.apache.batik.swing.gvt.Overlay;

/**
 * Extended CompoundOverlay that allows clips and graphics of the overlay to 
 * be transformed according to scaling and translation of the parent
 * SVGComponent.
 * 
 */
public class XSVGComponentOverlay extends CompoundOverlay {

    private XSVGComponent component;
    private Shape clip;
    private boolean clipTransformed;
    private boolean graphicsTransformed;

    public XSVGComponentOverlay(XSVGComponent component) {
        this.component = component;
    }

    public XSVGComponentOverlay(XSVGComponent component, Overlay... overlays) {
        super(overlays);
        this.component = component;
    }

    @Override
    public Shape getClip() {
        return clip;
    }

    @Override
    public void setClip(Shape clip) {
        this.clip = clip;
    }

    @Override
    public AffineTransform getTransform() {
        // Always derived from the component, and built anew on each call.
        return component.getFullTransform();
    }

    @Override
    public void setTransform(AffineTransform transform) {
        // The transform is never stored, so it cannot be set from outside.
        throw new RuntimeException("always uses transform from XSVGComponent");
    }

    public boolean isClipTransformed() {
        return clipTransformed;
    }

    public void setClipTransformed(boolean clipTransformed) {
        this.clipTransformed = clipTransformed;
    }

    public boolean isGraphicsTransformed() {
        return graphicsTransformed;
    }

    public void setGraphicsTransformed(boolean graphicsTransformed) {
        this.graphicsTransformed = graphicsTransformed;
    }

    @Override
    public void paintBackground(Graphics2D g2d) {
        // Fetched once so clip and graphics use the same transform during this paint.
        AffineTransform transform = getTransform();
        // A clip is applied only when clipTransformed or graphicsTransformed is set; with neither,
        // a non-null clip is ignored. Here the clip is in document coordinates.
        if (clip != null && clipTransformed) {
            if (graphicsTransformed) {
                // don't normalise clip shape
                g2d.transform(transform);
                g2d.clip(clip);
            } else {
                // normalise clip shape
                Shape transformedClip = transform.createTransformedShape(clip);
                g2d.clip(transformedClip);
            }
        } else if (graphicsTransformed) {
            // clip isn't transformed, but graphics are
            if (clip != null) {
                // Applied before the transform, so this clip is in device coordinates.
                g2d.clip(clip);
            }
            g2d.transform(transform);
        }
        // TO BE DONE: calculate clip based on bounds of graphics when clip == null
        super.paintBackground(g2d);
    }

}
