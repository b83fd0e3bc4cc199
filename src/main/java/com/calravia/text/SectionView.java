package com.calravia.text;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.BoxView;
import javax.swing.text.Element;

/** View that aligns its contents vertically.
  * Top-level view for a content-editable field, usually containing 
  * one or more paragraphs.
  */
public class SectionView
extends BoxView
{	private boolean textToPaths;
    
	/** Create a view.
	  * @param elem Model element the view represents.
	  * @param axis Major axis of the view.
	  * @param ttp Whether text-to-path converter should be set up.
	  */
	public SectionView(Element elem, int axis, boolean ttp)
	{	super(elem, axis);
		textToPaths = ttp;
	}
	
	/** Create a view with no text-to-path conversion.
	  */
	public SectionView(Element elem, int axis)
	{	this(elem, axis, false);
	}
	
	/** Get current state of text-to-path conversion.
	  */
	public boolean getTextToPaths()
	{	return textToPaths;
	}
	
	/** Set text-to-path conversion.
	  */
	public void setTextToPaths(boolean ttp)
	{	textToPaths = ttp;
	}
	
	@Override
	public void paint(Graphics g, Shape allocation) 
	{	if (textToPaths)
		{	g = new TTPGraphics2D((Graphics2D) g);
		}
		super.paint(g, allocation);
	}
	
	@Override
	public float getAlignment(int axis)
	{	if (axis == getAxis())
		{	AttributeSet attrs = getAttributes();
			// On the major axis the alignment comes from the CSS vertical alignment, not from
			// BoxView's value derived from the children.
			return SVGCSSStyleConstants.getVerticalAlignment(attrs);
		}
		return super.getAlignment(axis);
	}
	
    @Override
    protected void layoutMajorAxis(int targetSpan, int axis, int[] offsets, int[] spans)
    {	super.layoutMajorAxis(targetSpan, axis, offsets, spans);
    	
    	// Adjust aligned child offsets.
    	float align = getAlignment(axis);
    	// Only a positive alignment moves the children. At 0 the top-packed offsets from BoxView
    	// are kept as they are.
    	if (align > 0f)
    	{	int n = getViewCount();
    		// The used span ends where the last child ends, because BoxView packs children one
    		// after another along the major axis.
    		int span = offsets[n-1] + spans[n-1];
    		int diff = targetSpan - span;
    		if (diff > 0)
    		{	int xtra = (int) (diff * align);
    			for (int i = 0; i < n; i++)
    			{	offsets[i] += xtra;
    			}
    		}
    	}
    }
}
