package com.calravia.svg;

import org.apache.batik.css.engine.value.IdentifierManager;
import org.apache.batik.css.engine.value.StringMap;
import org.apache.batik.css.engine.value.Value;
import org.apache.batik.css.engine.value.ValueConstants;
import org.apache.batik.css.engine.value.svg.SVGValueConstants;
import org.apache.batik.util.SVGTypes;

/*
 * VerticalAlignManager is the class managing the 'vertical-align' property.
 *
 */
public class VerticalAlignManager extends IdentifierManager {

    /**
     * The 'vertical-align' property name.
     */
    public static final String VERTICAL_ALIGN_PROPERTY = "vertical-align";

    //TODO Add: "baseline" | "sub" | "super" | "text-top" | "text-bottom" | x%
    /**
     * The values for the 'vertical-align' property.
     */
    protected static final StringMap values = new StringMap();

    static {
        // Only these three keywords are mapped to values for this property.
        values.put("top", SVGValueConstants.TOP_VALUE);
        values.put("middle", SVGValueConstants.MIDDLE_VALUE);
        values.put("bottom", SVGValueConstants.BOTTOM_VALUE);
    }

    /**
     * Returns the property name.
     */
    @Override
    public String getPropertyName() {
        return VERTICAL_ALIGN_PROPERTY;
    }

    /**
     * Tells whether the property is inherited by default.
     */
    @Override
    public boolean isInheritedProperty() {
        // Inherited, so a child without its own value takes its parent's alignment.
        return true;
    }

    /**
     * Tells whether the property value can be
     * animated with SMIL animations.
     */
    @Override
    public boolean isAnimatableProperty() {
        return true;
    }

    /**
     * Tells whether the property values can be
     * additive with SMIL animations.
     */
    @Override
    public boolean isAdditiveProperty() {
        // Not additive, so an animated value replaces the base value rather than adding to it.
        return false;
    }

    /**
     * Tells which kind of values this property can take.
     */
    @Override
    public int getPropertyType() {
        // Identifier values only; lengths and percentages are not of this type.
        return SVGTypes.TYPE_IDENT;
    }

    /**
     * Returns the default value for this property.
     */
    @Override
    public Value getDefaultValue() {
        // Together with inheritance, an unset property resolves to the parent's value.
        return ValueConstants.INHERIT_VALUE;
    }

    /**
     * Returns a map containing the legal identifiers
     */
    @Override
    public StringMap getIdentifiers() {
        return values;
    }
}
