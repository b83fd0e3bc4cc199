package com.calravia.app;

import com.calravia.doc.PhotoDocument;
import com.calravia.gui.AppFrame;
import com.calravia.gui.Application;
import com.calravia.gui.DesktopActions;
import com.calravia.gui.DialogPane;
import com.calravia.gui.FileChooser;
import com.calravia.gui.GuiPrefs;
import com.calravia.gui.GuiUtils;
import com.calravia.gui.Icons;
import com.calravia.gui.event.Actions;
import com.calravia.gui.event.Context;
import com.calravia.gui.event.ProxyAction;
import com.calravia.gui.event.ProxyActionMap;
import com.calravia.gui.selection.FocusAction;
import com.calravia.theme.Theme;
import com.calravia.theme.ThemeBrowser;
import com.calravia.theme.Themes;
import com.calravia.util.PlatformUtils;
import com.calravia.util.Resources;
import com.calravia.util.URIs;
import com.calravia.util.UndoActionManager;
import com.calravia.util.Utils;
import com.calravia.validation.ActionEnabler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.util.ResourceBundle;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.OverlayLayout;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.java.updater.Updater;
import net.java.updater.Version;
import net.miginfocom.swing.MigLayout;

/**
 * Implements the standard behaviour of a photo application, basically
 * mapping application actions to the current document. The {@code PhotoApplication}
 * framework supports only one editable document per workspace.
 */

public abstract class PhotoApplication
  extends JComponent
  implements Application
{

  private static final long serialVersionUID = 6049787977656470956l;

  private static final Logger log = Logger.getLogger(PhotoApplication.class.getName());

  protected final ResourceBundle properties = ResourceBundle.getBundle(Resources.getBundleName(getClass(),"app"));

  private final Preferences preferences = Preferences.userNodeForPackage(getClass());

  private JDialog about_box;

  protected final AppFrame app_frame = new AppFrame();

  private JFrame default_frame;

  /**
   * Runs during field initialisation and reads properties, so it depends on properties being
   * declared above it. A subclass override also runs before the subclass's own fields are
   * initialised.
   */
  private final FileChooser file_chooser = createFileChooser();

  private PhotoDocument doc;

  private Context context = new Context();

  private ActionMap documentActions = new ProxyActionMap();

  private PropertyChangeListener modificationListener = new PropertyChangeListener()
  {
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
      // Mirrors the document's "modified" flag into the window.
      setModified((Boolean)evt.getNewValue());
    }
  };

  private DialogPane<?> last_dialog_pane;

  public PhotoApplication()
  {
    Context.setComponentContext(this,context);
    // Must run before setDocument(null) on the next lines, which looks up "file.save" and
    // "file.saveAs" in this map and would fail if they were absent.
    setActionMap(createActionMap());
    setLayout(new OverlayLayout(this));
    setDocument(null);
  }

  /**
   * Creates a {@code FileChooser} for selecting the application file
   * type.
   *
   * @return the {@code FileChooser}
   */

  protected FileChooser createFileChooser()
  {
    FileChooser file_chooser = new FileChooser();
    String desc = properties.getString("document.description");
    String exts = properties.getString("document.extensions");
    // Extensions may be separated by a space or a comma.
    FileFilter filter = new FileNameExtensionFilter(desc,exts.split(" |,"));
    file_chooser.addChoosableFileFilter(filter);
    file_chooser.setAcceptAllFileFilterUsed(true);
    file_chooser.setFileFilter(filter);
    return file_chooser;
  }

  /**
   * Gets the name of the file referenced by a URI. If the file has
   * the standard filename extension, it is excluded.
   *
   * @param uri the document URI
   *
   * @return the document name
   */

  protected String getDocumentName(String uri)
  {
    String path = URIs.toURI(uri).getPath();
    String name = URIs.getName(path);
    String exts = properties.getString("document.extensions");
    // Strips at most one listed extension. With extensions "abc xyz", "trip.abc" gives "trip";
    // "trip.jpeg" is left unchanged.
    for (String ext: exts.split(" |,")) {
      if (name.endsWith("."+ext)) {
        name = name.substring(0,name.length()-(ext.length()+1));
        break;
      }
    }
    return name;
  }

  private void setModified(boolean modified)
  {
    JComponent rootPane = getRootPane();
    if (rootPane != null) {
      // The macOS look and feel reads this property to show the unsaved-changes marker.
      rootPane.putClientProperty("Window.documentModified",modified);
    }
  }

  private void updateTitle()
  {
    String title;

    // Set the title without reference to the document URI

    if (doc == null) {
      title = getName();
    } else {
      // On macOS the title omits the application name.
      if (PlatformUtils.OS_MAC_OS_X) {
        title = doc.getName()+" \u2013 "+doc.getTheme().getTitle();
      } else {
        title = doc.getName()+" \u2013 "+doc.getTheme().getTitle()+" \u2013 "+getName();
      }
    }
    app_frame.setTitle(title);

    // Set the (invisible) file reference separately, so that proxy icons can be
    // used in the window title bar

    File file = null;
    if (doc != null) {
      String uri = doc.getURI();
      // Documents without a file: URI get null, which clears any earlier file reference.
      if (uri != null && uri.startsWith("file:")) {
        file = URIs.toFile(uri);
      }
    }
    JComponent root_pane = getRootPane();
    if (root_pane != null) {
      root_pane.putClientProperty("Window.documentFile",file);
    }
  }

  /**
   * Returns the application's current document. This may be {@code null} if
   * there is no current document.
   *
   * @return the current document
   */

  public PhotoDocument getDocument()
  {
    return doc;
  }

  /**
   * Sets the application's current document. This may be {@code null}, meaning
   * that the application currently has no document.
   *
   * @param new_doc the new document
   *
   * @see #newDocument
   * @see #openDocument
   */

  public void setDocument(PhotoDocument new_doc)
  {
    PhotoDocument old_doc = doc;

    // Discard any old document

    if (old_doc != null) {
      // Only one document is shown at a time, so its editor is the only child.
      assert(getComponentCount() == 1);
      JComponent content = (JComponent)getComponent(0);
      remove(0);
      old_doc.removePropertyChangeListener("modified",modificationListener);
      setModified(false);
      // The old editor is detached from action and context routing before close() is called, so no
      // action reaches a closed document.
      documentActions.setParent(null);
      Context doc_context = Context.getComponentContext(content);
      if (doc_context != null) {
        context.removeChildContext(doc_context);
      }
      old_doc.close();
    }

    // Display the new document, if any

    if (new_doc != null) {
      JComponent content = new_doc.getEditor();
      Context doc_context = Context.getComponentContext(content);
      if (doc_context != null) {
        context.addChildContext(doc_context);
      }
      // Actions not found in the application map fall through documentActions to this editor's map
      // until the next document replaces it.
      documentActions.setParent(content.getActionMap());
      new_doc.addPropertyChangeListener("modified",modificationListener);
      setModified(new_doc.isModified());
      add(content,0);
      // Lets the window shrink no further than the new editor's preferred layout.
      app_frame.setMinimumSize(app_frame.getPreferredSize());
      app_frame.setVisible(true);
    }

    // Enable/disable document-specific actions

    ActionMap actions = getActionMap();
    actions.get("file.save").setEnabled(new_doc != null);
    actions.get("file.saveAs").setEnabled(new_doc != null);

    // Assigned only after the old document is closed and the new one attached. updateTitle below
    // reads doc, so it must come after this line.
    doc = new_doc;
    updateTitle();
    app_frame.validate();
    app_frame.repaint();
  }

  /**
   * Checks if a document can be closed. If the document has been modified,
   * the user is given the opportunity to save it.
   *
   * @return {@code true} if the document can be closed, {@code false} if
   *   there is still a document open.
   */

  public boolean checkDocument()
  {
    if (doc != null && doc.isModified()) {
      int choice = JOptionPane.showConfirmDialog(this,"Save current document before closing?","Save?",JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.WARNING_MESSAGE);
      switch (choice) {
        case JOptionPane.YES_OPTION:
          // A failed or cancelled save returns false, so the document stays open. Cancel and
          // closing the dialog also keep it open.
          return saveDocument();
        case JOptionPane.NO_OPTION:
          return true;
        default:
          return false;
      }
    } else {
      return true;
    }
  }

  @Override
  public DialogPane<?> getDialogPane()
  {
    return last_dialog_pane;
  }

  /**
   * Option reported by the open button, which the switch below treats as a request to open an
   * existing document.
   */
  private static final int SHOW_ALTERNATE_OPTION = 32;

  private void newDocument(boolean show_open_button)
  {
    if (!checkDocument()) {
      return;
    }

    DialogPane<Theme> dialog_pane = new DialogPane<Theme>();
    last_dialog_pane = dialog_pane;

    // Select a layout theme

    ThemeBrowser browser = new ThemeBrowser(Themes.getThemes(getClass().getClassLoader()));
    browser.addPropertyChangeListener("ThemeManager.selectedTheme",new PropertyChangeListener() {
      @Override
      public void propertyChange(final PropertyChangeEvent evt) {
        dialog_pane.setSelectedValue(browser.getSelectedTheme());
      }
    });
    // The listener fires only on changes, so the initial selection is copied here.
    dialog_pane.setSelectedValue(browser.getSelectedTheme());

    MigLayout button_layout = new MigLayout(
      "fill, insets 0",
      "[p:120lp, fill]unrel:push[p:120lp, fill][p:120lp, fill]",
      ""
    );
    final JPanel button_bar = new JPanel(button_layout);
    button_bar.setOpaque(false);

    ActionMap actions = dialog_pane.getActionMap();

    JButton ok_button = new JButton();
    ok_button.setAction(actions.get("DialogPane.approve"));
    ok_button.setText("Create new project");
    // The open button takes cell 0, pushed apart from Cancel (cell 1) and the create button (cell
    // 2).
    button_bar.add(ok_button,"cell 2 0");

    JButton cancel_button = new JButton();
    cancel_button.setAction(actions.get("DialogPane.cancel"));
    cancel_button.setText("Cancel");
    button_bar.add(cancel_button,"cell 1 0");

    if (show_open_button) {
      JButton open_button = new JButton();
      open_button.setAction(Actions.create(evt -> dialog_pane.setSelectedOption(SHOW_ALTERNATE_OPTION)));
      open_button.setText("Open existing project...");
      button_bar.add(open_button,"cell 0 0");
    }

    MigLayout layout = new MigLayout(
      "insets dialog, wrap",
      "[fill]",
      "[]rel[]"
    );
    dialog_pane.setLayout(layout);
    dialog_pane.add(browser);
    dialog_pane.add(button_bar);

    // Enable the OK button only if a theme has been selected

    new ActionEnabler(actions.get("DialogPane.approve"),browser);

    JDialog dialog = dialog_pane.createDialog(this,"Choose your theme");
    dialog.getRootPane().setDefaultButton(ok_button);
    dialog.setVisible(true);
    dialog.dispose();
    // Any other option leaves the current document as it was.
    switch (dialog_pane.getSelectedOption()) {

      case DialogPane.APPROVE_OPTION:
      {
        Theme theme = dialog_pane.getSelectedValue();
        try {
          PhotoDocument document = theme.createDocument();
          document.setName("Untitled");
          setDocument(document);
          Action template_action = getActionMap().get("page.template");
          // Must follow setDocument: "page.template" resolves through documentActions to the new
          // editor's action map, which is linked only by setDocument.
          Actions.perform(template_action,this);
        } catch (RuntimeException exc) {
          log.severe("could not create document: "+exc);
          JOptionPane.showMessageDialog(this,"Could not create new document","Error",JOptionPane.ERROR_MESSAGE);
        }
        break;
      }

      case SHOW_ALTERNATE_OPTION:
        // The current document is still open, so if the user declined to save it earlier,
        // openDocument() asks again.
        openDocument();
        break;

    }
  }

  /**
   * Creates a new document in the application workspace.
   */

  public void newDocument()
  {
    newDocument(false);
  }

  /**
   * Loads a document from a URI.
   *
   * @param uri the document URI
   *
   * @return the document
   *
   * @throws IOException if the document could not be loaded
   * @throws CancellationException if the document load was cancelled
   */

  protected abstract PhotoDocument loadDocument(String uri)
    throws IOException;

  private void _openDocument(String uri)
    throws IOException
  {
    PhotoDocument doc = loadDocument(uri);
    doc.setName(getDocumentName(uri));
    setDocument(doc);
  }

  /**
   * Opens the document with the specified URI. This operation may request
   * confirmation, but may not request a URI.
   *
   * @param uri the document URI
   *
   * @return {@code true} if the document was correctly opened, or {@code false}
   *   if the document load failed or was cancelled
   */

  @Override
  public boolean openDocument(String uri)
  {
    if (!checkDocument()) {
      return false;
    }

    // Accepts a plain path as well as a URI. An existing file's path is converted to a URI;
    // anything else goes to loadDocument unchanged.
    File file = new File(uri);
    if (file.exists()) {
      uri = URIs.toString(file);
    }
    try {
      _openDocument(uri);
      return true;
    } catch (Exception exc) {
      log.info("file.open failed or was cancelled: "+exc);
      return false;
    }
  }

  /**
   * Opens an existing document. This operation may request confirmation, and
   * may request a URI using a file chooser.
   */

  public void openDocument()
  {
    if (!checkDocument()) {
      return;
    }

    int choice = file_chooser.showOpenDialog(this);
    if (choice == JFileChooser.APPROVE_OPTION) {
      File file = file_chooser.getSelectedFile();
      try {
        _openDocument(URIs.toString(file));
      } catch (CancellationException exc) {
        log.info("file.open was cancelled");
      } catch (Exception exc) {
        log.warning("file.open failed: "+exc);
        JOptionPane.showMessageDialog(this,"Could not open document","Error",JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Saves a document to a file.
   *
   * @param doc the document
   * @param file the file
   *
   * @throws IOException if the document could not be saved
   * @throws CancellationException if the save was cancelled
   */

  protected abstract void saveDocument(PhotoDocument doc, File file)
    throws IOException;

  private void _saveDocument(File file)
    throws IOException
  {
    // Fails before any temporary file is created, so a read-only target leaves nothing behind.
    if (file.exists() && !file.canWrite()) {
      throw new IOException("could not overwrite file "+file);
    }

    // Save the document in a temporary file so that if anything goes wrong
    // the original file is not affected.

    File tmp = File.createTempFile("~pph",".tmp",file.getParentFile());
    // The temporary file is deleted and the original exception rethrown, so a failed save leaves
    // no stray file and no changed target.
    try {
      saveDocument(doc,tmp);
    } catch (IOException | RuntimeException exc) {
      tmp.delete();
      throw exc;
    }

    // Replace any old file with the new one in one step, so that the old
    // file stays as it was if this fails

    try {
      Files.move(tmp.toPath(), file.toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException exc) {
      tmp.delete();
      throw new IOException("could not rename temporary saved file", exc);
    }

    // Update the document accordingly

    String uri = URIs.toString(file);
    // The URI, name and modified flag change only after the move succeeded. setModified(false)
    // fires "modified", which clears the window's modified marker.
    doc.setURI(uri);
    doc.setName(getDocumentName(uri));
    doc.setModified(false);
    updateTitle();
  }

  /**
   * Saves the current document. If the document has no file, or saving to
   * it fails, a new filename is requested.
   *
   * @return {@code true} if the document was correctly saved, or {@code false}
   *   if the operation was cancelled or failed
   */

  public boolean saveDocument()
  {
    try {
      String uri = doc.getURI();
      // Only file: URIs are saved in place. Other URIs, and any failure except cancellation, fall
      // through to saveDocumentAs. Only called with a document open, since the save actions are
      // disabled otherwise.
      if (uri != null && uri.startsWith("file:")) {
        _saveDocument(URIs.toFile(uri));
        return true;
      }
    } catch (CancellationException exc) {
      log.info("file.save was cancelled");
      return false;
    } catch (Exception exc) {
      log.warning("file.save failed: "+exc);
    }
    return saveDocumentAs();
  }

  /**
   * Saves the current document using a dialog box. This may request a new
   * filename.
   *
   * @return {@code true} if the document was correctly saved, or {@code false}
   *   if the operation was cancelled or failed
   */

  public boolean saveDocumentAs()
  {
    try {
      String uri = doc.getURI();
      if (uri != null && uri.startsWith("file:")) {
        file_chooser.setSelectedFile(URIs.toFile(uri));
      } else {
        file_chooser.setSelectedFile(new File(doc.getName()));
      }
      int choice = file_chooser.showSaveAsDialog(this);
      if (choice != JFileChooser.APPROVE_OPTION) {
        return false;
      }
      _saveDocument(file_chooser.getSelectedFile());
      return true;
    } catch (CancellationException exc) {
      log.info("file.saveAs was cancelled");
      return false;
    } catch (Exception exc) {
      log.warning("file.saveAs failed: "+exc);
      JOptionPane.showMessageDialog(this,"Could not save document","Error",JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  /**
   * Closes the current document. There may be implications if the document
   * has been modified since the last save operation.
   *
   * @return {@code true} if the document was correctly closed, or {@code false}
   *   if there is still a document open
   */

  public boolean closeDocument()
  {
    if (checkDocument()) {
      setDocument(null);
      return true;
    } else {
      return false;
    }
  }

  @Override
  public boolean printDocument(final String uri)
  {
    return false;
  }

  /**
   * Launches the application, making it ready for use. This operation
   * performs the following tasks:
   * <ul>
   *   <li>Configures the application GUI based on the application properties,
   *   <li>Restores the saved GUI state,
   *   <li>On OS X, sets up a hidden frame holding the menu bar,
   *   <li>Responds to any command-line arguments,
   *   <li>Activates the main window.
   * </ul>
   *
   * @param args the main application arguments
   */

  @Override
  public void launch(String[] args)
  {
    String app_name = properties.getString("app.name");
    String app_version = properties.getString("app.version");

    String os_name = System.getProperty("os.name");
    String os_version = System.getProperty("os.version");
    String os_arch = System.getProperty("os.arch");

    String user_agent = String.format("%s/%s (%s %s; %s)",app_name,app_version,os_name,os_version,os_arch);
    // Sets the User-Agent sent by the JVM's HTTP connections, in the form "name/version (os-name
    // os-version; arch)".
    System.setProperty("http.agent",user_agent);

    setName(app_name);
    updateTitle();

    BufferedImage icon_image = Resources.getImage(getClass(),"resources/app-icon.png");
    app_frame.setIconImage(icon_image);

    // The default main window size is 80% of the screen size, centred on the screen

    app_frame.setMinimumSize(new Dimension(240,320));
    Rectangle device_bounds = app_frame.getGraphicsConfiguration().getBounds();
    // Inset by a tenth of the screen on each side. A 1920x1080 screen gives x=192, y=108, width
    // 1536, height 864.
    Rectangle bounds = new Rectangle(device_bounds.width/10,device_bounds.height/10,device_bounds.width*8/10,device_bounds.height*8/10);
    app_frame.setBounds(bounds);
    // Restored after the defaults, so any saved bounds override them.
    GuiPrefs.restore(preferences,"frame",app_frame);

    // On macOS a hidden, zero-size frame carries a second menu bar and is shown only while the
    // main window is minimised, so the menus stay usable. Its actions chain to the application
    // map.
    if (PlatformUtils.OS_MAC_OS_X) {
      default_frame = new JFrame();
      default_frame.setUndecorated(true);
      default_frame.setBounds(0,0,0,0);
      ActionMap action_map = default_frame.getRootPane().getActionMap();
      action_map.setParent(getActionMap());
      JMenuBar menu_bar = createMenuBar(default_frame);
      default_frame.setJMenuBar(menu_bar);
      app_frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowDeiconified(WindowEvent evt)
        {
          default_frame.setVisible(false);
        }
        @Override
        public void windowIconified(WindowEvent evt)
        {
          default_frame.setVisible(true);
        }
      });
    }

    ActionMap action_map = app_frame.getRootPane().getActionMap();
    action_map.setParent(getActionMap());
    JMenuBar menu_bar = createMenuBar(app_frame);
    app_frame.setJMenuBar(menu_bar);
    // Closing the window goes through "file.quit", so the user can still cancel when asked to
    // save.
    app_frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    app_frame.addWindowListener(Actions.onWindowClosing(action_map.get("file.quit")));

    app_frame.setContentPane(this);
    app_frame.setVisible(true);
    requestFocusInWindow();

    // Without arguments the theme dialog is shown with an extra button to open an existing project
    // instead.
    if (args == null || args.length == 0) {
      newDocument(true);
    } else {
      openDocument(args[0]);
    }

    // Perform a silent application update action once the document has loaded

    Action update_action = action_map.get("app.update.quiet");
    if (update_action != null && update_action.isEnabled()) {
      // Fires once, two seconds after launch, once the first document has been created or opened.
      Timer timer = new Timer(2000,update_action);
      timer.setRepeats(false);
      timer.start();
    }
  }

  @Override
  public void relaunch()
  {
    // Restores the main window if it is minimised.
    GuiUtils.setIconified(app_frame,false);
  }

  @Override
  public void quit()
  {
    // Quits only when the document was closed. Window preferences are saved before the frame is
    // disposed.
    if (closeDocument()) {
      GuiPrefs.save(preferences,"frame",app_frame);
      app_frame.dispose();
      if (default_frame != null) {
        default_frame.dispose();
      }
      // Lists windows and threads that could keep the JVM alive, excluding the JVM's and AWT's own
      // threads. Exit is in finally so it happens even if this logging throws.
      try {
        if (log.isLoggable(Level.INFO)) {
          for (Window window: Window.getWindows()) {
            if (window.isDisplayable()) {
              log.info("displayable window: "+window);
            }
          }
          for (Thread thread: Utils.getAllThreads()) {
            String name = thread.getName();
            if (!thread.isDaemon() && !name.equals("DestroyJavaVM") && !name.startsWith("AWT-EventQueue-") && !name.equals("AWT-Shutdown")) {
              log.info("non-daemon thread: "+thread);
            }
          }
        }
      } finally {
        System.exit(0);
      }
    }
  }

  @Override
  public boolean showAboutMenuItem()
  {
    return true;
  }

  /**
   * Creates an {@code about} component for inclusion in the about: dialog.
   *
   * @return the about: component
   */

  protected abstract Component createAboutComponent();

  @Override
  public void about()
  {
    // Built once and reused. On macOS it has no owner and is not modal; elsewhere it is modal to
    // the main frame.
    if (about_box == null) {
      if (PlatformUtils.OS_MAC_OS_X) {
        about_box = new JDialog();
      } else {
        about_box = new JDialog(app_frame,true);
      }
      about_box.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
      about_box.setResizable(false);
      Component contents = createAboutComponent();
      about_box.getContentPane().add(contents);
      about_box.pack();
    }
    // Re-centres only when not already showing, so an open box keeps its position.
    if (!about_box.isVisible()) {
      about_box.setLocationRelativeTo(app_frame);
    }
    about_box.setVisible(true);
  }

  @Override
  public boolean showPreferencesMenuItem()
  {
    return false;
  }

  @Override
  public void preferences()
  {
  }

  /**
   * Creates the default action map for the {@code PhotoApplication}.
   *
   * @return the new action map
   */

  protected ActionMap createActionMap()
  {
    ActionMap actionMap = new ActionMap();

    // The documentActions action map holds actions that are specific to
    // the current document editor; it re-routes to the editor's action map.

    actionMap.setParent(documentActions);

    // Application

    actionMap.put("app.about",Actions.create(this::about));

    // Called from the constructor, so an invalid "update.version" or a bad stored ignored version
    // makes construction throw. The update actions exist only when the "photobook.update.url"
    // system property is set; otherwise lookups of them return null.
    Updater updater = createUpdater();
    if (updater != null) {
      actionMap.put("app.update",Actions.create(evt -> updater.checkUpdates()));
      actionMap.put("app.update.quiet",Actions.create(evt -> updater.checkUpdates(false)));
    }

    // File menu

    actionMap.put("file.new",Actions.create(evt -> newDocument()));
    actionMap.put("file.open",Actions.create(evt -> openDocument()));
    actionMap.put("file.save",Actions.create(this::saveDocument));
    actionMap.put("file.saveAs",Actions.create(this::saveDocumentAs));
    actionMap.put("file.quit",Actions.create(this::quit));

    // Edit and view actions

    actionMap.put("edit.undo",UndoActionManager.getUndoAction());
    actionMap.put("edit.redo",UndoActionManager.getRedoAction());
    actionMap.put("edit.cut",new FocusAction("edit.cut"));
    actionMap.put("edit.copy",new FocusAction("edit.copy"));
    actionMap.put("edit.paste",new FocusAction("edit.paste"));
    actionMap.put("edit.delete",new FocusAction("edit.delete"));

    // Zoom actions forward to the editor's actions through the child context that setDocument
    // adds.
    ProxyAction zoomToFitAction = new ProxyAction();
    new Context.ProxyActionBinding(context,"editor.zoom.toFit",zoomToFitAction);
    actionMap.put("view.zoom.toFit",zoomToFitAction);

    ProxyAction zoomInAction = new ProxyAction();
    new Context.ProxyActionBinding(context,"editor.zoom.in",zoomInAction);
    actionMap.put("view.zoom.in",zoomInAction);

    ProxyAction zoomOutAction = new ProxyAction();
    new Context.ProxyActionBinding(context,"editor.zoom.out",zoomOutAction);
    actionMap.put("view.zoom.out",zoomOutAction);

    // Help menu

    actionMap.put("help.contents",new DesktopActions.BrowseAction(URIs.toURI(properties.getString("help.contents.url"))));
    actionMap.put("help.pricing",new DesktopActions.BrowseAction(URIs.toURI(properties.getString("help.pricing.url"))));
    actionMap.put("help.enquiry",new DesktopActions.MailToAction(URIs.toURI(properties.getString("help.enquiry.url"))));

    return actionMap;
  }

  /**
   * Creates a menu bar displaying the main application menus.
   *
   * @param window the window containing the menu bar
   *
   * @return the menu bar
   */

  protected abstract JMenuBar createMenuBar(JFrame window);

  private static Version getVersion(String version)
  {
    try {
      return new Version(version);
    } catch (ParseException exc) {
      // Turns the checked parse error into an unchecked one.
      throw new IllegalArgumentException("invalid version string: "+version);
    }
  }

  private Updater createUpdater()
  {
    final String IGNORED_VERSION_PREF = "version.ignored";

    String update_url = System.getProperty("photobook.update.url");
    if (update_url == null) {
      return null;
    }

    String update_target = System.getProperty("photobook.update.target");
    String app_name = properties.getString("app.name");
    Version app_version = getVersion(properties.getString("update.version"));
    Icon app_icon = Icons.defaultIcon(Resources.getImage(getClass(),"resources/app-icon.png"));
    Updater updater = new Updater(update_target,app_name,app_version,app_icon);

    updater.setAppcastURL(update_url);

    // Get the ignored version from storage, and register a listener to
    // update it whenever it changes.

    Version ignored_version = getVersion(preferences.get(IGNORED_VERSION_PREF,"0.0"));
    // Defaults to "0.0" when no ignored version is stored.
    updater.setIgnoredVersion(ignored_version);
    updater.addPropertyChangeListener("ignoredVersion",new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent evt)
      {
        Version ignored = (Version)evt.getNewValue();
        // Removing the key makes the next launch fall back to "0.0".
        if (ignored == null) {
          preferences.remove(IGNORED_VERSION_PREF);
        } else {
          preferences.put(IGNORED_VERSION_PREF,ignored.toString());
        }
      }
    });

    return updater;
  }

}
