/*
 * Drives the update action of a fresh DemoApp against an appcast written to a temporary file,
 * which offers a version one step past the one in the app's resource bundle. The test skips that
 * version, checks that the skip is stored in the preferences of DemoApp's package, then runs the
 * same action again and expects the up-to-date message. The system property that points the check
 * at the file is cleared afterwards, and the stored value is put back as it was. Dialogs are found
 * by polling the window list, and buttons by walking the component tree.
 */
package com.calravia.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calravia.app.demoapp.DemoApp;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Help > Check for Updates ("app.update") against an appcast file offering a
 * newer version: skipping it stores "version.ignored", and the next check
 * then says the application is up to date. Needs a display (xvfb-run -a).
 */

class UpdateCheckTest {

    @Test
    void skipStoresIgnoredVersion (@TempDir Path dir) throws Exception {
        // The version the app reports as its own, read from the same bundle the app uses.
        String current = ResourceBundle.getBundle ("com.calravia.app.demoapp.resources.app").getString ("update.version");
        // Appending ".1" gives a later version, e.g. "2.3" becomes "2.3.1", so the check has
        // something newer to offer.
        String newer = current + ".1";
        Path appcast = dir.resolve ("appcast.xml");
        Files.writeString (appcast, "<rss version='2.0' xmlns:sparkle='http://www.andymatuschak.org/xml-namespaces/sparkle'>"
            + "<channel><item><title>New</title><enclosure url='https://example.com/new.zip' sparkle:version='"
            + newer + "'/></item></channel></rss>");

        // The value kept here is put back in the finally block, so the test leaves the user's
        // preferences as it found them.
        Preferences preferences = Preferences.userNodeForPackage (DemoApp.class);
        String saved = preferences.get ("version.ignored", null);
        System.setProperty ("photobook.update.url", appcast.toUri().toString());
        try {
            // A one-element array lets the lambda hand back the action it gets on the event
            // thread.
            Action[] update = new Action[1];
            EventQueue.invokeAndWait (() -> update[0] = new DemoApp().getActionMap().get ("app.update"));

            // invokeLater rather than invokeAndWait, so the test thread stays free to find and
            // answer the dialog that the action opens.
            EventQueue.invokeLater (() -> update[0].actionPerformed (null));
            JOptionPane offer = waitForOptionPane();
            assertTrue (offer.getMessage().toString().contains (newer), "offers " + newer);
            assertTrue (click (offer, "Skip This Version"));
            // Polls for up to 50 × 100 ms, about 5 seconds, in case the skip is stored after the
            // click returns.
            for (int i = 0; i < 50 && !newer.equals (preferences.get ("version.ignored", null)); i++) {
                Thread.sleep (100);
            }
            assertEquals (newer, preferences.get ("version.ignored", null));

            EventQueue.invokeLater (() -> update[0].actionPerformed (null));
            JOptionPane upToDate = waitForOptionPane();
            assertTrue (upToDate.getMessage().toString().contains ("up to date"), "says up to date");
            // The OK text comes from UIManager, so the lookup matches whatever the look and feel
            // shows.
            assertTrue (click (upToDate, UIManager.getString ("OptionPane.okButtonText")));
        } finally {
            System.clearProperty ("photobook.update.url");
            // A null saved value means the key was absent before, so it is removed rather than
            // set.
            if (saved == null) {
                preferences.remove ("version.ignored");
            } else {
                preferences.put ("version.ignored", saved);
            }
        }
    }

    /* Waits for a dialog showing an option pane. */
    private static JOptionPane waitForOptionPane () throws InterruptedException {
        // Up to 100 polls of 100 ms, about 10 seconds, before the test fails.
        for (int i = 0; i < 100; i++) {
            for (Window window : Window.getWindows()) {
                // Only a showing dialog whose content pane begins with an option pane counts.
                if (window instanceof JDialog && window.isShowing()
                    && ((JDialog) window).getContentPane().getComponent (0) instanceof JOptionPane) {
                    return (JOptionPane) ((JDialog) window).getContentPane().getComponent (0);
                }
            }
            Thread.sleep (100);
        }
        throw new AssertionError ("no dialog shown");
    }

    /* Clicks the button of the given text, as the user would. */
    private static boolean click (Container container, String text) throws Exception {
        for (Component child : container.getComponents()) {
            if (child instanceof JButton && text.equals (((JButton) child).getText())) {
                // invokeAndWait runs the click on the event thread, so the button's listeners have
                // run before this returns true.
                EventQueue.invokeAndWait (((JButton) child)::doClick);
                return true;
            }
            // Recurses into nested containers, such as the button panel inside an option pane,
            // depth first.
            if (child instanceof Container && click ((Container) child, text)) {
                return true;
            }
        }
        // False when no button has that text; the callers assert on the result.
        return false;
    }
}
