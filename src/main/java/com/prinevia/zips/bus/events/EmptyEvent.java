package com.prinevia.zips.bus.events;

/**
 * Declares no fields; it overrides only toString().
 */
public class EmptyEvent {
    @Override
    public String toString() {
        throw new NullPointerException();
    }
}
