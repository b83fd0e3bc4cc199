// Stand-in for javax.media.jai.operator.FilteredSubsampleDescriptor of Java
// Advanced Imaging: a small replacement written for this project, holding only
// what it calls.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.util.Arrays;

import javax.media.jai.ImageLayout;
import javax.media.jai.Interpolation;

/**
 * The "FilteredSubsample" operation: shrinks an image by integer factors
 * after a low-pass filter. Pixels beyond the edges repeat the edge pixels.
 */
public final class FilteredSubsampleDescriptor {
    /**
     * Weights that resample halfway between two pixels, by interpolation type.
     */
    private static final float[][] HALFWAY = {
        { 1 }, { 0.5f, 0.5f }, { -1 / 16f, 9 / 16f, 9 / 16f, -1 / 16f }
    };

    private FilteredSubsampleDescriptor() {
    }

    /**
     * Each result pixel is the filtered source at the centre of the block of
     * source pixels it covers; for even factors that centre lies between
     * pixels, where interpolation resamples (nearest takes the pixel before).
     * @param quadrantSymmetricFilter the weights from the centre outwards,
     *   applied across and down; null for no filtering
     */
    public static RenderedImage create(RenderedImage source, Integer scaleX, Integer scaleY,
            float[] quadrantSymmetricFilter, Interpolation interpolation, RenderingHints hints) {
        float[] qs = quadrantSymmetricFilter == null ? new float[] { 1 } : quadrantSymmetricFilter;
        int width = source.getWidth(), height = source.getHeight();
        int dstWidth = (width + scaleX / 2) / scaleX, dstHeight = (height + scaleY / 2) / scaleY;
        float[] kx = kernel(qs, scaleX, interpolation), ky = kernel(qs, scaleY, interpolation);
        int ox = (scaleX - 1) / 2 - (kx.length - 1) / 2, oy = (scaleY - 1) / 2 - (ky.length - 1) / 2;

        ImageLayout layout = Images.getLayout(hints);
        BufferedImage dst = Images.create(layout.getSampleModel(source), layout.getColorModel(source),
                dstWidth, dstHeight);
        Raster src = Images.getRaster(source);
        WritableRaster out = dst.getRaster();
        int n = src.getNumBands();
        double[] row = new double[width * n], sum = new double[dstWidth * n];
        for (int y = 0; y < dstHeight; y++) {
            Arrays.fill(sum, 0);
            for (int j = 0; j < ky.length; j++) {
                src.getPixels(0, clamp(scaleY * y + oy + j, height), width, 1, row);
                for (int x = 0; x < dstWidth; x++) {
                    for (int i = 0; i < kx.length; i++) {
                        double k = ky[j] * kx[i];
                        int p = clamp(scaleX * x + ox + i, width) * n;
                        for (int b = 0; b < n; b++) {
                            sum[x * n + b] += k * row[p + b];
                        }
                    }
                }
            }
            Images.setRow(out, y, sum);
        }
        return dst;
    }

    /**
     * Returns the one-dimensional weights: the symmetric filter, combined for
     * even factors with the halfway resampling of the interpolation.
     */
    private static float[] kernel(float[] qs, int scale, Interpolation interpolation) {
        float[] halfway = HALFWAY[0];
        for (int t = 1; t < HALFWAY.length && scale % 2 == 0; t++) {
            if (interpolation == Interpolation.getInstance(t)) {
                halfway = HALFWAY[t];
            }
        }
        int n = qs.length;
        float[] k = new float[2 * n - 1 + halfway.length - 1];
        for (int i = 0; i < 2 * n - 1; i++) {
            for (int j = 0; j < halfway.length; j++) {
                k[i + j] += qs[Math.abs(i - n + 1)] * halfway[j];
            }
        }
        return k;
    }

    private static int clamp(int i, int size) {
        return Math.min(Math.max(i, 0), size - 1);
    }
}
