package com.calravia.text;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Element;
import javax.swing.text.GapContent;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;

/** Block-level DefaultStyledDocument.
  * The block style is the resolve parent of the default root element's attributes
  * and can be set with setBlockStyle and read with getBlockStyle.
  */
public class StyledBlock extends DefaultStyledDocument
{	private static final long serialVersionUID = -4743207781522767757L;
	
	public StyledBlock(Content c, StyleContext styles)
    {	super(c, styles);
		Style defaultStyle = getStyle("default");
		// With no logical style the first paragraph resolves through the root element. The root's
		// resolve parent is the block style set below.
		setLogicalStyle(0, null);
		setBlockStyle(defaultStyle);
    }
    
    public StyledBlock(StyleContext styles)
    {	this(new GapContent(1<<12), styles);
    }
    
    public StyledBlock()
    {	this(new StyleContext());
    }
    
    /** Sets attributes for a range of characters.
    	* If the range extends to the end of the document, it is extended to include the enclosing ParagraphElement's
    	* fake terminating character.
		*/
	@Override public void setCharacterAttributes(int offset, int length, AttributeSet attrs, boolean replace)
    {	writeLock();
    	try
    	{	if (offset + length == getLength()) length = getContent().length() - offset;
    		super.setCharacterAttributes(offset, length, attrs, replace);
    	}
    	finally
    	{	writeUnlock();
    	}
    }
    
    /** Sets attributes for a range of paragraphs.
		* The range may extend from the middle of one paragraph to the middle of another.
    	*/
	@Override public void setParagraphAttributes(int offset, int length, AttributeSet s, boolean replace)
    {	writeLock();
    	int start = offset;
		// The range is reduced to its last character so it does not reach into the next paragraph.
		// A zero length is treated as the single point at offset. Example: offset 5, length 3
		// gives end_offset 7.
		int len_off = length > 0 ? length - 1 : 0;
    	int end_offset = start + len_off;
		try
    	{	Element start_paragraph = this.getParagraphElement(offset);
    		Element end_paragraph = this.getParagraphElement(end_offset);
    		// The range is widened to whole paragraphs, from the start of the first to the end of
    		// the last.
    		offset = start_paragraph.getStartOffset();
    		length = end_paragraph.getEndOffset() - offset;
			super.setParagraphAttributes(offset, length, s, replace);
    	}
    	finally
    	{	writeUnlock();
    	}
    }
    
	/** Gets superceding block style.
    	* The "block style" is represented by the resolve parent of the
    	* default root element's attributes.
    	* If that resolve parent is not an instance of Style, returns null.
    	*/
	public Style getBlockStyle()
    {	Element root = getDefaultRootElement();
    	AttributeSet root_attrs = root.getAttributes();
    	AttributeSet parent = root_attrs.getResolveParent();
    	return parent instanceof Style ? (Style) parent : null;
    }
    
	/** Sets superceding block style.
    	*/
	public void setBlockStyle(Style style)
    {	Element root = getDefaultRootElement();
		// Only AbstractElement exposes setResolveParent. For any other root the call changes
		// nothing.
		if (root instanceof AbstractDocument.AbstractElement)
		{	writeLock();
			try
			{	((AbstractDocument.AbstractElement) root).setResolveParent(style);
			}
			finally
			{	writeUnlock();
			}
		}
    }
}
