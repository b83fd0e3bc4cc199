package com.calravia.svg;

import com.calravia.concurrent.DaemonThreadFactory;
import com.calravia.image.ImageUtils;
import com.calravia.util.PriorityExecutor;

import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.batik.bridge.UpdateManager;
import org.apache.batik.bridge.UpdateManagerEvent;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.renderer.DynamicRenderer;
import org.apache.batik.gvt.renderer.ImageRenderer;
import org.apache.batik.gvt.renderer.StaticRenderer;
import org.apache.batik.swing.gvt.AbstractJGVTComponent;
import org.apache.batik.swing.gvt.GVTTreeRendererEvent;
import org.apache.batik.swing.gvt.Overlay;
import org.apache.batik.swing.svg.AbstractJSVGComponent;
import org.apache.batik.swing.svg.JSVGComponent;
import org.apache.batik.swing.svg.SVGLoadEventDispatcher;
import org.apache.batik.swing.svg.SVGLoadEventDispatcherListener;
import org.apache.batik.swing.svg.SVGUserAgent;

/**
 * Extended version of the Apache Batik JSVGComponent class which adds:-
 * <ul>
 * <li>Configurable thread work priority
 * <li>Knowledge of current rendering transform
 * <li>SVG normalised co-ordinate transformations to device space
 * </ul>
 */
public class XSVGComponent extends JSVGComponent {

    private static final long serialVersionUID = 6730799080583467185L;

    // Each component gets its own fixed-priority child of the shared executor.
    private static PriorityExecutor sharedExecutor = PriorityExecutor.newSingleThreadExecutor(new DaemonThreadFactory());
    /**
     * Set before the executor field so that the first child executor gets this priority.
     */
    private int priority = Thread.NORM_PRIORITY;
    /**
     * All components share one daemon worker thread; each gets its own child executor with a fixed
     * priority.
     */
    private Executor executor = sharedExecutor.newFixedPriorityChild(priority);

    private static final boolean OPTIMISED_SVG_RENDERING = true;

    /**
     * Starts as identity so getFullTransform works before the first rendering, while the viewing
     * transform stays null until then.
     */
    protected AffineTransform currentRenderingTransform = new AffineTransform();
    protected AffineTransform currentViewingTransform;

    public XSVGComponent(SVGUserAgent ua, boolean eventsEnabled, boolean selectableText) {
        super(ua, eventsEnabled, selectableText);
        // Opaque, so paintComponent must fill the whole background before drawing the image.
        setOpaque(true);
    }

    /**
     * Retrieve the thread priority used for work completion. i.e. rendering and
     * communication.
     *
     * @return an integer which corresponds to thread priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set priority for work completion.
     *
     * @param priority an integer corresponding to thread priority. Specified in
     * the parent as an int. an Integer between Thread.MIN_PRIORITY and
     * Thread.MAX_PRIORITY.
     */
    public void setPriority(int priority) {
        // Setting the same priority again creates no new child executor.
        if (priority != this.priority) {
            this.priority = priority;
            // Instantiate new executor service, thread priority matching
            executor = sharedExecutor.newFixedPriorityChild(priority);
            // Change existing update manager thread priority
            if (updateManager != null) {
                // The new executor only affects work queued from now on, so the running update
                // thread is reprioritised directly.
                updateManager.getUpdateRunnableQueue().getThread().setPriority(priority);
            }
        }
    }

    @Override
    public void loadSVGDocument(String url) {
        // Documents cannot be loaded from a URL through this component.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void startGVTTreeBuilder() {
        // The slot is cleared before running, so a later request queues a new builder; the work
        // runs on the priority executor.
        gvtTreeBuilder = nextGVTTreeBuilder;
        nextGVTTreeBuilder = null;
        executor.execute(gvtTreeBuilder);
    }

    @Override
    protected void startSVGLoadEventDispatcher(GraphicsNode root) {
        UpdateManager um = new UpdateManager(bridgeContext, root, svgDocument);
        // The update thread starts with this component's priority; setPriority keeps it in step
        // afterwards.
        um.getUpdateRunnableQueue().getThread().setPriority(priority);

        svgLoadEventDispatcher
                = new SVGLoadEventDispatcher(root, svgDocument, bridgeContext, um);
        // The listener list is untyped, hence the cast.
        for (Object l : svgLoadEventDispatcherListeners) {
            svgLoadEventDispatcher
                    .addSVGLoadEventDispatcherListener((SVGLoadEventDispatcherListener) l);
        }

        executor.execute(svgLoadEventDispatcher);
    }

    /**
     * Obtain the <tt>AffineTransform</tt> as currently used for drawing the SVG
     * document.
     *
     * @return the AffineTransform of the current (including asynchronously
     * rendered) image
     */
    public AffineTransform getCurrentRenderingTransform() {
        // A copy, so callers cannot change the stored transform.
        return new AffineTransform(currentRenderingTransform);
    }

    /**
     * Obtain the <tt>AffineTransform</tt> as currently (at the time of
     * rendering) used for drawing the SVG document into normalised co-ordinates
     * i.e. those which span over the entire SVG document rather than those
     * currently displayed.  Please note that this is also likely to be the
     * transform used for content transformation if you have any svg in the
     * canvas.
     *
     * @return the AffineTransform to change whole page into normalised
     * co-ordinate space
     */
    public AffineTransform getCurrentViewingTransform() {
        // Null until the first rendering completes; otherwise a copy.
        return currentViewingTransform == null ? null : new AffineTransform(currentViewingTransform);
    }

    /**
     * Retrieves transform from currently-displayed SVG bounds to device
     * co-ordinates
     *
     * @return the transform to convert to currently displayed co-ordinates
     */
    public AffineTransform getFullTransform() {
        // Document coordinates pass through viewing, then rendering, then painting transform. A
        // new object is built on each call, so callers may change it.
        AffineTransform fullTransform = paintingTransform == null
                ? new AffineTransform() : new AffineTransform(paintingTransform);
        fullTransform.concatenate(currentRenderingTransform);
        if (currentViewingTransform != null) {
            fullTransform.concatenate(currentViewingTransform);
        }
        return fullTransform;
    }

    @Override
    protected ImageRenderer createImageRenderer() {
        GraphicsConfiguration config = getGraphicsConfiguration();
        ColorSpace cs = ImageUtils.getDeviceColorSpace(config);
        // replace the built-in sRGB space with one backed by the sRGB ICC profile
        if (cs == ColorSpace.getInstance(ColorSpace.CS_sRGB)) {
            ICC_Profile profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
            cs = new ICC_ColorSpace(profile);
        }

        // Colour model with alpha, not premultiplied, one byte per component.
        ColorModel cm = new ComponentColorModel(cs, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);

        RenderingHints hints = new RenderingHints(null);
        hints.put(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        hints.put(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // The renderer starts at identity; its transform is read back after each rendering.
        AffineTransform at = new AffineTransform();

        if (isDynamicDocument) {
            return new DynamicRenderer(hints, at);
        } else {
            return new StaticRenderer(hints, at);
        }
    }

    @Override
    protected AbstractJGVTComponent.Listener createListener() {
        return new XSVGListener();
    }

    protected class XSVGListener
            extends AbstractJSVGComponent.SVGListener {

        protected XSVGListener() {
            super();
        }

        @Override
        public void gvtRenderingCompleted(GVTTreeRendererEvent evt) {
            // Set to new renderer when image created
            currentRenderingTransform = renderer.getTransform();
            // Both transforms are stored before listeners are told, so they read the transforms of
            // the image just made.
            currentViewingTransform = getViewingTransform();
            super.gvtRenderingCompleted(evt);
        }

        @Override
        public void updateStarted(UpdateManagerEvent evt) {
            super.updateStarted(evt);
        }

        @Override
        public void updateCompleted(UpdateManagerEvent evt) {
            // Need to set currentTransforms to the values used to render the image
            // regardless of succesful repainting of image
            if (evt.getClearPaintingTransform()) {
                // The painting transform is updated on the event thread, which blocks this thread
                // until done, so painting never sees it half changed.
                try {
                    EventQueue.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            if (paintingTransform == null) {
                                // Takes over the old rendering transform object; it is changed
                                // below only after currentRenderingTransform points at the new
                                // one.
                                paintingTransform = currentRenderingTransform;
                            } else {
                                paintingTransform.concatenate
                                        (currentRenderingTransform);
                            }

                            // Set to new renderer when image created
                            currentRenderingTransform = renderer.getTransform();
                            currentViewingTransform = getCanvasGraphicsNode().getViewingTransform();

                            // Result is painting x old rendering x inverse of new rendering. E.g.
                            // old translate(10,0), new translate(30,0), no prior painting:
                            // translate(-20,0).
                            if (currentRenderingTransform.equals(paintingTransform)) {
                                paintingTransform = null;
                            } else {
                                try {
                                    paintingTransform.concatenate
                                            (currentRenderingTransform.createInverse());
                                } catch (NoninvertibleTransformException e) {
                                    // Never happens.
                                }
                                // Rounding after the inverse can leave a near-identity matrix;
                                // treat it as no painting transform.
                                if (XSVGComponent.isIdentity(paintingTransform)) {
                                    paintingTransform = null;
                                }
                            }
                            // stop here, don't apply painting transform
                        }
                    });
                } catch (Exception e) {
                    // Typically means the thread has been stopped.
                }

                // This should prevent the evt.getImage() from
                // drawing in the old  transformation.
                evt = new UpdateManagerEvent(evt.getSource(),
                        evt.getImage(),
                        evt.getDirtyAreas(),
                        false);
            }

            // When the flag was set, the event passed on has it cleared, so the superclass does
            // not reset the painting transform again.
            super.updateCompleted(evt);

        }
    }

    // Determine whether affine transform is accurately identity matrix.
    public static boolean isIdentity(AffineTransform at) {
        // Each matrix entry must lie within 1e-6 of identity.
        double precision = 0.000001;
        return Math.abs(at.getScaleX() - 1) < precision
               && Math.abs(at.getScaleY() - 1) < precision
               && Math.abs(at.getShearX()) < precision
               && Math.abs(at.getShearY()) < precision
               && Math.abs(at.getTranslateX()) < precision
               && Math.abs(at.getTranslateY()) < precision;
    }

    @Override
    public List<Overlay> getOverlays() {
        return super.getOverlays();
    }

    @Override
    public void paintComponent(Graphics g) {
        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        // Nothing, not even overlays, is drawn until an image exists.
        if (image != null) {
            ((Graphics2D) g).drawRenderedImage(image, paintingTransform);
            // Overlays are drawn after the image, on top of it, with the same Graphics.
            for (Object o : overlays) {
                ((Overlay) o).paint(g);
            }
        }
    }

}
