package com.calravia.app.demoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.text.Documents;
import com.calravia.text.StyledBlock;
import com.calravia.util.URIs;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.DOMUnmarshaller;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StyledTextMarshallerTest {

    @Test
    void roundTrip (@TempDir Path dir) throws Exception {
        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold (bold, true);
        SimpleAttributeSet italic = new SimpleAttributeSet();
        StyleConstants.setItalic (italic, true);
        SimpleAttributeSet serif = new SimpleAttributeSet();
        StyleConstants.setFontFamily (serif, "Serif");

        StyledDocument doc = new StyledBlock();
        Documents.appendText (doc, "Plain start, ");
        Documents.appendText (doc, "bold", bold);
        Documents.appendText (doc, "\nSecond ");
        Documents.appendText (doc, "italic", italic);
        Documents.appendText (doc, "\nThird in ");
        Documents.appendText (doc, "Serif", serif);
        Documents.appendText (doc, " end.");

        File file = dir.resolve ("text.xml").toFile();
        try (OutputStream out = new FileOutputStream (file)) {
            new DOMMarshaller<javax.swing.text.Document> (new StyledTextMarshaller())
                .marshall (doc, out, URIs.toString (file));
        }
        StyledDocument read = new DOMUnmarshaller<> (new StyledTextUnmarshaller()).unmarshall (file);

        String text = Documents.getText (doc);
        assertEquals (text, Documents.getText (read));
        assertEquals (3, read.getDefaultRootElement().getElementCount());
        for (int i = 0; i < text.length(); i++) {
            AttributeSet a = doc.getCharacterElement (i).getAttributes();
            AttributeSet b = read.getCharacterElement (i).getAttributes();
            assertEquals (StyleConstants.isBold (a), StyleConstants.isBold (b), "bold at " + i);
            assertEquals (StyleConstants.isItalic (a), StyleConstants.isItalic (b), "italic at " + i);
            assertEquals (StyleConstants.getFontFamily (a), StyleConstants.getFontFamily (b), "font at " + i);
        }
        assertTrue (StyleConstants.isBold (read.getCharacterElement (text.indexOf ("bold")).getAttributes()));
        assertTrue (StyleConstants.isItalic (read.getCharacterElement (text.indexOf ("italic")).getAttributes()));
        assertEquals ("Serif", StyleConstants.getFontFamily (read.getCharacterElement (text.indexOf ("Serif")).getAttributes()));
    }
}
