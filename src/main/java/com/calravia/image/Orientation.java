/*
 * Holds an image orientation as one of eight transpositions and converts it to and from the TIFF
 * orientation tag values 1 to 8. Instances are immutable: each rotate or flip method returns a new
 * Orientation built by concatenating a fixed transposition onto the current one, and the
 * transforms come from the transposition or its inverse.
 */
package com.calravia.image;

import com.calravia.geom.Transposition;

import java.awt.geom.AffineTransform;

public class Orientation {
    private final Transposition transposition;

    private static Transposition tiffDecode(int tiffValue) {
        // Values outside 1 to 8 throw IllegalArgumentException, so the public int constructor
        // rejects them.
        switch (tiffValue) {
        case 1:
            return Transposition.IDENTITY;
        case 2:
            return Transposition.FLIP_HORIZONTAL;
        case 3:
            return Transposition.ROTATE_180;
        case 4:
            return Transposition.FLIP_VERTICAL;
        case 5:
            return Transposition.FLIP_DIAGONAL;
        case 6:
            return Transposition.ROTATE_90;
        case 7:
            return Transposition.FLIP_ANTIDIAGONAL;
        case 8:
            return Transposition.ROTATE_270;
        default:
            throw new IllegalArgumentException();
        }
    }

    private static int tiffEncode(Transposition transposition) {
        // The exact inverse of tiffDecode, for example ROTATE_90 encodes to 6 and 6 decodes back
        // to ROTATE_90; the default case is reached only for a constant not listed here.
        switch (transposition) {
        case IDENTITY:
            return 1;
        case ROTATE_90:
            return 6;
        case ROTATE_180:
            return 3;
        case ROTATE_270:
            return 8;
        case FLIP_HORIZONTAL:
            return 2;
        case FLIP_VERTICAL:
            return 4;
        case FLIP_DIAGONAL:
            return 5;
        case FLIP_ANTIDIAGONAL:
            return 7;
        default:
            throw new AssertionError();
        }
    }

    /**
     * Private so that outside code builds instances only from a TIFF value or the identity
     * default.
     */
    private Orientation(Transposition transposition) {
        this.transposition = transposition;
    }

    public Orientation() {
        this(Transposition.IDENTITY);
    }

    /**
     * tiffValue 1-8.
     */
    public Orientation(int tiffValue) {
        this(tiffDecode(tiffValue));
    }

    public int getTiffValue() {
        return tiffEncode(transposition);
    }

    public AffineTransform getTransform() {
        return transposition.getTransform();
    }

    public AffineTransform getInverseTransform() {
        // Uses the inverse transposition's transform rather than inverting the matrix.
        return transposition.inverse().getTransform();
    }

    public Orientation rotate90() {
        return new Orientation(transposition.concatenate(Transposition.ROTATE_90));
    }

    public Orientation rotate180() {
        return new Orientation(transposition.concatenate(Transposition.ROTATE_180));
    }

    public Orientation rotate270() {
        return new Orientation(transposition.concatenate(Transposition.ROTATE_270));
    }

    public Orientation flipX() {
        return new Orientation(transposition.concatenate(Transposition.FLIP_HORIZONTAL));
    }

    public Orientation flipY() {
        return new Orientation(transposition.concatenate(Transposition.FLIP_VERTICAL));
    }
}
