/*
 * An AccountEvent subtype that adds nothing except a fixed toString.
 */
package com.prinevia.zips.bus.events;

public class EmptyEvent extends AccountEvent {
    @Override
    public String toString() {
        return "EmptyEvent";
    }
}
