/*
 * Event carrying the text of a toast to show. The message is final and set once through create.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when a toast message should be shown.
 */
public class ShowToastEvent {

    private final String message;

    private ShowToastEvent(String message) {
        this.message = message;
    }

    public static ShowToastEvent create(String message) {
        return new ShowToastEvent(message);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ShowToastEvent: " + message;
    }
}
