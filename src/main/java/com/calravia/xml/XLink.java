/*
 * Declares the xlink prefix on DOM elements, and reads and writes their XLink href attribute by
 * its namespace.
 */
package com.calravia.xml;

import javax.xml.XMLConstants;

import org.w3c.dom.Element;

/**
 * XLink attributes.
 */

public final class XLink {
    public static final String NS_URI = "http://www.w3.org/1999/xlink";

    private XLink () {
    }

    /** Declares the "xlink" prefix on the element. */
    public static void setNamespace (Element element) {
        element.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:xlink", NS_URI);
    }

    public static void setHref (Element element, String href) {
        // The qualified name carries the xlink prefix, while getHref finds the attribute by
        // namespace and local name whatever prefix it was written with.
        element.setAttributeNS(NS_URI, "xlink:href", href);
    }

    public static String getHref (Element element) {
        // The DOM returns the empty string, not null, when the attribute is absent.
        return element.getAttributeNS(NS_URI, "href");
    }
}
