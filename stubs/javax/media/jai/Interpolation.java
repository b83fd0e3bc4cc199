// Stand-in for javax.media.jai.Interpolation of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

/**
 * A resampling method, one shared instance per type.
 */
public final class Interpolation {
    public static final int INTERP_NEAREST = 0;
    public static final int INTERP_BILINEAR = 1;
    public static final int INTERP_BICUBIC = 2;

    private static final Interpolation[] INSTANCES = {
        new Interpolation(), new Interpolation(), new Interpolation()
    };

    private Interpolation() {
    }

    public static Interpolation getInstance(int type) {
        return INSTANCES[type];
    }
}
