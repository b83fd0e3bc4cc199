/*
 * A JPanel that, after its normal painting, fills an area with an optional Paint. The area comes
 * from GuiUtils.calculateInnerArea. When normalised, the paint's coordinates map onto a unit
 * square stretched over that area, so a paint defined from 0 to 1 scales with the panel.
 */
package com.calravia.gui;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JPanel;

public class PaintPanel extends JPanel
{
	private static final long							serialVersionUID	= 3889125481520834434L;

	private Paint										paint;
	private boolean										paintNormalised;

	public PaintPanel()
	{
		super();
	}

	public PaintPanel(final boolean isDoubleBuffered)
	{
		super(isDoubleBuffered);
	}

	public PaintPanel(final LayoutManager layout, final boolean isDoubleBuffered)
	{
		super(layout, isDoubleBuffered);
	}

	public PaintPanel(final LayoutManager layout)
	{
		super(layout);
	}

	public Paint getPaint()
	{
		return paint;
	}

	public void setPaint(final Paint bg)
	{
		this.paint = bg;
	}

	public boolean isPaintNormalised()
	{
		return paintNormalised;
	}

	public void setPaintNormalised(final boolean paintNormalised)
	{
		this.paintNormalised = paintNormalised;
	}

	@Override
	protected void paintComponent(final Graphics g)
	{
		super.paintComponent(g);

		// With no paint set, the panel paints just like a plain JPanel.
		if (paint == null) return;

		final Rectangle r = GuiUtils.calculateInnerArea(this, null);

		// Painting on a copy keeps the translate, scale and paint from leaking into the caller's
		// Graphics, which later painting reuses. The copy is disposed at the end.
		final Graphics2D g2d = (Graphics2D) g.create();
		g2d.setPaint(paint);

		if (paintNormalised)
		{
			g2d.translate(r.x, r.y);
			g2d.scale(r.width, r.height);
			g2d.fillRect(0, 0, 1, 1);	// unit square, since the scale factors already include width and height
		}
		else
		{
			g2d.fillRect(r.x, r.y, r.width, r.height);
		}

		g2d.dispose();
	}
}
