/*
 * Holds the element and attribute names, and the namespace they live in, shared by the marshallers
 * and unmarshallers so that written documents match what is read back.
 */
package com.calravia.app.demoapp;

public class XMLContext {
    /**
     * Every tag in this file is matched in this namespace, while the class, style and template
     * attributes are read unqualified.
     */
    public static String PP_DOCUMENT_NS_URI = "http://www.calravia.com/xml/Document";

    public static final String PPH_PHOTODOCUMENT_TAG = "photodocument";
    public static final String PPH_THEME_ATTRIBUTE = "theme";

    public static final String PPH_PHOTOS_TAG = "photos";
    public static final String PPH_PHOTO_TAG = "photo";

    public static final String PPH_PAGES_TAG = "pages";
    public static final String PPH_PAGE_TAG = "page";
    public static final String PPH_TEMPLATE_ATTRIBUTE = "template";

    public static final String PPH_TITLE_TAG = "title";
    public static final String PPH_PHOTO_VIEW_TAG = "view";
    public static final String PPH_DIV_TAG = "div";
    public static final String PPH_PARAGRAPH_TAG = "p";
    public static final String PPH_SPAN_TAG = "span";
    public static final String PPH_CLASS_ATTRIBUTE = "class";
    public static final String PPH_STYLE_ATTRIBUTE = "style";
}
