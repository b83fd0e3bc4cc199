/*
 * A photo-book document and its Swing editor. The document holds a theme, a list of photos, a list
 * of pages and a working directory, and marks itself modified whenever any of those lists, or the
 * photo-view and text-block lists of a registered page, report a change. Each such change also
 * rebuilds the set of photos that page views reference; that set and the modified flag are bound
 * properties. Adding, moving and removing pages go through the theme, which holds the rules on
 * page structure. publishTo writes theme files, used photos, each page and then an XML page index
 * into an archive, reporting each step to publishing listeners; DocumentGUI shows page and photo
 * selectors, swaps in a theme-made editor for the selected page, binds toolbar controls to that
 * editor, and handles page reordering and photo import by drag and drop.
 */
package com.calravia.app.demoapp;

import com.calravia.concurrent.DaemonThreadFactory;
import com.calravia.doc.DocumentException;
import com.calravia.doc.Page;
import com.calravia.doc.Photo;
import com.calravia.doc.PhotoDocument;
import com.calravia.gui.BorderedIcon;
import com.calravia.gui.DialogPane;
import com.calravia.gui.DropShadowBorder;
import com.calravia.gui.Editable;
import com.calravia.gui.FileChooser;
import com.calravia.gui.FilledGlassPane;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.Icons;
import com.calravia.gui.MigLayoutByIndex;
import com.calravia.gui.OverlayBorder;
import com.calravia.gui.OverlayLayout;
import com.calravia.gui.PaintPanel;
import com.calravia.gui.PopupDialog;
import com.calravia.gui.ResourceManager;
import com.calravia.gui.RoundRectBorder;
import com.calravia.gui.ScrollablePanel;
import com.calravia.gui.Selector;
import com.calravia.gui.SelectorCellRenderer;
import com.calravia.gui.SimpleBindingUtils;
import com.calravia.gui.datatransfer.DataTransfer;
import com.calravia.gui.datatransfer.DragImage;
import com.calravia.gui.datatransfer.LocalTransferable;
import com.calravia.gui.event.Actions;
import com.calravia.gui.event.Context;
import com.calravia.gui.event.SelectedButtonPair;
import com.calravia.gui.selection.FocusAction;
import com.calravia.image.RenderedImageIcon;
import com.calravia.io.IOUtils;
import com.calravia.publish.PublishingEvent;
import com.calravia.publish.PublishingListener;
import com.calravia.publish.PublishingWizard;
import com.calravia.spelling.SpellCheckAction;
import com.calravia.theme.Template;
import com.calravia.theme.Theme;
import com.calravia.util.Archive;
import com.calravia.util.ListModelList;
import com.calravia.util.PlatformUtils;
import com.calravia.util.Resources;
import com.calravia.util.SubArchive;
import com.calravia.util.URIs;
import com.calravia.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JLayer;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.LayerUI;

import net.miginfocom.swing.MigLayout;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DemoDocument implements PhotoDocument, Editable {

    /**
     * Used only by close, to report a working directory that could not be deleted even after the
     * retry.
     */
    private static final Logger log = 
        Logger.getLogger(DemoDocument.class.getName());
        
    /**
     * The document XML namespace URI.
     */
    public static String PP_DATA_NS_URI =
        "http://www.bookdata.example/xml/Data";
    /**
     * Names in the page index that publishTo writes: the root element, one page-list element for
     * each run of consecutive pages that share a template master, and the attribute on that
     * element recording the master's name.
     */
    public static final String PPH_DATA_TAG = "data";
    public static final String PPH_PAGE_LIST_TAG = "page-list";
    public static final String PPH_TEMPLATE_MASTER_NAME_ATTRIBUTE = 
        "template-master-name";   

    /** 
     * Points to document files within a temporary directory owned by this 
     * document while it is in use.
     */
    public static class FileLayout implements Closeable {
        /**
         * Name, relative to the base directory, of the file that the 
         * document uses to store the index of its pages.
         */
        public static final String CONTENT_FILE = "data.xml";
        /**
         * Name, relative to the base directory, of the directory that holds
         * the theme resources and custom CSS used by this document.
         */
        public static final String THEME_DIRECTORY = "theme";
        /**
         * Name of the file system directory relative to the base directory
         * that is used to hold the photos included in the document.
         */
        public static final String PHOTOS_DIRECTORY = "photos";

        
        /**
         * A fresh temporary directory made by the constructor, so each layout, and so each
         * document, has its own working area that close deletes as a whole.
         */
        public final File base;
        /**
         * content, theme and photos are only paths under base; the constructor does not create
         * these files or directories on disk.
         */
        public final File content;
        public final File theme;
        public final File photos;
        
        /**
         * Creates the temporary directory first, because the three child paths are resolved
         * against it; an IOException from that step means no layout object exists and nothing
         * needs removing.
         */
        public FileLayout() throws IOException {
            File base = IOUtils.createTempDir("photobook-", "");
            this.base = base;
            this.content = new File(base, CONTENT_FILE);
            this.theme = new File(base, THEME_DIRECTORY);
            this.photos = new File(base, PHOTOS_DIRECTORY);
        }
        
        /**
         * Deletes base with everything under it and turns a false result from IOUtils.delete into
         * an IOException; DemoDocument.close catches this and tries once more.
         */
        public void close() throws IOException {
            if (!IOUtils.delete(base))
                throw new IOException(
                    "could not delete document working directory");
        }
        
    }

    private String name;
    private String uri;
    /**
     * Set to true by listListener on any list event; in the code shown it goes back to false only
     * when a caller passes false to setModified.
     */
    private boolean modified;
    
    /**
     * Package-private so DocumentGUI can give backing_store.photos to the importer as its target
     * directory; publishTo reads backing_store.theme for the css and common files.
     */
    final FileLayout backing_store;
    private final Theme theme;
    /**
     * Both lists are the live models behind the page and photo selectors and behind the theme's
     * page rules, so any change made through them fires the document's listListener.
     */
    private final ListModelList<Photo> photos;
    private final ListModelList<Page> pages;

    /**
     * A read-only snapshot that updateUsedPhotos replaces as a whole and never changes in place,
     * so a set a caller already holds stays stable. It is null only until the constructor's first
     * update.
     */
    private Set<Photo> used_photos;
    
    //--------------------------------------------------------------------------
    // Constructor                                                        

    /**
     * Creates a new document based on the contents of the specified files and 
     * directories.
     * @param backing_store a set of files that defines the document's content,
     * including the theme and any custom resources, the page definitions and
     * the photos.
     * @param photos a list of photos that can be included on the document's 
     * pages.
     * @param pages a list of pages that constitute the document.
     */
    public DemoDocument(
        FileLayout backing_store, Theme theme, List<Photo> photos, 
        List<Page> pages
    ) {
        // The theme is stored as passed; every page-structure rule and editor creation later goes
        // through it.
        this.backing_store = backing_store;
        this.theme = theme;
        // Copying into a new ArrayList keeps the caller's list out of the model, so later edits to
        // either list do not show up in the other.
        this.photos = new ListModelList(new ArrayList<>(photos));
        this.pages = new ListModelList(new ArrayList<>(pages));

        // Computed before any listener is attached: the usedPhotos event it fires has no receivers
        // yet, and building the document does not mark it modified.
        updateUsedPhotos();

        // From here on, every insert, removal or change in the photo or page list recomputes the
        // used photos and sets modified.
        this.photos.addListDataListener(listListener);
        this.pages.addListDataListener(listListener);

        // Registers the pages already present so that edits to their photo views and text blocks
        // also count as document changes; later pages are registered by addPage and setPage.
        for (Page p : pages)
            registerPage(p);
    }
    
    //--------------------------------------------------------------------------
    // Bound Properties                                                   [Bean]

    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    /**
     * PropertyChangeSupport skips events whose old and new values are equal and non-null, so
     * receivers of modified and usedPhotos hear only real changes.
     */
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void addPropertyChangeListener(
        String propertyName, PropertyChangeListener listener
    ) {
        pcs.addPropertyChangeListener(propertyName, listener);
    }

    /**
     * {@inheritDoc}
     */
    public PropertyChangeListener[] getPropertyChangeListeners() {
        return pcs.getPropertyChangeListeners();
    }

    /**
     * {@inheritDoc}
     */
    public PropertyChangeListener[]  getPropertyChangeListeners(
        String propertyName
    ) {
        return pcs.getPropertyChangeListeners(propertyName);
    }

    /**
     * {@inheritDoc}
     */
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removePropertyChangeListener(
        String propertyName, PropertyChangeListener listener
    ) {
        pcs.removePropertyChangeListener(propertyName, listener);
    }

    //--------------------------------------------------------------------------
    // Events                                                                   

    private void registerPage(Page page) {
        // The same listListener watches every registered page, so a photo placed in or cleared
        // from a view immediately updates the used-photo set.
        page.getPhotoViewList().addListDataListener(listListener);
        page.getTextBlockList().addListDataListener(listListener);
    }

    /**
     * Must mirror registerPage for each page that leaves the document; otherwise later edits to a
     * removed page would still mark the document modified and still recompute the used photos.
     */
    private void deregisterPage(Page page) {
        page.getPhotoViewList().removeListDataListener(listListener);
        page.getTextBlockList().removeListDataListener(listListener);
    }

    //--------------------------------------------------------------------------
    // Publishing

    private final Set<PublishingListener> publishingListeners = new HashSet<>();

    /**
     * One event per publishing step; listeners are called in the HashSet's iteration order, which
     * is not defined.
     */
    private void notifyPublishingListeners(String message) {
        PublishingEvent evt = new PublishingEvent(this, message);
        for (PublishingListener listener : publishingListeners)
            listener.publishingStateUpdate(evt);
    }

    /**
     * The step count matches the calls publishTo makes to notifyPublishingListeners: one to start,
     * one per used photo, one per page and one for the index. For example, 3 pages and 2 used
     * photos register 2 + 3 + 2 = 7 steps.
     */
    public void addPublishingListener(PublishingListener listener) {
        publishingListeners.add(listener);
        // 1 for creating the document
        // 1 for the page index
        // 1 per page
        // 1 per used photo
        listener.registerPublishingSteps(2 + pages.size() + 
            getUsedPhotos().size());
    }

    /**
     * Unregisters a step count built from the page and used-photo totals at the time of this call.
     */
    public void removePublishingListener(PublishingListener listener) {
        publishingListeners.remove(listener);
        listener.unregisterPublishingSteps(2 + pages.size() + 
            getUsedPhotos().size());
    }
    
    public PublishingListener[] getPublishingListeners() {
        // Returns a new array, so a caller can loop over it while listeners are added or removed.
        return publishingListeners.toArray(new PublishingListener[0]);
    }
    
    //--------------------------------------------------------------------------
    // Document

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * DocumentGUI uses a file: URI here to pick the starting directory for the photo chooser and
     * the publishing wizard.
     */
    public String getURI() {
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    public void setURI(String uri) {
        this.uri = uri;
    }

    /**
     * Returns true if the document has been modified since it was last saved.
     */
    public boolean isModified() {
        return modified;
    }
    
    /**
     * Shared by the photo list, the page list and each registered page's photo-view and text-block
     * lists. Every event kind triggers the same work, and each event rescans every photo view on
     * every page.
     */
    private final ListDataListener listListener =  new ListDataListener() {
        public void contentsChanged(ListDataEvent e) {
            updateUsedPhotos();
            setModified(true);
        }
        public void intervalAdded(ListDataEvent e) {
            updateUsedPhotos();
            setModified(true);
        }
        public void intervalRemoved(ListDataEvent e) {
            updateUsedPhotos();
            setModified(true);
        }
    };

    /** {@inheritDoc} */
    public void setModified(boolean modified) {
        // Firing with the old value means setting true on an already modified document sends no
        // event, since both values are equal.
        boolean old_modified = this.modified;
        this.modified = modified;
        pcs.firePropertyChange("modified", old_modified, modified);
    }

    /** {@inheritDoc} */
    public void close() {        
        // The first attempt to delete the working directory; most calls end here.
        try {
            backing_store.close();
        } catch (IOException e1) {
            // Files may still be held open by objects that were not released;
            // suggest a garbage collection, then try again.
            System.gc();
            // After a failed delete, asks for a garbage collection and yields so unreleased
            // objects may let go of their files, then makes one more attempt.
            Thread.yield();
            try {
                backing_store.close();
            } catch (IOException e2) {
                // A second failure is only logged, so close never throws and the temporary files
                // may stay on disk.
                log.warning("could not delete files from closed document");
            }
        }
    }

    /** {@inheritDoc} */
    public void publishTo(Archive archive) throws IOException {
        // Steps must follow the order that addPublishingListener counted: this start message, one
        // per photo, one per page, then the index.
        notifyPublishingListeners("Creating published document");
        Document content = XMLUtils.createDocument(FileLayout.CONTENT_FILE);
        // The root element is created in the document namespace; the child page-list and page
        // elements below are created without a namespace.
        Element root = content.createElementNS(PP_DATA_NS_URI, PPH_DATA_TAG);
        root.setAttributeNS(null, "version", "0.3");
        // Records the theme id so the published index names the theme the pages were built with.
        root.setAttributeNS(null, "theme", theme.getId());
        content.appendChild(root);

        // Pages and photos go into separate sub-archives of the target; the theme's css and common
        // files are nested further inside the pages sub-archive.
        Archive page_archive = new SubArchive(archive, "pages");
        Archive photo_archive = new SubArchive(archive, "photos");

        // The css directory is optional: if it is missing or is not a directory, nothing is
        // written for it.
        File css_dir = new File(backing_store.theme, "css");
        if (css_dir.exists() && css_dir.isDirectory()) {
            Archive css_archive = new SubArchive(page_archive, "css");
            // Each file is copied into the sub-archive under its own name. The finally blocks
            // close each stream and the sub-archive even when a copy fails, and the IOException
            // still reaches the caller.
            try {
                for (File f : css_dir.listFiles()) {
                    OutputStream out = css_archive.addFile(f.getName());
                    try {
                        IOUtils.copy(f, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                css_archive.close();
            }
        }

        // Same handling as the css directory: optional, copied file by file under the file's own
        // name, and closed in finally blocks.
        File common_dir = new File(backing_store.theme, "common");
        if (common_dir.exists() && common_dir.isDirectory()) {
            Archive common_archive = new SubArchive(page_archive, "common");
            try {
                for (File f : common_dir.listFiles()) {
                    OutputStream out = common_archive.addFile(f.getName());
                    try {
                        IOUtils.copy(f, out);
                    } finally {
                        out.close();
                    }
                }
            } finally {
                common_archive.close();
            }
        }

        // Copy photos
        List<Photo> photos = new ArrayList<>(getUsedPhotos());
        // The set is copied into a list so photos can be numbered for the progress message; the
        // order follows the set's iteration and is not defined. With 2 used photos the messages
        // read "Adding photo 1 of 2" and "Adding photo 2 of 2".
        int nphotos = photos.size();
        for (int i = 0; i < nphotos; i++) {
            notifyPublishingListeners(
                "Adding photo " + (i + 1) + " of " + nphotos);
            Photo photo = photos.get(i);
            // Only photos placed on some page are published; photos in the document's list that no
            // page uses are left out.
            photo.publishTo(photo_archive);
        }
        
        // Copy pages
        Element section = null;
        String section_name = null;
        int npages = pages.size();
        // Pages are published in document order, and that order also sets the order of page
        // entries in the index.
        for (int i = 0; i < npages; i++) {            
            notifyPublishingListeners(
                "Adding page " + (i + 1) + " of " + npages);
            Page page = pages.get(i);
            page.publishTo(page_archive);
            
            // Create a page list section if a new one is required
            String this_section_name = page.getTemplate().getMaster();
            // A new section starts whenever the master differs from the previous page's; the first
            // page always starts one, because section_name begins as null. Masters A, A, B, A give
            // three sections: A with two pages, B with one, then A with one.
            if (!this_section_name.equals(section_name)) {
                section_name = this_section_name;
                section = content.createElement(PPH_PAGE_LIST_TAG);
                section.setAttribute(
                    PPH_TEMPLATE_MASTER_NAME_ATTRIBUTE, section_name);
                root.appendChild(section);
            }
            
            Element page_node = content.createElement("page");
            // The location joins the pages prefix used for page_archive, the page name and .svg.
            page_node.setAttribute("location", "pages/" + page.getName() 
                + ".svg");
            // section is never null here, because the first pass through the loop always creates
            // one before this line.
            section.appendChild(page_node);
        }
        
        // The index is written last, after every page has been published, into the top-level
        // archive under the same file name the working copy uses.
        notifyPublishingListeners("Adding page index");
        OutputStream out = archive.addFile(FileLayout.CONTENT_FILE);
        XMLUtils.save(content, out);
        out.close();
    }
    
    //--------------------------------------------------------------------------
    // Photos

    /** {@inheritDoc} */
    public List<Photo> getPhotos() {
        return photos;
    }

    /**
     * Collects each distinct non-null photo referenced by any photo view on any page; views whose
     * photo was cleared are skipped. The set does not depend on the document's photo list.
     */
    private void updateUsedPhotos() {
        Set<Photo> used = new HashSet<>();
        for (Page page : pages) {
            for (Photo.View view : page.getPhotoViewList()) {
                Photo photo = view.getPhoto();
                if (photo != null)
                    used.add(photo);
            }
        }
        // The event below is sent only when the contents differ, because an unmodifiable set
        // compares equal to another set with the same elements; a text edit that leaves photos
        // unchanged therefore causes no repaint of the photo selector.
        used = Collections.unmodifiableSet(used);
        
        Set old_used_photos = this.used_photos;
        this.used_photos = used;
        pcs.firePropertyChange("usedPhotos", old_used_photos, used);
    }

    /**
     * Returns a read-only set of all the photos referenced by a photo view 
     * on a page within this document.
     */
    public Set<Photo> getUsedPhotos() {
        // May return the same set object across calls until the next list change replaces it.
        return used_photos;
    }

    //--------------------------------------------------------------------------
    // Pages

    /** {@inheritDoc} */
    public List<Page> getPages() {
        // A live read-only view: it shows later additions and removals, which removePage in the
        // GUI depends on when it reads the size after removing a page.
        return Collections.unmodifiableList(pages);
    }
    /** {@inheritDoc} */
    public boolean canAddPage() {
        // Each structure check hands the live page list to the theme, so the answer reflects the
        // document as it is at the time of the call.
        return theme.canAddPage(pages);
    }
    /** {@inheritDoc} */
    public boolean canAddPage(int index) {
        return theme.canAddPage(pages, index);
    }
    /** {@inheritDoc} */
    public boolean canMovePage(int fromIndex, int toIndex) {
        return theme.canMovePage(pages, fromIndex, toIndex);
    }
    /** {@inheritDoc} */
    public boolean canRemovePage(Page page) {
        return theme.canRemovePage(pages, page);
    }
    /** {@inheritDoc} */
    public boolean canRemovePage(int index) {
        return theme.canRemovePage(pages, index);
    }
    /** {@inheritDoc} */
    public boolean canSetPage(int index, Page page) {
        // Replacing a page is not checked against the theme; setPage below likewise bypasses it.
        return true;
    }
    /** {@inheritDoc} */
    public void addPage(Page page) throws DocumentException {
        // The theme inserts the page into the live list, which fires listListener; registration
        // follows only if the theme did not throw.
        theme.addPage(pages, page);
        registerPage(page);
    }
    /** {@inheritDoc} */
    public void addPage(int index, Page page) throws DocumentException {
        // A page already in the document is moved and stays registered.
        boolean moved = pages.contains(page);
        // contains is checked before the theme call because afterwards the page is in the list
        // either way. A page dropped from the page selector is already present, and registering it
        // again would attach listListener a second time.
        theme.addPage(pages, index, page);
        if (!moved)
            registerPage(page);
    }
    /** {@inheritDoc} */
    public void removePage(Page page) throws DocumentException {
        // Deregistration runs only after the theme removed the page; if the theme throws, the page
        // stays in the list and stays registered.
        theme.removePage(pages, page);
        deregisterPage(page);
    }
    /** {@inheritDoc} */
    public void removePage(int index) throws DocumentException {
        // The page is read before removal, because afterwards the index refers to the next page or
        // is out of range.
        Page page = pages.get(index);
        theme.removePage(pages, index);
        deregisterPage(page);
    }
    /** {@inheritDoc} */
    public void setPage(int index, Page page) throws DocumentException {
        // The old page comes from set's return value. If the same page is set again it is
        // deregistered and then registered, so it stays attached exactly once.
        Page oldPage = pages.set(index, page);
        deregisterPage(oldPage);
        registerPage(page);
    }

    //--------------------------------------------------------------------------
    // Theme
    
    /** {@inheritDoc} */
    public Theme getTheme() {
        return theme;
    }

    //--------------------------------------------------------------------------
    // Editing

    public JComponent getEditor() {
        // Each call builds a separate editor panel with its own selectors, import thread and
        // bindings, all working on this document's lists.
        return new DocumentGUI(this);
    }

    public Object getStyleOverrides() {
        // No style overrides are supplied for this document.
        return null;
    }

    //--------------------------------------------------------------------------
    // GUI

    protected static class PageDropListener implements DropTargetListener {
        /**
         * Accepts page drops on the page selector and inserts or moves the dropped page at the
         * cell under the pointer, through the document's own addPage.
         */
        private PhotoDocument document;
        private Selector<Page> selector;

        public PageDropListener(
            PhotoDocument document, Selector<Page> selector
        ) {
            this.document = document;
            this.selector = selector;
        }

        /**
         * The drag callbacks do nothing; whether a drop is taken is decided only in drop.
         */
        public void dragEnter(DropTargetDragEvent dtde) {
        }

        public void dropActionChanged(DropTargetDragEvent dtde) {
        }

        public void dragOver(DropTargetDragEvent dtde) {
        }

        public void dragExit(DropTargetEvent dte) {
        }

        public void drop(DropTargetDropEvent dtde) {
                // Only pages carried as local objects of the same JVM are accepted; anything else
                // is refused before any index is computed.
                DataFlavor page_flavor =
                    DataTransfer.getLocalDataFlavor(Page.class);
                if (!dtde.isDataFlavorSupported(page_flavor)) {
                    dtde.rejectDrop();
                    return;
                }
                Component target =
                    dtde.getDropTargetContext().getComponent();
                // The drop point is given in the drop target's coordinates and is converted into
                // the selector's before it is mapped to a cell index.
                Point location =
                    SwingUtilities.convertPoint(
                        target, dtde.getLocation(), selector);
                int index = selector.locationToIndex(location);
                // A negative index means the point is not over any cell, so the drop is refused.
                if (index < 0) {
                    dtde.rejectDrop();
                    return;
                }
                // Only moves are accepted, even though the listener is registered for copy or
                // move; a pure copy drop is refused here.
                if ((dtde.getDropAction() & DnDConstants.ACTION_MOVE) == 0) {
                    dtde.rejectDrop();
                    return;
                }
                dtde.acceptDrop(DnDConstants.ACTION_MOVE);
                try {
                    Transferable transferable = dtde.getTransferable();
                    Page page =
                        (Page) transferable.getTransferData(page_flavor);
                    // The transferred object is the same Page instance that was dragged, so
                    // addPage sees it is already in the list and moves it instead of adding a
                    // second copy.
                    document.addPage(index, page);
                    dtde.dropComplete(true);
                    // The moved page is selected afterwards so the editor follows it to its new
                    // position.
                    selector.setSelectedIndex(index);
                } catch (UnsupportedFlavorException e) {
                    // The flavor was checked at the start of drop, so this exception cannot be
                    // expected here.
                    throw new AssertionError(e);
                } catch (DocumentException e) {
                    // A theme that refuses the position, or a failed transfer, only reports the
                    // drop as unsuccessful; the document is not changed.
                    dtde.dropComplete(false);
                } catch (IOException e) {
                    dtde.dropComplete(false);
                }
        }
    }

    protected static class SelectorGestureListener
    implements DragGestureListener {
        /**
         * Starts a drag for the selector item under the pointer, carrying the item object itself
         * and, where the platform allows, a snapshot of its cell as the drag image.
         */
        private final Selector<?> selector;
        private final DragSourceListener listener;

        public SelectorGestureListener(
            Selector<?> selector, DragSourceListener listener
        ) {
            this.selector = selector;
            this.listener = listener;
        }

        private DragImage getSelectorDragImage(Point drag_origin) {
            // A caption label that names a target through labelFor is swapped for that target, so
            // dragging by a page's caption shows the page preview, not the text.
            Component component = selector.findComponentAt(drag_origin);
            if (component instanceof JLabel) {
                Component label_target = ((JLabel) component).getLabelFor();
                if (label_target != null)
                    component = label_target;
            }
            // From here on drag_origin is in the chosen component's coordinates, the same system
            // the image bounds below use.
            drag_origin = SwingUtilities.convertPoint(
                selector, drag_origin, component);
            Rectangle img_bounds;
            // For a label with an icon only the icon area is captured; for other containers their
            // inner area, and otherwise the whole component.
            if (component instanceof JLabel &&
                ((JLabel) component).getIcon() != null) {
                img_bounds = GuiUtils.getIconBounds((JLabel) component);
            } else if (component instanceof Container) {
                img_bounds =
                    GuiUtils.calculateInnerArea((Container) component, null);
            } else {
                img_bounds = new Rectangle(component.getSize());
            }
            Image image = GuiUtils.createSnapshot(component, img_bounds);
            // Offsets place the image relative to the pointer so the point that was grabbed stays
            // under it. Bounds at (5, 5) with the origin at (40, 30) give an offset of (-35, -25).
            int x_offset = img_bounds.x - drag_origin.x;
            int y_offset = img_bounds.y - drag_origin.y;
            return new DragImage(image, x_offset, y_offset);
        }

        public void dragGestureRecognized(DragGestureEvent evt) {
            // The event's origin is relative to the component that saw the gesture, which may be a
            // cell inside the selector, so it is converted before hit-testing.
            Point drag_origin =
                SwingUtilities.convertPoint(
                    evt.getComponent(), evt.getDragOrigin(), selector);
            int index = selector.locationToIndex(drag_origin);
            // A gesture over the gaps between cells starts no drag.
            if (index >= 0) {
                Object selection = selector.getListModel().get(index);
                // The transferable wraps the item itself, which is what lets PageDropListener
                // recognise a page that is already in the document.
                Transferable transferable =
                    new LocalTransferable(selection);
                if (DragSource.isDragImageSupported()) {
                    DragImage drag_image = getSelectorDragImage(drag_origin);
                    evt.startDrag(null, drag_image.getImage(),
                        drag_image.getOffset(), transferable, listener);
                } else {
                    // Without drag-image support the drag starts with the platform's default
                    // cursor feedback only.
                    evt.startDrag(null, transferable, listener);
                }
            }
        }
    }

    public static class DocumentGUI extends JPanel {

        private static final long serialVersionUID = -1409240408409914994L;

        private DemoDocument document;
        /**
         * The page shown in the editor; setPage changes it and the page actions and setTemplate
         * work on it.
         */
        private Page page;
        /**
         * The photo last chosen in the photo selector; removePhoto acts on it.
         */
        private Photo photo;

        private Selector<Photo> photoSelector;
        private Selector<Page> pageSelector;

        /**
         * The editor made by the theme for the current page; setEditor swaps it and keeps the
         * bindings below in step with it.
         */
        private JComponent editor;

        private Context context = new Context();
        /**
         * Selected means layout mode, the layout button of the pair; it starts selected.
         */
        private ButtonModel modeModel = new JToggleButton.ToggleButtonModel();
        {
            modeModel.setSelected(true);
            // Each change of mode is pushed to the current editor as its layout-visible client
            // property; setEditor passes the same value to every new editor.
            modeModel.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent evt) {
                    if (editor != null)
                        editor.putClientProperty(
                            "layout-visible", modeModel.isSelected());
                }
            });

        }
        /**
         * Toolbar controls bind to these panel-side properties; setEditor links three of them to
         * the current editor's properties and sets zoomProperty to the editor's zoom model.
         */
        private SimpleBindingUtils.Property zoomProperty =
            new SimpleBindingUtils.Property();
        private SimpleBindingUtils.Property photoScaleProperty =
            new SimpleBindingUtils.Property();
        private SimpleBindingUtils.Property textFontsProperty =
            new SimpleBindingUtils.Property();
        private SimpleBindingUtils.Property selectedFieldProperty =
            new SimpleBindingUtils.Property();

        /**
         * Supplies every text, icon, image and layout constraint looked up by key in this panel.
         */
        private ResourceManager resources = new ResourceManager();


        private DocumentGUI(DemoDocument document) {
            // Starts with no layout manager; the MigLayout from the resources is installed further
            // down, before the panels are added.
            super(null);

            // This panel's context becomes the parent of each editor's context, which setEditor
            // attaches and detaches.
            Context.setComponentContext(this, context);
            context.bind("editor.mode", modeModel);

            this.document = document;

            resources.addResourceBundle(Resources.getBundleName(
                getClass(), "DemoDocument"));

            // The action map must exist before the panels are built, since each panel reads its
            // buttons' actions from getActionMap.
            setActionMap(createActionMap());

            // The selected border is a 3 pixel line plus 2 pixels of padding, 5 pixels in all,
            // matching the 5 pixel empty border when unselected, so a thumbnail does not shift
            // when selection changes.
            Border selected_border = new OverlayBorder(
                new CompoundBorder(
                    new LineBorder(
                        UIManager.getColor("List.selectionBackground"),
                        3, false),
                    new EmptyBorder(2, 2, 2, 2)),
                new DropShadowBorder());
            Border unselected_border =
                new OverlayBorder(
                    new EmptyBorder(5, 5, 5, 5), new DropShadowBorder());
                
            // The photo selector shows the document's own photo list, so imported or removed
            // photos appear without extra wiring.
            photoSelector = new Selector<>(document.photos);
            photoSelector.setCellLayout(new MigLayout("insets u, fillx, wrap",
                "[160, center][160, center]", "[center]"));
            photoSelector.setEmptyListComponent(createEmptyPhotoListMessage());
            // Repaints when the used-photo set changes so the used markers drawn by the renderer
            // stay current.
            document.addPropertyChangeListener("usedPhotos", 
                evt -> photoSelector.repaint()
            );
            SelectorCellRenderer<Photo> photo_renderer =
                (selector, value, index, selected, focused) -> {
                    JComponent previewer =
                        new JLabel(new RenderedImageIcon(
                            value.getThumbnail(150, 150)));
                    previewer.setBorder(unselected_border);
                    LayerUI<JComponent> ui =
                        new LayerUI<JComponent> () {
                            // Loaded once per rendered cell.
                            private final RenderedImage used_icon = 
                                resources.getImage("photoSelector.usedIcon");
                            @Override
                            public void paint(Graphics g, JComponent c) {
                                // The border is chosen when the cell is painted, not when it is
                                // built, so a change of selection only needs a repaint.
                                if (selector.getSelectedItem() == value)
                                    previewer.setBorder(selected_border);
                                else
                                    previewer.setBorder(unselected_border);

                                super.paint(g, c);
                            
                                // Mark photos that appear on a page
                                if (document.getUsedPhotos().contains(value)) {
                                    // The marker sits in the bottom-right corner inside the
                                    // border. In a 160 by 160 cell with 5 pixel insets and a 16 by
                                    // 16 marker it is drawn at (139, 139).
                                    Insets insets = previewer.getInsets();
                                    AffineTransform at = 
                                        AffineTransform
                                            .getTranslateInstance(
                                                c.getWidth() - insets.right -
                                                    used_icon.getWidth(),
                                                c.getHeight() - insets.bottom -
                                                    used_icon.getHeight());
                                    ((Graphics2D) g)
                                        .drawRenderedImage(used_icon, at);
                                }
                            }
                        };
                    return new JLayer<JComponent>(previewer, ui);
                };
            photoSelector.setCellRenderer(photo_renderer);

            // Photos can be dragged as move or copy; no drag source listener is supplied.
            photoSelector.addDragGestureListener(
                new SelectorGestureListener(photoSelector, null),
                    DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);

            // The page selector also shows the document's live page list, so reordering or adding
            // pages updates it directly.
            pageSelector = new Selector(document.pages);
            pageSelector.setCellLayout(
                    new MigLayoutByIndex("insets u, fillx, wrap",
                        "[160, center][160, center]",
                        "[center]", "skip|"));
            SelectorCellRenderer<Page> page_renderer =
                (selector, value, index, selected, focused) -> {
                    // Each page supplies its own preview, capped at 160 by 160 to fit the column.
                    JComponent previewer = value.getPreviewer();
                    previewer.setMaximumSize(new Dimension(160, 160));
                    previewer.setBorder(unselected_border);
                    // The caption text is a placeholder; the layer below sets the page title each
                    // time the cell is painted.
                    JLabel label = new JLabel("-");
                    prepareToolbarControl(label);
                    label.setHorizontalAlignment(SwingConstants.CENTER);
                    // Linking the caption to the preview lets a drag that starts on the caption
                    // capture the preview image.
                    label.setLabelFor(previewer);
                    JPanel panel =
                        new JPanel(new BorderLayout(0, 0));
                    panel.setOpaque(false);
                    panel.add(previewer, BorderLayout.CENTER);
                    panel.add(label, BorderLayout.SOUTH);
                    LayerUI<JComponent> ui =
                        new LayerUI<JComponent>() {
                            @Override
                            public void paint(Graphics g, JComponent c) {
                                if (selector.getSelectedItem() == value)
                                    previewer.setBorder(selected_border);
                                else
                                    previewer.setBorder(unselected_border);
                                String title = value.getTitle();
                                // A single space stands in for a missing title so the caption
                                // keeps its height and the cells stay aligned.
                                label.setText(title == null ? " " : title);
                                super.paint(g, c);
                            }
                        };
                    return new JLayer<JComponent>(panel, ui);
                };
            pageSelector.setCellRenderer(page_renderer);
            // Pages can only be dragged as moves, matching the drop listener, which refuses
            // anything else.
            pageSelector.addDragGestureListener(
                new SelectorGestureListener(pageSelector, null), 
                    DnDConstants.ACTION_MOVE);
            PageDropListener page_drop_listener =
                new PageDropListener(document, pageSelector);
            DataTransfer.addDropTargetListener(
                pageSelector, DnDConstants.ACTION_COPY_OR_MOVE,
                page_drop_listener);

            // The main layout constraints come from the resource bundle, as do the placements of
            // the selector panel, page controls and separators below.
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(
                resources.getString("main.layout.layoutConstraints"));
            layout.setColumnConstraints(
                resources.getString("main.layout.columnConstraints"));
            layout.setRowConstraints(
                resources.getString("main.layout.rowConstraints"));
            setLayout(layout);
            add(createSelectorPanel(), 
                resources.getString("selectorPanel.constraint"));
            add(createPageControls(),
                resources.getString("pageControls.constraint"));
            add(createSeparator(),
                resources.getString("verticalSeparator.constraint"));
            add(createSeparator(),
                resources.getString("horizontalSeparator.constraint"));

            // Both listeners are added before the first selection, so selecting index 0 runs
            // setPage(0), which builds the first editor.
            photoSelector.addListSelectionListener(selectedPhotoListener);
            pageSelector.addListSelectionListener(selectedPageListener);
            pageSelector.setSelectedIndex(0);            

            // Built after the document is set, because the starting directory comes from its URI.
            photo_chooser = createPhotoChooser();
            // One import thread, let go of when idle
            ThreadPoolExecutor import_executor =
                new ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES,
                    new LinkedBlockingQueue<Runnable>(),
                        new DaemonThreadFactory());
            import_executor.allowCoreThreadTimeOut(true);
            // The importer receives the document's photo list, the working photos directory, the
            // executor and this panel.
            photo_importer =
                new Importer(
                    document.photos, document.backing_store.photos,
                        import_executor, this);

            // The whole panel accepts file drops; dtl is a field initialiser, so it has already
            // been assigned by the time the constructor body runs.
            DataTransfer.addDropTargetListener(this, 
                DnDConstants.ACTION_COPY_OR_MOVE, dtl);
        }

        //----------------------------------------------------------------------
        // Template Dialog

        public static class TemplateBrowser extends JComponent {
            /**
             * A scrollable grid of four equal-width columns of template buttons; clicking a button
             * sets selectedTemplate and fires a change of that property.
             */
            private static final long serialVersionUID = 409554407824920794L;

            public static final String SELECTED_TEMPLATE_PROPERTY =
                "selectedTemplate";

            /**
             * Starts as null; only a click on a button sets it.
             */
            private Template selectedTemplate;

            private static Border createOverlayBorder(boolean selected) {
                // Same arithmetic as the selector borders: 3 pixels of line plus 2 of padding, or
                // 5 pixels empty, so the current template's thumbnail lines up with the rest.
                if (selected) {
                    Border lineBorder =
                        new LineBorder(UIManager
                            .getColor("List.selectionBackground"), 3);
                    Border padding = new EmptyBorder(2, 2, 2, 2);
                    return new CompoundBorder(lineBorder, padding);
                } else {
                    return new EmptyBorder(5, 5, 5, 5);
                }
            }

            private static Icon createIcon(
                Template template, boolean selected
            ) {
                Icon icon = template.getThumbnail();
                Border overlay = createOverlayBorder(selected);
                Border shadow = new DropShadowBorder();
                Border border = new OverlayBorder(overlay, shadow);
                return new BorderedIcon(icon, border);
            }

            public TemplateBrowser(
                Collection<Template> templates, Template current
            ) {
                MigLayout layout =
                    new MigLayout("wrap 4, gap unrel",
                        "[sg, center][sg, center][sg, center][sg, center]",
                        "");
                ScrollablePanel panel = new ScrollablePanel();
                panel.setLayout(layout);
                panel.setOpaque(true);
                panel.setBackground(UIManager.getColor("List.background"));
                for (Template template : templates) {
                    JButton button = createToolbarButton();
                    button.setAction(
                        Actions.create(evt -> setSelectedTemplate(template)));
                    // Identity comparison marks only the exact template object passed in as
                    // current.
                    boolean isCurrentTemplate = template == current;
                    button.setIcon(createIcon(template, isCurrentTemplate));
                    button.setText(template.getTitle());
                    panel.add(button);
                }
                JScrollPane scrollpane =
                    GuiUtils.createScrollPane(panel, true, false);
                // Scrolls 10 pixels per unit step, for example per arrow click.
                scrollpane.getVerticalScrollBar().setUnitIncrement(10);
                scrollpane.setFocusable(true);
                setLayout(new OverlayLayout());
                add(scrollpane);
            }

            public Template getSelectedTemplate() {
                return selectedTemplate;
            }

            /**
             * A click on the template already selected fires no event, since old and new values
             * are equal.
             */
            public void setSelectedTemplate(Template template) {
                Template oldTemplate = this.selectedTemplate;
                this.selectedTemplate = template;
                firePropertyChange(
                    SELECTED_TEMPLATE_PROPERTY, oldTemplate, template);
            }
        }

        /**
         * Builds the dialog body: a message, the browser and a cancel button. The listener
         * approves as soon as a non-null template is chosen, so one click both picks and closes.
         */
        protected static DialogPane<Template> createTemplateDialog(
                Collection<Template> templates, Template current,
                String message) {
            DialogPane<Template> dialogPane = new DialogPane<>();

            // Create the components to be used in the dialog.
            TemplateBrowser browser = new TemplateBrowser(templates, current);
            browser.addPropertyChangeListener(
                TemplateBrowser.SELECTED_TEMPLATE_PROPERTY,
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        Template template = browser.getSelectedTemplate();
                        dialogPane.setSelectedValue(template);
                        if (template != null)
                            dialogPane.approve();
                    }
            });

            // The browser starts with nothing selected, so the dialog's selected value starts as
            // null.
            dialogPane.setSelectedValue(browser.getSelectedTemplate());

            JLabel label = new JLabel();
            label.setText(message);

            JButton cancel = new JButton();
            // Cancel uses the dialog's own cancel action, which sets a non-approve option that
            // callers ignore.
            cancel.setAction(
                dialogPane.getActionMap().get("DialogPane.cancel"));
            cancel.setText("Cancel");

            // Layout the components inside the dialog.
            dialogPane.setLayout(
                new MigLayout("insets dialog, wrap", "[]", "[]unrel[300, fill]unrel[]"));
            dialogPane.add(label, "align left");
            dialogPane.add(browser, "");
            dialogPane.add(cancel, "align right");

            return dialogPane;
        }

        /**
         * Dims the window with black at alpha 64 out of 255 and places the popup centred across
         * and 20 percent down, no larger than 80 percent in either direction.
         */
        protected static void showPopupDialog(PopupDialog popup) {
            JComponent backgroundPane = new FilledGlassPane();
            backgroundPane.setBackground(new Color(0, 0, 0, 64));
            popup.setBackgroundPane(backgroundPane);
            MigLayout layout =
                new MigLayout("insets 0, alignx 50%, aligny 20%",
                    "[n:p:80%]", "[n:p:80%]");
            layout.addLayoutComponent(popup, "");
            backgroundPane.setLayout(layout);
            popup.setVisible(true);
        }

        /**
         * The templates offered depend on the current page's position, and the first page is
         * called the cover in the message; an approved choice is applied through setTemplate.
         */
        public void chooseTemplate() {
            Theme theme = document.getTheme();
            List<Page> pages = document.getPages();
            int index = pages.indexOf(page);
            Collection<Template> templates =
                theme.getTemplates(pages, index);
            String message =
                String.format(
                    "<html><b>Choose a new template for the %s</b></html>",
                    index == 0 ? "cover" : "current page");
            DialogPane<Template> dialogPane =
                createTemplateDialog(templates, page.getTemplate(), message);
            dialogPane.addPropertyChangeListener(
                "DialogPane.selectedOption",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        // The listener runs on any change of the selected option; only approval
                        // changes the page.
                        if (dialogPane.getSelectedOption() == DialogPane.APPROVE_OPTION)
                            setTemplate(dialogPane.getSelectedValue());
                    }
                });
            showPopupDialog(dialogPane.createPopupDialog(this));
        }

        // Searches outwards from the current page for the nearest index at
        // which a page may be added, trying the later position first.
        private int findNewPageIndex() {
            // With 4 pages and the current one at index 1, the order tried is 2, 1, 3, 0, 4; index
            // 4 equals the size and means appending. Once j passes the size and i drops below 0
            // the loop ends and -1 is returned.
            List<Page> pages = document.getPages();
            int size = pages.size();
            // If the current page is not in the list, index is -1, so only positions from 0 upward
            // are tried.
            int index = pages.indexOf(page);
            int i = index;
            int j = i + 1;
            for (; i >= 0 || j <= size; i--, j++) {
                if (j <= size && document.canAddPage(j))
                    return j;
                else if (i >= 0 && document.canAddPage(i))
                    return i;
            }
            return -1;
        }

        public void addPage() {
            Theme theme = document.getTheme();
            List<Page> pages = document.getPages();
            int index = findNewPageIndex();
            // Returns quietly when the theme allows no new page anywhere.
            if (index < 0)
                return;
            Collection<Template> templates =
                theme.getTemplates(pages, index, null);
            // The new-page dialog has no current template, so no thumbnail is marked.
            DialogPane<Template> dialogPane =
                createTemplateDialog(templates, null, 
                    "<html><b>Choose a template for the new page</b></html>");
            dialogPane.addPropertyChangeListener(
                "DialogPane.selectedOption",
                new PropertyChangeListener() {
                    public void propertyChange(PropertyChangeEvent evt) {
                        if (dialogPane.getSelectedOption() == DialogPane.APPROVE_OPTION) {
                            Page newPage = 
                                new Page(dialogPane.getSelectedValue());

                            try {
                                // index was fixed before the dialog opened and is used unchanged
                                // once a template is approved; a refusal from the theme only gives
                                // error feedback.
                                document.addPage(index, newPage);
                                // Selects the new page so its editor opens.
                                setPage(index);
                            } catch (DocumentException e) {
                                UIManager.getLookAndFeel()
                                    .provideErrorFeedback(DocumentGUI.this);
                            }
                        }
                    }
                });
            showPopupDialog(dialogPane.createPopupDialog(this));
        }

        public void removePage() {
            try {
                List<Page> pages = document.getPages();
                // The index is taken before removal; pages is a live view, so its size below is
                // already the new size.
                int index = pages.indexOf(page);
                document.removePage(page);
                // Select the page now at the removed page's position, or the
                // last page if the removed page was the last one.
                setPage(Math.min(index, pages.size() - 1));
            } catch (DocumentException e) {
                UIManager.getLookAndFeel()
                    .provideErrorFeedback(this);
            }
        }

        private final FileChooser photo_chooser;
        protected FileChooser createPhotoChooser() {
            File cwd = null;
            String uri = document.getURI();
            // The chooser opens in the directory of the document's file only when the URI is a
            // file: URI; otherwise the chooser's default start applies.
            if ((uri != null) && uri.startsWith("file:"))
                cwd = URIs.toFile(uri).getParentFile();
            FileChooser photo_chooser = new FileChooser(cwd);
            photo_chooser.setMultiSelectionEnabled(true);
            photo_chooser.setHintText(
                "Tip: drag and drop is an easier way to add photos");
            return photo_chooser;
        }

        public void addPhoto() {           
            Component owner = GuiUtils.getWindow(this);
            // Modal; files are handed on only when the user approves.
            int state = photo_chooser.showOpenDialog(owner);
            if (state == JFileChooser.APPROVE_OPTION) {
                File[] files = photo_chooser.getSelectedFiles();
                // Files from the chooser take the same import path as files dropped on the panel.
                importPhotos(Arrays.asList(files));
            }
        }

        public void removePhoto() {
            // An unused photo is removed without asking; a used one needs confirmation, after
            // which every reference to it is cleared first.
            if (document.getUsedPhotos().contains(photo)) {
                String message =
                    "This photo is used on one or more pages.  Remove " +
                    "all instances of the photo from this project?  " +
                    "Note: this operation cannot be undone.";
                int state =
                    JOptionPane.showConfirmDialog(
                        GuiUtils.getWindow(this), message, "Delete photo?",
                            JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.WARNING_MESSAGE);
                if (state != JOptionPane.OK_OPTION)
                    return;
                for (Page page : document.getPages()) {
                    List<Photo.View> photo_views = page.getPhotoViewList();
                    for (int i = 0; i < photo_views.size(); i++) {
                        Photo.View view = photo_views.get(i);
                        // Matching is by identity with the selected photo object.
                        if (view.getPhoto() == photo) {
                            view.setPhoto(null);
                            // Writing the same view back makes the list report a change, so
                            // listListener recomputes the used photos and marks the document
                            // modified.
                            photo_views.set(i, view);
                        }
                    }
                }
            }
            // Runs for used and unused photos alike once the earlier branch did not return.
            document.getPhotos().remove(photo);
        }

        public void publish() {
            PublishingWizard wizard = new PublishingWizard(document);
            File cwd = null;
            String uri = document.getURI();
            if ((uri != null) && uri.startsWith("file:"))
                cwd = URIs.toFile(uri).getParentFile();
            // Same starting-directory rule as the photo chooser, passed to the wizard as a client
            // property.
            wizard.putClientProperty("currentDirectory", cwd);
            wizard.showDialog(this);
        }

        protected ActionMap createActionMap() {
            // Each key is looked up by the panel builders to wire their buttons. The first six run
            // methods of this panel; text.spelling gets a SpellCheckAction and the other keys get
            // a FocusAction built with the name shown, which for photo.rotate differs from the
            // key.
            ActionMap actionMap = new ActionMap();
            actionMap.put("photo.add", Actions.create(this::addPhoto));
            actionMap.put("photo.remove", Actions.create(this::removePhoto));
            actionMap.put("page.add", Actions.create(this::addPage));
            actionMap.put("page.remove", Actions.create(this::removePage));
            actionMap.put("file.publish", Actions.create(this::publish));
            actionMap.put("page.template", Actions.create(this::chooseTemplate));
            actionMap.put("text.bold", new FocusAction("text.bold"));
            actionMap.put("text.italic", new FocusAction("text.italic"));
            actionMap.put("text.spelling", new SpellCheckAction());
            actionMap.put("photo.rotate", new FocusAction("photo.rotate.ccw"));
            actionMap.put("photo.centre", new FocusAction("photo.centre"));
            actionMap.put("photo.scale.toFit", 
                new FocusAction("photo.scale.toFit"));
            return actionMap;
        }

        public static void prepareToolbarControl(JComponent control) {
            control.setBorder(new EmptyBorder(0, 0, 0, 0));
            if (PlatformUtils.OS_MAC_OS_X)
                control.putClientProperty("JComponent.sizeVariant", "small");
            // Clicking a control made this way does not ask for keyboard focus, so focus stays
            // where it was, for example in the page editor.
            control.setRequestFocusEnabled(false);
        }

        public static void prepareToolbarButton(
            AbstractButton button, int orientation
        ) {
            prepareToolbarControl(button);
            button.setContentAreaFilled(false);
            button.setMargin(new Insets(0, 0, 0, 0));
            // Vertical buttons show the text centred below the icon; horizontal ones show it after
            // the icon. Any other orientation value gets only the common setup.
            if (orientation == SwingUtilities.VERTICAL) {
                button.setHorizontalAlignment(SwingConstants.CENTER);
                button.setVerticalAlignment(SwingConstants.BOTTOM);
                button.setHorizontalTextPosition(SwingConstants.CENTER);
                button.setVerticalTextPosition(SwingConstants.BOTTOM);
            } else if (orientation == SwingUtilities.HORIZONTAL) {
                button.setHorizontalAlignment(SwingConstants.CENTER);
                button.setVerticalAlignment(SwingConstants.CENTER);
                button.setHorizontalTextPosition(SwingConstants.TRAILING);
                button.setVerticalTextPosition(SwingConstants.CENTER);
            }
        }

        public static JButton createToolbarButton() {
            JButton button = new JButton();
            prepareToolbarButton(button, SwingUtilities.VERTICAL);
            return button;
        }

        private static JButton createMiniToolbarButton() {
            JButton button = new JButton();
            prepareToolbarButton(button, SwingUtilities.HORIZONTAL);
            return button;
        }

        public static Component createSeparator() {
            JPanel separator = new JPanel(null);
            separator.setOpaque(true);
            separator.setBackground(
                UIManager.getColor("Separator.foreground"));
            // A 1 by 1 preferred size; the surrounding layout stretches it into a line across the
            // gap.
            separator.setPreferredSize(new Dimension(1, 1));
            return separator;
        }

        public static JComponent createTitleBar(
            String title, JComponent... controls
        ) {
            MigLayout layout = new MigLayout(
                "insets 0",
                "u[]10u:push[]0[]",
                "[fill]");
            PaintPanel titleBar = new PaintPanel(layout);
            if (PlatformUtils.OS_MAC_OS_X) {
                // On macOS the bar gets a light grey gradient over the normalised height of the
                // panel, cycling beyond 0.95.
                GradientPaint paint =
                    new GradientPaint(0f, 0f, new Color(247, 247, 247),
                        0f, 0.95f, new Color(223, 223, 223), true);
                titleBar.setPaint(paint);
                titleBar.setPaintNormalised(true);
            }
            JLabel titleLabel =
                new JLabel(String.format("<html><b>%s</b></html>", title));
            prepareToolbarControl(titleLabel);
            titleBar.add(titleLabel);
            // Each control is preceded by a separator; the size group gives all controls in the
            // bar the same width.
            for (JComponent c : controls) {
                titleBar.add(createSeparator());
                titleBar.add(c, "sg, width pref+2r");
            }
            return titleBar;
        }

        public static JComponent createTitledPanel(
            JComponent panel, JComponent title
        ) {
            MigLayout layout = new MigLayout(
                "insets 0, flowy, fill",
                "[fill]",
                "[p!]0[0:p:p]0[0:0:n, fill]");
            JPanel titledPanel = new JPanel(layout);
            titledPanel.add(title);
            titledPanel.add(createSeparator());
            titledPanel.add(panel);
            return titledPanel;
        }

        protected JComponent createPagesPanel() {
            ActionMap actionMap = getActionMap();
            String pagesTitle = resources.getString("pageSelector.title");
            JButton addPageButton = createMiniToolbarButton();
            // The mini buttons take their actions from the map built by createActionMap and then
            // set their own icon and text from the resources.
            addPageButton.setAction(actionMap.get("page.add"));
            addPageButton.setIcon(resources.getIcon("addPageButton.icon"));
            addPageButton.setText(resources.getString("addPageButton.text"));
            JButton removePageButton = createMiniToolbarButton();
            removePageButton.setAction(actionMap.get("page.remove"));
            removePageButton.setIcon(resources.getIcon("removePageButton.icon"));
            removePageButton.setText(resources.getString("removePageButton.text"));
            JButton changePageButton = createMiniToolbarButton();
            changePageButton.setAction(actionMap.get("page.template"));
            changePageButton.setIcon(resources.getIcon("changePageButton.icon"));
            changePageButton.setText(resources.getString("changePageButton.text"));
            JComponent titleBar =
                createTitleBar(pagesTitle,
                    addPageButton, removePageButton, changePageButton);
            // The selector scrolls vertically inside a borderless pane under its title bar.
            JScrollPane scrollpane =
                GuiUtils.createScrollPane(pageSelector, true, false);
            scrollpane.setBorder(new EmptyBorder(0, 0, 0, 0));
            return createTitledPanel(scrollpane, titleBar);
        }

        protected JComponent createPhotosPanel() {
            ActionMap actionMap = getActionMap();
            String photosTitle = resources.getString("photoSelector.title");
            JButton addPhotoButton = createMiniToolbarButton();
            addPhotoButton.setAction(actionMap.get("photo.add"));
            addPhotoButton.setIcon(resources.getIcon("addPhotoButton.icon"));
            addPhotoButton.setText(resources.getString("addPhotoButton.text"));
            JButton removePhotoButton = createMiniToolbarButton();
            removePhotoButton.setAction(actionMap.get("photo.remove"));
            removePhotoButton.setIcon(resources.getIcon("removePhotoButton.icon"));
            removePhotoButton.setText(resources.getString("removePhotoButton.text"));
            JComponent titleBar =
                createTitleBar(photosTitle, addPhotoButton, removePhotoButton);
            JScrollPane scrollpane =
                GuiUtils.createScrollPane(photoSelector, true, false);
            scrollpane.setBorder(new EmptyBorder(0, 0, 0, 0));
            return createTitledPanel(scrollpane, titleBar);
        }

        protected JComponent createEmptyPhotoListMessage() {
            JLabel message = new JLabel();
            // A zero preferred size keeps the message from widening the photo panel when the list
            // is empty.
            message.setPreferredSize(new Dimension(0, 0));
            message.setForeground(Color.LIGHT_GRAY);
            message.setOpaque(false);

            // A 2 pixel dashed line, 10 pixels on and 5 off, drawn as a rounded rectangle 25
            // pixels inside the message's edges.
            final BasicStroke stroke =
                new BasicStroke(2f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL, 1f, new float[] {10f, 5f}, 0f);
            Border border = new CompoundBorder(new EmptyBorder(25, 25, 25, 25),
                new RoundRectBorder(25, 25, stroke));
            message.setBorder(border);
            String html = String.format(
                "<html><center><b>%s</b></center></html>",
                resources.getString("photoSelector.text"));
            message.setText(html);
            return message;
        }

        protected JComponent createSelectorPanel() {
            JSplitPane selectorPane =
                new JSplitPane(JSplitPane.VERTICAL_SPLIT, true);
            selectorPane.setBorder(new EmptyBorder(0, 0, 0, 0));
            // The divider starts halfway, and extra height is shared equally between the pages and
            // photos panels.
            selectorPane.setDividerLocation(0.5);
            selectorPane.setResizeWeight(0.5);
            selectorPane.setTopComponent(createPagesPanel());
            selectorPane.setBottomComponent(createPhotosPanel());
            return selectorPane;
        }

        public static JComponent createLabelledControl(
            JComponent control, String text
        ) {
            JLabel label = new JLabel(text);
            prepareToolbarControl(label);
            label.setLabelFor(control);
            // The control sits above its label in one centred column.
            MigLayout layout = new MigLayout("insets 0, wrap",
                "[align center]", "[grow, align 75%]4[]");
            JComponent labelledControl = new JPanel(layout);
            labelledControl.add(control);
            labelledControl.add(label);
            return labelledControl;
        }

        protected JComponent createTextControls() {
            ActionMap actionMap = getActionMap();
            JComboBox fontsCombo = new JComboBox();
            prepareToolbarControl(fontsCombo);  
            // Fixes the minimum size at the current value so the layout does not squeeze the combo
            // box further later.
            fontsCombo.setMinimumSize(fontsCombo.getMinimumSize());
            // The combo box reflects and updates textFontsProperty, which setEditor links to the
            // current editor's font property.
            SimpleBindingUtils.Binding fontsControlBinding = 
                new SimpleBindingUtils.ComboBoxBinding(
                    fontsCombo, textFontsProperty);
            fontsControlBinding.bind();     
            JComponent fontsControl =
                createLabelledControl(fontsCombo, "Font");
            JButton boldButton = createToolbarButton();
            boldButton.setAction(actionMap.get("text.bold"));
            boldButton.setText(resources.getString("boldButton.text"));
            boldButton.setIcon(resources.getIcon("boldButton.icon"));
            JButton italicButton = createToolbarButton();
            italicButton.setAction(actionMap.get("text.italic"));
            italicButton.setText(resources.getString("italicButton.text"));
            italicButton.setIcon(resources.getIcon("italicButton.icon"));
            JButton spellingButton = createToolbarButton();
            spellingButton.setAction(actionMap.get("text.spelling"));
            spellingButton.setText(resources.getString("spellingButton.text"));
            spellingButton.setIcon(resources.getIcon("spellingButton.icon"));
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(
                resources.getString("textControls.layout.layoutConstraints"));
            layout.setColumnConstraints(
                resources.getString("textControls.layout.columnConstraints"));
            layout.setRowConstraints(
                resources.getString("textControls.layout.rowConstraints"));
            JComponent controls = new JPanel(layout);
            controls.add(fontsControl);
            controls.add(boldButton);
            controls.add(italicButton);
            controls.add(spellingButton);
            return controls;
        }

        public static JComponent createCompoundSlider(
            JSlider slider, String label, 
            Icon minValIcon, Icon maxValIcon
        ) {
            JLabel minValIconLabel = new JLabel(minValIcon);
            minValIconLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
            JLabel maxValIconLabel = new JLabel(maxValIcon);
            maxValIconLabel.setBorder(new EmptyBorder(0, 0, 0, 0));
            // The slider is at least 100 pixels and grows, between two icons lifted by a 10 pixel
            // bottom gap.
            MigLayout layout = new MigLayout("insets 0",
                "[]0[100, grow]0[]", "[align bottom]");
            JComponent compoundSlider = new JPanel(layout);
            compoundSlider.add(minValIconLabel, "gapbottom 10");
            compoundSlider.add(slider);
            compoundSlider.add(maxValIconLabel, "gapbottom 10");
            return createLabelledControl(compoundSlider, label);
        }

        protected JComponent createPhotoControls() {
            ActionMap actionMap = getActionMap();
            JButton rotateButton = createToolbarButton();
            rotateButton.setAction(actionMap.get("photo.rotate"));
            rotateButton.setText(resources.getString("rotateButton.text"));
            rotateButton.setIcon(resources.getIcon("rotateButton.icon"));
            JButton centreButton = createToolbarButton();
            centreButton.setAction(actionMap.get("photo.centre"));
            centreButton.setText(resources.getString("centreButton.text"));
            centreButton.setIcon(resources.getIcon("centreButton.icon"));
            JSlider scaleSlider = new JSlider();
            prepareToolbarControl(scaleSlider);
            // The scale slider works through photoScaleProperty, which setEditor links to the
            // editor's photo scale.
            SimpleBindingUtils.Binding scaleControlBinding = 
                new SimpleBindingUtils.SliderBinding(scaleSlider,
                photoScaleProperty);
            scaleControlBinding.bind();        
            JComponent scaleControl =
                createCompoundSlider(scaleSlider, 
                    resources.getString("scaleControl.text"),
                    resources.getIcon("scaleControl.minValIcon"), 
                    resources.getIcon("scaleControl.maxValIcon"));
            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(
                resources.getString("photoControls.layout.layoutConstraints"));
            layout.setColumnConstraints(
                resources.getString("photoControls.layout.columnConstraints"));
            layout.setRowConstraints(
                resources.getString("photoControls.layout.rowConstraints"));
            JComponent controls = new JPanel(layout);
            controls.add(rotateButton);
            controls.add(centreButton);
            controls.add(scaleControl);           
            return controls;
        }

        protected JComponent createFieldControls() {
            // Shows the default, text or photo card depending on selectedFieldProperty, which
            // setEditor links to the editor's selected field.
            JComponent controls = new JPanel(new CardLayout());
            controls.add(new JPanel(), "default");
            controls.add(createTextControls(), "text");
            controls.add(createPhotoControls(), "photo");
            SimpleBindingUtils.CardBinding binding = 
                new SimpleBindingUtils.CardBinding(controls, 
                selectedFieldProperty);
            binding.bind();
            return controls;
        }

        public void setTemplate(Template template) {
            // Choosing the page's current template does nothing.
            if (page.getTemplate() == template)
                return;
            int index = document.getPages().indexOf(page);
            // A replacement page is built from the new template and the current page.
            Page newPage = new Page(template, page);
            // Move the publishing listeners over to the replacement page.
            for (PublishingListener l : page.getPublishingListeners()) {
                page.removePublishingListener(l);
                newPage.addPublishingListener(l);
            }
            try {
                // document.setPage deregisters the old page and registers the new one; a
                // DocumentException only gives error feedback.
                document.setPage(index, newPage);
            } catch (DocumentException e) {
                UIManager.getLookAndFeel()
                    .provideErrorFeedback(DocumentGUI.this);
            }
        }

        protected JComponent createPageControls() {
            ActionMap actionMap = getActionMap();

            JButton layout_btn = createToolbarButton();          
            BufferedImage layout_icon_img = 
                resources.getImage("layoutButton.icon");
            layout_btn.setIcon(Icons.defaultIcon(layout_icon_img));
            layout_btn.setSelectedIcon(Icons.selectedIcon(layout_icon_img));
            JButton preview_btn = createToolbarButton();
            BufferedImage preview_icon_img = 
                resources.getImage("previewButton.icon");
            preview_btn.setIcon(Icons.defaultIcon(preview_icon_img));
            preview_btn.setSelectedIcon(Icons.selectedIcon(preview_icon_img));
            // Both buttons share modeModel, the same model that pushes layout-visible into the
            // editor.
            SelectedButtonPair mode_group = new SelectedButtonPair();
            mode_group.setModel(modeModel);
            mode_group.setButton1(layout_btn);
            mode_group.setButton2(preview_btn);
            JComponent mode_box = Box.createHorizontalBox();
            mode_box.add(layout_btn);
            mode_box.add(preview_btn);

            JComponent modeControl =
                createLabelledControl(mode_box, 
                    resources.getString("modeControl.text"));

            JSlider zoomSlider = new JSlider();
            prepareToolbarControl(zoomSlider);
            // The zoom slider works through zoomProperty, which setEditor fills with the current
            // editor's zoom model.
            SimpleBindingUtils.Binding zoomControlBinding = 
                new SimpleBindingUtils.SliderBinding(zoomSlider,
                zoomProperty);
            zoomControlBinding.bind();
            JComponent zoomControl =
                createCompoundSlider(zoomSlider, 
                    resources.getString("zoomControl.text"),
                    resources.getIcon("zoomControl.minValIcon"), 
                    resources.getIcon("zoomControl.maxValIcon"));
            JButton publishButton = createToolbarButton();
            publishButton.setAction(actionMap.get("file.publish"));
            publishButton.setText(resources.getString("publishButton.text"));
            publishButton.setIcon(resources.getIcon("publishButton.icon"));
            JComponent fieldControls = createFieldControls();

            MigLayout layout = new MigLayout();
            layout.setLayoutConstraints(
                resources.getString("pageControls.layout.layoutConstraints"));
            layout.setColumnConstraints(
                resources.getString("pageControls.layout.columnConstraints"));
            layout.setRowConstraints(
                resources.getString("pageControls.layout.rowConstraints"));
            JPanel controls = new JPanel(layout);
            controls.add(modeControl);
            controls.add(zoomControl);
            controls.add(publishButton);
            controls.add(fieldControls);          
            return controls;
        }

        private final Importer photo_importer;                
        /**
         * Every photo import, from the chooser or from a drop, goes through the single importer
         * and its one-thread queue.
         */
        public void importPhotos(Collection<File> files) {
            photo_importer.add(files);
        }

        /**
         * Accepts only file lists, always as a copy; any other flavor is refused.
         */
        DropTargetListener dtl = new DropTargetListener() {
            public void dragEnter(DropTargetDragEvent evt) {
            }
            public void dragOver(DropTargetDragEvent evt) {
            }
            public void dropActionChanged(DropTargetDragEvent evt) {
            }
            public void dragExit(DropTargetEvent evt) {
            }
            public void drop(DropTargetDropEvent evt) {
                if (evt.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    evt.acceptDrop(DnDConstants.ACTION_COPY);
                    try {
                        Transferable xfer = evt.getTransferable();
                        List<File> files =
                            (List) xfer.getTransferData(
                                DataFlavor.javaFileListFlavor);
                        importPhotos(files);
                        evt.dropComplete(true);
                    } catch (UnsupportedFlavorException e) {
                        // The flavor was checked before getTransferData, so this exception cannot
                        // be expected here.
                        throw new AssertionError(e);
                    } catch (IOException e) {
                        evt.dropComplete(false);
                    }
                } else {
                    evt.rejectDrop();
                }
            }
        };

        private ListSelectionListener selectedPhotoListener =
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    List<Photo> photos = document.getPhotos();
                    // Uses the first index of the changed range; a negative value clears the
                    // selected photo.
                    int index = e.getFirstIndex();
                    if (index < 0)
                        photo = null;
                    else
                        photo = photos.get(index);
                }
            };

        private ListSelectionListener selectedPageListener =
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    int index = e.getFirstIndex();
                    // A negative index puts the selector back on the current page so the selection
                    // matches the open editor.
                    if (index < 0) {
                        index = document.getPages().indexOf(page);
                        if (index >= 0)
                            pageSelector.setSelectedIndex(index);
                    } else {
                        setPage(index);
                    }
                }
            };

       public void setPage(int index) {
            List<Page> pages = document.getPages();
            // Acting only when the page differs stops recursion: setSelectedIndex below fires
            // selectedPageListener, which calls back here and finds page already equal to newPage.
            Page newPage = pages.get(index);
            if (newPage != page) {
                Theme theme = document.getTheme();
                // page is set before the selector is updated so that the call made from
                // selectedPageListener sees the new value.
                page = newPage;
                setEditor(theme.createEditor(pages, index));

                pageSelector.setSelectedIndex(index);

               ActionMap actionMap = getActionMap();
               // Page actions are enabled for the new position: add when the theme allows a page
               // anywhere, remove when it allows removing this index, and template only when more
               // than one template fits here.
               actionMap.get("page.add").setEnabled(document.canAddPage());
               actionMap.get("page.remove").setEnabled(
                   document.canRemovePage(index));
               actionMap.get("page.template").setEnabled(
                   theme.getTemplates(pages, index).size() > 1);
            }
        }

        /**
         * Non-null exactly while an editor is installed: setEditor creates them when it adds an
         * editor and unbinds and clears them when it removes one.
         */
        private SimpleBindingUtils.Binding photoScaleBinding;
        private SimpleBindingUtils.Binding textFontsBinding;
        private SimpleBindingUtils.Binding selectedFieldBinding;

        public void setEditor(JComponent newEditor) {
            JComponent oldEditor = editor;
            // The old editor is detached fully, context, bindings and component, before the new
            // one is added, so panel properties are never linked to two editors at once.
            if (oldEditor != null) {
                Context editorContext = Context.getComponentContext(oldEditor);
                if (editorContext != null) 
                    context.removeChildContext(editorContext);

                // Unbind controls
                photoScaleBinding.unbind();
                photoScaleBinding = null;

                textFontsBinding.unbind();
                textFontsBinding = null;

                selectedFieldBinding.unbind();
                selectedFieldBinding = null;
                
                remove(oldEditor);
            }
            editor = newEditor;
            if (newEditor != null) {              
                add(newEditor, resources.getString("editor.constraint"));
                // The new editor starts in the current layout or preview mode.
                newEditor.putClientProperty(
                    "layout-visible", modeModel.isSelected());
                Context editorContext = Context.getComponentContext(newEditor);
                if (editorContext != null)
                    context.addChildContext(editorContext);
                    
                // Bind to the new editor's properties
                Object zoomModel = newEditor.getClientProperty("zoomModel");
                zoomProperty.setValue(zoomModel);
                // The editor must supply these three client properties as
                // SimpleBindingUtils.Property objects; each is linked to the panel-side property
                // of the same role.
                SimpleBindingUtils.Property editorPhotoScaleProperty = 
                    (SimpleBindingUtils.Property) newEditor.getClientProperty(
                    "photoScaleProperty");
                photoScaleBinding = 
                    new SimpleBindingUtils.PropertyBinding(photoScaleProperty,
                    editorPhotoScaleProperty);
                photoScaleBinding.bind();
                SimpleBindingUtils.Property editorTextFontsProperty = 
                    (SimpleBindingUtils.Property) newEditor.getClientProperty(
                    "textFontsProperty");
                textFontsBinding = 
                    new SimpleBindingUtils.PropertyBinding(textFontsProperty,
                    editorTextFontsProperty);
                textFontsBinding.bind();
                SimpleBindingUtils.Property editorSelectedFieldProperty = 
                    (SimpleBindingUtils.Property) 
                    newEditor.getClientProperty("selectedFieldProperty");
                selectedFieldBinding = 
                    new SimpleBindingUtils.PropertyBinding(
                    selectedFieldProperty, editorSelectedFieldProperty);
                selectedFieldBinding.bind();
            }
            // The component tree changed, so the layout is redone and the panel repainted.
            validate();
            repaint();
        }

    }

}
