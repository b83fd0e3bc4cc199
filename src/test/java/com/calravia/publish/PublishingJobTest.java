/*
 * Builds a publishing job from a themed book and the details form, then opens it as a receiver
 * would: PGP-decrypts it with a test key, unzips it and checks metadata, page list, page SVGs and
 * photo files against what the test put in. The same job is then uploaded to local stub servers,
 * and in the second test saved through the file chooser with a timer standing in for the user.
 * Uploads reach a stub because upload points the publishing URL system property at it; the finally
 * block clears that property and closes the book.
 */
package com.calravia.publish;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.doc.PhotoDocument;
import com.calravia.stubs.UploadServer;
import com.calravia.theme.Themes;

import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.bc.BcPGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

/**
 * The publish job as PublishingWizard joins it: the details form's values, the
 * job built from a book (PublishingJobBuilder) and uploaded (Publisher) to the
 * replacement upload server. Needs a display (xvfb-run -a).
 */
class PublishingJobTest {

    @Test
    void jobHoldsBookAndDetailsAndUploads(@TempDir Path dir) throws Exception {
        // A book of the shipped theme with a photo and a caption on its cover
        PhotoDocument book = Themes.getThemes(getClass().getClassLoader()).iterator().next().createDocument();
        // The photo folder holds only an original, which the test expects to be packed into the
        // job.
        Path photoDir = Files.createDirectories(dir.resolve("beach"));
        byte[] photoBytes = "photo bytes".getBytes(StandardCharsets.US_ASCII);
        Files.write(photoDir.resolve("original"), photoBytes);
        // A Photo made directly from folder, preview, thumbnail and 400 by 300 size, without
        // running the image pipeline.
        Photo photo = new Photo(photoDir.toFile(), "preview", "thumbnail", 400, 300);
        book.getPhotos().add(photo);
        Page cover = book.getPages().get(0);
        Photo.View view = cover.getPhotoViewList().get(0);
        view.setPhoto(photo);
        // The changed view is written back at index 0 of the cover's view list.
        cover.getPhotoViewList().set(0, view);
        cover.getTextBlockList().get(0).insertString(0, "Summer", null);

        // The details form, with a separate delivery address
        JobMetadata metadata = new JobMetadata("Summer Book");
        metadata.initialise();
        JComponent form = metadata.getComponent();
        field(form, "First name:", 0).setText("Ada");
        field(form, "Postal address:", 0).setText("1 Row\nLondon");
        ((JCheckBox) find(form, "Use same address for delivery")).setSelected(false);
        field(form, "Delivery address:", 0).setText("2 Lane\nLeeds");
        // Index 1 is the second "Postcode:" label, the delivery one, whose value the test expects
        // under job/postcode.
        field(form, "Postcode:", 1).setText("LS1");
        field(form, "Voucher code:", 0).setText("SUMMER");
        ((JSpinner) next(form, "Quantity:", 0)).setValue(2);

        PublishingJobBuilder builder = new PublishingJobBuilder(metadata, book);
        builder.execute();
        // get blocks until the build started by execute yields the encrypted job file.
        File job = builder.get();
        HttpServer server = UploadServer.start(0, dir.toFile());
        // This server's storage folder does not exist, and the test expects it to answer an upload
        // with status 500.
        HttpServer failing = UploadServer.start(0, dir.resolve("missing").toFile());
        try {
            byte[] jobBytes = Files.readAllBytes(job.toPath());
            Map<String, byte[]> zip = unzip(decrypt(jobBytes));
            assertEquals(PublishingJobBuilder.MIMETYPE, new String(zip.get("mimetype"), StandardCharsets.US_ASCII));
            XPath xpath = XPathFactory.newInstance().newXPath();
            Document details = parse(zip.get("metadata.xml"));
            // Values land under /metadata: the postal address under customer; the delivery
            // address, postcode, voucher code and quantity under job, line breaks kept.
            Map<String, String> expected = Map.of("customer/firstname", "Ada", "customer/address", "1 Row\nLondon",
                    "job/name", "Summer Book", "job/quantity", "2", "job/promotion-code", "SUMMER",
                    "job/address", "2 Lane\nLeeds", "job/postcode", "LS1");
            for (Map.Entry<String, String> e : expected.entrySet()) {
                assertEquals(e.getValue(), xpath.evaluate("/metadata/" + e.getKey(), details), e.getKey());
            }

            // data.xml lists one SVG a page; the cover's links the photo and holds the text
            Document data = parse(zip.get("data.xml"));
            List<Page> pages = book.getPages();
            assertEquals(String.valueOf(pages.size()), xpath.evaluate("count(//page)", data));
            for (int i = 0; i < pages.size(); i++) {
                String location = "pages/" + pages.get(i).getName() + ".svg";
                // XPath positions count from 1, so book page i is compared with the (i + 1)th page
                // element, and each listed SVG must exist in the zip.
                assertEquals(location, xpath.evaluate("(//page)[" + (i + 1) + "]/@location", data));
                assertTrue(zip.containsKey(location), location);
            }
            Document svg = parse(zip.get("pages/" + cover.getName() + ".svg"));
            // The cover's photo field links the photo folder by a path relative to the pages
            // folder, and its text field has content below its children.
            assertEquals("../photos/beach", xpath.evaluate("//*[@class='photofield']//image/@*[name()='xlink:href']", svg));
            assertEquals("true", xpath.evaluate("count(//*[@class='textfield']/*/*) > 0", svg));
            // The photo's original bytes are stored under photos/ plus the folder name.
            assertArrayEquals(photoBytes, zip.get("photos/beach"));

            // Upload delivers the same bytes; an error status is a failure
            Publisher publisher = new Publisher();
            publisher.setJobFile(job);
            // A successful upload returns no failure, and the stub stores exactly one .photobook
            // file in dir, byte for byte the built job.
            assertEquals(null, upload(publisher, server));
            File[] received = dir.toFile().listFiles((d, name) -> name.endsWith(".photobook"));
            assertEquals(1, received.length);
            assertArrayEquals(jobBytes, Files.readAllBytes(received[0].toPath()));
            Exception error = upload(publisher, failing);
            assertTrue(error instanceof IOException && error.getMessage().contains("500"), String.valueOf(error));
        } finally {
            server.stop(0);
            failing.stop(0);
            System.clearProperty("photobook.publishing.url");
            job.delete();
            book.close();
        }
    }

    @Test
    void savedJobGoesWhereTheUserChoseAndDecrypts(@TempDir Path dir) throws Exception {
        PhotoDocument book = Themes.getThemes(getClass().getClassLoader()).iterator().next().createDocument();
        JobMetadata metadata = new JobMetadata("Summer Book");
        metadata.initialise();
        PublishingJobBuilder builder = new PublishingJobBuilder(metadata, book);
        builder.execute();
        File job = builder.get();
        Publisher publisher = new Publisher();
        publisher.setJobFile(job);
        // the wizard, opened beside the project, as DemoDocument.publish sets it up
        JPanel wizard = new JPanel();
        // The file chooser is expected to open in the folder given by the wizard's
        // currentDirectory client property.
        wizard.putClientProperty("currentDirectory", dir.toFile());
        // in the file chooser the user keeps the offered name and presses Save; asked whether to
        // replace the earlier job there, the user first closes the question, then answers Yes
        File saved = dir.resolve("Summer Book.photobook").toFile();
        // An earlier job under the offered name, so saving must ask whether to replace it.
        Files.writeString(saved.toPath(), "earlier job");
        // A one-element array, so the timer's lambda can count the questions it answers.
        int[] asked = {0};
        Timer user = new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                // The timer still fires while publishToFile blocks the event thread, because a
                // modal dialog keeps dispatching events.
                Component content = window instanceof JDialog && window.isShowing()
                    ? ((JDialog) window).getContentPane().getComponent(0) : null;
                if (content instanceof JOptionPane) {
                    JOptionPane question = (JOptionPane) content;
                    if (question.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        // The first question is closed unanswered, the second answered Yes;
                        // returning then keeps Save from being pressed while a question is open.
                        question.setValue(++asked[0] == 1 ? JOptionPane.CLOSED_OPTION : JOptionPane.YES_OPTION);
                    }
                    return;
                }
            }
            for (Window window : Window.getWindows()) {
                for (JButton button : window.isShowing() ? buttons(window, new ArrayList<>()) : List.<JButton>of()) {
                    // Save is found by the look and feel's own text for it, in whichever showing
                    // window holds it.
                    if (UIManager.getString("FileChooser.saveButtonText").equals(button.getText())) {
                        EventQueue.invokeLater(button::doClick); // the question it may ask is modal
                    }
                }
            }
        });
        try {
            EventQueue.invokeAndWait(() -> {
                user.start();
                try {
                    publisher.publishToFile(wizard, metadata.getName());
                } catch (IOException exc) {
                    throw new AssertionError(exc);
                }
            });
            // Two questions mean the closed first one left the chooser open, Save was pressed
            // again and Yes replaced the file.
            assertEquals(2, asked[0], "a closed question replaces nothing and leaves the chooser open");
            assertTrue(saved.isFile(), "saved with the job file's extension");
            assertFalse(job.exists(), "moved there");
            Map<String, byte[]> zip = unzip(decrypt(Files.readAllBytes(saved.toPath())));
            assertEquals(PublishingJobBuilder.MIMETYPE, new String(zip.get("mimetype"), StandardCharsets.US_ASCII));
        } finally {
            user.stop();
            book.close();
        }
    }

    private static List<JButton> buttons(Container container, List<JButton> found) {
        for (Component child : container.getComponents()) {
            // Collects buttons at any depth but never looks inside a button itself.
            if (child instanceof JButton) {
                found.add((JButton) child);
            } else if (child instanceof Container) {
                buttons((Container) child, found);
            }
        }
        return found;
    }

    /* Posts the job with Publisher on the event thread, as the wizard does; returns its failure. */
    private static Exception upload(Publisher publisher, HttpServer server) throws Exception {
        // Each server listens on a port chosen at start, so the URL is set anew for each upload.
        System.setProperty("photobook.publishing.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                publisher.publishToWeb(null, "Summer Book");
            } catch (Exception exc) {
                failure[0] = exc;
            }
        });
        return failure[0];
    }

    private static byte[] decrypt(byte[] job) throws Exception {
        // The secret key comes from a test resource beside this class and needs no passphrase,
        // hence the decryptor built from an empty one.
        InputStream keyIn = PGPUtil.getDecoderStream(PublishingJobTest.class.getResourceAsStream("test-secret.key"));
        BcPGPSecretKeyRingCollection keys = new BcPGPSecretKeyRingCollection(keyIn);
        PGPEncryptedDataList list = (PGPEncryptedDataList) new BcPGPObjectFactory(job).nextObject();
        // The job's first encrypted packet is decrypted with the secret key whose ID it names.
        PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) list.get(0);
        BcPBESecretKeyDecryptorBuilder noPassphrase = new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider());
        InputStream clear = encrypted.getDataStream(new BcPublicKeyDataDecryptorFactory(
                keys.getSecretKey(encrypted.getKeyID()).extractPrivateKey(noPassphrase.build(new char[0]))));
        byte[] zip = ((PGPLiteralData) new BcPGPObjectFactory(clear).nextObject()).getInputStream().readAllBytes();
        // The integrity check runs only after the literal data has been read to the end, since it
        // covers the whole decrypted stream.
        assertTrue(encrypted.verify(), "integrity check");
        return zip;
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // Only the first entry's name is checked; a repeated name later would keep its
                // last content.
                if (entries.isEmpty()) {
                    assertEquals("mimetype", entry.getName(), "first entry");
                }
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    /* The form's control next to the nth label with this text. */
    private static Component next(JComponent form, String label, int nth) {
        Component[] children = form.getComponents();
        for (int i = 0; i < children.length - 1; i++) {
            // nth counts down on each matching label, so the control after the (nth + 1)th match
            // is returned; "Postcode:" with 1 skips the first postcode field and returns the
            // second.
            if (children[i] instanceof JLabel && label.equals(((JLabel) children[i]).getText()) && nth-- == 0) {
                return children[i + 1];
            }
        }
        throw new AssertionError("no field " + label);
    }

    private static JTextComponent field(JComponent form, String label, int nth) {
        return (JTextComponent) next(form, label, nth);
    }

    /**
     * Picks a check box by its text, among the form's direct children only.
     */
    private static Component find(JComponent form, String text) {
        for (Component child : form.getComponents()) {
            if (child instanceof JCheckBox && text.equals(((JCheckBox) child).getText())) {
                return child;
            }
        }
        throw new AssertionError("no check box " + text);
    }
}
