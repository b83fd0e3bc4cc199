/*
 * Draws a ShapeOverlay whose shape is a rectangle recomputed from the component's size at every
 * paint, so it follows resizes. Setting a shape directly is refused.
 */
package com.calravia.svg;

import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

public class EdgeOverlay extends ShapeOverlay
{
	private Component c;

	public EdgeOverlay(Component c)
	{
		super(null);
		this.c = c;
	}

	@Override
	public Shape getShape()
	{
		Rectangle r = new Rectangle(c.getSize());
		// Shrinking by one puts the far edges on the last pixel column and row, e.g. a 100x50
		// component gives a 99x49 rectangle.
		r.width--;
		r.height--;
		return r;
	}

	@Override
	public void setShape(Shape s)
	{
		throw new RuntimeException("always uses component bounds");
	}

	@Override
	public void paintBackground(Graphics2D g2d)
	{
		super.setShape(getShape());
		super.paintBackground(g2d);
	}
}
