/*
 * Draws a source image, scaled to fit a box, into a BufferedImage on the first call to
 * getBufferedImage, and returns that same image on every later call. Because the method is
 * synchronized, concurrent first callers draw only once.
 */
package com.calravia.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

/**
 * An image scaled to fit within a box keeping its aspect ratio. The scaled
 * image is made when first needed and then kept.
 */
public class CachedThumbnailImage extends RasterImage {
    private final RenderedImage source;
    private final int maxWidth;
    private final int maxHeight;
    private BufferedImage image;

    public CachedThumbnailImage(RenderedImage source, int maxWidth, int maxHeight) {
        this.source = source;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Override
    protected synchronized BufferedImage getBufferedImage() {
        if (image == null) {
            int sw = source.getWidth(), sh = source.getHeight();
            // The smaller ratio makes the tighter side fit. For example, a 4000x3000 source in a
            // 200x200 box gives min(0.05, 0.0667) = 0.05, so the result is 200x150. A source
            // smaller than the box gets a ratio above 1 and is enlarged.
            double scale = Math.min((double) maxWidth / sw, (double) maxHeight / sh);
            // At least one pixel, so a very thin source still gives a valid image size.
            int w = Math.max(1, (int) Math.round(sw * scale));
            int h = Math.max(1, (int) Math.round(sh * scale));
            // An alpha channel in the source gets an ARGB target, so transparency is kept.
            image = new BufferedImage(w, h, source.getColorModel().hasAlpha()
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            // Scaling by w/sw and h/sh instead of by scale makes the drawing fill the rounded size
            // exactly.
            g.drawRenderedImage(source,
                AffineTransform.getScaleInstance((double) w / sw, (double) h / sh));
            g.dispose();
        }
        return image;
    }
}
