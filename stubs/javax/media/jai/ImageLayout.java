// Stand-in for javax.media.jai.ImageLayout of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

/**
 * The requested layout of an operation's image. Unset values (0 or null) are
 * taken from a fallback image.
 */
public class ImageLayout implements Cloneable {
    private int width;
    private int height;
    private int tileWidth;
    private int tileHeight;
    private SampleModel sampleModel;
    private ColorModel colorModel;

    public ImageLayout() {
    }

    /**
     * Copies only size, tile size and models; JAI's constructor also copies the origin and tile
     * grid offsets.
     */
    public ImageLayout(RenderedImage image) {
        width = image.getWidth();
        height = image.getHeight();
        tileWidth = image.getTileWidth();
        tileHeight = image.getTileHeight();
        sampleModel = image.getSampleModel();
        colorModel = image.getColorModel();
    }

    public int getWidth(RenderedImage fallback) {
        // A stored 0 counts as unset here, where JAI's ImageLayout tracks set values with a mask.
        return width != 0 || fallback == null ? width : fallback.getWidth();
    }

    public int getHeight(RenderedImage fallback) {
        return height != 0 || fallback == null ? height : fallback.getHeight();
    }

    public int getTileWidth(RenderedImage fallback) {
        return tileWidth != 0 || fallback == null ? tileWidth : fallback.getTileWidth();
    }

    public ImageLayout setTileWidth(int tileWidth) {
        this.tileWidth = tileWidth;
        return this;
    }

    public int getTileHeight(RenderedImage fallback) {
        return tileHeight != 0 || fallback == null ? tileHeight : fallback.getTileHeight();
    }

    public ImageLayout setTileHeight(int tileHeight) {
        this.tileHeight = tileHeight;
        return this;
    }

    public SampleModel getSampleModel(RenderedImage fallback) {
        return sampleModel != null || fallback == null ? sampleModel : fallback.getSampleModel();
    }

    public ImageLayout setSampleModel(SampleModel sampleModel) {
        this.sampleModel = sampleModel;
        return this;
    }

    public ColorModel getColorModel(RenderedImage fallback) {
        return colorModel != null || fallback == null ? colorModel : fallback.getColorModel();
    }

    public ImageLayout setColorModel(ColorModel colorModel) {
        this.colorModel = colorModel;
        return this;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
