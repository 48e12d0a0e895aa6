package com.prinevia.zips.bus.events;

/**
 * Indicates that the user accepted the EULA
 */
public class EulaAcceptedEvent {
}
