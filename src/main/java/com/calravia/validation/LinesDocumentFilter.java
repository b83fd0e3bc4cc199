package com.calravia.validation;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

/**
 * A document filter that refuses any insertion or replacement that would leave more than a number of lines.
 */
public class LinesDocumentFilter extends DocumentFilter
{
    private final int maxLines;

    public LinesDocumentFilter(int maxLines)
    {
        this.maxLines = maxLines;
    }

    @Override
    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
    throws BadLocationException
    {
        if (fits(fb.getDocument(), offset, 0, string)) {
            super.insertString(fb, offset, string, attr);
        }
    }

    @Override
    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
    throws BadLocationException
    {
        if (fits(fb.getDocument(), offset, length, text)) {
            super.replace(fb, offset, length, text, attrs);
        }
    }

    /* Whether the text would have no more than maxLines lines after the edit. */
    private boolean fits(Document doc, int offset, int length, String text)
    throws BadLocationException
    {
        String result = doc.getText(0, offset) + (text == null ? "" : text)
            + doc.getText(offset + length, doc.getLength() - offset - length);
        return result.split("\n", -1).length <= maxLines;
    }
}
