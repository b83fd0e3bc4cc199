// Stand-in for javax.media.jai.operator.FormatDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.ImageLayout;
import javax.media.jai.RasterFactory;

/**
 * The "Format" operation: stores an image with another data type, and the
 * SampleModel and ColorModel of the ImageLayout hint.
 */
public final class FormatDescriptor {
    private FormatDescriptor() {
    }

    /**
     * Samples are copied as they are when the band count stays the same;
     * otherwise (a palette image) each pixel's colour is encoded anew.
     */
    public static RenderedImage create(RenderedImage source, Integer dataType, RenderingHints hints) {
        ImageLayout layout = Images.getLayout(hints);
        SampleModel sm = layout.getSampleModel(source);
        if (sm.getDataType() != dataType) {
            sm = RasterFactory.createPixelInterleavedSampleModel(dataType, 1, 1, sm.getNumBands());
        }
        int width = source.getWidth(), height = source.getHeight();
        BufferedImage dst = Images.create(sm, layout.getColorModel(source), width, height);
        Raster src = Images.getRaster(source);
        if (src.getNumBands() == sm.getNumBands()) {
            dst.getRaster().setRect(src);
        } else {
            ColorModel cm = source.getColorModel();
            Object pixel = null;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixel = src.getDataElements(x, y, pixel);
                    dst.setRGB(x, y, cm.getRGB(pixel));
                }
            }
        }
        return dst;
    }
}
