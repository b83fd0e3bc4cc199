/*
 * Runs a Swing photo-book application and supplies its document loading and saving, its about box
 * and its menus. main fixes up java.io.tmpdir and then queues initialise on the event dispatch
 * thread, where look-and-feel settings are applied before the application is created. Loading and
 * saving each run on a SwingWorker that delegates to DocumentSerialiser. The caller shows a
 * progress dialog only while that worker is still running, then collects the result through
 * Futures.get. The menu bar is built from a resource bundle chosen by platform, and a Window menu
 * is added only on Mac OS X.
 */
package com.calravia.app.demoapp;

import com.calravia.app.PhotoApplication;
import com.calravia.concurrent.Futures;
import com.calravia.concurrent.RFuture;
import com.calravia.doc.PhotoDocument;
import com.calravia.geom.BubblingRepaintManager;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.MenuFactory;
import com.calravia.gui.OSXUtils;
import com.calravia.gui.ResourceManager;
import com.calravia.gui.event.Actions;
import com.calravia.gui.event.Context;
import com.calravia.gui.event.VisibleButtonPair;
import com.calravia.gui.swingworker.InputStreamWorker;
import com.calravia.gui.swingworker.WorkerUtils;
import com.calravia.io.IOUtils;
import com.calravia.io.InterruptibleStreams;
import com.calravia.text.ParagraphFontAction;
import com.calravia.util.PlatformUtils;
import com.calravia.util.Resources;
import com.calravia.util.URIs;
import com.calravia.util.Utils;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.swing.ActionMap;
import javax.swing.DefaultButtonModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.KeyStroke;
import javax.swing.RepaintManager;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.MatteBorder;

import net.miginfocom.swing.MigLayout;

/**
 * DemoApp.
 */
public class DemoApp extends PhotoApplication {
    private static final long serialVersionUID = 5452233471633983273L;

    private static final Logger log = Logger.getLogger(DemoApp.class.getName());

    /**
     * Background loader that opens a URI, adds progress reporting and buffering when the length is
     * known, and hands the stream to DocumentSerialiser. Implementing RFuture fixes IOException as
     * the failure type that loadDocument gets back through Futures.get.
     */
    private static class Deserialiser
    extends InputStreamWorker<PhotoDocument, Void>
    implements RFuture<PhotoDocument, IOException> {

        private final String uri;

        public Deserialiser(String uri) {
            this.uri = uri;
        }

        @Override
        protected PhotoDocument doInBackground()
        throws IOException {
            // Get the input stream.
            URL url = URIs.toURL(uri);
            URLConnection conn = url.openConnection();
            InputStream in = conn.getInputStream();
            // in is reassigned to the outermost wrapper, so the finally closes whatever wrapper
            // was applied last.
            try {
                // If we know the file size, report progress and buffer.
                long content_length = IOUtils.getContentLength(conn);
                // A negative length, such as -1, is treated as unknown; the connection's stream is
                // then read directly, with no progress stream and no extra buffer.
                if (content_length >= 0) {
                    in = new ProgressInputStream(in, content_length);
                    in = new BufferedInputStream(in, IOUtils.DEFAULT_BUFFER_SIZE);
                }
                // Deserialise.
                return DocumentSerialiser.deserialise(in, uri);
            } finally {
                in.close();
            }
        }
    }

    @Override
    protected PhotoDocument loadDocument(String uri)
    throws IOException {
        // The worker starts before its GUI is built, so a quick load may already be finished by
        // the check below.
        Deserialiser worker = new Deserialiser(uri);
        worker.execute();

        JComponent gui = WorkerUtils.createWorkerGui(worker, "Loading photos...", null);
        JDialog dialog = WorkerUtils.createWorkerDialog(worker, app_frame, null, gui);

        // Show the dialog if photos aren't loaded immediately.
        if (!worker.isDone()) {
            dialog.setVisible(true);
        }

        // Futures.get either returns the loaded document or raises the failure that the worker's
        // doInBackground raised.
        return Futures.get(worker);
    }

    /**
     * Background writer for saveDocument that streams a document to a file through
     * DocumentSerialiser.
     */
    private static class Serialiser
    extends SwingWorker<Void, Void>
    implements RFuture<Void, IOException> {

        private final PhotoDocument doc;
        private final File file;

        public Serialiser(PhotoDocument doc, File file) {
            this.doc = doc;
            this.file = file;
        }

        @Override
        protected Void doInBackground()
        throws IOException {
            OutputStream out = new BufferedOutputStream(
                InterruptibleStreams.getOutputStream(file), IOUtils.DEFAULT_BUFFER_SIZE);
            try {
                DocumentSerialiser.serialise(doc, out);
            } finally {
                // The output is closed even when serialising throws, so the file handle is
                // released on failure.
                out.close();
            }

            return null;
        }
    }

    @Override
    protected void saveDocument(PhotoDocument doc, File file)
    throws IOException {
        Serialiser worker = new Serialiser(doc, file);
        worker.execute();

        JComponent gui = WorkerUtils.createWorkerGui(worker, "Saving...", null);
        JDialog dialog = WorkerUtils.createWorkerDialog(worker, app_frame, null, gui);

        if (!worker.isDone()) {
            dialog.setVisible(true);
        }

        // The result is discarded; the call is made only to wait for the worker and to raise any
        // failure it hit.
        Futures.get(worker);
    }

    @Override
    protected Component createAboutComponent() {
        JEditorPane about = GuiUtils.createHTMLLabel();

        // Find the copyright URL.
        String copyright_url = System.getProperty("photobook.copyright.url", "copyright.html");
        File copyright_file = new File(copyright_url);
        if (copyright_file.exists()) {
            copyright_url = URIs.toString(copyright_file);
        }

        // Render the about context template.
        try {
            URL url = Resources.getResource(DemoApp.class, "resources/about.html");
            String template = IOUtils.toString(url);
            Map<String, String> template_data = new HashMap<String, String>(1);
            template_data.put("copyright.url", copyright_url);
            String html = Utils.render(template, template_data);

            about.read(new StringReader(html), url);
        } catch (IOException exc) {
            // The checked IOException becomes a missing-resource runtime exception, so callers
            // building the about box don't have to handle I/O failure.
            throw Resources.missingResourceException("couldn't load application about-box text",
                DemoApp.class.getName(), "resources/about.html", exc);
        }

        // Lay out the about panel.
        MigLayout layout = new MigLayout("insets dialog", "[pref!]", "[]");

        JPanel panel = new JPanel(layout);
        panel.add(about);

        return panel;
    }

    /**
     * Builds the Mac-style Window menu from actions registered by name on the frame's root pane.
     * If a name has no action, ActionMap.get returns null and that item has no action.
     */
    protected JMenu createWindowMenu(JFrame frame) {
        JMenu menu = new JMenu();
        menu.setText("Window");

        ActionMap actions = frame.getRootPane().getActionMap();

        JMenuItem minimise = new JMenuItem();
        minimise.setAction(actions.get("window.minimise"));
        minimise.setText("Minimise");
        // "meta M" is the Command key with M on Mac OS X. Zoom is given no accelerator.
        minimise.setAccelerator(KeyStroke.getKeyStroke("meta M"));
        menu.add(minimise);

        JMenuItem zoom = new JMenuItem();
        zoom.setAction(actions.get("window.maximise"));
        zoom.setText("Zoom");
        menu.add(zoom);

        menu.addSeparator();

        // Show the window and set selected state.
        JFrame[] frames = {app_frame};
        // The array holds only app_frame, so the menu gets one radio item, which is selected when
        // the menu belongs to that frame.
        for (JFrame other : frames) {
            JRadioButtonMenuItem show = new JRadioButtonMenuItem();
            // A plain DefaultButtonModel replaces the toggle model, so clicking the item runs
            // window.show without flipping its check mark; selection is set only by setSelected.
            show.setModel(new DefaultButtonModel());
            show.setAction(Actions.get(other.getRootPane(), "window.show"));
            show.setSelected(other == frame);
            menu.add(show);
        }

        return menu;
    }

    @Override
    protected JMenuBar createMenuBar(JFrame frame) {
        // Create "View > [Hide|Show] Layout" menu entries.
        JMenuItem show_layout_item = new JMenuItem("Show Layout");
        JMenuItem hide_layout_item = new JMenuItem("Hide Layout");

        // The Show and Hide items are paired and bound to the editor.mode context property, which
        // drives them.
        VisibleButtonPair pair = new VisibleButtonPair();
        pair.setButton1(show_layout_item);
        pair.setButton2(hide_layout_item);

        Context context = Context.getComponentContext(this);
        new Context.ButtonPairBinding(context, "editor.mode", pair);

        ResourceManager resources = new ResourceManager();
        if (PlatformUtils.OS_MAC_OS_X) {
            resources.addResourceBundle(
                Resources.getBundleName(getClass(), "menu_macosx"));
            // The Window menu is registered only with the Mac bundle, which is the only bundle
            // loaded alongside it.
            resources.put("window", createWindowMenu(frame));
        } else {
            resources.addResourceBundle(
                Resources.getBundleName(getClass(), "menu"));
        }

        // Prebuilt components are stored under these keys in the ResourceManager that MenuFactory
        // receives, next to the bundle's entries.
        resources.put("view.layout.show", show_layout_item);
        resources.put("view.layout.hide", hide_layout_item);
        resources.put("text.font", ParagraphFontAction.createMenu());

        ActionMap actions = frame.getRootPane().getActionMap();

        // Menu items look up their actions by name in the frame's root-pane ActionMap.
        MenuFactory factory = new MenuFactory(resources, actions);
        return factory.createJMenuBar();
    }

    /**
     * Call once after event dispatch thread starts.
     */
    protected static void initialise(String ... args) {
        // Load the fonts.
        log.config("pre-loading all fonts");
        GuiUtils.preloadFonts();

        log.config("enabling dynamic repaint");
        // Dynamic layout makes containers re-lay out continuously while a window is being resized,
        // where the platform supports it.
        Toolkit.getDefaultToolkit().setDynamicLayout(true);

        log.config("setting up repaint manager");
        RepaintManager repaint_manager = new BubblingRepaintManager();
        // The repaint manager is installed before any application window is created.
        RepaintManager.setCurrentManager(repaint_manager);

        // Override the MenuBar and SplitPaneDivider borders with matte
        // borders in the separator's foreground colour.
        UIManager.put("MenuBar.border", new MatteBorder(0, 0, 1, 0,
            UIManager.getColor("Separator.foreground")));
        // Both borders must be in UIManager before the components that read them are created,
        // which is why this runs before the application is built.
        UIManager.put("SplitPaneDivider.border", new MatteBorder(1, 0, 1, 0,
            UIManager.getColor("Separator.foreground")));

        // Create and launch the application.
        PhotoApplication app = new DemoApp();
        // On Mac OS X, launch isn't called here; the application is handed to
        // registerOSXApplication instead.
        if (PlatformUtils.OS_MAC_OS_X) {
            OSXUtils.registerOSXApplication(app);
        } else {
            app.launch(args);
        }
    }

    public static void main(final String ... args) {
        // Make sure the temporary directory exists.
        String tmpdir = System.getProperty("java.io.tmpdir");
        // A literal $USER_HOME in tmpdir is replaced by the home directory; for example,
        // $USER_HOME/tmp with home /home/u becomes /home/u/tmp. quoteReplacement stops backslashes
        // or dollar signs in the home path from being read as replacement syntax.
        tmpdir = tmpdir.replaceAll("\\$USER_HOME",
            Matcher.quoteReplacement(System.getProperty("user.home")));
        System.setProperty("java.io.tmpdir", tmpdir);
        // The return value of mkdirs is ignored, so a directory that already exists is fine.
        new File(tmpdir).mkdirs();

        // Launch the application on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                initialise(args);
            }
        });
    }
}
