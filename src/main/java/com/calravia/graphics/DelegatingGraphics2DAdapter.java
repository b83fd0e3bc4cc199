/*
 * Forwards each Graphics2D call to one wrapped Graphics2D, so a subclass can change a few calls
 * and leave the rest as they are. The adapter keeps no drawing state of its own. Colour, paint,
 * stroke, font, hints, transform and clip are all read from and written to the wrapped graphics,
 * so a subclass that saves and restores them, as TTPGraphics2D does around its text outlines, acts
 * on the wrapped object. Each overload forwards straight to the same overload of the wrapped
 * graphics, never to a sibling in this class, so overriding one overload changes only that one.
 */
package com.calravia.graphics;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * A Graphics2D that passes every call on to another Graphics2D.
 * Subclasses override the calls they change.
 */
public class DelegatingGraphics2DAdapter extends Graphics2D {

	/**
	 * The wrapped graphics. It is private and set only by the constructor, so subclasses reach it
	 * only through the forwarding methods.
	 */
	private Graphics2D g;

	/**
	 * The graphics is stored as given, with no null check, so a null one makes the first forwarded
	 * call throw a NullPointerException.
	 */
	public DelegatingGraphics2DAdapter(Graphics2D g) {
		this.g = g;
	}

	/**
	 * Returns the wrapped graphics' own copy, not a new adapter, so calls on the copy skip any
	 * subclass overrides; TTPGraphics2D overrides this to wrap the copy again.
	 */
	@Override
	public Graphics create() {
		return g.create();
	}

	/**
	 * Disposes the wrapped graphics itself, so after this it can no longer be drawn with, either
	 * through the adapter or directly.
	 */
	@Override
	public void dispose() {
		g.dispose();
	}

	/**
	 * Outlines a shape with the wrapped graphics' current stroke and paint. The int-based shape
	 * calls below forward on their own and do not pass through this method, so overriding draw
	 * does not catch drawRect or drawOval.
	 */
	@Override
	public void draw(Shape s) {
		g.draw(s);
	}

	@Override
	public void fill(Shape s) {
		g.fill(s);
	}

	/**
	 * The test uses the wrapped graphics' transform, stroke and clip, since the adapter holds none
	 * of its own.
	 */
	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		return g.hit(rect, s, onStroke);
	}

	/**
	 * As with every image call here, the return value and any later observer notifications come
	 * from the wrapped graphics unchanged.
	 */
	@Override
	public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
		return g.drawImage(img, xform, obs);
	}

	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		g.drawImage(img, op, x, y);
	}

	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		g.drawRenderedImage(img, xform);
	}

	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		g.drawRenderableImage(img, xform);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return g.drawImage(img, x, y, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, x, y, bgcolor, observer);
	}

	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
	}

	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
		return g.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
	}

	/**
	 * The four drawString overloads, drawChars and drawGlyphVector each forward separately, so a
	 * subclass that changes how text is drawn must override all six, as TTPGraphics2D does.
	 */
	@Override
	public void drawString(String str, int x, int y) {
		g.drawString(str, x, y);
	}

	@Override
	public void drawString(String str, float x, float y) {
		g.drawString(str, x, y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		g.drawString(iterator, x, y);
	}

	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		g.drawString(iterator, x, y);
	}

	@Override
	public void drawChars(char[] data, int offset, int length, int x, int y) {
		g.drawChars(data, offset, length, x, y);
	}

	@Override
	public void drawGlyphVector(GlyphVector gv, float x, float y) {
		g.drawGlyphVector(gv, x, y);
	}

	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		g.copyArea(x, y, width, height, dx, dy);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	@Override
	public void drawRect(int x, int y, int width, int height) {
		g.drawRect(x, y, width, height);
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		g.fillRect(x, y, width, height);
	}

	/**
	 * Fills with the wrapped graphics' background colour, as set through setBackground, not with
	 * its current paint.
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		g.clearRect(x, y, width, height);
	}

	@Override
	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	@Override
	public void drawOval(int x, int y, int width, int height) {
		g.drawOval(x, y, width, height);
	}

	@Override
	public void fillOval(int x, int y, int width, int height) {
		g.fillOval(x, y, width, height);
	}

	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		g.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolyline(xPoints, yPoints, nPoints);
	}

	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.drawPolygon(xPoints, yPoints, nPoints);
	}

	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		g.fillPolygon(xPoints, yPoints, nPoints);
	}

	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return g.getDeviceConfiguration();
	}

	@Override
	public Composite getComposite() {
		return g.getComposite();
	}

	@Override
	public void setComposite(Composite comp) {
		g.setComposite(comp);
	}

	@Override
	public Paint getPaint() {
		return g.getPaint();
	}

	@Override
	public void setPaint(Paint paint) {
		g.setPaint(paint);
	}

	@Override
	public Color getColor() {
		return g.getColor();
	}

	/**
	 * On a Graphics2D, setColor also replaces the paint, so getPaint afterwards returns this
	 * colour.
	 */
	@Override
	public void setColor(Color c) {
		g.setColor(c);
	}

	@Override
	public void setPaintMode() {
		g.setPaintMode();
	}

	/**
	 * XOR mode stays on the wrapped graphics until setPaintMode is called on it, whether through
	 * this adapter or directly.
	 */
	@Override
	public void setXORMode(Color c1) {
		g.setXORMode(c1);
	}

	@Override
	public Color getBackground() {
		return g.getBackground();
	}

	@Override
	public void setBackground(Color color) {
		g.setBackground(color);
	}

	@Override
	public Stroke getStroke() {
		return g.getStroke();
	}

	@Override
	public void setStroke(Stroke s) {
		g.setStroke(s);
	}

	@Override
	public Font getFont() {
		return g.getFont();
	}

	@Override
	public void setFont(Font font) {
		g.setFont(font);
	}

	@Override
	public FontMetrics getFontMetrics(Font f) {
		return g.getFontMetrics(f);
	}

	/**
	 * Text measured with this context uses the wrapped graphics' transform and hints;
	 * TTPGraphics2D builds its glyph vectors and layouts with it.
	 */
	@Override
	public FontRenderContext getFontRenderContext() {
		return g.getFontRenderContext();
	}

	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return g.getRenderingHint(hintKey);
	}

	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		g.setRenderingHint(hintKey, hintValue);
	}

	@Override
	public RenderingHints getRenderingHints() {
		return g.getRenderingHints();
	}

	@Override
	public void setRenderingHints(Map<?, ?> hints) {
		g.setRenderingHints(hints);
	}

	@Override
	public void addRenderingHints(Map<?, ?> hints) {
		g.addRenderingHints(hints);
	}

	/**
	 * Transform changes compose onto the wrapped graphics' transform in place, so a caller that
	 * needs the old transform back must save getTransform first.
	 */
	@Override
	public void translate(int x, int y) {
		g.translate(x, y);
	}

	@Override
	public void translate(double tx, double ty) {
		g.translate(tx, ty);
	}

	@Override
	public void rotate(double theta) {
		g.rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		g.rotate(theta, x, y);
	}

	@Override
	public void scale(double sx, double sy) {
		g.scale(sx, sy);
	}

	@Override
	public void shear(double shx, double shy) {
		g.shear(shx, shy);
	}

	@Override
	public void transform(AffineTransform tx) {
		g.transform(tx);
	}

	/**
	 * Graphics2D returns a copy of its transform, so changing the result does not move later
	 * drawing; only setTransform does that.
	 */
	@Override
	public AffineTransform getTransform() {
		return g.getTransform();
	}

	@Override
	public void setTransform(AffineTransform tx) {
		g.setTransform(tx);
	}

	@Override
	public Shape getClip() {
		return g.getClip();
	}

	@Override
	public Rectangle getClipBounds() {
		return g.getClipBounds();
	}

	/**
	 * Clip shapes are taken in the wrapped graphics' current user space, so an earlier transform
	 * changes the area they cover.
	 */
	@Override
	public void clip(Shape s) {
		g.clip(s);
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		g.clipRect(x, y, width, height);
	}

	@Override
	public void setClip(int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	@Override
	public void setClip(Shape clip) {
		g.setClip(clip);
	}
}
