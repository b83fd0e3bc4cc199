/*
 * Adapts a BufferedImage to JAI's PlanarImage as one tile at the origin. Every size, model,
 * property and data query calls getBufferedImage, so a subclass decides when the image comes into
 * being, for instance by reading or scaling it on first use. The tile grid is a single tile the
 * size of the image, starting at 0,0, and no sources are reported.
 */
package com.calravia.image;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

import javax.media.jai.PlanarImage;

/**
 * A read-only RenderedImage held in memory as a single raster, that of the
 * BufferedImage given by {@link #getBufferedImage}.
 */
public abstract class RasterImage extends PlanarImage {

    /**
     * Wraps a BufferedImage without copying its raster, so later changes to
     * the BufferedImage show through.
     */
    public static RenderedImage createUnsafeSnapshot(final BufferedImage image) {
        return new RasterImage() {
            @Override
            protected BufferedImage getBufferedImage() {
                return image;
            }
        };
    }

    /**
     * Called by each query below, possibly many times. An implementation that builds its image
     * lazily therefore does so on the first of these calls.
     */
    protected abstract BufferedImage getBufferedImage();

    @Override
    public Vector<RenderedImage> getSources() {
        // Null rather than an empty vector, since the image is not computed from other images.
        return null;
    }

    @Override
    public Object getProperty(String name) {
        return getBufferedImage().getProperty(name);
    }

    @Override
    public String[] getPropertyNames() {
        return getBufferedImage().getPropertyNames();
    }

    @Override
    public ColorModel getColorModel() {
        return getBufferedImage().getColorModel();
    }

    @Override
    public SampleModel getSampleModel() {
        return getBufferedImage().getSampleModel();
    }

    @Override
    public int getWidth() {
        return getBufferedImage().getWidth();
    }

    @Override
    public int getHeight() {
        return getBufferedImage().getHeight();
    }

    @Override
    public int getMinX() {
        return 0;
    }

    @Override
    public int getMinY() {
        return 0;
    }

    @Override
    public int getNumXTiles() {
        return 1;
    }

    @Override
    public int getNumYTiles() {
        return 1;
    }

    @Override
    public int getMinTileX() {
        return 0;
    }

    @Override
    public int getMinTileY() {
        return 0;
    }

    @Override
    public int getTileWidth() {
        // The one tile covers the whole image, so tile sizes equal image sizes and the only tile
        // index is 0,0.
        return getWidth();
    }

    @Override
    public int getTileHeight() {
        return getHeight();
    }

    @Override
    public int getTileGridXOffset() {
        return 0;
    }

    @Override
    public int getTileGridYOffset() {
        return 0;
    }

    @Override
    public Raster getTile(int tileX, int tileY) {
        // A BufferedImage is itself a single tile, so this returns its one raster for tile 0,0.
        return getBufferedImage().getTile(tileX, tileY);
    }

    @Override
    public Raster getData() {
        return getBufferedImage().getData();
    }

    @Override
    public Raster getData(Rectangle rect) {
        return getBufferedImage().getData(rect);
    }

    @Override
    public WritableRaster copyData(WritableRaster raster) {
        // With a null raster, BufferedImage creates a new one to copy into.
        return getBufferedImage().copyData(raster);
    }
}
