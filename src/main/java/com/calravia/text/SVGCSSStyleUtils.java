package com.calravia.text;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Stroke;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.Style;
import javax.swing.text.StyleConstants;

import org.apache.batik.bridge.CSSUtilities;
import org.apache.batik.bridge.PaintServer;
import org.apache.batik.css.engine.CSSEngine;
import org.apache.batik.css.engine.SVG12CSSEngine;
import org.apache.batik.css.engine.SVGCSSEngine;
import org.apache.batik.css.engine.value.Value;
import org.apache.batik.css.engine.value.svg.SVGValueConstants;
import org.apache.batik.css.engine.value.svg12.SVG12ValueConstants;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSPrimitiveValue;
import org.w3c.dom.css.CSSValue;

public final class SVGCSSStyleUtils {

  /**
   * The map is built once, from the fonts installed when this class loads.
   */
  public static final Map<String, String> DEFAULT_FONT_FAMILY_MAP = createDefaultFontFamilyMap();

  // Prevent this class from being instantiated
  private SVGCSSStyleUtils() {
  }

  /**
   * setLineSpacing reads the font size that setFontSize writes, so it must run after it.
   */
  public static void setStyle(Style style, Element element) {
    setFontFamily(style, element);
    setFontSize(style, element);
    setBold(style, element);
    setItalic(style, element);
    setTextDecoration(style, element);
    setFill(style, element);
    setStroke(style, element);
    setAlignment(style, element);
    setVerticalAlignment(style, element);
    setLineSpacing(style, element);
  }

  public static void setFontFamily(Style style, Element element, Map<String, String> fontFamilyMap) {

    // Fetch the computed font-family value
    Value fontFamilyValue = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FONT_FAMILY_INDEX);

    // Only a list value is handled. If no family in the list maps to an AWT family, the style's
    // family is left unchanged.
    if (fontFamilyValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {

      // Try each of the font families in the list until one is found
      for (int i = 0; i < fontFamilyValue.getLength(); i++) {
        // Each item in the list should be a font family string
        String cssFamily = fontFamilyValue.item(i).getStringValue();

        // Map the CSS font to the corresponding AWT font
        String awtFamily = fontFamilyMap.get(cssFamily.toLowerCase());

        if (awtFamily != null) {
          StyleConstants.setFontFamily(style, awtFamily);

          // Stop trying
          break;
        }
      }
    }
  }

  private static Map<String, String> createDefaultFontFamilyMap() {
    Map<String, String> map = new HashMap<>();

    // Add the more general CSS font families
    map.put("serif", "Serif");
    map.put("sans-serif", "SansSerif");
    map.put("monospace", "Monospaced");

    // Add the AWT fonts available
    String[] awtFontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().
        getAvailableFontFamilyNames();

    for (String awtFamily : awtFontFamilies) {

      // Map to lowercase to let us match CSS-cased font names
      String cssFamily = awtFamily.toLowerCase();
      map.put(cssFamily, awtFamily);

      // Support CSS-style font family names without spaces
      if (cssFamily.contains(" ")) {
        // For example, "times new roman" also maps from "timesnewroman" and "times-new-roman".
        map.put(cssFamily.replace(" ", ""), awtFamily);

        // Support CSS-style font family names with hyphens
        map.put(cssFamily.replace(" ", "-"), awtFamily);
      }
    }

    // Make map unmodifiable since we'll be sharing it
    return Collections.unmodifiableMap(map);
  }

  public static void setFontFamily(Style style, Element element) {
    setFontFamily(style, element, DEFAULT_FONT_FAMILY_MAP);
  }

  public static void setFontSize(Style style, Element element) {
    // Fetch the computed font-size value
    Value fontSizeValue = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FONT_SIZE_INDEX);

    if (fontSizeValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
        fontSizeValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {

      // Round the font size
      int fontSize = Math.round(fontSizeValue.getFloatValue());

      // Update the font size
      StyleConstants.setFontSize(style, fontSize);
    }
  }

  public static void setBold(Style style, Element element) {
    // Fetch the computed font-weight value
    Value fontWeightValue = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FONT_WEIGHT_INDEX);

    if (fontWeightValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
        fontWeightValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {

      // Treat weights above the midpoint between 500 and 600 as bold
      boolean bold = fontWeightValue.getFloatValue() > 550;

      // Update the font weight
      StyleConstants.setBold(style, bold);
    }
  }

  public static void setItalic(Style style, Element element) {
    // Fetch the computed font-style value
    Value fontStyleValue = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FONT_STYLE_INDEX);

    // Values are compared by identity against the shared constant. Any other style, oblique
    // included, clears italic.
    StyleConstants.setItalic(style, fontStyleValue == SVG12ValueConstants.ITALIC_VALUE);
  }

  public static void setTextDecoration(Style style, Element element) {
    // Fetch the computed text-decoration value
    Value decorationValue = CSSUtilities.getComputedStyle(element, SVGCSSEngine.TEXT_DECORATION_INDEX);

    // Resolve the values to the corresponding actions
    boolean underline = false;
    boolean strikethrough = false;
    if (decorationValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
      for (int i = 0; i < decorationValue.getLength(); i++) {
        Value v = decorationValue.item(i);
        if (v == SVG12ValueConstants.UNDERLINE_VALUE)
          underline = true;
        else if (v == SVG12ValueConstants.LINE_THROUGH_VALUE)
          strikethrough = true;
      }
    }

    // Update the underline & strikethrough values
    StyleConstants.setUnderline(style, underline);
    StyleConstants.setStrikeThrough(style, strikethrough);
  }

  public static void setFill(Style style, Element element) {
    // See what we've got for our fill paint
    Value paint_value = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FILL_INDEX);
    // Only a plain RGB colour is applied. Any other paint leaves the fill unset.
    if (paint_value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
        paint_value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
      // We've got a simple color value
      Value opacity_value = CSSUtilities.getComputedStyle(element, SVGCSSEngine.FILL_OPACITY_INDEX);
      float opacity = PaintServer.convertOpacity(opacity_value);
      Color paint = PaintServer.convertColor(paint_value, opacity);
      SVGCSSStyleConstants.setFill(style, paint);
    }
  }

  public static void setStroke(Style style, Element element) {
    // Look for a paint value
    Value paint_value = CSSUtilities.getComputedStyle(element, SVGCSSEngine.STROKE_INDEX);
    if (paint_value.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
        paint_value.getPrimitiveType() == CSSPrimitiveValue.CSS_RGBCOLOR) {
      // We've got a simple color value
      Value opacity_value = CSSUtilities.getComputedStyle(element, SVGCSSEngine.STROKE_OPACITY_INDEX);
      float opacity = PaintServer.convertOpacity(opacity_value);
      Color paint = PaintServer.convertColor(paint_value, opacity);
      SVGCSSStyleConstants.setStrokePaint(style, paint);
    }
    // Convert the stroke line attributes
    Stroke stroke = PaintServer.convertStroke(element);
    SVGCSSStyleConstants.setStroke(style, stroke);
  }

  public static void setAlignment(Style style, Element element) {
    // Fetch the computed text-align value
    Value textAlignValue = CSSUtilities.getComputedStyle(element, SVG12CSSEngine.TEXT_ALIGN_INDEX);

    // Resolve the value to the corresponding alignment
    if (textAlignValue == SVG12ValueConstants.START_VALUE)
      StyleConstants.setAlignment(style, StyleConstants.ALIGN_LEFT);
    else if (textAlignValue == SVG12ValueConstants.MIDDLE_VALUE)
      StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
    else if (textAlignValue == SVG12ValueConstants.END_VALUE)
      StyleConstants.setAlignment(style, StyleConstants.ALIGN_RIGHT);
    else if (textAlignValue == SVG12ValueConstants.FULL_VALUE)
      StyleConstants.setAlignment(style, StyleConstants.ALIGN_JUSTIFIED);
  }

  public static void setVerticalAlignment(Style style, Element element) {
    CSSEngine engine = CSSUtilities.getCSSEngine(element);
    int verticalAlignIndex = engine.getPropertyIndex("vertical-align");

    // Look for the vertical alignment property
    Value verticalAlignValue = CSSUtilities.getComputedStyle(element, verticalAlignIndex);

    // Any other value leaves the attribute unset, so the getter reports top.
    if (verticalAlignValue == SVGValueConstants.TOP_VALUE)
      SVGCSSStyleConstants.setVerticalAlignment(style, SVGCSSStyleConstants.VERTICAL_ALIGN_TOP);
    else if (verticalAlignValue == SVGValueConstants.MIDDLE_VALUE)
      SVGCSSStyleConstants.setVerticalAlignment(style, SVGCSSStyleConstants.VERTICAL_ALIGN_MIDDLE);
    else if (verticalAlignValue == SVGValueConstants.BOTTOM_VALUE)
      SVGCSSStyleConstants.setVerticalAlignment(style, SVGCSSStyleConstants.VERTICAL_ALIGN_BOTTOM);
  }

  public static void setLineSpacing(Style style, Element element) {
    // Fetch the computed line-height value
    Value lineHeightValue = CSSUtilities.getComputedStyle(element, SVG12CSSEngine.LINE_HEIGHT_INDEX);

    if (lineHeightValue.getCssValueType() == CSSValue.CSS_PRIMITIVE_VALUE &&
        lineHeightValue.getPrimitiveType() == CSSPrimitiveValue.CSS_NUMBER) {

      // Resolve the line height value
      float lineHeight = lineHeightValue.getFloatValue();

      // Subtract the assumed font height to extract the spacing
      int fontSize = StyleConstants.getFontSize(style);
      // The spacing is the fraction of the font size beyond one line. For example, line-height 18
      // with size 12 gives 18 / 12 - 1 = 0.5.
      float lineSpacing = lineHeight / fontSize - 1;

      // Update the line spacing
      StyleConstants.setLineSpacing(style, lineSpacing);
    }
  }
}
