/*
 * Writes a Swing text document as div, p and span elements, walking the element tree from the root
 * and interleaving plain text with child elements. Attributes that differ from the resolve parent
 * become a class attribute naming the parent style, plus a CSS-like style attribute covering font
 * family, weight and style. Text is filtered to characters XML 1.0 allows, and line breaks are
 * dropped, since paragraph boundaries are carried by p elements instead.
 */
package com.calravia.app.demoapp;

import com.calravia.text.Documents;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.XMLUtils;

import java.util.Enumeration;
import java.util.Formatter;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;

import org.w3c.dom.Node;

class StyledTextMarshaller implements DOMMarshaller.Adapter<Document> {

    /**
     * Keeps only the attributes whose value differs from the same key on the resolve parent, so a
     * span is written only where a run actually changes formatting.
     */
    public static AttributeSet removeInheritedAttributes (AttributeSet attrs) {
        SimpleAttributeSet result = new SimpleAttributeSet();

        AttributeSet parent = attrs.getResolveParent();

        for (Enumeration e = attrs.getAttributeNames(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            Object value = attrs.getAttribute (key);
            Object inherited_value = parent.getAttribute (key);
            if (!value.equals (inherited_value)) {
                result.addAttribute (key, value);
            }
        }

        return result;
    }

    public void marshall (Document document, Node dest) {
        // Starts from the default root element, which takes the section branch and so yields a
        // div.
        marshall (document.getDefaultRootElement(), dest);
    }

    public void marshall (Element block, Node dest) {
	org.w3c.dom.Document document = XMLUtils.getDocument (dest);
        AttributeSet attrs = block.getAttributes();
        attrs = removeInheritedAttributes (attrs);

        String type = block.getName();
        Node text_node;
        if (type == AbstractDocument.SectionElementName) {
            text_node = document.createElementNS (XMLContext.PP_DOCUMENT_NS_URI,
                                                  XMLContext.PPH_DIV_TAG);
        } else if (type == AbstractDocument.ParagraphElementName) {
            org.w3c.dom.Element p = document.createElementNS (XMLContext.PP_DOCUMENT_NS_URI,
                                                              XMLContext.PPH_PARAGRAPH_TAG);
            // xml:space="preserve" asks readers to keep whitespace inside paragraphs, which the
            // text content depends on.
            p.setAttributeNS ("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
            text_node = p;
        } else if (type == AbstractDocument.ContentElementName) {
            // Unstyled content runs produce a document fragment, so their text is appended
            // directly to the parent without a wrapper element.
            if (attrs.getAttributeCount() > 0) {
                text_node = document.createElementNS (XMLContext.PP_DOCUMENT_NS_URI,
                                                      XMLContext.PPH_SPAN_TAG);
            } else {
                text_node = document.createDocumentFragment();
            }
        } else {
            throw new IllegalArgumentException ("unknown element type: " + type);
        }

        // The cast only sees an Element here, since section and paragraph always create one and
        // content creates a span exactly when attributes remain.
        if (attrs.getAttributeCount() > 0) {
            marshall (attrs, (org.w3c.dom.Element) text_node);
        }

        // Text between children is emitted before each child, and the tail after the last child. A
        // leaf content element has no children, so its whole range from start to end offset
        // becomes one text node. For example, a paragraph spanning 0..10 with children 0..4 and
        // 4..10 produces empty gaps and recurses into each child.
        int offset = block.getStartOffset();
        for (int i = 0; i < block.getElementCount(); i++) {
            Element child = block.getElement (i);
            int length = child.getStartOffset() - offset;
            String content = Documents.getText (block.getDocument(), offset, length);
            marshall (content, text_node);
            marshall (child, text_node);
            offset = child.getEndOffset();
        }

        int length = block.getEndOffset() - offset;
        String content = Documents.getText (block.getDocument(), offset, length);
        marshall (content, text_node);

        dest.appendChild (text_node);
    }

    // strip characters that are invalid in XML, as well as line breaks
    public void marshall (String text, Node dest) {
	org.w3c.dom.Document document = XMLUtils.getDocument (dest);

        String XML10_VALID_CHARS =
            "\\x09\\x0A\\x0D\\u0020-\\uD7FF\\uE000-\\uFFFD" +
            "\ud800\udc00-\udbff\udfff";

        // CR and LF are removed through the alternation even though the character class allows
        // them, so "a\tb\nc" becomes "a\tbc". The last range pairs surrogates so that
        // supplementary characters are kept.
        text = text.replaceAll ("[^" + XML10_VALID_CHARS + "]|\\x0A|\\x0D", "");

        // Empty results add no node, which keeps the empty gaps between child elements out of the
        // output.
        if (text.length() > 0) {
            Node text_node = document.createTextNode (text);
            dest.appendChild (text_node);
        }
    }

    /**
     * A class is written only when the resolve parent is a named Style other than the default
     * style.
     */
    private String getCSSClass (AttributeSet attrs) {
        AttributeSet parent = attrs.getResolveParent();
        if (!(parent instanceof Style)) {
            return null;
        }

        Style style = (Style) parent;
        String cls = style.getName();
        if (cls == StyleContext.DEFAULT_STYLE) {
            return null;
        }

        return cls;
    }

    private String getCSSStyle (AttributeSet attrs) {
        StringBuilder builder = new StringBuilder();
        Formatter formatter = new Formatter (builder);

        // With bold and italic defined, the result is "font-weight: bold; font-style: italic; ",
        // trailing separator included. It is null when none of the three keys is defined on the
        // set itself.
        String format = "%s: %s; ";

        if (attrs.isDefined (StyleConstants.FontFamily)) {
            String name = "font-family";
            String value = StyleConstants.getFontFamily (attrs);
            formatter.format (format, name, value);
        }

        if (attrs.isDefined (StyleConstants.Bold)) {
            String name = "font-weight";
            String value = StyleConstants.isBold (attrs) ? "bold" : "normal";
            formatter.format (format, name, value);
        }

        if (attrs.isDefined (StyleConstants.Italic)) {
            String name = "font-style";
            String value = StyleConstants.isItalic (attrs) ? "italic" : "normal";
            formatter.format (format, name, value);
        }

        formatter.close();

        return builder.length() > 0 ? builder.toString() : null;
    }

    public void marshall (AttributeSet attrs, org.w3c.dom.Element element) {
        String cssClass = getCSSClass (attrs);
        if (cssClass != null) {
            element.setAttributeNS (null, XMLContext.PPH_CLASS_ATTRIBUTE, cssClass);
        }
        String cssStyle = getCSSStyle (attrs);
        if (cssStyle != null) {
            element.setAttributeNS (null, XMLContext.PPH_STYLE_ATTRIBUTE, cssStyle);
        }
    }
}
