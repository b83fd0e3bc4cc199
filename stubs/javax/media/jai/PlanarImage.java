// Stand-in for javax.media.jai.PlanarImage of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * The base of images computed by the imaging library.
 */
public abstract class PlanarImage implements RenderedImage {
}
