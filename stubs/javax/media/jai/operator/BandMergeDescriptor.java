// Stand-in for javax.media.jai.operator.BandMergeDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.RasterFactory;

/**
 * The "BandMerge" operation: the bands of the first source followed by those
 * of the second, over the area both cover.
 */
public final class BandMergeDescriptor {
    private BandMergeDescriptor() {
    }

    /**
     * The SampleModel and ColorModel of the ImageLayout hint are used if they
     * suit the number of bands, else the data type of the first source.
     */
    public static RenderedImage create(RenderedImage source0, RenderedImage source1, RenderingHints hints) {
        Raster src0 = Images.getRaster(source0), src1 = Images.getRaster(source1);
        int n0 = src0.getNumBands(), n = n0 + src1.getNumBands();
        int width = Math.min(src0.getWidth(), src1.getWidth());
        int height = Math.min(src0.getHeight(), src1.getHeight());
        ImageLayout layout = Images.getLayout(hints);
        SampleModel sm = layout.getSampleModel(null);
        if (sm == null || sm.getNumBands() != n) {
            sm = RasterFactory.createPixelInterleavedSampleModel(src0.getDataBuffer().getDataType(), 1, 1, n);
        }
        BufferedImage dst = Images.create(sm, layout.getColorModel(null), width, height);
        int[] bands0 = new int[n0], bands1 = new int[n - n0];
        for (int b = 0; b < n; b++) {
            if (b < n0) {
                bands0[b] = b;
            } else {
                bands1[b - n0] = b;
            }
        }
        WritableRaster out = dst.getRaster();
        out.createWritableChild(0, 0, width, height, 0, 0, bands0).setRect(src0);
        out.createWritableChild(0, 0, width, height, 0, 0, bands1).setRect(src1);
        return dst;
    }
}
