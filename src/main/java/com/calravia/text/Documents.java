/*
 * Static helpers that wrap Swing Document reads and writes so callers need not handle the checked
 * BadLocationException. Methods that take a caller-supplied offset rethrow it as
 * IndexOutOfBoundsException, while methods whose offsets come only from the document's own length
 * rethrow it as AssertionError, treating that failure as impossible. The factory methods build a
 * plain or styled document and fill it through setText.
 */
package com.calravia.text;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;
import javax.swing.text.Style;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

public class Documents {

  // Prevent this class from being instantiated
  private Documents() {
  }

  public static String getText(Document document, int offset, int length) {
    try {
      return document.getText(offset, length);
    } catch (BadLocationException exc) {
      throw new IndexOutOfBoundsException();
    }
  }

  public static String getText(Document document) {
    try {
      // Offset 0 with length getLength() spans exactly the current content, so a bad location
      // cannot come from the arguments, hence the AssertionError.
      return document.getText(0, document.getLength());
    } catch (BadLocationException exc) {
      throw new AssertionError(exc);
    }
  }

  public static void insertText(Document document, int offset, String text, AttributeSet attrs) {
    try {
      document.insertString(offset, text, attrs);
    } catch (BadLocationException exc) {
      throw new IndexOutOfBoundsException();
    }
  }

  public static void insertText(Document document, int offset, String text) {
    insertText(document, offset, text, null);
  }

  public static void appendText(Document document, String text, AttributeSet attrs) {
    try {
      // Inserting at getLength() places the text after the last character; for an empty document
      // that is offset 0.
      int end = document.getLength();
      document.insertString(end, text, attrs);
    } catch (BadLocationException exc) {
      throw new AssertionError(exc);
    }
  }

  public static void appendText(Document document, String text) {
    appendText(document, text, null);
  }

  public static void removeText(Document document, int offset, int length) {
    try {
      document.remove(offset, length);
    } catch (BadLocationException exc) {
      throw new IndexOutOfBoundsException();
    }
  }

  public static void setText(Document document, String text, AttributeSet attrs) {
    try {
      // The whole content is removed before inserting, so the new text starts at offset 0 of an
      // empty document and nothing old survives.
      document.remove(0, document.getLength());
      document.insertString(0, text, attrs);
    } catch (BadLocationException exc) {
      throw new AssertionError(exc);
    }
  }

  public static void setText(Document document, String text) {
    setText(document, text, null);
  }

  public static Document document(String text) {
    PlainDocument document = new PlainDocument();
    setText(document, text);
    return document;
  }

  public static StyledDocument styledDocument(String text) {
    StyledBlock document = new StyledBlock();
    setText(document, text);
    return document;
  }

  public static StyledDocument styledDocument(String text, AttributeSet defaults) {
    /* Create a document style chained onto the provided document defaults. */
    StyleContext styles = new StyleContext();
    // Making the caller's defaults the resolve parent of the context's default style means any
    // attribute the document does not set is looked up in defaults.
    Style default_style = styles.getStyle(StyleContext.DEFAULT_STYLE);
    default_style.setResolveParent(defaults);
    // Create the document
    StyledBlock document = new StyledBlock(styles);
    setText(document, text);
    return document;
  }

}
