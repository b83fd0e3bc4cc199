/*
 * Writes a DemoDocument under a DOM node as a namespaced photodocument element, version 0.2, with
 * the XLink namespace declared. Its theme attribute holds a theme URI made relative to the
 * destination's base. A photos element follows, then a pages element, whose children are written
 * by PhotoMarshaller and PageMarshaller. DocumentUnmarshaller reads the first child element as
 * photos and the next as pages, so this order must stay.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.theme.Theme;
import com.calravia.util.URIs;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.XLink;
import com.calravia.xml.XMLUtils;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DocumentMarshaller.
 */
class DocumentMarshaller
implements DOMMarshaller.Adapter<DemoDocument> {

    @Override
    public void marshall(DemoDocument photodoc, Node dest) {
        Document document = XMLUtils.getDocument(dest);

        // Create the document node.
        Element photodoc_node = document.createElementNS(
            XMLContext.PP_DOCUMENT_NS_URI, "photodocument");
        photodoc_node.setAttributeNS(null, "version", "0.2");
        XLink.setNamespace(photodoc_node);

        // Make the theme reference relative.
        Theme theme = photodoc.getTheme();

        // resolve(".") drops the file name from the base. For example, base file:/s/data.xml
        // becomes file:/s/, and theme file:/s/theme/t.xml relativises to theme/t.xml.
        URI base = URIs.toURI(dest.getBaseURI()).resolve(".");
        URI theme_uri = base.relativize(URIs.toURI(theme.getURI()));
        // relativize returns the theme URI unchanged when it is not under the base directory. The
        // result is then still absolute and cannot be written as a relative reference.
        if (theme_uri.isAbsolute()) {
            throw new RuntimeException("could not relativise theme URI");
        }

        photodoc_node.setAttributeNS(null, "theme", URIs.toString(theme_uri));

        // Marshall the photos.
        Node photos_node = document.createElementNS(XMLContext.PP_DOCUMENT_NS_URI, "photos");

        PhotoMarshaller photo_marshaller = new PhotoMarshaller();
        for (Photo photo : photodoc.getPhotos()) {
            photo_marshaller.marshall(photo, photos_node);
        }
        photodoc_node.appendChild(photos_node);

        // Marshall the pages.
        Node pages_node = document.createElementNS(XMLContext.PP_DOCUMENT_NS_URI, "pages");

        PageMarshaller page_marshaller = new PageMarshaller();
        for (Page page : photodoc.getPages()) {
            page_marshaller.marshall(page, pages_node);
        }
        photodoc_node.appendChild(pages_node);

        // The element is attached to dest only once all of its children are built.
        dest.appendChild(photodoc_node);
    }
}
