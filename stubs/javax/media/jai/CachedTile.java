// Stand-in for javax.media.jai.CachedTile of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * A tile held by a TileCache, with its owner and bookkeeping.
 */
public interface CachedTile {
    RenderedImage getOwner();

    Raster getTile();

    Object getTileCacheMetric();

    /** Returns the size of the tile's data in bytes. */
    long getTileSize();

    int getAction();
}
