/*
 * Paints a list of overlays in order. All of them share the hints, composite, clip and transform
 * applied by the base class.
 */
package com.calravia.svg;

import java.awt.Graphics2D;
import java.util.Arrays;

import org.apache.batik.swing.gvt.Overlay;

public class CompoundOverlay extends AbstractOverlay
{
	private Overlay[] overlays;

	public CompoundOverlay()
	{
		setOverlays();
	}

	public CompoundOverlay(Overlay... overlays)
	{
		setOverlays(overlays);
	}

	public Overlay[] getOverlays()
	{
		return Arrays.copyOf(overlays, overlays.length);
	}

	public void setOverlays(Overlay... overlays)
	{
		if (overlays == null)
			overlays = new Overlay[] { };
		// Keeps a copy, so later changes to the caller's array do not change what is painted; null
		// becomes an empty list.
		this.overlays = Arrays.copyOf(overlays, overlays.length);
	}

	@Override
	public void paintBackground(Graphics2D g2d)
	{
		for (Overlay o : overlays)
			o.paint(g2d);
	}
}
