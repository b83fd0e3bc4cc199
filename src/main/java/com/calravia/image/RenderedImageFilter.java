package com.calravia.image;

import com.calravia.util.MultiKey;

import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;
import java.awt.image.renderable.RenderableImage;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.media.jai.BorderExtender;
import javax.media.jai.Interpolation;
import javax.media.jai.JAI;
import javax.media.jai.operator.AffineDescriptor;
import javax.media.jai.operator.ScaleDescriptor;

import org.apache.batik.ext.awt.RenderingHintsKeyExt;
import org.apache.batik.ext.awt.image.renderable.Filter;

/**
 * Batik Filter over a fixed RenderedImage with no renderable sources. Renderings are converted to
 * the colour model requested in the hints, and the conversions are cached per model.
 */
public class RenderedImageFilter implements Filter {
    private final RenderedImage image;
    /**
     * Conversions are held softly, so the whole map can be dropped under memory pressure.
     * getCompatibleImage then builds a new map.
     */
    private SoftReference<Map<Object,RenderedImage>> cache_ref
            = new SoftReference<Map<Object,RenderedImage>>(null);
    private final Object cache_lock = new Object();

    public RenderedImageFilter(RenderedImage source) {
        image = source;
    }

    /**
     * Returns the source unchanged when the hints are null, carry no KEY_COLORMODEL, or ask for
     * the source's own model and colour space.
     */
    protected RenderedImage getCompatibleImage(RenderingHints hints) {
        if (hints == null) {
            return image;
        }
        ColorModel dst_cm = (ColorModel)hints.get(RenderingHintsKeyExt.KEY_COLORMODEL);
        if (dst_cm == null) {
            return image;
        }

        // The key includes the colour space as well as the colour model.
        MultiKey cm_key = new MultiKey(dst_cm, dst_cm.getColorSpace());
        ColorModel src_cm = image.getColorModel();
        if (cm_key.equals(new MultiKey(src_cm, src_cm.getColorSpace()))) {
            return image;
        }

        RenderedImage result;
        synchronized(cache_lock) {
            Map<Object,RenderedImage> cache = cache_ref.get();
            if (cache == null) {
                cache = new HashMap<Object,RenderedImage>();
                cache_ref = new SoftReference<Map<Object,RenderedImage>>(cache);
            }

            // The conversion runs while the lock is held, so concurrent callers wait for it
            // instead of converting twice.
            RenderedImage converted = cache.get(cm_key);
            if (converted == null) {
                converted = ImageUtils.colourConvert(image, dst_cm, hints);
                cache.put(cm_key, converted);
            }
            result = converted;
        }
        return result;
    }


    /**
     * returns a vector of RenderableImage sources that this RenderableImage
     * has, or an empty vector if there are no sources (for example, this
     * may be a node that generates an image).
     */
    @Override
    public Vector<RenderableImage> getSources() {
        return new Vector<RenderableImage>(0);
    }

    /**
     * gets a property from the property set of this image.
     * The "org.apache.batik.BrokenLinkImage" property is always null;
     * all other properties come from the wrapped image.
     *
     * @param name the name of the property to get, as a String.
     */
    @Override
    public Object getProperty(String name) {
        return ("org.apache.batik.BrokenLinkImage".equals(name))
            ? null
            : image.getProperty(name);
    }

    /**
     * returns a list of names recognized by getProperty().
     */
    @Override
    public String[] getPropertyNames() {
        return image.getPropertyNames();
    }

    /**
     * Indicates whether or not this RenderableImage can dynamically
     * re-render itself.  If true, any change to an input source or
     * node properties that this RenderableImage depends upon as input
     * may trigger a new rendered output.  (An input changes if it is
     * re-rendered, or if the user manipulates its output in some
     * way.)
     */
    public boolean isDynamic() {
        return false;
    }

    /**
     * Gets the width in user coordinate space.
     */
    public float getWidth() {
        return image.getWidth();
    }

    /**
     * returns the height in user coordinate space.
     */
    public float getHeight() {
        return image.getHeight();
    }

    /**
     * returns the minimum X value of the rendering-independent
     * image data.
     */
    public float getMinX() {
        return image.getMinX();
    }

    /**
     * returns the minimum Y value of the rendering-independent
     * image data.
     */
    public float getMinY() {
        return image.getMinY();
    }

    public RenderedImage createScaledRendering(int w, int h, RenderingHints hints) {
        // A zero width or height keeps the aspect ratio. For a 400x200 image, w=0 and h=100 give
        // sy=0.5 and sx=0.5, so about 200x100. The sizes are floats, so the division is not
        // truncated.
        if (w == 0 && h == 0) throw new IllegalArgumentException( "one of width or height must be non-zero" );
        float sx, sy;
        if (w == 0) {
            sy = h / getHeight();
            sx = sy;
        } else if (h == 0) {
            sx = w / getWidth();
            sy = sx;
        } else {
            sx = w / getWidth();
            sy = h / getHeight();
        }
        // Conversion and interpolation use the hints as passed in, before a null is replaced
        // below.
        RenderedImage compatibleImage = getCompatibleImage(hints);
        Interpolation interpolation = ImageUtils.getInterpolation(hints);
        if (hints == null) {
            hints = new RenderingHints(null);
        }
        // This writes into the caller's RenderingHints object when one was given. BORDER_COPY
        // repeats edge pixels wherever the interpolation reaches past the image.
        hints.put(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_COPY));
        return ScaleDescriptor.create(compatibleImage, sx, sy, 0.0f, 0.0f, interpolation, hints);
    }

    /**
     * Creates a RenderedImage instance of this image with a default
     * width and height in pixels, and with a RenderContext that
     * maps the usual user space (which is 72DPI on-screen and 1 unit
     * per point) to pixel space nominally using an Affine transform.
     */
    @Override
    public RenderedImage createDefaultRendering() {
        // No colour conversion happens here; the source image is returned as it is.
        return image;
    }

    /**
     * Creates a RenderedImage that represents a rendering of this
     * image using a given RenderContext.
     * <p>
     * The image is converted to the ColorModel requested in the
     * rendering hints, so the RenderedImage returned may have a
     * ColorModel different from that of the original image.
     *
     * @param renderContext The RenderContext to use to produce
     * the rendering.
     *
     * @return a RenderedImage containing the rendered data.
     */
    @Override
    public RenderedImage createRendering(RenderContext renderContext) {
        RenderingHints hints = renderContext.getRenderingHints();
        RenderedImage compatibleImage = getCompatibleImage(hints);
        AffineTransform at = renderContext.getTransform();
        // An identity transform returns the converted image without resampling.
        if (at.isIdentity()) {
            return compatibleImage;
        }
        Interpolation interpolation = ImageUtils.getInterpolation(hints);
        if (hints == null) {
            hints = new RenderingHints(null);
        }
        hints.put(JAI.KEY_BORDER_EXTENDER, BorderExtender.createInstance(BorderExtender.BORDER_COPY));
        return AffineDescriptor.create(compatibleImage, at, interpolation, null, hints);
    }

    /**
     * Returns the bounds of the filter in user space.
     */
    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Float(getMinX(), getMinY(), getWidth(), getHeight());
    }

    /**
     * returns a timestamp, which is specific to this instance,
     * and which identifies the state of this instance.  When the returned
     * value is equal to that returned by a call to the same
     * method at an earlier time, then the RenderableImage guarantees that
     * this RenderableImage has not changed over time.
     *
     * @return a long indication of when this rendering of the image
     * was possible.
     */
    @Override
    public long getTimeStamp() {
        // Constant, in line with isDynamic() returning false: the image never changes.
        return 0;
    }

    /*
     * RenderableImages are used to express the abstract
     * notion of a geometric operation applied to a source
     * image.  The usual implication is that if these operations
     * are applied to matching regions of "source" RenderableImages,
     * then the result will be a matching set of pixels.  What
     * a "matching region" is for a given pixel can be expressed
     * by the answers to the following queries.
     */

    /**
     * Returns a Shape identifies the region
     * of the given source that is relevant to
     * the area contained in outputRgn.
     */
    @Override
    public Shape getDependencyRegion(int srcIndex,
                                     Rectangle2D outputRgn) {
        // Every srcIndex is out of range, because getSources() is always empty.
        throw new IndexOutOfBoundsException("No renderable sources");
    }

    /**
     * Returns a Shape identifies the region
     * of the given source that is affected
     * by the pixels in inputRgn.
     */
    @Override
    public Shape getDirtyRegion(int srcIndex,
                                Rectangle2D inputRgn) {
        throw new IndexOutOfBoundsException("No renderable sources");
    }
}
