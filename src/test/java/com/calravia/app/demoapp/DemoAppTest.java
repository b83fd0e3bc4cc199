/*
 * Starts DemoApp as its main method does, or through its constructor, and drives it on the event
 * thread through its action map, menu items and buttons. Each test then checks the window, the
 * dialogs, the document and the stored preferences. The frame-bounds preferences are saved before
 * each test and restored after it, and every window is disposed, so one test's windows and bounds
 * do not carry into the next. launch records the frame and the DemoApp that later helpers rely on.
 * onEdt runs a task on the event thread and rethrows its failure on the test thread. await polls a
 * probe until it gives a non-null value, and find walks the component tree depth first.
 */
package com.calravia.app.demoapp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.randelshofer.quaqua.JBrowser;

import com.calravia.gui.DesktopActions;
import com.calravia.gui.GuiPrefs;
import com.calravia.svg.XSVGComponent;
import com.calravia.theme.ThemeBrowser;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * DemoApp started as its main method starts it: the main window, its menus,
 * the theme dialog, About and Quit. Needs a display (xvfb-run -a).
 */
class DemoAppTest {

    /**
     * The keys that the savePrefs and restore methods guard. Several tests write or remove the
     * frame's bounds, and these are those keys.
     */
    private static final String[] FRAME_PREFS = {
        "frame.bounds.x", "frame.bounds.y", "frame.bounds.width", "frame.bounds.height", "frame.maximised" };

    private final Preferences prefs = Preferences.userNodeForPackage (DemoApp.class);
    /**
     * Holds null for keys that had no value, which restore turns back into a removal.
     */
    private final Map<String, String> saved = new HashMap<>();
    /**
     * Set by launch, and used by the helpers that search the window.
     */
    private JFrame frame;
    private DemoApp app;

    @BeforeEach
    void savePrefs () {
        for (String key : FRAME_PREFS) {
            saved.put (key, prefs.get (key, null));
        }
    }

    /**
     * Runs after each test. Preferences go back first, then every window is disposed on the event
     * thread.
     */
    @AfterEach
    void restore () throws Exception {
        for (String key : FRAME_PREFS) {
            if (saved.get (key) == null) {
                prefs.remove (key);
            } else {
                prefs.put (key, saved.get (key));
            }
        }
        EventQueue.invokeAndWait (() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    void startShowsTitledWindowAtSavedBoundsAndThemeDialog () throws Exception {
        // Stored bounds 40,30,400,340 with maximised false must come back exactly as the frame's
        // bounds.
        GuiPrefs.putRect (prefs, "frame.bounds", new Rectangle (40, 30, 400, 340));
        prefs.putBoolean ("frame.maximised", false);
        JDialog dialog = launch();
        onEdt (() -> {
            String name = ResourceBundle.getBundle ("com.calravia.app.demoapp.resources.app").getString ("app.name");
            assertEquals (name, frame.getTitle());
            assertTrue (frame.isShowing());
            assertEquals (new Rectangle (40, 30, 400, 340), frame.getBounds());
            assertNotNull (find (dialog, ThemeBrowser.class));
            assertNotNull (button (dialog, "Open existing project..."));
            // Create is enabled before the user picks anything, because a theme is preselected.
            assertTrue (button (dialog, "Create new project").isEnabled(), "a theme is preselected");
            button (dialog, "Cancel").doClick();
            assertFalse (dialog.isShowing());
            return null;
        });
    }

    @Test
    void menuBarHoldsEveryItemWithItsAction () throws Exception {
        // The theme dialog that launch shows is dismissed first, so only the frame's menus are
        // checked.
        click (launch(), "Cancel");
        onEdt (() -> {
            JMenuBar bar = frame.getJMenuBar();
            List<String> menus = new ArrayList<>();
            for (int i = 0; i < bar.getMenuCount(); i++) {
                menus.add (bar.getMenu (i).getText());
            }
            assertEquals (List.of ("File", "Edit", "View", "Text", "Help"), menus);

            List<JMenuItem> items = new ArrayList<>();
            collectItems (bar, items);
            ActionMap actions = frame.getRootPane().getActionMap();
            for (String key : new String[] { "file.new", "file.open", "file.save", "file.saveAs", "file.publish",
                "file.quit", "edit.undo", "edit.redo", "edit.cut", "edit.copy", "edit.paste", "edit.delete",
                "view.zoom.in", "view.zoom.out", "view.zoom.toFit", "text.bold", "text.italic", "text.spelling",
                "help.contents", "help.pricing", "help.enquiry", "app.update", "app.about" }) {
                // Compares by identity, so a menu item passes only if it holds the very action
                // that is bound to the key.
                assertTrue (items.stream().anyMatch (item -> item.getAction() == actions.get (key)), key);
            }
            // These items are found by their text rather than by an action key.
            for (String text : new String[] { "Show Layout", "Hide Layout", "Font" }) {
                assertTrue (items.stream().anyMatch (item -> text.equals (item.getText())), text);
            }
            assertInstanceOf (DesktopActions.BrowseAction.class, actions.get ("help.contents"));
            assertInstanceOf (DesktopActions.BrowseAction.class, actions.get ("help.pricing"));
            assertInstanceOf (DesktopActions.MailToAction.class, actions.get ("help.enquiry"));
            return null;
        });
    }

    @Test
    void newDialogCreateFollowsThemeSelection () throws Exception {
        click (launch(), "Cancel");
        // invokeLater, because the action shows a dialog that is then awaited by its title.
        EventQueue.invokeLater (() -> app.getActionMap().get ("file.new").actionPerformed (null));
        JDialog dialog = await (() -> showingDialog ("Choose your theme"));
        onEdt (() -> {
            JButton create = button (dialog, "Create new project");
            JBrowser browser = find (dialog, JBrowser.class);
            TreeNode root = (TreeNode) browser.getModel().getRoot();
            // The root's first child. Selecting it alone leaves Create disabled, while selecting
            // its first child enables it.
            TreeNode media = root.getChildAt (0);
            browser.setSelectionPath (new TreePath (new Object[] { root, media }));
            assertFalse (create.isEnabled(), "no theme selected");
            browser.setSelectionPath (new TreePath (new Object[] { root, media, media.getChildAt (0) }));
            assertTrue (create.isEnabled(), "theme selected");
            button (dialog, "Cancel").doClick();
            return null;
        });
    }

    @Test
    void aboutShowsAboutHtmlWithCopyrightLink () throws Exception {
        // setProperty returns the previous value, which is restored in the finally block.
        String old = System.setProperty ("photobook.copyright.url", "https://example.com/copyright");
        try {
            // Built through the constructor rather than main, so only the app is set and no theme
            // dialog is awaited.
            onEdt (() -> app = new DemoApp());
            EventQueue.invokeLater (() -> app.getActionMap().get ("app.about").actionPerformed (null));
            JEditorPane about = await (() -> {
                // The About dialog is matched as the showing dialog whose title is the empty
                // string. The probe yields null until the dialog holds an editor pane.
                JDialog dialog = showingDialog ("");
                return dialog == null ? null : find (dialog, JEditorPane.class);
            });
            String html = onEdt (about::getText);
            assertTrue (html.contains ("Design your own photo books"), html);
            assertTrue (html.contains ("href=\"https://example.com/copyright\""), html);
        } finally {
            if (old == null) {
                System.clearProperty ("photobook.copyright.url");
            } else {
                System.setProperty ("photobook.copyright.url", old);
            }
        }
    }

    @Test
    void closingAsksToSaveThenSavesBoundsAndExits () throws Exception {
        // Clearing the bounds first means any bounds found afterwards were written by this close.
        for (String key : FRAME_PREFS) {
            prefs.remove (key);
        }
        createProject();
        onEdt (() -> {
            // A modified document makes closing ask whether to save.
            app.getDocument().setModified (true);
            return null;
        });
        // -1 stands for System.exit not having been called yet.
        int[] exit = { -1 };
        // Allows every permission but turns System.exit into a recorded status and a
        // SecurityException, so the test JVM keeps running.
        System.setSecurityManager (new SecurityManager() {
            @Override public void checkPermission (Permission perm) { }
            @Override public void checkExit (int status) {
                exit[0] = status;
                throw new SecurityException ("exit " + status);
            }
        });
        try {
            // The first close is answered with Cancel, which must keep the frame displayable and
            // not exit.
            closeWindow();
            click (await (() -> optionPane()), UIManager.getString ("OptionPane.cancelButtonText"));
            closeWindow();
            JOptionPane again = await (() -> optionPane());
            assertTrue (onEdt (frame::isDisplayable), "cancel keeps the program running");
            assertEquals (-1, exit[0]);
            // The second prompt is answered No, which must exit with status 0 without saving.
            click (again, UIManager.getString ("OptionPane.noButtonText"));
            await (() -> exit[0] == 0 ? true : null);
            assertFalse (onEdt (frame::isDisplayable));
            // Closing stored the frame's final bounds under "frame.bounds".
            assertEquals (onEdt (frame::getBounds), GuiPrefs.getRect (prefs, "frame.bounds", null));
        } finally {
            System.setSecurityManager (null);
        }
    }

    @Test
    void boldItalicAndFontStyleOnlyTheSelection () throws Exception {
        createProject();
        // The first text block of the first page. Its editor is found by matching the document it
        // shows.
        StyledDocument text = app.getDocument().getPages().get (0).getTextBlockList().get (0);
        JEditorPane editor = await (() -> find (frame, JEditorPane.class, pane -> pane.getDocument() == text));
        onEdt (() -> {
            // Index 0 to 5 is "Summer", 6 a space, 7 to 10 "days", 11 the newline, and "By the
            // sea" starts at 12.
            text.insertString (0, "Summer days\nBy the sea", null);
            return null;
        });
        // a click on the menu bar's free end makes the window active, as it does for the user
        Point at = onEdt (() -> {
            JMenuBar bar = frame.getJMenuBar();
            JMenu last = bar.getMenu (bar.getMenuCount() - 1);
            // A point 20 pixels past the last menu, at half its height, lies on the bar's empty
            // stretch.
            Point corner = last.getLocationOnScreen();
            return new Point (corner.x + last.getWidth() + 20, corner.y + last.getHeight() / 2);
        });
        Robot robot = new Robot();
        robot.mouseMove (at.x, at.y);
        robot.mousePress (InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease (InputEvent.BUTTON1_DOWN_MASK);
        // Requests focus again on each poll until the editor owns it, as a request can fail while
        // the window is not yet active.
        await (() -> {
            if (!editor.isFocusOwner()) {
                editor.requestFocusInWindow();
            }
            return editor.isFocusOwner() ? true : null;
        });
        List<JMenuItem> items = onEdt (() -> collectItems (frame.getJMenuBar(), new ArrayList<>()));
        chooseOnSelection (items, "Bold", editor, 0, 6);
        chooseOnSelection (items, "Italic", editor, 7, 11);
        // Bold goes on "Summer" (0 to 6) and Italic on "days" (7 to 11). Monospaced is chosen with
        // only the "m" at 2 to 3 selected.
        chooseOnSelection (items, "Monospaced", editor, 2, 3);
        onEdt (() -> {
            for (int i = 0; i < text.getLength(); i++) {
                AttributeSet style = text.getCharacterElement (i).getAttributes();
                assertEquals (i < 6, StyleConstants.isBold (style), "bold at " + i);
                assertEquals (i >= 7 && i < 11, StyleConstants.isItalic (style), "italic at " + i);
                // The font is expected on indices 0 to 11, the whole first line with its newline,
                // although only index 2 was selected.
                assertEquals (i < 12, "Monospaced".equals (StyleConstants.getFontFamily (style)), "font at " + i);
            }
            return null;
        });
    }

    @Test
    void zoomMenuScalesTheEditorAndStopsAtItsMinimum () throws Exception {
        createProject();
        JComponent editor = await (() -> editor());
        XSVGComponent canvas = await (() -> shownPage (editor));
        // The editor exposes its zoom as a BoundedRangeModel in a client property.
        BoundedRangeModel zoom = (BoundedRangeModel) editor.getClientProperty ("zoomModel");
        String[] steps = { "view.zoom.in", "view.zoom.in", "view.zoom.out", "view.zoom.out", "view.zoom.out",
            "view.zoom.in", "view.zoom.toFit" };
        // In goes 100 to 160 to 220, out goes back to 160 then 100, and a third out stays at 100,
        // the minimum. In then gives 160, and To Fit gives 100 again.
        int[] expected = { 160, 220, 160, 100, 100, 160, 100 };
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i];
            onEdt (() -> {
                // The event carries the frame as its source and the step's key as its command.
                app.getActionMap().get (step).actionPerformed (new ActionEvent (frame, ActionEvent.ACTION_PERFORMED, step));
                return null;
            });
            assertEquals (expected[i], onEdt (zoom::getValue), step + ", step " + i);
            // The canvas scale is the zoom value divided by 100, e.g. 160 gives 1.6.
            assertEquals (expected[i] / 100.0, onEdt (() -> canvas.getRenderingTransform().getScaleX()), 1e-9);
        }
    }

    @Test
    void layoutMenuAndModeButtonsSwitchTheEditorMode () throws Exception {
        createProject();
        JComponent editor = await (() -> editor());
        XSVGComponent canvas = await (() -> shownPage (editor));
        List<JMenuItem> items = onEdt (() -> collectItems (frame.getJMenuBar(), new ArrayList<>()));
        JMenuItem show = item (items, "Show Layout"), hide = item (items, "Hide Layout");
        // the Layout / Preview pair: two buttons with icons for their selected state and no text
        JButton layoutButton = onEdt (() -> find (frame, JButton.class,
            button -> button.getText().isEmpty() && button.getSelectedIcon() != null));
        // The Preview button is the second child of the Layout button's parent.
        JButton previewButton = (JButton) layoutButton.getParent().getComponent (1);
        assertEquals ("", previewButton.getText());
        // Hide gives preview, Show gives layout, and the Preview and Layout buttons then switch
        // back and forth.
        boolean[] modes = { false, true, false, true };
        AbstractButton[] clicks = { hide, show, previewButton, layoutButton };
        for (int i = 0; i < clicks.length; i++) {
            AbstractButton click = clicks[i];
            boolean layout = modes[i];
            onEdt (() -> {
                click.doClick();
                // Exactly one of Show and Hide is visible, and exactly one of the two buttons is
                // selected.
                assertEquals (layout, editor.getClientProperty ("layout-visible"));
                assertEquals (layout, hide.isVisible());
                assertEquals (!layout, show.isVisible());
                assertEquals (layout, layoutButton.isSelected());
                assertEquals (!layout, previewButton.isSelected());
                return null;
            });
            // Awaited because the SVG root's class list may be updated after the click returns.
            await (() -> layout == canvas.getSVGDocument().getRootElement().getAttribute ("class")
                .contains ("layout-visible") ? true : null);
        }
    }

    /* Starts DemoApp and creates a project of the preselected theme. */
    private void createProject () throws Exception {
        // Creating the project closes the dialog, and the document is awaited until it is set.
        click (launch(), "Create new project");
        await (() -> app.getDocument());
    }

    /* The page editor, once the document window shows it. */
    private JComponent editor () {
        // The page editor is recognised by its zoomModel client property.
        return find (frame, JComponent.class, child -> child.getClientProperty ("zoomModel") != null);
    }

    /* The editor's canvas, once it shows the page. */
    private static XSVGComponent shownPage (JComponent editor) {
        XSVGComponent canvas = find (editor, XSVGComponent.class);
        // Null until a viewing transform is set, so await keeps polling until the page has been
        // laid out.
        return canvas.getViewingTransform() != null ? canvas : null;
    }

    /* Selects the characters from start to end in the editor, then chooses the menu item. */
    private static void chooseOnSelection (List<JMenuItem> items, String text, JEditorPane editor, int start, int end)
    throws Exception {
        JMenuItem item = item (items, text);
        onEdt (() -> {
            // Selection and click run in one event-thread task, so nothing can change the
            // selection in between.
            editor.select (start, end);
            item.doClick();
            return null;
        });
    }

    private static JMenuItem item (List<JMenuItem> items, String text) {
        // orElseThrow fails with NoSuchElementException when no item has the text.
        return items.stream().filter (item -> text.equals (item.getText())).findFirst().orElseThrow();
    }

    /* Starts DemoApp as its main method does, and returns its theme dialog. */
    private JDialog launch () throws Exception {
        DemoApp.main();
        JDialog dialog = await (() -> showingDialog ("Choose your theme"));
        onEdt (() -> {
            // The theme dialog's owner is the main frame, and the frame's content pane is the
            // DemoApp.
            frame = (JFrame) dialog.getOwner();
            app = (DemoApp) frame.getContentPane();
            return null;
        });
        return dialog;
    }

    private void closeWindow () {
        // Posted with invokeLater, so the test thread can answer the save prompt the close opens.
        EventQueue.invokeLater (() -> {
            try {
                frame.dispatchEvent (new WindowEvent (frame, WindowEvent.WINDOW_CLOSING));
            } catch (SecurityException exc) {
                // System.exit, refused
            }
        });
    }

    /**
     * Matches the title exactly and returns null when no such dialog is showing.
     */
    private static JDialog showingDialog (String title) {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing() && title.equals (((JDialog) window).getTitle())) {
                return (JDialog) window;
            }
        }
        return null;
    }

    /**
     * The first option pane anywhere inside a showing window, or null.
     */
    private static JOptionPane optionPane () {
        for (Window window : Window.getWindows()) {
            JOptionPane pane = window.isShowing() ? find (window, JOptionPane.class) : null;
            if (pane != null) {
                return pane;
            }
        }
        return null;
    }

    private static <T> T find (Component component, Class<T> type) {
        return find (component, type, found -> true);
    }

    /* The first component of the type that passes the test, in a depth-first walk. */
    private static <T> T find (Component component, Class<T> type, Predicate<T> test) {
        // A component is tested before its children, so an outer match wins over a nested one.
        if (type.isInstance (component) && test.test (type.cast (component))) {
            return type.cast (component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find (child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JButton button (Container container, String text) {
        return find (container, JButton.class, button -> text.equals (button.getText()));
    }

    private static void click (Container container, String text) throws Exception {
        onEdt (() -> {
            // A missing button reaches the test as the NullPointerException that onEdt rethrows.
            button (container, text).doClick();
            return null;
        });
    }

    private static List<JMenuItem> collectItems (Container container, List<JMenuItem> items) {
        // A JMenu's items live in its popup, so getMenuComponents is used for menus and
        // getComponents for everything else.
        Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents() : container.getComponents();
        for (Component child : children) {
            if (child instanceof JMenuItem) {
                items.add ((JMenuItem) child);
            }
            if (child instanceof Container) {
                collectItems ((Container) child, items);
            }
        }
        return items;
    }

    /* Polls the probe on the event thread until it gives a value. */
    private static <T> T await (Callable<T> probe) throws Exception {
        // Up to 300 polls of 100 ms, about 30 seconds.
        for (int i = 0; i < 300; i++) {
            T value = onEdt (probe);
            if (value != null) {
                return value;
            }
            Thread.sleep (100);
        }
        throw new AssertionError ("timed out");
    }

    private static <T> T onEdt (Callable<T> task) throws Exception {
        // Both holders let the lambda hand back a result or a failure. A list also keeps a null
        // result, which await reads as "not yet".
        List<T> result = new ArrayList<>();
        Throwable[] failure = new Throwable[1];
        EventQueue.invokeAndWait (() -> {
            try {
                result.add (task.call());
            } catch (Throwable exc) {
                failure[0] = exc;
            }
        });
        // Errors, including assertion failures inside the task, are rethrown unchanged so their
        // messages reach the report. Other failures are rethrown as Exception.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        }
        if (failure[0] != null) {
            throw (Exception) failure[0];
        }
        return result.get (0);
    }
}
