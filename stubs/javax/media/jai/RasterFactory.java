// Stand-in for javax.media.jai.RasterFactory of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.SampleModel;

public final class RasterFactory {
    private RasterFactory() {
    }

    /**
     * Creates a SampleModel storing the bands of each pixel next to each
     * other, in band order, with no padding.
     */
    public static SampleModel createPixelInterleavedSampleModel(int dataType, int width, int height,
            int numBands) {
        int[] bandOffsets = new int[numBands];
        for (int i = 0; i < numBands; i++) {
            bandOffsets[i] = i;
        }
        return new PixelInterleavedSampleModel(dataType, width, height, numBands, width * numBands,
                bandOffsets);
    }
}
