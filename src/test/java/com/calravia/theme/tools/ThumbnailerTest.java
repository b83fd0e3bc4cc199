/*
 * Copies the shipped photo-text template into a temporary folder, runs Thumbnailer's main on the
 * copy, and reloads the file it rewrote. The test checks that the photo field's content became a
 * grey rect, and that the text field's content carries the layout-hint class with path elements
 * inside. content finds a field's group by its class attribute and goes down two first-child
 * levels.
 */
package com.calravia.theme.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.xml.XMLUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ThumbnailerTest {

    @Test
    void rewritesACopyOfATemplateWithPlaceholders (@TempDir Path dir) throws Exception {
        Path svg = dir.resolve ("photo-text.svg");
        // Working on a copy keeps the classpath resource unchanged, since main rewrites the file
        // it is given.
        try (InputStream in = getClass().getResourceAsStream ("/themes/simple/photo-text.svg")) {
            Files.copy (in, svg);
        }

        Thumbnailer.main (svg.toString());

        Document doc = XMLUtils.load (svg.toUri().toString());
        Element photo = content (doc, "photofield");
        assertEquals ("rect", photo.getLocalName());
        assertEquals ("grey", photo.getAttribute ("fill"));
        Element text = content (doc, "textfield");
        assertEquals ("layout-hint", text.getAttribute ("class"));
        assertTrue (text.getElementsByTagNameNS ("*", "path").getLength() > 0, "Lorem ipsum as glyph outlines");
    }

    /* The first element inside the content svg of the field of that class. */
    private static Element content (Document doc, String field_class) {
        // Looks up SVG g elements by namespace. The first group whose class is exactly field_class
        // wins, so a class list with several names would not match and null is returned.
        NodeList groups = doc.getElementsByTagNameNS ("http://www.w3.org/2000/svg", "g");
        for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element) groups.item (i);
            if (field_class.equals (group.getAttribute ("class")))
                return XMLUtils.getFirstChildElement (XMLUtils.getFirstChildElement (group));
        }
        return null;
    }
}
