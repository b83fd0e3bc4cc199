// Stand-in for javax.media.jai.BorderExtender of Java Advanced Imaging: a small
// replacement written for this project, holding only what it calls.
package javax.media.jai;

/**
 * How an operation reads pixels beyond the edges of its source. Only copying
 * exists here: the edge pixels repeat outwards, which is what the operations
 * of this replacement always do.
 */
public final class BorderExtender {
    public static final int BORDER_COPY = 1;

    private static final BorderExtender COPY = new BorderExtender();

    private BorderExtender() {
    }

    public static BorderExtender createInstance(int extenderType) {
        if (extenderType != BORDER_COPY) {
            throw new IllegalArgumentException("unsupported border extender " + extenderType);
        }
        return COPY;
    }
}
