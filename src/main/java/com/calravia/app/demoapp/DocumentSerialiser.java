/*
 * Converts photo documents to and from a zip archive. Loading unzips into a new FileLayout scratch
 * directory and unmarshalls its content file with DocumentUnmarshaller. Saving writes data.xml,
 * then the theme under theme/, then each photo's directory under photos/. The
 * InputStream/OutputStream forms leave the caller's stream open; the File and URI forms open,
 * buffer and close their own stream around them. Only DemoDocument can be saved.
 */
package com.calravia.app.demoapp;

import com.calravia.doc.Photo;
import com.calravia.doc.PhotoDocument;
import com.calravia.io.IOUtils;
import com.calravia.util.Archive;
import com.calravia.util.SubArchive;
import com.calravia.util.URIs;
import com.calravia.util.ZipArchive;
import com.calravia.util.ZipUtils;
import com.calravia.xml.DOMMarshaller;
import com.calravia.xml.DOMUnmarshaller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.ZipOutputStream;

/**
 * DocumentSerialiser.
 */
public class DocumentSerialiser {

    /**
     * The scratch directory stays with the document on success. On any failure it is closed in the
     * finally, and a failed close is ignored so the original exception propagates.
     */
    public static PhotoDocument deserialise(InputStream in, String uri)
    throws IOException {
        DemoDocument.FileLayout backing_store = new DemoDocument.FileLayout();
        try {
            // Unzip the photo document's content into the temporary directory.
            ZipUtils.unzip(in, backing_store.base);

            // Unmarshall the content.
            DocumentUnmarshaller adapter = new DocumentUnmarshaller(backing_store);
            DOMUnmarshaller<DemoDocument> unmarshaller = new DOMUnmarshaller(adapter);
            // The XML is read from the content file unzipped into the scratch directory.
            DemoDocument doc = unmarshaller.unmarshall(backing_store.content);

            // Set the document URI.
            doc.setURI(uri);

            // Don't release the scratch directory.
            backing_store = null;
            return doc;
        } finally {
            if (backing_store != null) {
                try {
                    backing_store.close();
                } catch (IOException exc) {}
            }
        }
    }

    /**
     * The resulting document has a null URI.
     */
    public static PhotoDocument deserialise(InputStream in)
    throws IOException {
        return deserialise(in, null);
    }

    public static PhotoDocument deserialise(String uri)
    throws IOException {
        // Open and buffer the input stream.
        URL url = URIs.toURL(uri);
        URLConnection conn = url.openConnection();
        InputStream in = new BufferedInputStream(conn.getInputStream(), IOUtils.DEFAULT_BUFFER_SIZE);
        try {
            return deserialise(in, uri);
        } finally {
            in.close();
        }
    }

    public static PhotoDocument deserialise(File file)
    throws IOException {
        // Open and buffer the input stream.
        InputStream in = new BufferedInputStream(new FileInputStream(file), IOUtils.DEFAULT_BUFFER_SIZE);
        try {
            // Use the file's URI as the document URI.
            return deserialise(in, URIs.toString(file));
        } finally {
            in.close();
        }
    }

    public static void serialise(DemoDocument doc, OutputStream out)
    throws IOException {
        ZipOutputStream zip = new ZipOutputStream(out);
        ZipArchive archive = new ZipArchive(zip);

        DocumentMarshaller adapter = new DocumentMarshaller();
        DOMMarshaller<DemoDocument> marshaller = new DOMMarshaller(adapter);

        // Serialise the document content.
        OutputStream content_out = archive.addFile("data.xml");

        // The URI of the content file in the scratch directory is passed to the marshaller.
        // DocumentMarshaller relativises the theme URI against the destination's base URI.
        String content_uri = URIs.toString(doc.backing_store.content);
        marshaller.marshall(doc, content_out, content_uri);

        // The data.xml entry is closed before the theme and photo entries follow, since a zip
        // stream writes entries one after another.
        content_out.close();

        // Serialise the document's theme.
        Archive theme_archive = new SubArchive(archive, "theme");
        doc.getTheme().saveTo(theme_archive);

        // Serialise the photos.
        byte[] buffer = new byte[IOUtils.DEFAULT_BUFFER_SIZE];
        for (Photo photo : doc.getPhotos()) {
            // Each photo's directory is stored under photos/ followed by the photo's name.
            String entry_name = "photos/" + photo.getName();

            File photo_dir = URIs.toFile(photo.getBaseURI());
            ZipUtils.addStoredZipEntry(zip, entry_name, photo_dir, buffer);
        }

        // finish completes the zip without closing out, leaving that to whoever opened the stream.
        zip.finish();
    }

    public static void serialise(PhotoDocument photo_doc, OutputStream out)
    throws IOException {
        // Serialise the photo document.
        DemoDocument doc;

        // A ClassCastException becomes an IllegalArgumentException, so passing another
        // PhotoDocument type is reported as bad input.
        try {
            doc = (DemoDocument)photo_doc;
        } catch (ClassCastException exc) {
            throw new IllegalArgumentException("only " + DemoDocument.class + " is supported");
        }

        serialise(doc, out);
    }

    public static void serialise(PhotoDocument doc, File file)
    throws IOException {
        // Open and buffer the output stream.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file), IOUtils.DEFAULT_BUFFER_SIZE);
        try {
            serialise(doc, out);
        } finally {
            out.close();
        }
    }

    public static void serialise(PhotoDocument doc, String uri)
    throws IOException {
        // Support 'file' URIs.
        File file;

        // Only file URIs are supported; a conversion failure is rethrown with a clearer message
        // and the original as its cause.
        try {
            file = URIs.toFile(uri);
        } catch (IllegalArgumentException exc) {
            throw new IllegalArgumentException("non-file uri not supported", exc);
        }

        serialise(doc, file);
    }
}
