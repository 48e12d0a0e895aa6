/*
 * Adds nothing to ClearLogsEvent, whose subscribers also receive it by default.
 */
package com.prinevia.zips.bus.events;

public class PlaceholderEvent extends ClearLogsEvent {

}
