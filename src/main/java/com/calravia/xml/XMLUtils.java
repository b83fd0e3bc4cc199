/*
 * Provides static helpers for walking and editing DOM trees and for building JAXP parsers,
 * transformers and templates. Every factory comes from newDefaultInstance, and every DOM or SAX
 * parser is namespace-aware, so element tests by namespace URI and local name work on loaded
 * documents. Checked failures become IOException where a document is read or written (load, save,
 * createTemplates, transform), and IllegalStateException where only setup can fail (builders,
 * readers, transformers).
 */
package com.calravia.xml;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * DOM and JAXP helpers. The factories are the JDK's own (newDefaultInstance),
 * not whatever the classpath's service files name (Batik brings xalan 2.6).
 */

public final class XMLUtils {

    private XMLUtils () {
    }

    /** False for null. */
    public static boolean testElementNS (Node node, String ns, String localName) {
        // Objects.equals lets a null ns match an element in no namespace. localName must not be
        // null, since it is dereferenced.
        return node != null && node.getNodeType() == Node.ELEMENT_NODE
            && Objects.equals(ns, node.getNamespaceURI())
            && localName.equals(node.getLocalName());
    }

    public static Element requireElementNS (Node node, String ns, String localName) {
        // node may be null here, and the message then reads "found null".
        if (!testElementNS(node, ns, localName)) {
            throw new IllegalArgumentException("expected element {" + ns + "}" + localName
                                               + ", found " + node);
        }
        return (Element) node;
    }

    public static List<Element> getChildElements (Node node) {
        List<Element> elements = new ArrayList<>();
        // Skips text, comments and other non-element children in document order. The list is a
        // copy that does not follow later changes to the tree.
        for (Element e = getFirstChildElement(node); e != null; e = getNextSiblingElement(e)) {
            elements.add(e);
        }
        return elements;
    }

    public static List<Node> getChildNodes (Node node) {
        List<Node> nodes = new ArrayList<>();
        // Unlike the live NodeList of Node.getChildNodes, this is a copy, so callers can remove or
        // move the listed nodes while iterating it.
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            nodes.add(n);
        }
        return nodes;
    }

    public static Element getFirstChildElement (Node node) {
        return nextElement(node.getFirstChild());
    }

    public static Element getNextSiblingElement (Node node) {
        return nextElement(node.getNextSibling());
    }

    private static Element nextElement (Node node) {
        // Gives null when no element follows, and also when node starts as null.
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    public static Document getDocument (Node node) {
        // A Document's getOwnerDocument is null, so a document node is returned as itself.
        return node.getNodeType() == Node.DOCUMENT_NODE ? (Document) node : node.getOwnerDocument();
    }

    public static void setOptionalAttributeNS (Element element, String ns, String qname, String value) {
        if (value != null) {
            element.setAttributeNS(ns, qname, value);
        }
    }

    public static void copyAttributeNS (Element src, Element dst, String ns, String localName) {
        // Matches the attribute by namespace and local name but writes it under the source's
        // qualified name, so the prefix carries over. Nothing happens when src lacks the
        // attribute.
        Attr attr = src.getAttributeNodeNS(ns, localName);
        if (attr != null) {
            dst.setAttributeNS(ns, attr.getName(), attr.getValue());
        }
    }

    private static DocumentBuilder createDocumentBuilder () {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
        // Without this, parsed nodes would lack namespace URIs and local names, and testElementNS
        // would fail on them.
        factory.setNamespaceAware(true);
        try {
            return factory.newDocumentBuilder();
        } catch (ParserConfigurationException exc) {
            // The default factory is configured only for namespaces, so this checked failure is
            // rethrown unchecked.
            throw new IllegalStateException(exc);
        }
    }

    /** An empty namespace-aware document. */
    public static Document createDocument () {
        return createDocumentBuilder().newDocument();
    }

    /** An empty document (no root element) with the given document URI. */
    public static Document createDocument (String documentURI) {
        Document document = createDocument();
        document.setDocumentURI(documentURI);
        return document;
    }

    /** Parses namespace-aware, keeping uri as the system id. */
    public static Document load (String uri) throws IOException {
        try {
            // Parsing by URI keeps it as the document's system id for resolving relative
            // references. Malformed XML arrives as SAXException and is wrapped, while an
            // unreadable source throws IOException directly.
            return createDocumentBuilder().parse(uri);
        } catch (SAXException exc) {
            throw new IOException(exc);
        }
    }

    /** Writes UTF-8, leaving the stream open. */
    public static void save (Document document, OutputStream out) throws IOException {
        try {
            // A new identity transformer copies the DOM as it is, with no indentation requested.
            Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(document), new StreamResult(out));
        } catch (TransformerException exc) {
            throw new IOException(exc);
        }
        // Flushes so that a buffered stream the caller owns holds all the output, while leaving it
        // open.
        out.flush();
    }

    public static void save (Document document, File file) throws IOException {
        // try-with-resources closes the file even when the transform throws.
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            save(document, out);
        }
    }

    public static Templates createTemplates (Source source) throws IOException {
        try {
            // The compiled Templates can hand out many transformers through createTransformer.
            return TransformerFactory.newDefaultInstance().newTemplates(source);
        } catch (TransformerException exc) {
            throw new IOException(exc);
        }
    }

    /** Namespace-aware. */
    public static SAXParserFactory createSAXParserFactory () {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    public static XMLReader createXMLReader (SAXParserFactory factory) {
        try {
            // Each call builds a new SAXParser and returns its reader.
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public static Transformer createTransformer (Templates templates) {
        try {
            return templates.newTransformer();
        } catch (TransformerException exc) {
            throw new IllegalStateException(exc);
        }
    }

    public static void transform (Transformer transformer, Source source, Result result) throws IOException {
        try {
            // Transformation errors, including those raised by the stylesheet, surface as
            // IOException.
            transformer.transform(source, result);
        } catch (TransformerException exc) {
            throw new IOException(exc);
        }
    }
}
