// Stand-in for javax.media.jai.operator.ConstantDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.List;

import javax.media.jai.ImageLayout;
import javax.media.jai.RasterFactory;

/**
 * The "Constant" operation: an image whose pixels all hold the same values.
 */
public final class ConstantDescriptor {
    /**
     * The classes of band values, at the index of their DataBuffer type.
     */
    private static final List<Class<?>> TYPES = Arrays.asList(Byte.class, null, Short.class, Integer.class,
            Float.class, Double.class);

    private ConstantDescriptor() {
    }

    /**
     * The result uses the SampleModel and ColorModel of the ImageLayout hint
     * if they have as many bands as there are values, else a data type given
     * by the values' class. Byte values are unsigned.
     */
    public static RenderedImage create(Float width, Float height, Number[] bandValues, RenderingHints hints) {
        int w = Math.round(width), h = Math.round(height), n = bandValues.length;
        ImageLayout layout = Images.getLayout(hints);
        SampleModel sm = layout.getSampleModel(null);
        if (sm == null || sm.getNumBands() != n) {
            sm = RasterFactory.createPixelInterleavedSampleModel(TYPES.indexOf(bandValues[0].getClass()), 1, 1, n);
        }
        BufferedImage dst = Images.create(sm, layout.getColorModel(null), w, h);
        double[] row = new double[w * n];
        for (int i = 0; i < row.length; i++) {
            Number value = bandValues[i % n];
            row[i] = value instanceof Byte ? value.byteValue() & 0xff : value.doubleValue();
        }
        WritableRaster raster = dst.getRaster();
        for (int y = 0; y < h; y++) {
            raster.setPixels(0, y, w, 1, row);
        }
        return dst;
    }
}
