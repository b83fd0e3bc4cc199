// Part of a stand-in for the operators of Java Advanced Imaging: a small
// replacement written for this project. Shared code of the operators, which
// compute their whole image at once into a BufferedImage.
package javax.media.jai.operator;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.media.jai.ImageLayout;
import javax.media.jai.JAI;

final class Images {
    private Images() {
    }

    /**
     * Returns the ImageLayout hint, or an empty layout.
     */
    static ImageLayout getLayout(RenderingHints hints) {
        ImageLayout layout = hints == null ? null : (ImageLayout) hints.get(JAI.KEY_IMAGE_LAYOUT);
        return layout == null ? new ImageLayout() : layout;
    }

    /**
     * Returns the pixels of an image as a Raster whose origin is 0,0, sharing
     * the image's data where it is a single tile.
     */
    static Raster getRaster(RenderedImage image) {
        Raster raster = image.getNumXTiles() * image.getNumYTiles() == 1
                ? image.getTile(image.getMinTileX(), image.getMinTileY()) : image.getData();
        return raster.createChild(image.getMinX(), image.getMinY(), image.getWidth(),
                image.getHeight(), 0, 0, null);
    }

    /**
     * Creates an image of the given size laid out like the SampleModel, with
     * the given ColorModel if it suits the layout, else a grey or sRGB one.
     */
    static BufferedImage create(SampleModel sm, ColorModel cm, int width, int height) {
        WritableRaster raster = Raster.createWritableRaster(sm.createCompatibleSampleModel(width, height), null);
        if (cm == null || !cm.isCompatibleRaster(raster)) {
            int n = sm.getNumBands();
            boolean alpha = n == 2 || n == 4;
            cm = new ComponentColorModel(ColorSpace.getInstance(n < 3 ? ColorSpace.CS_GRAY : ColorSpace.CS_sRGB),
                    sm.getSampleSize(), alpha, false, alpha ? Transparency.TRANSLUCENT : Transparency.OPAQUE,
                    sm.getDataType());
        }
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /**
     * Stores a row of pixels computed in double precision, rounded and clamped
     * to the range of integer samples.
     */
    static void setRow(WritableRaster raster, int y, double[] row) {
        int type = raster.getDataBuffer().getDataType();
        int numBands = raster.getNumBands();
        if (type < DataBuffer.TYPE_FLOAT) {
            for (int i = 0; i < row.length; i++) {
                row[i] = Math.floor(row[i] + 0.5);
                if (type <= DataBuffer.TYPE_USHORT) {
                    int max = (1 << raster.getSampleModel().getSampleSize(i % numBands)) - 1;
                    row[i] = Math.min(Math.max(row[i], 0), max);
                }
            }
        }
        raster.setPixels(0, y, row.length / numBands, 1, row);
    }
}
