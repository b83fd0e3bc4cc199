// Stand-in for javax.media.jai.operator.CompositeDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

import javax.media.jai.ImageLayout;

/**
 * The "Composite" operation: lays the first source, weighted by its alpha,
 * over the second. Only a result without alpha exists here.
 */
public final class CompositeDescriptor {
    public static final Object NO_DESTINATION_ALPHA = "NO_DESTINATION_ALPHA";

    private CompositeDescriptor() {
    }

    /**
     * Computes source0 * alpha + source1 * (1 - alpha), or source0 +
     * source1 * (1 - alpha) when source0 is premultiplied; source1Alpha only
     * matters to a result with alpha.
     */
    public static RenderedImage create(RenderedImage source0, RenderedImage source1,
            RenderedImage source0Alpha, RenderedImage source1Alpha, Boolean alphaPremultiplied,
            Object destAlpha, RenderingHints hints) {
        int width = source0.getWidth(), height = source0.getHeight();
        ImageLayout layout = Images.getLayout(hints);
        BufferedImage dst = Images.create(layout.getSampleModel(source0), layout.getColorModel(source0),
                width, height);
        Raster src0 = Images.getRaster(source0), src1 = Images.getRaster(source1);
        Raster alpha = Images.getRaster(source0Alpha);
        double max = alpha.getDataBuffer().getDataType() >= DataBuffer.TYPE_FLOAT ? 1
                : (1L << alpha.getSampleModel().getSampleSize(0)) - 1;
        int n = src0.getNumBands();
        double[] row0 = new double[width * n], row1 = new double[width * n], a = new double[width];
        for (int y = 0; y < height; y++) {
            src0.getPixels(0, y, width, 1, row0);
            src1.getPixels(0, y, width, 1, row1);
            alpha.getPixels(0, y, width, 1, a);
            for (int i = 0; i < row0.length; i++) {
                double weight = a[i / n] / max;
                row0[i] = (alphaPremultiplied ? row0[i] : row0[i] * weight) + row1[i] * (1 - weight);
            }
            Images.setRow(dst.getRaster(), y, row0);
        }
        return dst;
    }
}
