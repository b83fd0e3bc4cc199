/*
 * Keeps tiles in a map keyed by getTileKey(owner, tileX, tileY) and tracks their total size in the
 * inherited usage counter, which every add, remove and flush keeps in step with the map's
 * contents. When an add pushes usage past the memory capacity, memoryControl is run once. It drops
 * tiles whose owner is null and, for each image with every tile cached, the tiles of its chain of
 * first sources. If usage is still over capacity after that, the new tile is taken back out and
 * the add fails.
 */
package com.calravia.image;

import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.jai.CachedTile;

public final class SinglePassTileCache extends AbstractTileCache {

    /**
     * Tile key to tile; usage must always equal the summed getTileSize() of these values.
     */
    private final Map<Object, CachedTile> cache = new HashMap<>();

    public SinglePassTileCache() {
        super();
    }

    public SinglePassTileCache(long capacity) {
        super(capacity);
    }

    @Override
    public void add(RenderedImage owner, int tileX, int tileY, CachedTile tile) {
        Object key = getTileKey(owner, tileX, tileY);
        remove(key); // a tile replaced at this position no longer counts
        cache.put(key, tile);
        // Because any tile already at this key was subtracted first, replacing a tile of size 20
        // with one of size 30 nets usage +10 rather than +30.
        usage += tile.getTileSize();

        // Example: capacity 100, usage 90, new tile 20 gives 110, so memoryControl runs; if usage
        // is still above 100, the add is rejected.
        if (usage > getMemoryCapacity()) {
            memoryControl(); // try to make room in the cache
            if (usage > getMemoryCapacity()) {
                // Undoing the insertion returns usage to its prior value before the error is
                // thrown.
                remove(key);
                throw new OutOfMemoryError("TileCache is full");
            }
        }
    }

    @Override
    public void add(RenderedImage owner, int tileX, int tileY, 
            Raster data, Object tileCacheMetric) {
        // Delegating to the other add keeps replacement, accounting and overflow handling in one
        // place.
        CachedTile tile = new SimpleCachedTile(owner, data, tileCacheMetric, 0);
        add(owner, tileX, tileY, tile);
    }

    @Override
    public CachedTile getCachedTile(RenderedImage owner, int tileX, int tileY) {
        Object key = getTileKey(owner, tileX, tileY);
        return cache.get(key);
    }

    /**
     * An absent key changes nothing, so removing a key twice never subtracts its size twice.
     */
    private void remove(Object key) {
        CachedTile removed = cache.remove(key);
        if (removed != null) {
            usage -= removed.getTileSize();
        }
    }

    @Override
    public void remove(RenderedImage owner, int tileX, int tileY) {
        Object key = getTileKey(owner, tileX, tileY);
        remove(key);
    }

    public void flush() {
        cache.clear();
        usage = 0;
    }

    /**
     * Frees memory by removing the cached tiles of the source images of
     * every image whose tiles are all cached.
     */
    @Override
    public void memoryControl() {

        // Group the cached tile keys by their owning image.
        Map<RenderedImage, Set<Object>> tilesByImage = new HashMap<>();

        // Grouping uses the tile's own owner, not anything read from the key.
        for (Map.Entry<?, ? extends CachedTile> entry : cache.entrySet()) {
            Object key = entry.getKey();
            CachedTile tile = entry.getValue();

            RenderedImage image = tile.getOwner();
            Set<Object> imageTiles = tilesByImage.get(image);
            if (imageTiles == null) {
                imageTiles = new HashSet<>();
                tilesByImage.put(image, imageTiles);
            }
            imageTiles.add(key);
        }

        for (Map.Entry<RenderedImage, Set<Object>> entry : 
                tilesByImage.entrySet()) {
            RenderedImage image = entry.getKey();
            Set<Object> keys = entry.getValue();

            if (image == null) {
                // The owning image has been collected: its tiles are no use.
                for (Object key : keys) {
                    remove(key);
                }
                continue;
            }

            // Example: a 4 by 3 tile grid needs all 12 tiles cached before its sources are freed.
            int totalTiles = image.getNumXTiles() * image.getNumYTiles();
            int cachedTiles = keys.size();

            if (cachedTiles == totalTiles) {
                // Remove the tiles along this image's chain of first sources.
                while (true) {
                    // Only the first source at each level is followed; the walk stops at an image
                    // with no sources or a null first source.
                    List<RenderedImage> sources = image.getSources();
                    if (sources == null || sources.isEmpty()) {
                        break;
                    }
                    image = sources.get(0);
                    if (image == null) {
                        break;
                    }
                    // Tiles freed here may come up again when their image is visited in this loop,
                    // which the no-op removal of absent keys tolerates.
                    Set<Object> keysToRemove = tilesByImage.get(image);
                    if (keysToRemove != null) {
                        for (Object key : keysToRemove) {
                            remove(key);
                        }
                    }
                }
            }
        }
    }
}
