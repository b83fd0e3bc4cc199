/*
 * Caches another overlay's drawing in an offscreen translucent image. The drawing is redone only
 * when there is no cached image, the component's size or full transform has changed, or invalidate
 * has been called. Otherwise paint just draws the cached image.
 */
package com.calravia.svg;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.ref.SoftReference;

import org.apache.batik.swing.gvt.Overlay;

public class BufferedOverlay implements Overlay
{
	private Overlay overlay;
	private XSVGComponent component;
	/**
	 * Held through a soft reference, so the image can be reclaimed when memory runs low; paint
	 * then makes it again.
	 */
	private SoftReference<BufferedImage> bufferRef = new SoftReference<BufferedImage>(null);
	private Dimension bufferSize;
	private AffineTransform bufferTransform;

	public BufferedOverlay(Overlay overlay, XSVGComponent component)
	{
		this.component = component;
		this.overlay = overlay;
	}

	public void invalidate()
	{
		// Clearing the recorded transform makes the next paint's comparison fail, which forces a
		// redraw.
		bufferTransform = null;
	}

	@Override
	public void paint(Graphics g)
	{
		BufferedImage buffer = bufferRef.get();
		Dimension size = component.getSize();
		AffineTransform transform = component.getFullTransform();
		if ((buffer == null) || (!size.equals(bufferSize)) || (!transform.equals(bufferTransform)))
		{
			Graphics2D g2d = (Graphics2D)g;
			Graphics2D bg;
			// An existing image at least as large is reused. A new one is made only when none
			// exists or it is too small, e.g. when the component grows from 300x200 to 400x200.
			if ((buffer == null) || (buffer.getWidth() < size.width) || (buffer.getHeight() < size.height))
			{
				GraphicsConfiguration config = g2d.getDeviceConfiguration();
				buffer = config.createCompatibleImage(size.width, size.height, Transparency.TRANSLUCENT);
				bufferRef = new SoftReference<BufferedImage>(buffer);
				bg = buffer.createGraphics();
			}
			else
			{
				// reuse the existing buffer after clearing it to full transparency
				bg = buffer.createGraphics();
				bg.setComposite(AlphaComposite.Src);
				bg.setColor(new Color(0, 0, 0, 0));
				bg.fillRect(0, 0, size.width, size.height);
				// Restores normal compositing so the wrapped overlay draws over the cleared
				// pixels.
				bg.setComposite(AlphaComposite.SrcOver);
				bg.setColor(Color.BLACK);
			}
			bufferSize = size;
			bufferTransform = transform;

			// The buffer takes the target's hints so that offscreen drawing matches direct
			// drawing.
			bg.addRenderingHints(g2d.getRenderingHints());

			overlay.paint(bg);

			bg.dispose();
		}

		g.drawImage(buffer, 0, 0, component);
	}
}
