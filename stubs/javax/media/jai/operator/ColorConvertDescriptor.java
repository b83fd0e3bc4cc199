// Stand-in for javax.media.jai.operator.ColorConvertDescriptor of Java Advanced
// Imaging: a small replacement written for this project, holding only what it
// calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

/**
 * The "ColorConvert" operation: converts an image without alpha into the
 * colour space of a ColorModel.
 */
public final class ColorConvertDescriptor {
    private ColorConvertDescriptor() {
    }

    /**
     * The result has the given ColorModel and the SampleModel of the
     * ImageLayout hint, or one made for the ColorModel.
     */
    public static RenderedImage create(RenderedImage source, ColorModel colorModel, RenderingHints hints) {
        int width = source.getWidth(), height = source.getHeight();
        SampleModel sm = Images.getLayout(hints).getSampleModel(null);
        if (sm == null) {
            sm = colorModel.createCompatibleSampleModel(width, height);
        }
        BufferedImage dst = Images.create(sm, colorModel, width, height);
        ColorConvertOp op = new ColorConvertOp(source.getColorModel().getColorSpace(),
                colorModel.getColorSpace(), null);
        op.filter(Images.getRaster(source), dst.getRaster());
        return dst;
    }
}
