/*
 * Keeps photos by id and photo views by photo plus view id; it is filled while photos are read and
 * queried when views in pages are resolved. Registering the same id or pair again replaces the
 * earlier entry.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.doc.Photo.View;
import com.calravia.util.MultiKey;

import java.util.HashMap;
import java.util.Map;

class PhotoRegistry {

    private final Map<String, Photo> photos = new HashMap<String, Photo>();
    private final Map<Object, View> views = new HashMap<Object, View>();

    public void registerPhoto (String id,
                               Photo photo) {
        photos.put (id, photo);
    }

    public Photo lookupPhoto (String id) {
        return photos.get (id);
    }

    /**
     * The key pairs the photo with the view id, so equal view ids under different photos stay
     * separate.
     */
    private Object getKey (Photo photo, String view_id) {
        return new MultiKey (new Object[] {photo, view_id});
    }

    public void registerView (Photo photo,
			      String view_id,
			      View view) {
        views.put (getKey (photo, view_id), view);
    }

    public View lookupView (Photo photo,
                            String view_id) {
        View view = views.get (getKey (photo, view_id));
        // Returns a new View built from the stored one rather than the stored instance, or null
        // when nothing was registered for the pair.
        return view == null ? null : new View (view);
    }
}
