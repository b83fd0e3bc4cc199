/*
 * Supplies a styled editor kit whose view factory picks a view by element name: content elements
 * get a LabelView, paragraphs get a SimpleTabbedParagraphView, and "section" elements get a
 * vertical SectionView that paints through the text-to-path graphics wrapper; unnamed or other
 * elements fall back to LabelView.
 */
package com.calravia.text;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Element;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/** EditorKit for converting Swing text to Java Graphics paths.
  */
public class TTPEditorKit extends StyledEditorKit
{	private static final long serialVersionUID = 8076083322947422659L;

	@Override public ViewFactory getViewFactory()
	{
		// Each call builds a new factory, which holds no state of its own.
		return new TTPViewFactory();
	}

	/** View object factory using TTP-specific view classes.
	  */
	public static class TTPViewFactory implements ViewFactory
	{
		@Override
		public View create(Element elem)
		{
			String type = elem.getName();
			if (type != null)
			{	if (type.equals(AbstractDocument.ContentElementName))
				{	return new LabelView(elem);
				}
				if (type.equals(AbstractDocument.ParagraphElementName))
				{	return new SimpleTabbedParagraphView(elem);
				}
				if (type.equals("section"))
				{	return new SectionView(elem, View.Y_AXIS, true);
				}
			}
			return new LabelView(elem);
		}
	}
}
