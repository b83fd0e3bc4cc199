package com.calravia.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Combines the bands of a BufferedImage with a matrix, as
 * {@link java.awt.image.BandCombineOp} does for rasters. A source whose band
 * count does not fit the matrix is first converted to RGBA.
 */
public class BandCombineOp {
    private final java.awt.image.BandCombineOp op;

    public BandCombineOp(float[][] matrix, RenderingHints hints) {
        op = new java.awt.image.BandCombineOp(matrix, hints);
    }

    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int bands = src.getRaster().getNumBands();
        int columns = op.getMatrix()[0].length;
        // The library op takes one matrix column per band, or one more column for a constant added
        // to each row. For example, 3 bands fit a 3- or 4-column matrix.
        if (bands != columns && bands + 1 != columns) {
            // The conversion gives 4 bands, so only a 4- or 5-column matrix fits the converted
            // image.
            BufferedImage rgba = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = rgba.createGraphics();
            g.drawImage(src, 0, 0, null);
            g.dispose();
            src = rgba;
        }
        int rows = op.getMatrix().length;
        if (dst == null && rows != src.getRaster().getNumBands()) {
            // a grey, RGB or RGBA image for the matrix's rows
            dst = new BufferedImage(src.getWidth(), src.getHeight(), rows == 1 ? BufferedImage.TYPE_BYTE_GRAY
                : rows == 3 ? BufferedImage.TYPE_3BYTE_BGR : BufferedImage.TYPE_4BYTE_ABGR);
        }
        // The row count matches the source's bands, so the result keeps the source's colour model.
        if (dst == null) {
            ColorModel cm = src.getColorModel();
            dst = new BufferedImage(cm, src.getRaster().createCompatibleWritableRaster(),
                cm.isAlphaPremultiplied(), null);
        }
        // A dst passed in by the caller must already have one band per matrix row.
        op.filter(src.getRaster(), dst.getRaster());
        return dst;
    }
}
