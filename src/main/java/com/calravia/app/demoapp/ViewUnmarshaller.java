/*
 * Resolves a view element to a View. The result is empty when the element names no photo or an
 * unregistered one. It is the registry's view when one exists for the photo and viewid. Otherwise
 * it is a View built from the element's own offset, orientation and scale attributes.
 * setPhotoRegistry must be called first, and the photos must already be registered.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.doc.Photo.View;
import com.calravia.image.Orientation;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XMLUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class ViewUnmarshaller implements DOMUnmarshaller.Adapter<View> {

    private PhotoRegistry photo_registry;

    public void setPhotoRegistry (PhotoRegistry registry) {
        photo_registry = registry;
    }

    public View unmarshall (Node node) {
        Element view_element = XMLUtils.requireElementNS (node,
                                                          XMLContext.PP_DOCUMENT_NS_URI,
                                                          XMLContext.PPH_PHOTO_VIEW_TAG);
        String photo_id = view_element.getAttributeNS (null, "photo");
        // DOM getAttributeNS returns an empty string for a missing attribute, so the empty check
        // is what catches an absent photo attribute.
        if (photo_id == null || photo_id.equals ("")) {
            return new View();
        }

        Photo photo = photo_registry.lookupPhoto (photo_id);
        if (photo == null) {
            return new View();
        }

        String view_id = view_element.getAttributeNS (null, "viewid");
        View view = photo_registry.lookupView (photo, view_id);
        // A registered view takes precedence over any offsets written on this element.
        if (view != null) {
            return view;
        }

        double x_offset = Double.parseDouble (view_element.getAttributeNS (null, "x_offset"));
        double y_offset = Double.parseDouble (view_element.getAttributeNS (null, "y_offset"));
        Orientation orientation = new Orientation (Integer.parseInt (view_element.getAttributeNS (null, "orientation")));
        double scale = Double.parseDouble (view_element.getAttributeNS (null, "scale"));

	return new View (photo, x_offset, y_offset, orientation, scale);
    }
}
