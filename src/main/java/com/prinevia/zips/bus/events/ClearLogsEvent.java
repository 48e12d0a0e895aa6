package com.prinevia.zips.bus.events;

/**
 * Asks for the threat log to be deleted. ZipsActivity posts it as PlaceholderEvent (a subclass).
 */
public class ClearLogsEvent {

}
