// Stand-in for com.sun.image.codec.jpeg.JPEGImageDecoder of Sun's JDK up to
// Java 6: a small replacement written for this project, holding only what
// Batik 1.7 calls.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;

/**
 * Decodes one JPEG stream.
 */
public interface JPEGImageDecoder {
    JPEGDecodeParam getJPEGDecodeParam();

    Raster decodeAsRaster() throws IOException;

    BufferedImage decodeAsBufferedImage() throws IOException;
}
