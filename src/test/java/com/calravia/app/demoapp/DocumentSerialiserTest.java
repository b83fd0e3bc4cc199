/*
 * Builds a book from the first theme that Themes finds for DemoApp's class loader, with an extra
 * page, a placed photo and styled text. It saves the book through DocumentSerialiser.serialise to
 * a temporary file, reads it back with deserialise and compares the two page by page. Every
 * document made or loaded is added to the open list and closed after each test. The tests cover
 * one round trip, saving a loaded book again, and loading a file that is not a project.
 */
package com.calravia.app.demoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.concurrent.Futures;
import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.doc.PhotoDocument;
import com.calravia.image.PhotoBuilder;
import com.calravia.text.Documents;
import com.calravia.theme.Theme;
import com.calravia.theme.Themes;
import com.calravia.util.URIs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Project files saved and opened as DemoApp's Serialiser and Deserialiser do it.
 */
class DocumentSerialiserTest {

    @TempDir
    Path dir;

    /**
     * Every document made or loaded here, so close can release them all after each test.
     */
    private final List<PhotoDocument> open = new ArrayList<>();

    @AfterEach
    void close () {
        for (PhotoDocument doc : open) {
            doc.close();
        }
    }

    /** A book from the shipped theme with an added page, styled text and a photo placed, rotated and scaled. */
    private DemoDocument makeBook () throws Exception {
        Theme theme = Themes.getThemes (DemoApp.class.getClassLoader()).iterator().next();
        // The cast relies on DemoApp's theme creating a DemoDocument.
        DemoDocument doc = (DemoDocument)theme.createDocument();
        open.add (doc);
        // Inserted at index 1 from the "photo-text" template; that is the page edited below.
        doc.addPage (1, new Page (doc.getTheme().getTemplate ("photo-text")));

        File jpeg = dir.resolve ("photo.jpg").toFile();
        // A 64 × 48 image from a new BufferedImage, written as a JPEG to serve as the photo.
        ImageIO.write (new BufferedImage (64, 48, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        // The photo is built into the document's photos directory under "p1", which the saved zip
        // must hold as "photos/p1/original".
        PhotoBuilder builder = new PhotoBuilder (jpeg, new File (doc.backing_store.photos, "p1"));
        // run builds the photo on this thread, and Futures.get then returns the result.
        builder.run();
        Photo photo = Futures.get (builder);
        doc.getPhotos().add (photo);

        Page page = doc.getPages().get (1);
        Photo.View view = page.getPhotoViewList().get (0);
        view.setSize (480, 495);
        view.setPhoto (photo);
        // The rotation made here must survive two saves and read back as TIFF value 8.
        view.setOrientation (view.getOrientation().rotate270());
        view.setScale (1.5);
        view.setOffset (4, -3);
        page.getPhotoViewList().set (0, view);

        SimpleAttributeSet bold = new SimpleAttributeSet();
        StyleConstants.setBold (bold, true);
        SimpleAttributeSet italic = new SimpleAttributeSet();
        StyleConstants.setItalic (italic, true);
        StyleConstants.setFontFamily (italic, "Monospaced");
        StyledDocument text = page.getTextBlockList().get (0);
        // The text becomes "Hello bold\nand italic", with "bold" at 6 to 9, the newline at 10, and
        // "italic" at 15 to 20 in italic monospaced.
        Documents.appendText (text, "Hello ");
        Documents.appendText (text, "bold", bold);
        Documents.appendText (text, "\nand ");
        Documents.appendText (text, "italic", italic);
        return doc;
    }

    private File save (PhotoDocument doc, String name) throws IOException {
        File file = dir.resolve (name).toFile();
        try (OutputStream out = new FileOutputStream (file)) {
            DocumentSerialiser.serialise (doc, out);
        }
        return file;
    }

    /**
     * The file's URI string is passed along, and the loaded document must report it as its URI.
     */
    private DemoDocument load (File file) throws IOException {
        try (InputStream in = new FileInputStream (file)) {
            DemoDocument doc = (DemoDocument)DocumentSerialiser.deserialise (in, URIs.toString (file));
            open.add (doc);
            return doc;
        }
    }

    /**
     * Compares counts, template ids, titles, photo names and placement, and the bold, italic and
     * font family of every character. Offset, scale and orientation are compared only where a
     * photo is placed.
     */
    private static void assertSameBook (DemoDocument expected, DemoDocument actual) {
        assertEquals (expected.getPhotos().size(), actual.getPhotos().size());
        assertEquals (expected.getPages().size(), actual.getPages().size());
        for (int p = 0; p < expected.getPages().size(); p++) {
            Page a = expected.getPages().get (p), b = actual.getPages().get (p);
            assertEquals (a.getTemplate().getId(), b.getTemplate().getId(), "template of page " + p);
            assertEquals (a.getTitle(), b.getTitle(), "title of page " + p);
            assertEquals (a.getPhotoViewList().size(), b.getPhotoViewList().size());
            for (int v = 0; v < a.getPhotoViewList().size(); v++) {
                Photo.View x = a.getPhotoViewList().get (v), y = b.getPhotoViewList().get (v);
                String where = "view " + v + " of page " + p;
                // Photos are matched by name, with null standing for an empty view.
                assertEquals (x.getPhoto() == null ? null : x.getPhoto().getName(),
                              y.getPhoto() == null ? null : y.getPhoto().getName(), where);
                if (x.getPhoto() != null) {
                    assertEquals (x.getXOffset(), y.getXOffset(), where);
                    assertEquals (x.getYOffset(), y.getYOffset(), where);
                    assertEquals (x.getScale(), y.getScale(), where);
                    assertEquals (x.getOrientation().getTiffValue(), y.getOrientation().getTiffValue(), where);
                }
            }
            assertEquals (a.getTextBlockList().size(), b.getTextBlockList().size());
            for (int t = 0; t < a.getTextBlockList().size(); t++) {
                StyledDocument x = a.getTextBlockList().get (t), y = b.getTextBlockList().get (t);
                String text = Documents.getText (x);
                assertEquals (text, Documents.getText (y), "text of page " + p);
                // Character by character, so a style that moved by even one position fails.
                for (int i = 0; i < text.length(); i++) {
                    AttributeSet s = x.getCharacterElement (i).getAttributes();
                    AttributeSet r = y.getCharacterElement (i).getAttributes();
                    assertEquals (StyleConstants.isBold (s), StyleConstants.isBold (r), "bold on page " + p);
                    assertEquals (StyleConstants.isItalic (s), StyleConstants.isItalic (r), "italic on page " + p);
                    assertEquals (StyleConstants.getFontFamily (s), StyleConstants.getFontFamily (r), "font on page " + p);
                }
            }
        }
    }

    @Test
    void savedBookOpensAsItWas () throws Exception {
        DemoDocument book = makeBook();
        File file = save (book, "book.pph");
        // A project is a zip holding the data, the theme and each photo's original.
        try (ZipFile zip = new ZipFile (file)) {
            assertTrue (zip.getEntry ("data.xml") != null);
            assertTrue (zip.getEntry ("theme/theme.xml") != null);
            assertTrue (zip.getEntry ("photos/p1/original") != null);
        }

        DemoDocument read = load (file);
        assertEquals (URIs.toString (file), read.getURI());
        // Index 7 lies inside "bold" at 6 to 9.
        assertTrue (StyleConstants.isBold (read.getPages().get (1).getTextBlockList().get (0).getCharacterElement (7).getAttributes()));
        assertSameBook (book, read);
    }

    @Test
    void openedBookSavesAgain () throws Exception {
        DemoDocument read = load (save (makeBook(), "book.pph"));
        // A loaded book saved again must load the same, rotation included.
        DemoDocument again = load (save (read, "again.pph"));
        assertEquals (8, again.getPages().get (1).getPhotoViewList().get (0).getOrientation().getTiffValue());
        assertSameBook (read, again);
    }

    @Test
    void nonProjectFileIsRefused () throws Exception {
        File jpeg = dir.resolve ("photo.jpg").toFile();
        ImageIO.write (new BufferedImage (8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
        // A JPEG is not a project, so loading it must fail with IOException.
        assertThrows (IOException.class, () -> load (jpeg));
    }
}
