package com.calravia.text;

import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.CompositeView;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.ParagraphView;
import javax.swing.text.Position;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;

/** View that supports tab characters of a fixed width.
  * Tab stops are positioned relative to the paragraph text's left edge.
  */
public class SimpleTabbedParagraphView
extends ParagraphView
{	/** Paragraph style attribute for tab width. */
	public static final Object FixedTabWidth = "FixedTabWidth";
	
	public static float getFixedTabWidth(AttributeSet attrs)
	{	Float value = (Float) attrs.getAttribute(FixedTabWidth);
		// A missing attribute gives 36. A value that is not a Float throws ClassCastException.
		return value == null ? 36f : value.floatValue();
	}
	
	public static void setFixedTabWidth(MutableAttributeSet attrs, float width)
	{	attrs.addAttribute(FixedTabWidth, width);
	}
	
    /** Returns rectangle containing all inside allocations of an (assumed) composite view.
      * @param view View to be considered.
      * @param allocation Allocation of its outside bounding box.
      * @return The inside bounding box, or the bounds of <code>allocation</code> if <code>view</code>
      *     is not a composite view.
      */
	public static Rectangle getInsideAllocation(View view, Shape allocation)
	{	if (!(view instanceof CompositeView))
		{	return allocation.getBounds();
		}
		Rectangle r = null;
		// Unions every child's allocation. A composite with no children returns null.
		for (int i = view.getViewCount()-1; i >= 0; i--)
		{	Rectangle ri = view.getChildAllocation(i, allocation).getBounds();
			r = r == null ? ri : r.union(ri);
		}
		return r;
	}
	
	public SimpleTabbedParagraphView(Element elem)
	{	super(elem);
	}

	@Override
    public float nextTabStop(float x, int tabOffset) 
    {	AttributeSet attrs = getAttributes();
        float width = getFixedTabWidth(attrs);
		switch (StyleConstants.getAlignment(attrs))
		{	case StyleConstants.ALIGN_LEFT:
			case StyleConstants.ALIGN_JUSTIFIED:
			{	float x0 = getTabBase();
				// Example: base 10, width 36, x 50 gives tabNum 1, so the next stop is 82. An x
				// already on a stop moves a full width on.
				int tabNum = (int) ((x - x0) / width);
				return x0 + (tabNum + 1) * width;
			}
			default:
			{	return x + width; 
				// not exactly aligning to multiples of width,
				// but leaves x-coordinate of start-of-line constant when indenting.
			}
		}
    }
    
    @Override
    public Shape modelToView(int pos, Shape allocation, Position.Bias b) throws BadLocationException 
    {	// Lay out the child views first so that their allocations are valid.
		Rectangle bounds = allocation.getBounds();
    	// Lay out first, because the row lookup and child allocations depend on a valid layout.
    	if (!isAllocationValid()) setSize(bounds.width, bounds.height);
    	// Get the view at pos.
    	View row = getViewAtPosition(pos, bounds);
    	if (row == null) throw new BadLocationException("Position not represented by view", pos);
    	int i = row.getViewIndex(pos, b);
    	if (i < 0) throw new BadLocationException("Position not represented by view", pos);
    	View inline_view = row.getView(i);
    	// A non-leaf child has no single inline view to measure, so the default mapping is used.
    	if (!inline_view.getElement().isLeaf())
    	{	// Can do nothing about this.
    		return super.modelToView(pos, allocation, b);
    	}
    	// Use the inline view's horizontal position but the row's full height.
    	Shape inline_alloc = row.getChildAllocation(i, bounds);
    	Rectangle r = inline_view.modelToView(pos, inline_alloc, b).getBounds();
		Rectangle r_inside = getInsideAllocation(row, bounds);
		// The caret takes the row's full inside height, so it is the same height across mixed font
		// sizes in one row.
		r.y = r_inside.y;
		r.height = r_inside.height;
		return r;
    }
}
