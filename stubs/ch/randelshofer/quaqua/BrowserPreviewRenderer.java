package ch.randelshofer.quaqua;

// Replaces Quaqua's BrowserPreviewRenderer, which no registry serves.
// A small stand-in written for this project.

import java.awt.Component;

import javax.swing.tree.TreePath;

/**
 * Supplies the component that a {@link JBrowser} shows in its preview column
 * when a leaf is selected.
 */

public interface BrowserPreviewRenderer {
    public Component getPreviewRendererComponent (JBrowser browser, TreePath[] paths);
}
