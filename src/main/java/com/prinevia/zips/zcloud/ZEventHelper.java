/*
 * Wraps a parsed Zcloud.zEvent protobuf message: getEventHelper parses bytes into a helper through
 * the private constructor, toByteArray serializes any event statically, and the two getters read
 * internal event data from it.
 */
package com.prinevia.zips.zcloud;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prinevia.zcloud.common.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;

public class ZEventHelper
{
    private Zcloud.zEvent event;

    private ZEventHelper(Zcloud.zEvent event) {
        this.event = event;
    }

    /**
     * Malformed bytes make parseFrom throw InvalidProtocolBufferException to the caller, and no
     * helper is created.
     */
    public static ZEventHelper getEventHelper(byte[] buffer) throws InvalidProtocolBufferException {
        Zcloud.zEvent zEvent = Zcloud.zEvent.parseFrom(buffer);
        return new ZEventHelper(zEvent);
    }

    public static byte[] toByteArray(Zcloud.zEvent event) {
        return event.toByteArray();
    }

    /**
     * Reads the event name carried in the header, whereas getZipsInternalEvent2 returns the event
     * body field.
     */
    public ZipsInternal.zips_event_names getZipsInternalEvent() {
        return event.getHeader().getZipsInternalEvent();
    }

    public ZipsInternal.zIPSEvent getZipsInternalEvent2() {
        return event.getZipsInternalEvent();
    }
}
