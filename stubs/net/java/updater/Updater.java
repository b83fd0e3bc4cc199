package net.java.updater;

// Replaces the updater library net.java.updater, which no registry serves.
// A small stand-in written for this project. It reads a Sparkle-style appcast
// (RSS 2.0) from the appcast URL (http:, https: or file:), for example
//
//   <rss version="2.0" xmlns:sparkle="http://www.andymatuschak.org/xml-namespaces/sparkle">
//     <channel>
//       <item>
//         <title>PhotoBook 1.2</title>
//         <enclosure url="https://example.com/PhotoBook-1.2.zip" sparkle:version="1.2"/>
//       </item>
//     </channel>
//   </rss>
//
// and offers the newest enclosure's version when it is newer than the
// application's and not the ignored one: "Download" opens its url in the
// browser, "Skip This Version" makes it the ignored version. It installs
// nothing itself, so the install target is unused.

import java.awt.Desktop;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks an appcast for a newer version of the application and offers it
 * to the user.
 */

public class Updater {

    private static final String SPARKLE_NAMESPACE_URI = "http://www.andymatuschak.org/xml-namespaces/sparkle";

    private static final String TITLE = "Software Update";

    private static final Logger log = Logger.getLogger(Updater.class.getName());

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final String appName;
    private final Version version;
    private final Icon icon;
    private String appcastURL;
    private Version ignoredVersion;

    public Updater (String target, String appName, Version version, Icon icon) {
        this.appName = appName;
        this.version = version;
        this.icon = icon;
    }

    public void setAppcastURL (String url) {
        appcastURL = url;
    }

    /** Sets the version that is never offered, firing "ignoredVersion". */
    public void setIgnoredVersion (Version ignored) {
        Version old = ignoredVersion;
        ignoredVersion = ignored;
        changeSupport.firePropertyChange("ignoredVersion", old, ignored);
    }

    public void addPropertyChangeListener (String name, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(name, listener);
    }

    /** Checks for updates, saying so also when there are none. */
    public void checkUpdates () {
        checkUpdates(true);
    }

    /**
     * Reads the appcast in the background, then offers its newest version
     * if that is newer than the application's and not ignored.
     *
     * @param verbose whether to say when there is no update or the check fails
     */
    public void checkUpdates (final boolean verbose) {
        new SwingWorker<Map.Entry<Version, String>, Void>() {
            @Override
            protected Map.Entry<Version, String> doInBackground () throws Exception {
                return readNewestUpdate();
            }

            @Override
            protected void done () {
                try {
                    Map.Entry<Version, String> update = get();
                    if (update != null && update.getKey().compareTo(version) > 0 && !update.getKey().equals(ignoredVersion)) {
                        offer(update.getKey(), update.getValue());
                    } else if (verbose) {
                        String message = String.format("%s %s is up to date.", appName, version);
                        JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.INFORMATION_MESSAGE, icon);
                    }
                } catch (InterruptedException | ExecutionException exc) {
                    log.log(Level.WARNING, "update check failed", exc);
                    if (verbose) {
                        String message = "Could not check for updates:\n" + exc.getCause();
                        JOptionPane.showMessageDialog(null, message, TITLE, JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }.execute();
    }

    /* Returns the newest version in the appcast and its download link, or null. */
    private Map.Entry<Version, String> readNewestUpdate () throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        NodeList enclosures = factory.newDocumentBuilder().parse(appcastURL).getElementsByTagName("enclosure");
        Map.Entry<Version, String> newest = null;
        for (int i = 0; i < enclosures.getLength(); i++) {
            Element enclosure = (Element) enclosures.item(i);
            Version offered = new Version(enclosure.getAttributeNS(SPARKLE_NAMESPACE_URI, "version"));
            if (newest == null || offered.compareTo(newest.getKey()) > 0) {
                newest = Map.entry(offered, enclosure.getAttribute("url"));
            }
        }
        return newest;
    }

    /* Offers to download the newer version or skip it. */
    private void offer (Version newer, String url) {
        String[] options = { "Download", "Skip This Version", "Remind Me Later" };
        String message = String.format("%s %s is available (you have %s).\nWould you like to download it?", appName, newer, version);
        int choice = JOptionPane.showOptionDialog(null, message, TITLE, JOptionPane.DEFAULT_OPTION,
                                                  JOptionPane.INFORMATION_MESSAGE, icon, options, options[0]);
        if (choice == 0) {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException | URISyntaxException | UnsupportedOperationException exc) {
                JOptionPane.showMessageDialog(null, "Could not open " + url + ":\n" + exc, TITLE, JOptionPane.ERROR_MESSAGE);
            }
        } else if (choice == 1) {
            setIgnoredVersion(newer);
        }
    }
}
