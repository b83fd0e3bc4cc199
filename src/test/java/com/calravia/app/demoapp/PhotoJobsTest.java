/*
 * Drives the demo application's document editor through its Swing components to check photo
 * import, dropping, panning, rotating, centring, scaling and removal. Each test opens a fresh
 * document from the first theme found and shows its editor in a frame. A timer answers every
 * message box with the current value of answer and records the message text. Everything that
 * touches Swing goes through onEdt, which runs it on the event thread and waits, and await polls a
 * condition the same way until it holds or thirty seconds pass.
 */
package com.calravia.app.demoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.concurrent.Futures;
import com.calravia.doc.Photo;
import com.calravia.gui.Selector;
import com.calravia.gui.datatransfer.LocalTransferable;
import com.calravia.image.PhotoBuilder;
import com.calravia.svg.XSVGComponent;
import com.calravia.theme.Themes;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Photos added, placed, adjusted and removed in DemoApp's document window.
 * Needs a display (xvfb-run -a).
 */
class PhotoJobsTest {

    @TempDir
    Path dir;

    private DemoDocument doc;
    private DemoDocument.DocumentGUI gui;
    /**
     * Message texts in the order the boxes appeared; only the answering timer adds to it, on the
     * event thread.
     */
    private final List<String> messages = new ArrayList<>();
    /**
     * Reply given to every open message box; volatile because the test thread changes it while the
     * timer reads it on the event thread.
     */
    private volatile int answer = JOptionPane.OK_OPTION;
    private Timer answering;

    @BeforeEach
    void open() throws Exception {
        // The cast expects the first theme the class loader yields to create a DemoDocument.
        doc = (DemoDocument) Themes.getThemes(DemoApp.class.getClassLoader()).iterator().next().createDocument();
        onEdt(() -> {
            gui = (DemoDocument.DocumentGUI) doc.getEditor();
            JFrame frame = new JFrame();
            frame.add(gui);
            frame.setSize(1200, 800);
            frame.setVisible(true);
            // answers each message box, noting its message
            answering = new Timer(100, e -> {
                for (Window window : Window.getWindows()) {
                    JOptionPane pane = window.isShowing() ? find((Container) window, JOptionPane.class) : null;
                    // Only a box still waiting for its value is answered, so each box is recorded
                    // once even if later ticks still see it while it closes.
                    if (pane != null && pane.getValue() == JOptionPane.UNINITIALIZED_VALUE) {
                        messages.add(String.valueOf(pane.getMessage()));
                        pane.setValue(answer);
                    }
                }
            });
            answering.start();
            return null;
        });
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> {
            // The timer stops before the windows are disposed, so it cannot answer or record
            // anything during teardown.
            answering.stop();
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
            return null;
        });
        doc.close();
    }

    /**
     * Runs call on the event thread and blocks until it finishes, returning its value. An Error
     * thrown there, such as a failed assertion, and any Exception are rethrown here unwrapped, so
     * the test reports the real failure. It must not be called from the event thread itself, since
     * get would then wait for a task queued behind its caller.
     */
    private static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeLater(task);
        try {
            return task.get();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            // A Callable throws only Exceptions or Errors, so any cause that is not an Error is an
            // Exception.
            throw (Exception) e.getCause();
        }
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Checks the condition on the event thread every 100 ms and fails with "timed out" once 30
        // seconds pass without it holding; a condition already true returns at once.
        for (long end = System.currentTimeMillis() + 30000; !onEdt(condition::getAsBoolean);) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(100);
        }
    }

    /**
     * Depth first, each parent before its children, so find's first match is the outermost,
     * earliest one.
     */
    private static <T> List<T> findAll(Container c, Class<T> type, List<T> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                findAll((Container) child, type, found);
            }
        }
        return found;
    }

    private static <T> T find(Container c, Class<T> type) {
        List<T> found = findAll(c, type, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The first photo field of the page in the editor. */
    private static JComponent findField(Container c) {
        for (JComponent child : findAll(c, JComponent.class, new ArrayList<>())) {
            // A photo field is recognised by a "photo.centre" action in its action map.
            if (child.getActionMap().get("photo.centre") != null) {
                return child;
            }
        }
        return null;
    }

    private File image(String name, int width, int height, Color colour, String format) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.dispose();
        File file = dir.resolve(name).toFile();
        ImageIO.write(image, format, file);
        return file;
    }

    private Photo build(File file) throws Exception {
        // The photo's folder is named after the source file inside the document's photos store.
        PhotoBuilder builder = new PhotoBuilder(file, new File(doc.backing_store.photos, file.getName()));
        // run does the whole build on the test thread, so the result is ready when Futures.get
        // reads it.
        builder.run();
        Photo photo = Futures.get(builder);
        onEdt(() -> doc.getPhotos().add(photo));
        return photo;
    }

    private void perform(String key) throws Exception {
        onEdt(() -> {
            // Fires the editor's action directly, with the editor as the event's source; a key
            // with no action gives a NullPointerException.
            gui.getActionMap().get(key).actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, key));
            return null;
        });
    }

    @Test
    void addedPhotosGetTheirFoldersAndRefusedOnesAMessage() throws Exception {
        // A grey-only image and a text file named like a JPEG join two colour images, so four
        // files go in and only the text one should be refused.
        BufferedImage grey = new BufferedImage(300, 200, BufferedImage.TYPE_BYTE_GRAY);
        File greyPng = dir.resolve("grey.png").toFile();
        ImageIO.write(grey, "png", greyPng);
        File text = dir.resolve("notes.jpg").toFile();
        Files.writeString(text.toPath(), "not an image");
        List<File> files = List.of(image("colour.jpg", 640, 480, Color.ORANGE, "jpeg"), greyPng, text,
            image("last.png", 300, 300, Color.BLUE, "png"));

        onEdt(() -> {
            gui.importPhotos(files);
            return null;
        });
        // Import runs in the background, so the test waits for three photos, the one refusal
        // message and the closing of the "Importing photos" dialog.
        await(() -> doc.getPhotos().size() == 3 && messages.size() == 1 && Arrays.stream(Window.getWindows())
            .noneMatch(w -> w.isShowing() && w instanceof JDialog
                && "Importing photos".equals(((JDialog) w).getTitle())));

        assertEquals(List.of("Could not add photo notes.jpg"), messages);
        for (Photo photo : doc.getPhotos()) {
            // Each photo's base URI is its folder, which must sit directly in the document's
            // photos store.
            File folder = new File(photo.getBaseURI());
            assertEquals(doc.backing_store.photos, folder.getParentFile());
            for (String name : new String[] { "original", "thumbnail.png", "multires.svg", "level0.tiff" }) {
                assertTrue(new File(folder, name).isFile(), folder + "/" + name);
            }
        }
        // Widths 640, 300 and 300 belong to colour.jpg, grey.png and last.png, so the photos keep
        // the given file order with notes.jpg left out.
        assertEquals(List.of(640, 300, 300), List.of(doc.getPhotos().get(0).getWidth(),
            doc.getPhotos().get(1).getWidth(), doc.getPhotos().get(2).getWidth()));
    }

    @Test
    void droppedPhotoShowsInItsFieldAndIsPannedRotatedCentredAndScaled() throws Exception {
        Color orange = new Color(0xd06010);
        Photo photo = build(image("photo.jpg", 1600, 1200, orange, "jpeg"));
        await(() -> findField(gui) != null);
        JComponent field = onEdt(() -> findField(gui));
        // The first photo view of the first page is the one the drop is expected to fill.
        Photo.View view = doc.getPages().get(0).getPhotoViewList().get(0);

        // drop it as the photo list's drag hands it over
        onEdt(() -> {
            Transferable data = new LocalTransferable(photo);
            // The overrides hand the drop listener the LocalTransferable directly and make
            // accepting and completing the drop do nothing, so no platform drag session is needed.
            field.getDropTarget().drop(new DropTargetDropEvent(field.getDropTarget().getDropTargetContext(),
                new Point(10, 10), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY_OR_MOVE) {
                @Override
                public boolean isDataFlavorSupported(DataFlavor flavor) {
                    return data.isDataFlavorSupported(flavor);
                }

                @Override
                public Transferable getTransferable() {
                    return data;
                }

                @Override
                public void acceptDrop(int action) {
                }

                @Override
                public void dropComplete(boolean success) {
                }
            });
            return null;
        });
        assertSame(photo, view.getPhoto());
        assertTrue(doc.getUsedPhotos().contains(photo), "the list marks it used");
        // the editor draws the photo's pyramid in the field
        XSVGComponent canvas = onEdt(() -> {
            // Climbs from the field's parent until an ancestor contains an XSVGComponent, the
            // canvas the page is drawn on.
            Container c = field.getParent();
            while (find(c, XSVGComponent.class) == null) {
                c = c.getParent();
            }
            return find(c, XSVGComponent.class);
        });
        // Paints the canvas and samples the pixel under the field's centre, converted to canvas
        // coordinates; JPEG is lossy, so the channel differences need only sum below 30, and
        // polling lets the pyramid finish loading.
        await(() -> {
            BufferedImage shot = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(shot.getGraphics());
            Point centre = new Point(field.getWidth() / 2, field.getHeight() / 2);
            Point at = SwingUtilities.convertPoint(field, centre, canvas);
            Color seen = new Color(shot.getRGB(at.x, at.y));
            return Math.abs(seen.getRed() - orange.getRed()) + Math.abs(seen.getGreen() - orange.getGreen())
                + Math.abs(seen.getBlue() - orange.getBlue()) < 30;
        });

        onEdt(() -> field.requestFocusInWindow());
        await(field::isFocusOwner);
        // pan with the mouse
        onEdt(() -> {
            long now = System.currentTimeMillis();
            // Press at (100, 100), drag to (100, 60) and release there: the pointer moves 40
            // pixels up with the left button held.
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK,
                100, 100, 1, false, MouseEvent.BUTTON1));
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_DRAGGED, now, MouseEvent.BUTTON1_DOWN_MASK,
                100, 60, 0, false));
            field.dispatchEvent(new MouseEvent(field, MouseEvent.MOUSE_RELEASED, now, 0, 100, 60, 1, false,
                MouseEvent.BUTTON1));
            return null;
        });
        assertTrue(view.getYOffset() > 0, "dragged up shows more of the photo's lower part");
        assertEquals(0.0, view.getXOffset(), "the photo fills the field's width");

        perform("photo.rotate");
        assertEquals(8, view.getOrientation().getTiffValue(), "turned counter-clockwise");
        // The top corners (0, 0) and (1600, 0) mapped through the view's transform share one x
        // after the turn, and the left corner lies lower.
        Point2D topLeft = view.getTransform().transform(new Point2D.Double(0, 0), null);
        Point2D topRight = view.getTransform().transform(new Point2D.Double(1600, 0), null);
        assertEquals(topLeft.getX(), topRight.getX(), 1e-6, "the top edge now runs up the left");
        assertTrue(topLeft.getY() > topRight.getY());

        perform("photo.centre");
        assertEquals(0.0, view.getXOffset());
        assertEquals(0.0, view.getYOffset());

        JSlider scale = onEdt(() -> {
            for (JSlider slider : findAll(gui, JSlider.class, new ArrayList<>())) {
                // The scale slider is the enabled one with maximum 200; the test expects value 150
                // to mean scale 1.5, so the slider holds the scale in percent.
                if (slider.isEnabled() && slider.getMaximum() == 200) {
                    slider.setValue(150);
                    return slider;
                }
            }
            return null;
        });
        assertEquals(1.5, view.getScale());
        perform("photo.scale.toFit");
        assertEquals(1.0, view.getScale());
        assertEquals(100, scale.getValue());
    }

    @Test
    void removingAUsedPhotoAsksThenEmptiesItsFieldsAndDropsIt() throws Exception {
        Photo photo = build(image("photo.png", 400, 300, Color.GREEN, "png"));
        Photo.View view = doc.getPages().get(0).getPhotoViewList().get(0);
        onEdt(() -> {
            view.setPhoto(photo);
            // The changed view is written back at index 0 of the page's view list.
            doc.getPages().get(0).getPhotoViewList().set(0, view);
            // Every Selector showing the document's photo list selects its first entry, giving the
            // remove action its photo.
            for (Selector<?> list : findAll(gui, Selector.class, new ArrayList<>())) {
                if (list.getListModel() == doc.getPhotos()) {
                    list.setSelectedIndex(0);
                }
            }
            return null;
        });

        // Cancelling the question about a photo in use must record the message yet leave the view
        // and the list unchanged.
        answer = JOptionPane.CANCEL_OPTION;
        perform("photo.remove");
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).startsWith("This photo is used on one or more pages."), messages.get(0));
        assertSame(photo, view.getPhoto());
        assertEquals(List.of(photo), doc.getPhotos());

        answer = JOptionPane.OK_OPTION;
        perform("photo.remove");
        assertEquals(2, messages.size());
        assertNull(view.getPhoto());
        assertEquals(List.of(), doc.getPhotos());
        assertFalse(doc.getUsedPhotos().contains(photo));
    }
}
