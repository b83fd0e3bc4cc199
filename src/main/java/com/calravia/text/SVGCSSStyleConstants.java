/*
 * Attribute keys and typed accessors for fill paint, stroke, stroke paint and vertical alignment
 * kept in Swing attribute sets. Getters cast the stored value, so a value of another type throws
 * ClassCastException; an absent key gives null, except vertical alignment, which falls back to
 * top.
 */
package com.calravia.text;

import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.StyleConstants;

public class SVGCSSStyleConstants {

  public static final Object FillPaint = "FillPaint";
  public static final Object StrokeLine = "StrokeLine";
  public static final Object StrokePaint = "StrokePaint";
  public static final Object VerticalAlignment = "VerticalAlignment";

  /**
   * Vertical alignment is a fraction from 0 (top) through 0.5 (middle) to 1 (bottom).
   */
  public static final float VERTICAL_ALIGN_TOP = 0;
  public static final float VERTICAL_ALIGN_MIDDLE = 0.5f;
  public static final float VERTICAL_ALIGN_BOTTOM = 1.0f;


  /*
   * FillPaint
   */

  public static Paint getFill(AttributeSet a) {
    return (Paint)a.getAttribute(FillPaint);
  }

  public static void setFill(MutableAttributeSet a, Paint paint) {
    a.addAttribute(FillPaint, paint);
    // A Color fill is also stored as the standard foreground, so ordinary Swing text views paint
    // it; other Paint types set only FillPaint.
    if (paint instanceof Color)
      StyleConstants.setForeground(a, (Color) paint);
  }

  /*
   * Stroke
   */

  public static Stroke getStroke(AttributeSet a) {
    return (Stroke)a.getAttribute(StrokeLine);
  }

  public static void setStroke(MutableAttributeSet a, Stroke stroke) {
    a.addAttribute(StrokeLine, stroke);
  }

  /*
   * StrokePaint
   */

  public static Paint getStrokePaint(AttributeSet a) {
    return (Paint)a.getAttribute(StrokePaint);
  }

  public static void setStrokePaint(MutableAttributeSet a, Paint paint) {
    a.addAttribute(StrokePaint, paint);
  }

  /*
   * VerticalAlignment
   */

  public static float getVerticalAlignment(AttributeSet a) {
    Float v_align = (Float)a.getAttribute(VerticalAlignment);
    // Unset alignment yields VERTICAL_ALIGN_TOP, that is 0; a stored Float is unboxed.
    return v_align == null ? VERTICAL_ALIGN_TOP : v_align;
  }

  public static void setVerticalAlignment(MutableAttributeSet a, float v_align) {
    // The float is autoboxed to Float, matching the cast in getVerticalAlignment.
    a.addAttribute(VerticalAlignment, v_align);
  }
}
