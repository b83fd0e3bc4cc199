package com.apple.eawt;

// Replaces Apple's macOS-only com.apple.eawt.ApplicationListener (gone since JDK 9).
// A small stand-in written for this project so that OSXUtils compiles.

import java.util.EventListener;

public interface ApplicationListener extends EventListener {
    public void handleOpenApplication (ApplicationEvent evt);
    public void handleReOpenApplication (ApplicationEvent evt);
    public void handleQuit (ApplicationEvent evt);
    public void handleOpenFile (ApplicationEvent evt);
    public void handlePrintFile (ApplicationEvent evt);
    public void handleAbout (ApplicationEvent evt);
    public void handlePreferences (ApplicationEvent evt);
}
