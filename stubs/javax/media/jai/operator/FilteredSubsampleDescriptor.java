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
    private FilteredSubsampleDescriptor() {
    }

    /**
     * Each result pixel is the filtered source at the centre of the block of
     * source pixels it covers; for even factors that centre lies between
     * pixels, and the pixel before it is taken.
     * @param quadrantSymmetricFilter the weights from the centre outwards,
     *   applied across and down; null for no filtering
     * @param interpolation not used: its callers pass none
     */
    public static RenderedImage create(RenderedImage source, Integer scaleX, Integer scaleY,
            float[] quadrantSymmetricFilter, Interpolation interpolation, RenderingHints hints) {
        float[] qs = quadrantSymmetricFilter == null ? new float[] { 1 } : quadrantSymmetricFilter;
        int width = source.getWidth(), height = source.getHeight();
        int dstWidth = (width + scaleX / 2) / scaleX, dstHeight = (height + scaleY / 2) / scaleY;
        float[] kx = kernel(qs), ky = kx;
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
     * Returns the one-dimensional weights: the symmetric filter spread out
     * from its centre to both sides.
     */
    private static float[] kernel(float[] qs) {
        int n = qs.length;
        float[] k = new float[2 * n - 1];
        for (int i = 0; i < k.length; i++) {
            k[i] = qs[Math.abs(i - n + 1)];
        }
        return k;
    }

    private static int clamp(int i, int size) {
        return Math.min(Math.max(i, 0), size - 1);
    }
}
