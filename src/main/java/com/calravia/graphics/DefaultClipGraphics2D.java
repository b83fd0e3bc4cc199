/*
 * Wraps a Graphics2D so that clip queries return a fallback shape, instead of null, whenever the
 * wrapped context has no clip.
 */
package com.calravia.graphics;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;

public class DefaultClipGraphics2D extends DelegatingGraphics2DAdapter {

	private Shape defaultClip;

	public DefaultClipGraphics2D(Graphics2D g2d, Shape defaultClip) {
		super(g2d);
		this.defaultClip = defaultClip;
	}

	@Override
	public Graphics create() {
		// Copies are wrapped too, so child contexts carry the same fallback clip.
		return new DefaultClipGraphics2D((Graphics2D) super.create(), defaultClip);
	}

	@Override
	public Shape getClip() {
		Shape clip = super.getClip();
		return (clip == null) ? defaultClip : clip;
	}

	@Override
	public Rectangle getClipBounds() {
		Rectangle clipBounds = super.getClipBounds();
		return ((clipBounds == null) && (defaultClip != null)) ? defaultClip.getBounds() : clipBounds;
	}
}
