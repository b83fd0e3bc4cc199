/*
 * Exercises the theme shipped in the main resources. The tests cover finding it by title, the page
 * sequence of a new document, and the rules it enforces when pages are added, removed, moved or
 * given another template. They also cover the editor built for each template and undo and redo of
 * typing. The tests share the doc and frame fields, and close releases both after each test. Swing
 * work goes through onEdt, which runs a Callable with invokeAndWait and rethrows its exception on
 * the test thread. await repeats such a probe until it yields a value that is neither null nor
 * false.
 */
package com.calravia.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import com.calravia.doc.Page;
import com.calravia.doc.PhotoDocument;
import com.calravia.geom.TransformPane;
import com.calravia.text.Documents;
import com.calravia.util.UndoActionManager;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.text.StyledDocument;

import org.apache.batik.swing.svg.JSVGComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The theme shipped in src/main/resources, its documents and its page editors. Needs a display. */
class ShippedThemeTest {

    /**
     * Set by the tests that need it, so that close can release it even after a failed assertion.
     */
    private PhotoDocument doc;
    private JFrame frame;

    @AfterEach
    void close () throws Exception {
        // The frame is disposed on the event thread before the document is closed.
        if (frame != null) onEdt (() -> { frame.dispose(); return null; });
        if (doc != null) doc.close();
    }

    static Theme shippedTheme () {
        for (Theme theme : Themes.getThemes (ShippedThemeTest.class.getClassLoader())) {
            if ("Simple".equals (theme.getTitle())) return theme;
        }
        // fail always throws; its generic return type lets it stand as the return value.
        return fail ("the shipped theme is not found");
    }

    @Test
    void shippedThemeMakesADocumentFollowingItsSequence () {
        Theme theme = shippedTheme();
        assertEquals ("ISO_A4_LANDSCAPE", theme.getMedia());
        doc = theme.createDocument();
        assertEquals (List.of ("cover", "photo-text", "two-photos", "back"), ids (doc.getPages()));
        assertEquals (List.of ("Cover", "1", "2", "Back cover"), titles (doc.getPages()));
    }

    @Test
    void pagesAreAddedRemovedMovedAndRetemplatedByTheThemesRules () throws Exception {
        doc = shippedTheme().createDocument();
        Theme theme = doc.getTheme();
        List<Page> pages = doc.getPages();
        Template photoText = theme.getTemplate ("photo-text");

        // The template popup offers what the theme allows there; refusals at the minimum length and outside the body.
        assertEquals (List.of ("cover"), ids (theme.getTemplates (pages, 0, null)));
        // Index 3 is where back sits in the four-page document. Three body templates are offered
        // there, against only cover at index 0, so the choice depends on the position.
        assertEquals (List.of ("photo-text", "two-photos", "blank"), ids (theme.getTemplates (pages, 3, null)));
        // Four pages is the minimum length, so page 1 cannot go; canRemovePage and removePage must
        // agree.
        assertFalse (doc.canRemovePage (1));
        assertThrows (ThemeComplianceException.class, () -> doc.removePage (1));
        assertThrows (ThemeComplianceException.class, () -> doc.addPage (0, new Page (photoText)));
        assertThrows (ThemeComplianceException.class, () -> doc.addPage (1, new Page (theme.getTemplate ("cover"))));

        // Adding keeps the body even with a blank page, renumbered.
        Page added = new Page (photoText);
        // One insert gives six pages: the added photo-text page, plus a blank page before back.
        // Numbering runs 1 to 4 across the body, the blank included, while the covers keep their
        // titles.
        doc.addPage (2, added);
        assertEquals (List.of ("cover", "photo-text", "photo-text", "two-photos", "blank", "back"), ids (pages));
        assertEquals (List.of ("Cover", "1", "2", "3", "4", "Back cover"), titles (pages));
        // Each cover, and the trailing blank on its own, is refused removal.
        assertThrows (ThemeComplianceException.class, () -> doc.removePage (0));
        assertThrows (ThemeComplianceException.class, () -> doc.removePage (5));
        assertThrows (ThemeComplianceException.class, () -> doc.removePage (4), "the trailing blank page");

        // Moving within the body, never onto the covers.
        doc.addPage (1, added);
        // added was already at index 2, so addPage at 1 moves it rather than copying it, and it is
        // renumbered "1".
        assertSame (added, pages.get (1));
        assertEquals ("1", added.getTitle());
        // A page already in the document still cannot be moved before the cover.
        assertThrows (ThemeComplianceException.class, () -> doc.addPage (0, added));

        // A body page may change its template, a cover may not.
        assertEquals (1, theme.getTemplates (pages, 0).size());
        // Page 3 (two-photos) is rebuilt from the photo-text template, with the old page passed in
        // as the second argument.
        doc.setPage (3, new Page (photoText, pages.get (3)));
        assertEquals ("photo-text", pages.get (3).getTemplate().getId());

        // Removing takes the blank page away again.
        doc.removePage (added);
        // Removing by reference drops both added and the blank page, which returns the document to
        // four pages; pages is the live list, so it shows the change.
        assertEquals (List.of ("cover", "photo-text", "photo-text", "back"), ids (pages));
        // Writing the removed page's first block back into its own list would mark the document
        // modified if a listener from the earlier add or move were still attached.
        doc.setModified (false);
        added.getTextBlockList().set (0, added.getTextBlockList().get (0));
        assertFalse (doc.isModified(), "the moved page was registered once, so removing it leaves no listener");

        // The maximum length.
        while (doc.canAddPage()) doc.addPage (2, new Page (photoText));
        // Pages are added at 2 until canAddPage refuses; 52 is the maximum, and one more add
        // throws.
        assertEquals (52, pages.size());
        assertThrows (ThemeComplianceException.class, () -> doc.addPage (2, new Page (photoText)));
    }

    @Test
    void anEditorBuildsForEachTemplate () throws Exception {
        Theme theme = shippedTheme();
        // The expected number of overlay components for each template id; blank has none.
        Map<String, Integer> fields = Map.of ("cover", 2, "photo-text", 2, "two-photos", 2, "blank", 0, "back", 1);
        List<Page> pages = new ArrayList<>();
        // One page per template id. Map.of has no set iteration order, so the order of the editors
        // varies, but each template is shown once.
        for (String id : fields.keySet()) pages.add (new Page (theme.getTemplate (id)));
        for (int i = 0; i < pages.size(); i++) {
            Template template = pages.get (i).getTemplate();
            JComponent editor = show (theme, pages, i);
            // The editor's first child is the view. Its child 0 is a TransformPane whose content
            // pane holds the field overlay, and its child 1 is the SVG canvas.
            Container view = (Container) editor.getComponent (0);
            Container overlay = ((TransformPane) view.getComponent (0)).getContentPane();
            // Waits until Batik has an update manager for the canvas and the overlay holds the
            // expected number of components.
            await (() -> ((JSVGComponent) view.getComponent (1)).getUpdateManager() != null
                && overlay.getComponentCount() == fields.get (template.getId()));
            assertEquals (template.getNumTextFields(), count (overlay, JEditorPane.class), template.getId());
            // Each iteration disposes its frame before show builds the next one.
            onEdt (() -> { frame.dispose(); return null; });
        }
    }

    @Test
    void typingIsUndoneAndRedoneOnEveryPage () throws Exception {
        doc = shippedTheme().createDocument();
        Theme theme = doc.getTheme();
        // After this insert and the retemplate of page 3, the pages are cover, photo-text three
        // times, blank, back.
        doc.addPage (2, new Page (theme.getTemplate ("photo-text")));
        doc.setPage (3, new Page (theme.getTemplate ("photo-text"), doc.getPages().get (3)));
        List<Page> pages = doc.getPages();
        int typed = 0;
        for (int i = 0; i < pages.size(); i++) {
            // Pages without text fields (the blank) are skipped.
            if (pages.get (i).getTemplate().getNumTextFields() == 0) continue;
            StyledDocument block = pages.get (i).getTextBlockList().get (0);
            JComponent editor = show (theme, pages, i);
            JEditorPane field = await (() -> find (editor, JEditorPane.class));
            // The first editor pane must be editing the page's first block before typing,
            // otherwise the assertions would read the wrong document.
            await (() -> field.getDocument() == block);
            // The block starts empty, so inserting at the caret leaves exactly "Hello".
            onEdt (() -> { field.replaceSelection ("Hello"); return null; });
            assertEquals ("Hello", Documents.getText (block));
            onEdt (() -> { UndoActionManager.getUndoAction().actionPerformed (null); return null; });
            assertEquals ("", Documents.getText (block), "undo on page " + i);
            onEdt (() -> { UndoActionManager.getRedoAction().actionPerformed (null); return null; });
            assertEquals ("Hello", Documents.getText (block), "redo on page " + i);
            onEdt (() -> { frame.dispose(); return null; });
            typed++;
        }
        // Six pages minus the blank give five typed pages.
        assertEquals (5, typed);
    }

    /* Shows the theme's editor for a page in a frame, as the document's editor does. */
    private JComponent show (Theme theme, List<Page> pages, int index) throws Exception {
        // Each call replaces the frame field, so only the latest frame is left for close or the
        // caller to dispose.
        return onEdt (() -> {
            JComponent editor = theme.createEditor (pages, index);
            frame = new JFrame();
            frame.add (editor);
            frame.setSize (900, 700);
            frame.setVisible (true);
            return editor;
        });
    }

    private static List<String> ids (Collection<? extends Object> items) {
        // Accepts pages or templates: a page is mapped to its template, and any other item fails
        // the cast.
        return items.stream().map (o -> o instanceof Page ? ((Page) o).getTemplate() : (Template) o)
            .map (Template::getId).collect (Collectors.toList());
    }

    private static List<String> titles (List<Page> pages) {
        return pages.stream().map (Page::getTitle).collect (Collectors.toList());
    }

    /**
     * A matching component is counted without searching inside it; only non-matching containers
     * are searched further.
     */
    private static int count (Container container, Class<?> type) {
        int n = 0;
        for (Component child : container.getComponents()) {
            if (type.isInstance (child)) n++;
            else if (child instanceof Container) n += count ((Container) child, type);
        }
        return n;
    }

    /**
     * Depth first; returns the first match in component order, or null.
     */
    private static <T> T find (Container container, Class<T> type) {
        for (Component child : container.getComponents()) {
            if (type.isInstance (child)) return type.cast (child);
            T found = child instanceof Container ? find ((Container) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static <T> T onEdt (Callable<T> task) throws Exception {
        // The arrays carry the result and any exception out of the Runnable. A checked or runtime
        // exception from task is rethrown on the test thread instead of being wrapped by
        // invokeAndWait.
        Object[] result = new Object[1];
        Exception[] error = new Exception[1];
        EventQueue.invokeAndWait (() -> {
            try { result[0] = task.call(); } catch (Exception e) { error[0] = e; }
        });
        if (error[0] != null) throw error[0];
        @SuppressWarnings ("unchecked") T t = (T) result[0];
        return t;
    }

    private static <T> T await (Callable<T> probe) throws Exception {
        for (int i = 0; i < 300; i++) {
            T value = onEdt (probe);
            // Treating FALSE like null lets boolean probes and lookups share one loop; the first
            // other value is returned. 300 rounds of 100 ms is about 30 seconds.
            if (value != null && !Boolean.FALSE.equals (value)) return value;
            Thread.sleep (100);
        }
        return fail ("timed out");
    }
}
