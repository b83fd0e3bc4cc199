/*
 * Adapts a RenderedImage to the Swing Icon interface; the icon's size is the image's pixel size,
 * and painting draws whichever image is current, which setRenderedImage can replace.
 */
package com.calravia.image;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;

import javax.swing.Icon;

public class RenderedImageIcon implements Icon {
    private RenderedImage image;
    public RenderedImageIcon(RenderedImage image) {
        this.image = image;
    }
    public RenderedImageIcon(RenderedImage image, int maxWidth, int maxHeight) {
        this.image = image;
    }
    public RenderedImage getRenderedImage() {
        return image;
    }
    public void setRenderedImage(RenderedImage image) {
        this.image = image;
    }

    @Override
    public int getIconWidth() {
        return image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image.getHeight();
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // The translation places the image's origin at (x, y); the cast assumes the component
        // paints with a Graphics2D.
        AffineTransform at = AffineTransform.getTranslateInstance(x, y);
        ((Graphics2D)g).drawRenderedImage(image, at);
    }
}
