package com.calravia.xml;

import com.calravia.util.URIs;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Node;

/**
 * Reads an object from an XML document, through an adapter that is given the document element.
 */

public class DOMUnmarshaller<T> {

    public interface Adapter<T> {
        T unmarshall (Node node);
    }

    private final Adapter<T> adapter;

    public DOMUnmarshaller (Adapter<T> adapter) {
        this.adapter = adapter;
    }

    public T unmarshall (File file) throws IOException {
        return unmarshall(URIs.toString(file));
    }

    public T unmarshall (String uri) throws IOException {
        return adapter.unmarshall(XMLUtils.load(uri).getDocumentElement());
    }
}
