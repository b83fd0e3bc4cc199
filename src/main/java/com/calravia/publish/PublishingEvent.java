/*
 * Carries a text message from the object firing a publishing event to its listeners.
 */
package com.calravia.publish;

import java.util.EventObject;

public class PublishingEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    private final String message;

    public PublishingEvent(Object source, String message) {
        super(source);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
