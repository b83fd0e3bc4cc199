/*
 * Records a raster for a JAI tile cache together with its owning image, cache metric, action code,
 * creation time and byte size. The owner is held weakly, so the entry does not keep the image
 * alive and getOwner returns null once it is collected.
 */
package com.calravia.image;

import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.lang.ref.WeakReference;

import javax.media.jai.CachedTile;

public class SimpleCachedTile implements CachedTile {
    private final WeakReference<RenderedImage> ownerRef;
    private final Raster tile;
    private final Object metric;
    private final long timeStamp;
    private final long tileSize;
    private final int action;

    public static long calculateTileSize(Raster tile) {
        DataBuffer buffer = tile.getDataBuffer();
        int dataType = buffer.getDataType();
        // Bytes per element times banks times elements per bank; for example a byte buffer with 3
        // banks of 65536 elements gives 1 * 3 * 65536 = 196608.
        int dataTypeSize = DataBuffer.getDataTypeSize(dataType) / 8;
        int numBanks = buffer.getNumBanks();
        long numElements = buffer.getSize();
        return dataTypeSize * numBanks * numElements;
    }

    public SimpleCachedTile(RenderedImage owner, Raster tile, Object metric, int action) {
        this.ownerRef = new WeakReference<RenderedImage>(owner);
        this.tile = tile;
        this.metric = metric;
        this.timeStamp = System.currentTimeMillis();
        this.tileSize = calculateTileSize(tile);
        this.action = action;
    }

    public SimpleCachedTile(CachedTile tile) {
        // Copies the other tile's fields but takes a fresh timestamp and recomputes the size.
        this(tile.getOwner(), tile.getTile(), tile.getTileCacheMetric(), tile.getAction());
    }

    @Override
    public RenderedImage getOwner() {
        return ownerRef.get();
    }

    @Override
    public Raster getTile() {
        return this.tile;
    }

    @Override
    public Object getTileCacheMetric() {
        return this.metric;
    }

    @Override
    public long getTileSize() {
        return this.tileSize;
    }

    public long getTileTimeStamp() {
        return this.timeStamp;
    }

    @Override
    public int getAction() {
        return this.action;
    }
}
