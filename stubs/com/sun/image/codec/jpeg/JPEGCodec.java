// Stand-in for com.sun.image.codec.jpeg.JPEGCodec, the JPEG codec of Sun's
// JDK up to Java 6, which Batik 1.7 decodes the tiles of JPEG-compressed TIFF
// files with: a small replacement written for this project, holding only what
// it calls, computed with javax.imageio.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Makes decoders of complete JPEG streams.
 */
public final class JPEGCodec {
    private JPEGCodec() {
    }

    /**
     * The decoder reads the stream when asked for its image; it offers no
     * decoding parameters (tables of abbreviated streams).
     */
    public static JPEGImageDecoder createJPEGDecoder(final InputStream src) {
        return new JPEGImageDecoder() {
            @Override
            public JPEGDecodeParam getJPEGDecodeParam() {
                return null;
            }

            @Override
            public Raster decodeAsRaster() throws IOException {
                return (Raster) decode(src, true);
            }

            @Override
            public BufferedImage decodeAsBufferedImage() throws IOException {
                return (BufferedImage) decode(src, false);
            }
        };
    }

    /**
     * Reads the samples as stored (YCbCr stays YCbCr), or the image in RGB.
     */
    private static Object decode(InputStream src, boolean raw) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
        try (ImageInputStream iis = ImageIO.createImageInputStream(src)) {
            reader.setInput(iis, true, true);
            return raw ? reader.readRaster(0, null) : reader.read(0);
        } finally {
            reader.dispose();
        }
    }
}
