package com.calravia.xml;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Writes an object as an XML document, through an adapter that builds the DOM.
 */

public class DOMMarshaller<T> {

    public interface Adapter<T> {
        void marshall (T object, Node dest);
    }

    private final Adapter<T> adapter;

    public DOMMarshaller (Adapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * Writes the object as UTF-8, leaving the stream open.
     * The adapter is given the new document, whose document URI is uri.
     */
    public void marshall (T object, OutputStream out, String uri) throws IOException {
        Document document = XMLUtils.createDocument(uri);
        adapter.marshall(object, document);
        XMLUtils.save(document, out);
    }
}
