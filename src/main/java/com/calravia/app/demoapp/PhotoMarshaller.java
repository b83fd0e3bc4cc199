/*
 * Writes a photo element under dest with an href to the photo relative to the directory of dest's
 * base URI, preview and thumbnail paths relative to the photo's own base URI, and its pixel width
 * and height. Each URI must relativize, or a RuntimeException stops the write before anything is
 * appended to dest.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.util.URIs;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.XLink;
import com.calravia.xml.XMLUtils;

import java.net.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PhotoMarshaller implements DOMMarshaller.Adapter<Photo> {

    public void marshall (Photo photo, Node dest) {
        Document document = XMLUtils.getDocument (dest);
        Element photo_node = document.createElementNS (XMLContext.PP_DOCUMENT_NS_URI,
                                                       XMLContext.PPH_PHOTO_TAG);

        URI photo_base = photo.getBaseURI();
	// Resolving "." gives the containing directory, so a base of file:/a/b/doc.xml becomes
	// file:/a/b/, and a photo at file:/a/b/img/p.jpg is written as img/p.jpg.
	URI base = URIs.toURI (dest.getBaseURI()).resolve (".");
        URI photo_uri = base.relativize (photo_base);
        // relativize returns its argument unchanged when it does not lie under the base, so an
        // absolute result means the photo is outside the document's directory.
        if (photo_uri.isAbsolute()) {
            throw new RuntimeException ("could not relativize photo URI");
        }
        XLink.setHref (photo_node, URIs.toString (photo_uri));

        // Preview and thumbnail are stored relative to the photo's base URI, so they must lie
        // under that path or the same absolute check throws.
        URI preview_uri = photo_base.relativize (photo.getPreviewURI());
        if (preview_uri.isAbsolute()) {
            throw new RuntimeException ("could not relativize preview URI");
        }
        photo_node.setAttributeNS (null, "preview", URIs.toString (preview_uri));

        URI thumbnail_uri = photo_base.relativize (photo.getThumbnailURI());
        if (thumbnail_uri.isAbsolute()) {
            throw new RuntimeException ("could not relativize thumbnail URI");
        }
        photo_node.setAttributeNS (null, "thumbnail", URIs.toString (thumbnail_uri));

        String width = Integer.toString (photo.getWidth());
        String height = Integer.toString (photo.getHeight());
        photo_node.setAttributeNS (null, "width", width);
        photo_node.setAttributeNS (null, "height", height);

        dest.appendChild (photo_node);
    }
}
