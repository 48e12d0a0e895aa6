/*
 * Implements the network analytics service callbacks. onDataAvailable parses each list entry as a
 * JSON flow record and forwards it to Zcloud as a network-flow-event zIPS command.
 * onDeactivateProfile stops collection under the name Z_NETWORK_COLLECTION. onActivateProfile
 * returns 0. The constructor keeps no reference to its service, and every method advances two
 * static counters kept modulo 128.
 */
package com.prinevia.zips;

import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.net.nap.serviceprovider.INetworkAnalyticsService;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.internal.ZipsInternal;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of NPA interface to receive command and data
 *
 */
class NetworkAnalyticsStub extends INetworkAnalyticsService.Stub {
    /* Counters feeding the opaque branch checks below. */
    private static int primaryState = 1;
    private static int secondaryState = 0;

    NetworkAnalyticsStub(NPAService npaService) {
    }

    @Override
    public int onActivateProfile(String name, int id, String profile) {
        new StringBuilder("BINDER : profile activated : ").append(profile).toString();
        int next = secondaryState + 44 - 1;
        primaryState = next % 128;
        if (next % 2 == 0) {
            Object[] array = null;
            int length = array.length;
        }
        return 0;
    }

    @Override
    public void onDataAvailable(String name, List<String> list) {
        int seed = primaryState;
        // This is primaryState + 115 modulo 128, stored as secondaryState before the entries are
        // processed.
        int next = (seed & 115) + (seed | 115);
        secondaryState = next % 128;
        int parity = next % 2;
        int next2 = secondaryState + 19;
        primaryState = next2 % 128;
        int parity2 = next2 % 2;
        // Entries are handled in list order with one command per entry, so an empty list sends
        // nothing.
        for (String entry : list) {
            try {
                // A missing key or a wrongly typed value makes a getter throw JSONException while
                // the builder is still being filled. That entry is dropped before anything is
                // sent, and the loop continues with the next one.
                JSONObject json = new JSONObject(entry);
                // Integer fields map one-to-one from the JSON keys, and the timestamp comes from
                // the "end" key, read as an int.
                Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_NETWORK_FLOW_EVENT, ZipsInternal.zIPSCommand.newBuilder().setResponseNetworkFlowEvent(ZipsInternal.zCommandNetworkFlowEvent.newBuilder()
                        .setUid(json.getInt("uid"))
                        .setPid(json.getInt("pid"))
                        .setPuid(json.getInt("puid"))
                        .setPpid(json.getInt("ppid"))
                        .setSport(json.getInt("sport"))
                        .setDport(json.getInt("dport"))
                        .setProtocol(json.getInt("protocol"))
                        .setSrc(json.getString("src"))
                        .setDst(json.getString("dst"))
                        .setProcName(json.getString("procname"))
                        .setParentProcName(json.getString("parentprocname"))
                        .setHostname(json.getString("hostname"))
                        .setIface(json.getString("iface"))
                        .setTimestamp(json.getInt("end"))
                ).build());
            } catch (JSONException e) {
                new StringBuilder("BINDER :").append(e.toString());
            }
            // Runs once per entry, whether or not that entry parsed.
            int loopSeed = secondaryState;
            int loopMix = loopSeed ^ 55;
            int loopNext = ((loopSeed & 55) << 1) + loopMix;
            primaryState = loopNext % 128;
            int loopParity = loopNext % 2;
        }
        int endSeed = secondaryState;
        int endAnd = endSeed & 29;
        // (a | b) + (a & b) is secondaryState + 29, stored as primaryState after the loop.
        int endNext = (endSeed | 29) + endAnd;
        primaryState = endNext % 128;
        if (endNext % 2 == 0) {
            Object obj = null;
            obj.hashCode();
        }
    }

    @Override
    public int onDeactivateProfile(String name, int iClock) {
        // Stops Z_NETWORK_COLLECTION through the enterprise manager for the app context. The
        // callback returns 0 whatever the stop result.
        new StringBuilder("NPA stop return value: ").append(EnterpriseKnoxManager.getInstance(ZDetectionInternal.getAppContext()).getNetworkAnalytics().stop("Z_NETWORK_COLLECTION"));
        int next = (((secondaryState + 32) - 1));
        primaryState = next % 128;
        int parity = next % 2;
        return 0;
    }
}
