package com.calravia.text;

import com.calravia.graphics.PaintUtils;

import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Toolkit;

import javax.swing.event.DocumentEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.Segment;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * A custom label view.
 *
 */

public class LabelView extends javax.swing.text.LabelView {

  private Font font;

  /**
   * Creates a new <code>LabelView</code> representing the given
   * <code>Element</code>.
   * @param elem the element to wrap.
   */
  public LabelView(Element elem) {
    super(elem);
  }

  /**
   * Fetches the text of the view between the given document positions.
   * @param start the starting position. &gt;=0.
   * @param stop the ending position.
   * @return a new <code>Segment</code> containing the text string.
   */
  @Override
  public Segment getText(int start, int stop) {
    Segment text = new Segment();
    try {
      // Here stop - start is the length, so stop must not be less than start.
      getDocument().getText(start, stop - start, text);
    } catch (BadLocationException exc) {
      throw new AssertionError(exc);
    }
    return text;
  }

  /* Uses the container's metrics, falling back to the default toolkit. */
  @SuppressWarnings("deprecation")
  private FontMetrics getFontMetrics(Font f) {
    FontMetrics metrics;
    Container c = getContainer();
    if (c != null) {
      metrics = c.getFontMetrics(f);
    } else {
      metrics = Toolkit.getDefaultToolkit().getFontMetrics(f);
    }
    return metrics;
  }

  /* Scales the font so that its measured height matches the requested size. */
  private Font getCorrectedFont(Font f) {
    float requested = f.getSize2D();
    float measured = getFontMetrics(f).getHeight();
    // The size is scaled by requested/measured so that the measured line height comes out at the
    // requested size. For example, size 12 measuring 15 high gives 12 * 12 / 15 = 9.6.
    return f.deriveFont((requested * requested)/measured);
  }

  /* Returns the size-corrected font, cached until the attributes change. */
  @Override
  public Font getFont() {
    // The cached font stays in use until changedUpdate clears it.
    if (font == null) font = getCorrectedFont(super.getFont());
    return font;
  }

  /* Legacy getFontMetrics() call. */
  @Override
  @Deprecated
  protected FontMetrics getFontMetrics() {
    return getFontMetrics(getFont());
  }

  /* Accommodates the baseline correction */
  @Override
  public float getPreferredSpan(int axis) {
    if (axis == View.Y_AXIS) {
      // The preferred height is the unscaled integer size, which matches the height the corrected
      // font is scaled to.
      return super.getFont().getSize();
    } else {
      return super.getPreferredSpan(axis);
    }
  }

  /* Drops the cached font when the attributes change. */
  @Override
  public void changedUpdate(DocumentEvent e, Shape a, ViewFactory f) {
    // The cache is cleared before super.changedUpdate, so any re-measuring during the update uses
    // fonts from the new attributes.
    font = null;
    super.changedUpdate(e, a, f);
  }

  /** Passes the SVG paint attributes to the graphics as rendering hints **/
  @Override
  public void paint(Graphics g, Shape a) {

    Graphics2D g2d = ((Graphics2D) g);
    AttributeSet attrs = getAttributes();

    // Fill paint
    Paint fill_paint = SVGCSSStyleConstants.getFill(attrs);
    // The hints are set on the Graphics that was passed in and are not reset afterwards.
    g2d.setRenderingHint(PaintUtils.KEY_FILL_PAINT, fill_paint);

    // Stroke line
    Stroke stroke = SVGCSSStyleConstants.getStroke(attrs);
    g2d.setRenderingHint(PaintUtils.KEY_STROKE, stroke);

    // Stroke paint
    Paint stroke_paint = SVGCSSStyleConstants.getStrokePaint(attrs);
    g2d.setRenderingHint(PaintUtils.KEY_STROKE_PAINT, stroke_paint);

    super.paint(g2d, a);
  }
}
