package com.calravia.image;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

/**
 * An image read by an ImageReader when it is first accessed.
 */
public class ImageReaderOpImage extends RasterImage {
    private final ImageReader reader;
    private final int imageIndex;
    private final ImageReadParam param;
    private BufferedImage image;

    /**
     * @param hints the rendering hints (unused: the image is read whole)
     * @param reader the ImageReader, its input already set
     * @param param the ImageReadParam, or null for the reader's defaults
     */
    public ImageReaderOpImage(RenderingHints hints, ImageReader reader, int imageIndex,
            ImageReadParam param) {
        this.reader = reader;
        this.imageIndex = imageIndex;
        this.param = param;
    }

    @Override
    protected synchronized BufferedImage getBufferedImage() {
        if (image == null) {
            try {
                image = reader.read(imageIndex, param);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return image;
    }
}
