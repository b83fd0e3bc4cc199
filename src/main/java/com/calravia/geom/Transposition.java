package com.calravia.geom;

import java.awt.geom.AffineTransform;

/**
 * The eight linear transforms that map an image's pixel grid onto itself.
 * ROTATE_90 turns clockwise on screen (y down), as TIFF orientation 6 needs.
 */
public enum Transposition {
	IDENTITY(1, 0, 0, 1),
	ROTATE_90(0, -1, 1, 0),
	ROTATE_180(-1, 0, 0, -1),
	ROTATE_270(0, 1, -1, 0),
	FLIP_HORIZONTAL(-1, 0, 0, 1),
	FLIP_VERTICAL(1, 0, 0, -1),
	FLIP_DIAGONAL(0, 1, 1, 0),
	FLIP_ANTIDIAGONAL(0, -1, -1, 0);

	/* x' = m00 x + m01 y, y' = m10 x + m11 y */
	private final int m00, m01, m10, m11;

	private Transposition(int m00, int m01, int m10, int m11) {
		this.m00 = m00;
		this.m01 = m01;
		this.m10 = m10;
		this.m11 = m11;
	}

	private static Transposition of(int m00, int m01, int m10, int m11) {
		for (Transposition t : values()) {
			if (t.m00 == m00 && t.m01 == m01 && t.m10 == m10 && t.m11 == m11) {
				return t;
			}
		}
		throw new AssertionError();
	}

	/** A linear transform, without translation. */
	public AffineTransform getTransform() {
		return new AffineTransform(m00, m10, m01, m11, 0, 0);
	}

	public Transposition inverse() {
		return of(m00, m10, m01, m11);
	}

	/** This transposition, then the given one. */
	public Transposition concatenate(Transposition t) {
		return of(t.m00 * m00 + t.m01 * m10, t.m00 * m01 + t.m01 * m11,
				t.m10 * m00 + t.m11 * m10, t.m10 * m01 + t.m11 * m11);
	}
}
