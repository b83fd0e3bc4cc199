package com.calravia.text;

import com.calravia.graphics.DelegatingGraphics2DAdapter;
import com.calravia.graphics.PaintUtils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.GlyphVector;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;

/** Text-to-path graphics: draws text as glyph outlines, painted with
  * the fill and stroke rendering hints of {@link PaintUtils}.
  * All other calls are passed on.
  */
public class TTPGraphics2D
extends DelegatingGraphics2DAdapter
{
	/** Create a text-to-path graphics drawing into another graphics.
	  */
	public TTPGraphics2D(Graphics2D g)
	{	super(g);
	}
	
	@Override
	public Graphics create()
	{	return new TTPGraphics2D((Graphics2D) super.create());
	}
	
	@Override
	public void drawString(String str, int x, int y)
	{	drawString(str, (float) x, (float) y);
	}
	
	@Override
	public void drawString(String str, float x, float y)
	{	drawGlyphVector(getFont().createGlyphVector(getFontRenderContext(), str), x, y);
	}
	
	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y)
	{	drawString(iterator, (float) x, (float) y);
	}
	
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y)
	{	TextLayout layout = new TextLayout(iterator, getFontRenderContext());
		paintOutline(layout.getOutline(AffineTransform.getTranslateInstance(x, y)));
	}
	
	@Override
	public void drawChars(char[] data, int offset, int length, int x, int y)
	{	drawString(new String(data, offset, length), (float) x, (float) y);
	}
	
	@Override
	public void drawGlyphVector(GlyphVector gv, float x, float y)
	{	paintOutline(gv.getOutline(x, y));
	}
	
	/** Fill and stroke a text outline, keeping the current paint and stroke.
	  */
	private void paintOutline(Shape outline)
	{	Paint paint = getPaint();
		Stroke stroke = getStroke();
		PaintUtils.paint(this, outline);
		setPaint(paint);
		setStroke(stroke);
	}
}
