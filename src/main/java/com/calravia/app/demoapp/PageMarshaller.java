/*
 * Appends a page element to dest, carrying the page's template id. An optional title child comes
 * first, then one child per photo view and one per text block, in list order, written by
 * ViewMarshaller and StyledTextMarshaller.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.XMLUtils;

import javax.swing.text.StyledDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * PageMarshaller.
 */
class PageMarshaller
implements DOMMarshaller.Adapter<Page> {

    @Override
    public void marshall(Page page, Node dest) {
        Document document = XMLUtils.getDocument(dest);

        // Create the page node.
        Element page_node = document.createElementNS(
            XMLContext.PP_DOCUMENT_NS_URI, "page" );
        String template_id = page.getTemplate().getId();
        page_node.setAttributeNS(null, "template", template_id);

        // Set the title.
        String title = page.getTitle();
        // A null title writes no title element at all.
        if (title != null) {
            Element titleElement = document.createElementNS(
                XMLContext.PP_DOCUMENT_NS_URI, "title");
            titleElement.setTextContent(title);
            page_node.appendChild(titleElement);
        }

        // Marshall the photo views.
        ViewMarshaller view_marshaller = new ViewMarshaller();
        for (Photo.View view : page.getPhotoViewList()) {
            view_marshaller.marshall(view, page_node);
        }

        // Marshall the text blocks.
        StyledTextMarshaller text_marshaller = new StyledTextMarshaller();
        for (StyledDocument text : page.getTextBlockList()) {
            text_marshaller.marshall(text, page_node);
        }

        // The page element is attached to dest only once all of its children are built.
        dest.appendChild(page_node);
    }
}
