/*
 * Writes a view element that names its photo and carries the offsets, the scale, and the
 * orientation as its TIFF value. A view without a photo becomes a bare element, which
 * ViewUnmarshaller reads back as an empty View.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.doc.Photo.View;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.XMLUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ViewMarshaller implements DOMMarshaller.Adapter<View> {

    public void marshall (View view, Node dest) {
        Document document = XMLUtils.getDocument (dest);
        Element view_node = document.createElementNS (XMLContext.PP_DOCUMENT_NS_URI,
                                                      XMLContext.PPH_PHOTO_VIEW_TAG);
        Photo photo = view.getPhoto();
        if (photo != null) {
            // The photo is referenced by name, matching the key PhotoUnmarshaller registers it
            // under.
            String photo_id = photo.getName();
            view_node.setAttributeNS (null, "photo", photo_id);
            view_node.setAttributeNS (null, "x_offset", Double.toString (view.getXOffset()));
            view_node.setAttributeNS (null, "y_offset", Double.toString (view.getYOffset()));
            view_node.setAttributeNS (null, "scale", Double.toString (view.getScale()));
            view_node.setAttributeNS (null, "orientation", Integer.toString (view.getOrientation().getTiffValue()));
        }
        dest.appendChild (view_node);
    }
}
