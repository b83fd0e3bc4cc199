package com.calravia.image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An image file decoded with ImageIO when first needed. The decoded image is
 * shared by all instances for the same file and kept while memory allows.
 */
public class CachedIIOImage extends RasterImage {
    /**
     * Keys are File objects, which compare by path as written, so two spellings of one file decode
     * separately. Soft references let the collector drop images when memory runs short.
     */
    private static final Map<File, SoftReference<BufferedImage>> cache = new HashMap<>();

    private final File file;

    public CachedIIOImage(File file) {
        this.file = file;
    }

    @Override
    protected BufferedImage getBufferedImage() {
        // One lock over the whole cache: decodes run one at a time, and a file is never decoded
        // twice at once.
        synchronized (cache) {
            SoftReference<BufferedImage> ref = cache.get(file);
            BufferedImage image = ref == null ? null : ref.get();
            if (image == null) {
                try {
                    image = ImageIO.read(file);
                    // ImageIO.read gives null, not an exception, when no reader accepts the file.
                    if (image == null) {
                        throw new IOException("no image reader for " + file);
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                cache.put(file, new SoftReference<>(image));
            }
            return image;
        }
    }
}
