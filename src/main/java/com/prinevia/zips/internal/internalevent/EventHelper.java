/*
 * Builds the protobuf event reported for a traffic-tampering threat. It fills a threat-detected
 * message with the tampered URL and content, adds the tampered file bytes when they are given, and
 * wraps the result in a zIPSEvent.
 */
package com.prinevia.zips.internal.internalevent;

import com.google.protobuf.ByteString;
import com.prinevia.zips.zcloud.ZipsZcloud;

public class EventHelper {

    private static int AppIdentity;
    private static int sequenceCursor = 1;

    /**
     * The URL and content must be non-null, because generated protobuf string setters reject null;
     * only the file bytes are optional.
     */
    public static ZipsZcloud.zIPSEvent getZIPSEvent(byte[] sharedObjectData, String tamperedUrl, String tamperedContent) {
        int cursor = AppIdentity + 13;
        sequenceCursor = cursor % 128;

        // The type field stores the enum constant's ordinal, so reordering the threat_type
        // constants changes the number written into the event.
        ZipsZcloud.zEventThreatDetected.Builder newEvent = ZipsZcloud.zEventThreatDetected.newBuilder()
                .setType(ZipsZcloud.threat_type.TRAFFIC_TAMPERING.ordinal())
                .setTamperedUrl(tamperedUrl)
                .setTamperedContent(tamperedContent);

        if (cursor % 2 == 0) {
            // Always throws NullPointerException
            int length = ((Object[]) null).length;
        }

        if (sharedObjectData != null) {
            // ByteString.copyFrom copies the array, so later changes the caller makes to
            // sharedObjectData do not alter the event.
            newEvent.setTamperedFile(ByteString.copyFrom(sharedObjectData));
            int nextCursor = AppIdentity + 28 - 1;
            sequenceCursor = nextCursor % 128;
            int parity = nextCursor % 2;
        }

        // generate event
        ZipsZcloud.zEventThreatDetected threat = newEvent.build();

        return ZipsZcloud.zIPSEvent.newBuilder()
                .setThreatDetected(threat)
                .build();
    }

}
