/*
 * Rebuilds a DemoDocument from a photodocument element that has a photos element as its first
 * child and a pages element next. It checks that structure, then takes a preset theme or loads one
 * from the theme attribute. One PhotoRegistry is shared by the photo and page unmarshallers, with
 * all photos read before any page. The theme is applied to the finished pages, and the document
 * takes over the given backing store.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.theme.Theme;
import com.calravia.theme.Themes;
import com.calravia.util.URIs;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XMLUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * DocumentUnmarshaller.
 */
public class DocumentUnmarshaller
implements DOMUnmarshaller.Adapter<DemoDocument> {

    /**
     * The scratch directory the document was unzipped into; it is passed on unchanged to the new
     * DemoDocument.
     */
    private final DemoDocument.FileLayout backing_store;
    private Theme theme;

    public DocumentUnmarshaller(
            DemoDocument.FileLayout backing_store) {
        this.backing_store = backing_store;
    }

    public void setTheme(Theme theme) {
        this.theme = theme;
    }

    @Override
    public DemoDocument unmarshall(Node node) {
        // Only the first child element and its next sibling are read; any elements after pages are
        // ignored.
        Node photos_node = XMLUtils.getFirstChildElement(node);
        Node pages_node = XMLUtils.getNextSiblingElement(photos_node);

        XMLUtils.requireElementNS(node, XMLContext.PP_DOCUMENT_NS_URI, "photodocument" );
        XMLUtils.requireElementNS(photos_node, XMLContext.PP_DOCUMENT_NS_URI, "photos" );
        XMLUtils.requireElementNS(pages_node, XMLContext.PP_DOCUMENT_NS_URI, "pages" );

        // Create the theme.
        Theme theme = this.theme;
        // A theme given through setTheme takes precedence over the theme attribute. Otherwise the
        // attribute is resolved against the node's base; for example, base file:/s/data.xml with
        // theme/t.xml gives file:/s/theme/t.xml, matching what DocumentMarshaller wrote.
        if (theme == null) {
            URI base = URIs.toURI(node.getBaseURI());
            String rel = ((Element)node).getAttributeNS(null, "theme");
            URI abs = base.resolve(rel);

            theme = Themes.createTheme(URIs.toURL(abs));
        }

        // Create the photo registry.
        PhotoRegistry photo_registry = new PhotoRegistry();

        // Unmarshall the photos.
        PhotoUnmarshaller photo_unmarshaller = new PhotoUnmarshaller();
        // The same registry goes to the page unmarshaller below, after every photo has been read.
        photo_unmarshaller.setPhotoRegistry(photo_registry);

        List<Photo> photos = new ArrayList<Photo>();
        for (Node photo_node : XMLUtils.getChildElements(photos_node)) {
            Photo photo = photo_unmarshaller.unmarshall(photo_node);
            photos.add(photo);
        }

        // Unmarshall the pages.
        PageUnmarshaller page_unmarshaller = new PageUnmarshaller();
        page_unmarshaller.setTheme(theme);
        page_unmarshaller.setPhotoRegistry(photo_registry);

        List<Page> pages = new ArrayList<Page>();
        for (Node page_node : XMLUtils.getChildElements(pages_node)) {
            Page page = page_unmarshaller.unmarshall(page_node);
            pages.add(page);
        }

        // The theme is applied only once the full page list exists.
        theme.applyTo(pages);

        // Create the document.
        return new DemoDocument(backing_store, theme, photos, pages);
    }
}
