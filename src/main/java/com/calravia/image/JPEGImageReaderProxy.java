/*
 * Adjusts a JPEG reader in two ways: when listing destination image types it gives precedence to
 * an ICC-based type whose profile header has a rendering intent set, and when reading it retries
 * once after an OutOfMemoryError.
 */
package com.calravia.image;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOException;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;

public class JPEGImageReaderProxy extends BaseImageReaderProxy {
    public JPEGImageReaderProxy(ImageReader reader) {
        super(reader);
        // Checked only when assertions are enabled; it ties the proxy to the JDK's built-in JPEG
        // reader class.
        assert reader.getClass().getName().equals("com.sun.imageio.plugins.jpeg.JPEGImageReader");
    }

    @Override
    public Iterator<ImageTypeSpecifier> getImageTypes(int imageIndex) throws IOException {
        List<ImageTypeSpecifier> types = new ArrayList<>();
        for (Iterator<ImageTypeSpecifier> iter = super.getImageTypes(imageIndex); iter.hasNext(); ) {
            ImageTypeSpecifier type = iter.next();
            ColorSpace cs = type.getColorModel().getColorSpace();
            // Only ICC-backed colour spaces have a profile header to inspect; all other types are
            // collected unchanged.
            if (cs instanceof ICC_ColorSpace) {
                ICC_Profile profile = ((ICC_ColorSpace) cs).getProfile();
                byte[] header = profile.getData(ICC_Profile.icSigHead);

                // A profile with non-zero header bytes 64 and 65 makes this the only offered type.
                if (0 != header[ICC_Profile.icHdrRenderingIntent] || 0 != header[ICC_Profile.icHdrRenderingIntent + 1]) {
                    // Returning here drops the types already collected and any not yet visited;
                    // for example, types [sRGB, ICC with intent byte 1] yield just the ICC type.
                    return Arrays.asList(new ImageTypeSpecifier[] {type}).iterator();
                }
            }
            types.add(type);
        }
        return types.iterator();
    }

    @Override
    public BufferedImage read(int imageIndex, ImageReadParam param) throws IOException {
        // Retry once after running out of memory; if the retry fails with an
        // IIOException, the original error is rethrown.
        try {
            return super.read(imageIndex, param);
        } catch (OutOfMemoryError err) {
            try {
                // Anything other than an IIOException from the retry, including a second
                // OutOfMemoryError, propagates as is.
                return super.read(imageIndex, param);
            } catch (IIOException ignore) {
                throw err;
            }
        }
    }
}
