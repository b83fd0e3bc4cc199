package com.calravia.image;

import javax.imageio.ImageReader;

/**
 * An ImageReader that forwards every call to the reader it wraps.
 */
public class BaseImageReaderProxy extends ImageReaderProxy {
    public BaseImageReaderProxy(ImageReader reader) {
        super(reader);
    }
}
