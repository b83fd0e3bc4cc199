// Stand-in for javax.media.jai.JAI of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.RenderingHints;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;

/**
 * The default imaging instance, its tile cache and the rendering hint keys
 * of the operations.
 */
public final class JAI {
    public static final RenderingHints.Key KEY_IMAGE_LAYOUT = new HintKey(0, ImageLayout.class);
    public static final RenderingHints.Key KEY_TILE_CACHE = new HintKey(1, TileCache.class);
    public static final RenderingHints.Key KEY_BORDER_EXTENDER = new HintKey(2, BorderExtender.class);
    public static final RenderingHints.Key KEY_INTERPOLATION = new HintKey(3, Interpolation.class);

    private static final JAI DEFAULT_INSTANCE = new JAI();

    /**
     * The operations compute whole images at once, so this cache is given
     * no tiles; it keeps its capacity.
     */
    private final TileCache tileCache = new TileCache() {
        private long capacity;

        @Override
        public void add(RenderedImage owner, int tileX, int tileY, Raster data, Object tileCacheMetric) {
        }

        @Override
        public void remove(RenderedImage owner, int tileX, int tileY) {
        }

        @Override
        public void memoryControl() {
        }

        @Override
        public void setMemoryCapacity(long memoryCapacity) {
            capacity = memoryCapacity;
        }

        @Override
        public long getMemoryCapacity() {
            return capacity;
        }
    };

    private JAI() {
    }

    public static JAI getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public TileCache getTileCache() {
        return tileCache;
    }

    /**
     * Returns a new RenderingHints instance holding this instance's tile cache.
     */
    public RenderingHints getRenderingHints() {
        return new RenderingHints(KEY_TILE_CACHE, tileCache);
    }

    private static final class HintKey extends RenderingHints.Key {
        private final Class<?> type;

        HintKey(int privateKey, Class<?> type) {
            super(privateKey);
            this.type = type;
        }

        @Override
        public boolean isCompatibleValue(Object value) {
            return type.isInstance(value);
        }
    }
}
