/*
 * Reads a photo element into a Photo and registers it, along with each of its child views, in the
 * registry given to setPhotoRegistry, which must be called first. Because registration happens
 * here, photos must be read before the pages whose views name them. Otherwise ViewUnmarshaller
 * finds nothing and yields empty Views.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.image.Orientation;
import com.calravia.util.URIs;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XLink;
import com.calravia.xml.XMLUtils;

import java.io.File;
import java.net.URI;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PhotoUnmarshaller implements DOMUnmarshaller.Adapter<Photo> {

    private PhotoRegistry registry;

    public void setPhotoRegistry (PhotoRegistry registry) {
        this.registry = registry;
    }

    public Photo unmarshall (Node node) {
        Element photo_node = XMLUtils.requireElementNS (node,
                                                        XMLContext.PP_DOCUMENT_NS_URI,
                                                        XMLContext.PPH_PHOTO_TAG);

        // The href is resolved against the node's base URI, so a relative href like img/p.jpg
        // points next to the document, and the result is handed to Photo as a File.
        String href = XLink.getHref (photo_node);
	URI base_uri = URIs.toURI (node.getBaseURI());
        URI photo_uri = base_uri.resolve (href);
        File base = URIs.toFile (photo_uri);

        String preview = photo_node.getAttributeNS (null, "preview");
        String thumbnail = photo_node.getAttributeNS (null, "thumbnail");
        int width = Integer.parseInt (photo_node.getAttributeNS (null, "width"));
        int height = Integer.parseInt (photo_node.getAttributeNS (null, "height"));

        Photo photo = new Photo (base, preview, thumbnail, width, height);
        // The photo is registered under its name, which ViewMarshaller writes as the photo
        // attribute and ViewUnmarshaller looks up.
        registry.registerPhoto (photo.getName(), photo);

        // Every child element is treated as a view, and the view is stored under its viewid so
        // pages can refer to it by photo and id.
        for (Element view_node : XMLUtils.getChildElements (node)) {
            XMLUtils.requireElementNS (view_node,
                                       XMLContext.PP_DOCUMENT_NS_URI,
                                       XMLContext.PPH_PHOTO_VIEW_TAG);
            String id = view_node.getAttributeNS (null, "viewid");
            // cx and cy are centre coordinates in pixels, converted to offsets from the photo's
            // centre. For example, width 400 and cx 250 give x_offset 250 - 200 = 50.0.
            double x_offset = Double.parseDouble (view_node.getAttributeNS (null, "cx")) - width / 2.0;
            double y_offset = Double.parseDouble (view_node.getAttributeNS (null, "cy")) - height / 2.0;
            Orientation orientation = new Orientation (Integer.parseInt (view_node.getAttributeNS (null, "orientation")));
            double scale = Double.parseDouble (view_node.getAttributeNS (null, "scale"));
            Photo.View view = new Photo.View (photo, x_offset, y_offset, orientation, scale);
            registry.registerView (photo, id, view);
        }

        return photo;
    }
}
