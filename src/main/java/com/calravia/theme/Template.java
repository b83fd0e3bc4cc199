/*
 * Describes a page template: its id, title and master, how many photo and text fields it has, a
 * thumbnail, and the components and publishables it creates for a page.
 */
package com.calravia.theme;

import com.calravia.doc.Page;
import com.calravia.publish.Publishable;

import javax.swing.Icon;
import javax.swing.JComponent;

public interface Template
{
    String getId();
    String getTitle();
    String getMaster();
    int    getNumPhotoFields();
    int    getNumTextFields();
    Icon   getThumbnail();

    JComponent createEditor(Page page);
    JComponent createPreviewer(Page page);

    Publishable createPublishable(Page page);
}
