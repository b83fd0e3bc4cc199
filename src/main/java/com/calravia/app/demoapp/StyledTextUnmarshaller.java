/*
 * Rebuilds a StyledDocument from a div of p elements. Each paragraph gets attributes from its
 * class and style, and text inside nested spans is appended with the combined attributes of all
 * enclosing spans. The document being built lives in the doc field only during unmarshall, so the
 * helper methods must run inside that call, and one instance cannot build two documents at once.
 */
package com.calravia.app.demoapp;

import com.calravia.text.Documents;
import com.calravia.text.StyledBlock;
import com.calravia.util.UndoActionManager;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XMLUtils;

import java.util.Iterator;

import javax.swing.text.AttributeSet;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class StyledTextUnmarshaller implements DOMUnmarshaller.Adapter<StyledDocument> {

    private StyledDocument doc;

    /**
     * Later sets override earlier ones on shared keys, so combine(outer, inner) lets the inner
     * span win.
     */
    public static AttributeSet combine (AttributeSet ... attr_sets) {
        MutableAttributeSet combined_attrs = new SimpleAttributeSet();
        for (AttributeSet attr_set : attr_sets) {
            combined_attrs.addAttributes (attr_set);
        }
        return combined_attrs;
    }

    public StyledDocument unmarshall (Node node) {
        Element root_node = XMLUtils.requireElementNS (node,
						       XMLContext.PP_DOCUMENT_NS_URI,
                                                       XMLContext.PPH_DIV_TAG);

        doc = new StyledBlock();

        Iterator<Element> iter = XMLUtils.getChildElements (root_node).iterator();
        // A newline goes between paragraphs but not after the last, so two p elements yield
        // "first\nsecond".
        if (iter.hasNext()) {
            unmarshallPara (iter.next());
	    while (iter.hasNext()) {
                Documents.appendText (doc, "\n");
                unmarshallPara (iter.next());
            }
        }

        // The undo listener is attached only after loading, so the edits that built the content
        // are not reported to it.
        doc.addUndoableEditListener (UndoActionManager.getUndoableEditListener());

        StyledDocument ret = doc;
        // Clearing the field ends this document's use by the instance before the next call.
        doc = null;
        return ret;
    }

    private void unmarshallPara (Node node) {
        XMLUtils.requireElementNS (node,
                                   XMLContext.PP_DOCUMENT_NS_URI,
                                   XMLContext.PPH_PARAGRAPH_TAG);
        // The offset is taken before any of this paragraph's text is appended, so the attributes
        // land on the paragraph that starts there and replace its attributes entirely.
        int offset = doc.getLength();
        AttributeSet attrs = unmarshallAttrs (node);
        doc.setParagraphAttributes (offset, 0, attrs, true);

        for (Node child : XMLUtils.getChildNodes (node)) {
            // Top-level text carries no character attributes, only the paragraph's own.
            unmarshallInline (child, null);
        }
    }

    private void unmarshallInline (Node node, AttributeSet attrs) {
        // Node types other than text, CDATA and element, such as comments, are ignored.
        if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
            String content = node.getTextContent();
            Documents.appendText (doc, content, attrs);
        } else  if(node.getNodeType() == Node.ELEMENT_NODE) {
            XMLUtils.requireElementNS (node,
                                       XMLContext.PP_DOCUMENT_NS_URI,
                                       XMLContext.PPH_SPAN_TAG);
            AttributeSet span_attrs = unmarshallAttrs (node);
            if (attrs != null) {
                span_attrs = combine (attrs, span_attrs);
            }
            for (Node child : XMLUtils.getChildNodes (node)) {
                unmarshallInline (child, span_attrs);
            }
        }
    }

    private AttributeSet unmarshallAttrs (Node node) {
        if (node.getNodeType() != Node.ELEMENT_NODE) {
            throw new IllegalArgumentException ("element required");
        }

        Element text_node = (Element) node;
        MutableAttributeSet attrs = new SimpleAttributeSet();

        String text_class = text_node.getAttributeNS (null, XMLContext.PPH_CLASS_ATTRIBUTE);
        Style style = doc.getStyle (text_class);
        if (style != null) {
            attrs.setResolveParent (style);
        }

        String text_style = text_node.getAttributeNS (null, XMLContext.PPH_STYLE_ATTRIBUTE);
        // For example, "font-weight: bold; font-style: italic; " splits into two properties and a
        // blank piece that is skipped. Each property is split on its first colon only, so a value
        // may itself contain colons. Unknown keys are ignored, and any weight other than bold sets
        // bold to false.
        String[] properties = text_style.split (";");
        for (String property : properties) {
            if (property.trim().length() == 0) {
                continue;
            }

            String[] key_value = property.split (":", 2);
            if (key_value.length < 2) {
                throw new RuntimeException ("malformed css style property: '" + property + "'");
            }

            String key = key_value[0].trim();
            String value = key_value[1].trim();

            if (key.equals ("font-family")) {
                StyleConstants.setFontFamily (attrs, value);

            } else if (key.equals ("font-weight")) {
                boolean bold = value.equals ("bold");
                StyleConstants.setBold (attrs, bold);

            } else if (key.equals ("font-style")) {
                boolean italic = value.equals ("italic");
                StyleConstants.setItalic (attrs, italic);
            }
        }

        return attrs;
    }
}
