/*
 * Keeps prefix to namespace URI bindings in a plain HashMap that also answers NamespaceContext
 * queries, such as those an XPath makes while resolving prefixed names. Lookups by prefix read the
 * map, except that the xml and xmlns prefixes always give their fixed URIs. Lookups by URI scan
 * every entry.
 */
package com.calravia.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

/**
 * A namespace context of prefix to namespace URI mappings.
 */

public class NamespaceMap extends HashMap<String, String> implements NamespaceContext {
    private static final long serialVersionUID = 1L;

    @Override
    public String getNamespaceURI (String prefix) {
        if (prefix == null) {
            throw new IllegalArgumentException("null prefix");
        } else if (prefix.equals(XMLConstants.XML_NS_PREFIX)) {
            return XMLConstants.XML_NS_URI;
        } else if (prefix.equals(XMLConstants.XMLNS_ATTRIBUTE)) {
            return XMLConstants.XMLNS_ATTRIBUTE_NS_URI;
        }
        // A prefix with no binding gives NULL_NS_URI rather than null.
        return getOrDefault(prefix, XMLConstants.NULL_NS_URI);
    }

    @Override
    public String getPrefix (String uri) {
        Iterator<String> prefixes = getPrefixes(uri);
        // When several prefixes share one URI, which one comes first depends on HashMap iteration
        // order, so the choice is not fixed.
        return prefixes.hasNext() ? prefixes.next() : null;
    }

    @Override
    public Iterator<String> getPrefixes (String uri) {
        List<String> prefixes = new ArrayList<>();
        // Only map entries are scanned, so the fixed xml and xmlns bindings are never reported
        // here, and each call is linear in the map's size.
        for (Map.Entry<String, String> entry : entrySet()) {
            if (entry.getValue().equals(uri)) {
                prefixes.add(entry.getKey());
            }
        }
        return prefixes.iterator();
    }
}
