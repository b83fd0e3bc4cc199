/*
 * Base for Batik overlays that keep their own rendering hints, composite, clip and transform.
 * paint applies these to a private copy of the graphics context and then hands that copy to the
 * subclass's paintBackground.
 */
package com.calravia.svg;

import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.Map;

import org.apache.batik.swing.gvt.Overlay;

public abstract class AbstractOverlay implements Overlay
{
	private RenderingHints hints = new RenderingHints(null);
	private Composite composite;
	private Shape clip;
	private AffineTransform transform;

	public RenderingHints getRenderingHints()
	{
		return hints;
	}

	public void setRenderingHints(Map<?, ?> hints)
	{
		// Replaces all stored hints rather than merging them; addRenderingHints merges instead.
		this.hints = new RenderingHints((Map)hints);
	}

	public void addRenderingHints(Map<?, ?> hints)
	{
		this.hints.putAll(hints);
	}

	public Object getRenderingHint(Object key)
	{
		return hints.get(key);
	}

	public void setRenderingHint(RenderingHints.Key key, Object value)
	{
		hints.put(key, value);
	}

	public Composite getComposite()
	{
		return composite;
	}

	public void setComposite(Composite composite)
	{
		this.composite = composite;
	}

	public Shape getClip()
	{
		return clip;
	}

	public void setClip(Shape clip)
	{
		this.clip = clip;
	}

	public AffineTransform getTransform()
	{
		return transform;
	}

	public void setTransform(AffineTransform transform)
	{
		this.transform = transform;
	}

	@Override
	public void paint(Graphics g)
	{
		// Drawing on a copy keeps the applied state off the caller's graphics, and the copy is
		// disposed after painting.
		Graphics2D g2d = (Graphics2D)(g.create());

		g2d.addRenderingHints(hints);

		if (composite != null)
			g2d.setComposite(composite);

		// The clip narrows any clip the graphics already has, and the transform is appended rather
		// than set. Because the clip is applied before the transform, it is given in untransformed
		// coordinates.
		if (clip != null)
			g2d.clip(clip);

		if (transform != null)
			g2d.transform(transform);

		paintBackground(g2d);

		g2d.dispose();
	}

	public abstract void paintBackground(Graphics2D g2d);
}
