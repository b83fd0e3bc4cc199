/*
 * Maps vectors back through the inverse of a transform while ignoring its translation, for example
 * to turn a device-space drag distance into user-space units.
 */
package com.calravia.geom;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

public class GeomUtils {
	
	private GeomUtils() { }

	public static Point2D inverseDeltaTransform(AffineTransform transform,
			Point2D src, Point2D dst) throws NoninvertibleTransformException {
		// A new inverse is built on every call, so a singular transform throws here.
		AffineTransform inverse = transform.createInverse();
		return inverse.deltaTransform(src, dst);
	}

	public static void inverseDeltaTransform(AffineTransform transform,
			double[] src, int srcOff, double[] dst, int dstOff, int numPts)
			throws NoninvertibleTransformException {
		AffineTransform inverse = transform.createInverse();
		inverse.deltaTransform(src, srcOff, dst, dstOff, numPts);
	}

}
