package com.prinevia.zips.bus.events;

/**
 * Indicates that the user declined the EULA
 */
public class EulaDeclinedEvent {
}
