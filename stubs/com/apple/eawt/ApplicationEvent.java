package com.apple.eawt;

// Replaces Apple's macOS-only com.apple.eawt.ApplicationEvent (gone since JDK 9).
// A small stand-in written for this project so that OSXUtils compiles.

import java.util.EventObject;

public class ApplicationEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String filename;
    private boolean handled;

    public ApplicationEvent (Object source, String filename) {
        super(source);
        this.filename = filename;
    }

    public String getFilename () {
        return filename;
    }

    /**
     * Only stored in this stub, and nothing reads it; in Apple's class the runtime reads it to
     * choose the default action.
     */
    public void setHandled (boolean handled) {
        this.handled = handled;
    }
}
