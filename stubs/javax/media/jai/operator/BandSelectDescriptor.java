// Stand-in for javax.media.jai.operator.BandSelectDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

import javax.media.jai.ImageLayout;

/**
 * The "BandSelect" operation: an image made of chosen bands of its source.
 */
public final class BandSelectDescriptor {
    private BandSelectDescriptor() {
    }

    /**
     * The SampleModel and ColorModel of the ImageLayout hint are used if they
     * suit the number of bands chosen.
     */
    public static RenderedImage create(RenderedImage source, int[] bandIndices, RenderingHints hints) {
        int width = source.getWidth(), height = source.getHeight();
        Raster bands = Images.getRaster(source).createChild(0, 0, width, height, 0, 0, bandIndices);
        ImageLayout layout = Images.getLayout(hints);
        SampleModel sm = layout.getSampleModel(null);
        if (sm == null || sm.getNumBands() != bandIndices.length) {
            sm = bands.getSampleModel();
        }
        BufferedImage dst = Images.create(sm, layout.getColorModel(null), width, height);
        dst.getRaster().setRect(bands);
        return dst;
    }
}
