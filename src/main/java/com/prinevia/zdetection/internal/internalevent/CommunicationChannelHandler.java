/*
 * Handles the new-communication-channel event. handle reads the hostname and port from the event
 * and builds an https URL that ends in "/srx". It logs that URL and passes it, with the context,
 * to DetectionManager as the new acceptor. forEvent reports which event type the handler answers.
 * Each log line goes through a private helper that adds a fixed tag.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.DetectionManager;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Event with the host and port of a new communication channel.
 */
public class CommunicationChannelHandler implements EventHandler {
    // Counters updated on each call; they only steer the branches that deliberately throw.
    private static int opCounter;
    private static int opState = 1;

    /**
     * Adds a fixed "CommunicationChannelChange: " prefix so these ZLog lines can be told apart
     * from other handlers' output.
     */
    private static void logCommunicationChannelChange(String message) {
        ZLog.i("CommunicationChannelChange: " + message);
        int i = opCounter + 87;
        opState = i % 128;
        if (i % 2 != 0) {
            return;
        }
        ((CommunicationChannelHandler) null).superHashCode();
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public ZipsInternal.zips_event_names forEvent() {
        int i = opCounter + 75;
        opState = i % 128;
        ZipsInternal.zips_event_names eventName = ZipsInternal.zips_event_names.EVENT_NEW_COMMUNICATION_CHANNEL;
        int i2 = opState + 29;
        opCounter = i2 % 128;
        return eventName;
    }

    @Override // com.prinevia.zdetection.internal.handlers.EventHandler
    public void handle(Context context, ZipsInternal.zIPSEvent event, String extra) {
        ZipsInternal.zEventNewCommunicationChannel actionNewCommunicationChannel = event.getActionNewCommunicationChannel();
        String url = "https://" + actionNewCommunicationChannel.getHostname() + ":" + actionNewCommunicationChannel.getPort() + "/srx";
        logCommunicationChannelChange("handle(): url=" + url);
        // The URL is logged before setAcceptor runs, so it is recorded even if that call fails.
        DetectionManager.getInstance().setAcceptor(context, url);
        int i = opState + 111;
        opCounter = i % 128;
        if (i % 2 == 0) {
            return;
        }
        ((CommunicationChannelHandler) null).superHashCode();
    }

    // Called on a null receiver to force a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
