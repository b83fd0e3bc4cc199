/*
 * Builds a Page from a page element by looking up its template in the theme, taking the title,
 * collecting photo views either in order or at given slots, and turning each div into a styled
 * text document. setTheme and setPhotoRegistry must be called before unmarshall, because the
 * template lookup and view resolution use them. The registry is handed to a fresh ViewUnmarshaller
 * for each page. Children are scanned twice: first to count views so a location attribute can be
 * bounds-checked, then to build the content.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Page;
import com.calravia.doc.Photo.View;
import com.calravia.theme.Template;
import com.calravia.theme.Theme;
import com.calravia.xml.DOMUnmarshaller;
import com.calravia.xml.XMLUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.StyledDocument;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

class PageUnmarshaller implements DOMUnmarshaller.Adapter<Page> {

    private Theme theme;

    private PhotoRegistry photo_registry;

    public void setTheme (Theme theme) {
        this.theme = theme;
    }

    public void setPhotoRegistry (PhotoRegistry registry) {
        this.photo_registry = registry;
    }

    public Page unmarshall (Node node) {
        Element page_node = XMLUtils.requireElementNS (node,
                                                       XMLContext.PP_DOCUMENT_NS_URI,
                                                       XMLContext.PPH_PAGE_TAG);
        // The template id comes from the unqualified template attribute and is resolved through
        // the theme given to setTheme.
        String template_id = page_node.getAttributeNS (null, XMLContext.PPH_TEMPLATE_ATTRIBUTE);
        Template template = theme.getTemplate (template_id);

        String title = null;
        List<View> photo_views = new ArrayList<View>();
        List<StyledDocument> text_blocks = new ArrayList<StyledDocument>();

        ViewUnmarshaller view_unmarshaller = new ViewUnmarshaller();
        view_unmarshaller.setPhotoRegistry (photo_registry);

        StyledTextUnmarshaller text_unmarshaller = new StyledTextUnmarshaller();

        // This first pass only counts view children, and the count caps the valid location indexes
        // in the second pass.
        int view_count = 0;
        for (Element child : XMLUtils.getChildElements (node)) {
            if (XMLUtils.testElementNS (child,
                                        XMLContext.PP_DOCUMENT_NS_URI,
                                        XMLContext.PPH_PHOTO_VIEW_TAG)) {
                view_count++;
            }
        }

        // Children other than title, view and div are skipped. A later title overwrites an earlier
        // one, and each div becomes its own text block in document order.
        for (Element child : XMLUtils.getChildElements (node)) {
            if (XMLUtils.testElementNS (child,
                                        XMLContext.PP_DOCUMENT_NS_URI,
                                        XMLContext.PPH_TITLE_TAG)) {
                title = child.getTextContent();

            } else if (XMLUtils.testElementNS (child,
                                               XMLContext.PP_DOCUMENT_NS_URI,
                                               XMLContext.PPH_PHOTO_VIEW_TAG)) {
                View view = view_unmarshaller.unmarshall (child);
                if (child.hasAttributeNS (null, "location")) {
                    // A location places the view at that index, padding with empty Views as
                    // needed. For example, with three views, location 2 on the first grows the
                    // list to [empty, empty, view], while location 3 throws. Views without a
                    // location are appended after whatever the list already holds.
                    int view_index = Integer.parseInt (child.getAttributeNS (null, "location"));
                    if (view_index < 0 || view_index >= view_count) {
                        throw new RuntimeException ("view location out of range: " + view_index);
                    }
                    while (photo_views.size() <= view_index) {
                        photo_views.add (new View());
                    }
                    photo_views.set (view_index, view);
                } else {
                    photo_views.add (view);
                }

            } else if (XMLUtils.testElementNS (child,
                                               XMLContext.PP_DOCUMENT_NS_URI,
                                               XMLContext.PPH_DIV_TAG)) {
                StyledDocument text = text_unmarshaller.unmarshall (child);
                text_blocks.add (text);
            }
        }

        return new Page (template, title, photo_views, text_blocks);
    }
}
