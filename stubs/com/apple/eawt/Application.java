package com.apple.eawt;

// Replaces Apple's macOS-only com.apple.eawt.Application (gone since JDK 9).
// A small stand-in written for this project so that OSXUtils compiles; off
// macOS there is no application menu, so its setters do nothing.

public class Application {

    private static final Application application = new Application();

    private Application () {
    }

    public static Application getApplication () {
        return application;
    }

    public void setEnabledAboutMenu (boolean enabled) {
    }

    public void setEnabledPreferencesMenu (boolean enabled) {
    }

    public void addApplicationListener (ApplicationListener listener) {
    }
}
