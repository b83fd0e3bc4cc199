/*
 * Places content over an embedded svg element by capturing, once at construction, the element's
 * transform to its farthest viewport and its width and height. On each query these are combined
 * with the component's full transform.
 */
package com.calravia.svg;

import com.calravia.geom.TransformPane;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.w3c.dom.svg.SVGElement;
import org.w3c.dom.svg.SVGMatrix;
import org.w3c.dom.svg.SVGSVGElement;

public class SVGOverlayConstraint implements TransformPane.TransformConstraint {

    private final XSVGComponent component;
    private final AffineTransform node_transform;
    private final Rectangle node_bounds;

    public SVGOverlayConstraint(XSVGComponent component, SVGSVGElement node) {
        this.component = component;

        SVGElement root = node.getFarthestViewportElement();
        SVGMatrix m = node.getTransformToElement(root);
        node_transform = new AffineTransform(m.getA(), m.getB(), m.getC(), m.getD(), m.getE(), m.getF());

        // Width and height are cast to int, so a width of 100.7 becomes 100.
        int width = (int) node.getWidth().getBaseVal().getValue();
        int height = (int) node.getHeight().getBaseVal().getValue();
        node_bounds = new java.awt.Rectangle(0, 0, width, height);
    }

    @Override
    public AffineTransform getTransform() {
        if (component.getCurrentViewingTransform() == null) {
            return null;
        }

        // getFullTransform builds a new transform, so concatenating here leaves the component's
        // own transforms unchanged.
        AffineTransform transform = component.getFullTransform();
        transform.concatenate(node_transform);
        return transform;
    }

    @Override
    public Rectangle getBounds() {
        if (component.getCurrentViewingTransform() == null) {
            return new Rectangle();
        }

        return node_bounds;
    }

    @Override
    public void invalidate() {
    }

}
