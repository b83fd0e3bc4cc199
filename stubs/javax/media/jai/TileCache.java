// Stand-in for javax.media.jai.TileCache of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * A cache of the computed tiles of images, limited by a memory capacity.
 */
public interface TileCache {
    void add(RenderedImage owner, int tileX, int tileY, Raster data, Object tileCacheMetric);

    void remove(RenderedImage owner, int tileX, int tileY);

    /**
     * Removes tiles until the cache uses no more than its memory capacity.
     */
    void memoryControl();

    void setMemoryCapacity(long memoryCapacity);

    long getMemoryCapacity();
}
