package com.calravia.image;

import com.calravia.util.MultiKey;

import java.awt.image.RenderedImage;

import javax.media.jai.CachedTile;
import javax.media.jai.TileCache;

/**
 * Base of tile caches: holds the memory capacity and the memory in use, and
 * keys the tiles by owner and tile position.
 */
public abstract class AbstractTileCache implements TileCache {
    private long memoryCapacity;

    /** The memory used by the cached tiles, in bytes. */
    protected long usage;

    public AbstractTileCache() {
        this(ImageUtils.DEFAULT_TILECACHE_CAPACITY);
    }

    public AbstractTileCache(long memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }

    protected Object getTileKey(RenderedImage owner, int tileX, int tileY) {
        return new MultiKey(owner, tileX, tileY);
    }

    public abstract void add(RenderedImage owner, int tileX, int tileY, CachedTile tile);

    public abstract CachedTile getCachedTile(RenderedImage owner, int tileX, int tileY);

    @Override
    public long getMemoryCapacity() {
        return memoryCapacity;
    }

    /**
     * Sets the memory capacity, removing tiles if they use more.
     */
    @Override
    public void setMemoryCapacity(long memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
        if (usage > memoryCapacity) {
            memoryControl();
        }
    }
}
