/*
 * Fills and outlines shapes, taking the fill paint, stroke and stroke paint either from arguments
 * or from custom rendering hints on the Graphics2D. A null paint or stroke skips that pass, so a
 * hint set to null can switch off filling or outlining.
 */
package com.calravia.graphics;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

public class PaintUtils {
	
    /**
     * Each Key subclass keeps its own domain of private ints, so 0 can be reused across the two
     * key classes but must stay unique within each one.
     */
    public static final RenderingHints.Key KEY_FILL_PAINT = new PaintHintKey(0);
    public static final RenderingHints.Key KEY_STROKE_PAINT = new PaintHintKey(1);
    public static final RenderingHints.Key KEY_STROKE = new StrokeHintKey(0);
    
    private static final class PaintHintKey extends RenderingHints.Key {
        private PaintHintKey(int privateKey) {
            super(privateKey);
        }
        
	public boolean isCompatibleValue(Object val) { 
	    return (val == null) || (val instanceof Paint); 
	}
    }
	
    private static final class StrokeHintKey extends RenderingHints.Key {
        private StrokeHintKey(int privateKey) {
            super(privateKey);
        }
        
	public boolean isCompatibleValue(Object val) { 
	    return (val == null) || (val instanceof Stroke); 
	}
    }
    
    /**
     * The context's paint stays set to the given paint afterwards.
     */
    public static void fill(Graphics2D g2d, Shape shape, Paint paint) {
	if (paint != null) {
    	    g2d.setPaint(paint);
    	    g2d.fill(shape);
	}
    }
    
    public static void fill(Graphics2D g2d, Shape shape) {
	RenderingHints hints = g2d.getRenderingHints();
	// A hint present with null disables the fill; an absent hint falls back to the current paint.
	Paint paint = (hints.containsKey(KEY_FILL_PAINT)) ?  // may contain a null value
		(Paint) hints.get(KEY_FILL_PAINT) : g2d.getPaint();
	fill(g2d, shape, paint);
    }
    
    public static void stroke(Graphics2D g2d, Shape shape, Stroke stroke, Paint paint) {
	if ((stroke != null) && (paint != null)) {
    	    g2d.setStroke(stroke);
    	    g2d.setPaint(paint);
    	    g2d.draw(shape);
	}
    }
    
    public static void stroke(Graphics2D g2d, Shape shape) {
	RenderingHints hints = g2d.getRenderingHints();
	Stroke stroke = (hints.containsKey(KEY_STROKE)) ? // may contain a null value
		(Stroke) hints.get(KEY_STROKE) : g2d.getStroke();
	// Stroke paint has no fallback, so without a KEY_STROKE_PAINT hint the outline is skipped.
	Paint paint = (Paint) hints.get(KEY_STROKE_PAINT);
	stroke(g2d, shape, stroke, paint);
    }

    public static void paint(Graphics2D g2d, Shape shape, Paint fill_paint, Stroke stroke, Paint stroke_paint) {
    	// Filling before stroking draws the outline over the interior.
    	fill(g2d, shape, fill_paint);
    	stroke(g2d, shape, stroke, stroke_paint);
    }
    
    public static void paint(Graphics2D g2d, Shape shape) {
    	fill(g2d, shape);
    	stroke(g2d, shape);
    }
}
