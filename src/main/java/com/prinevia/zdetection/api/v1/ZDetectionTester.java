/*
 * Simulates detected threats for testing: each public test method fills a ThreatEventBuilder from
 * a ZSimulatedAttack, builds the event for a fixed ThreatType value and sends it to
 * Zcloud.notifyZipsEvent as EVENT_THREAT_DETECTED, while removeAllSimulatedThreats deletes the
 * stored threats flagged as simulated. When the attack is null, the IP, MAC, gateway MAC and
 * gateway IP are all passed to the builder as null, and the event is still built and sent. The
 * static counters lastState and stateIndex are shared by every method and every instance; each
 * call steps them forward, and their parity picks between branches that make the same builder and
 * notify calls. No call order is needed between the methods.
 */
package com.prinevia.zdetection.api.v1;

import android.content.Context;

import com.prinevia.zdetection.ThreatEventBuilder;
import com.prinevia.zdetection.database.ZDetectionDatabaseHelper;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.Iterator;

import nl.qbusict.cupboard.CupboardFactory;

@SuppressWarnings("unused")
public class ZDetectionTester {

    // Rolling state for the opaque branch conditions below
    private static int lastState;
    /**
     * Starts at 1, so the first counter step in a fresh process begins from a known value; like
     * lastState it stays in 0 to 127 after each step.
     */
    private static int stateIndex = 1;
    /**
     * Prefixed to every message that info passes to ZLog.
     */
    private static final String TAG = "ZDetectionTester";

    /**
     * Logs the message through ZLog.i with the TAG prefix and the given format arguments, then
     * steps the shared counter.
     */
    private static void info(String message, Object... args) {
        ZLog.i(TAG + ": " + message, args);
        // Adds 113 to stateIndex; from the initial stateIndex of 1 this gives 114, so lastState
        // becomes 114 and, being even, the check below takes the 94 value and the method just
        // returns.
        int next = stateIndex + 114 - 1;
        lastState = next % 128;
        if ((next % 2 != 0 ? 95 : 94) != 94) {
            try {
                ((ZDetectionTester) null).superHashCode();
                return;
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    /**
     * Sends a threat event built by ThreatEventBuilder.buildThreatEvent from the type value alone,
     * with no IP or MAC fields; both arms below send the same event.
     */
    private void testThreat(ThreatType threatType) {
        // With stateIndex at 1 this gives 88, which is even, so branch becomes 78 and the plain
        // else arm runs.
        int next = stateIndex + 87;
        lastState = next % 128;
        int branch = next % 2 != 0 ? 18 : 78;
        ZipsZcloud.zIPSEvent makeThreatDetectedEvent = ThreatEventBuilder.buildThreatEvent(threatType.getValue());
        if (branch != 78) {
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, makeThreatDetectedEvent);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, makeThreatDetectedEvent);
        }
    }

    /**
     * Opens its own database helper, walks every threat from ThreatUtil.getAllThreats and deletes
     * those whose isSimulated is true through Cupboard, then closes the helper; a non-simulated
     * threat is left in place and an empty list deletes nothing.
     */
    public boolean removeAllSimulatedThreats(Context context) throws Exception {
        ZDetectionDatabaseHelper zDetectionDatabaseHelper = new ZDetectionDatabaseHelper(context);
        Iterator<com.prinevia.zdetection.db.model.Threat> iterator = ThreatUtil.getAllThreats().iterator();
        int state = lastState;
        // The sum of AND and OR with the same operand equals plain addition, so this is lastState
        // + 29; for lastState 1 it gives 30, stored as stateIndex 30.
        int next = (state & 0x1d) + (state | 0x1d);
        stateIndex = next % 128;
        int parity = next % 2;
        int removedCount = 0;
        // Zero when the iterator still has elements, so the loop runs once per remaining threat
        // and ends when hasNext turns false.
        while ((iterator.hasNext() ? 0 : 1) != 1) {
            int loopState = stateIndex;
            // OR shifted left minus XOR also equals addition, so loopNext is stateIndex + 11; for
            // stateIndex 30 this is 41.
            int loopNext = ((loopState | 0xb) << 1) - (loopState ^ 0xb);
            lastState = loopNext % 128;
            int loopParity = loopNext % 2;
            Threat threat = iterator.next();
            // Picks 6 only for a simulated threat, so the delete path runs only for those and all
            // others fall through to the next iteration.
            if ((threat.isSimulated() ? 6 : 45) != 45) {
                int deleteState = lastState;
                // Same addition identity: deleteNext is lastState + 27, and its parity picks which
                // of the two delete arms below runs.
                int deleteNext = ((deleteState | 0x1b) << 1) - (deleteState ^ 0x1b);
                stateIndex = deleteNext % 128;
                // An odd deleteNext takes this arm; for lastState 41 it gives 68, which is even,
                // so the second arm runs instead.
                if ((deleteNext % 2 == 0 ? 1 : 0) != 1) {
                    // Asks the helper for a writable database on each deletion and removes this
                    // threat row through Cupboard's withDatabase wrapper.
                    CupboardFactory.cupboard().withDatabase(zDetectionDatabaseHelper.getWritableDatabase()).delete(threat);
                    // XOR plus the carry shifted left is addition by one, so removedCount goes
                    // from 2 to 3 here; continue skips the second delete arm.
                    removedCount = ((removedCount & 1) << 1) + (removedCount ^ 1);
                    continue;
                }
                // Reached on even deleteNext; deletes the same threat row as the arm above.
                CupboardFactory.cupboard().withDatabase(zDetectionDatabaseHelper.getWritableDatabase()).delete(threat);
                // Together with the next line this adds a net 92 per deletion on this arm, so
                // removedCount grows by 1 or 92 depending on the counter parity.
                removedCount += 93;
                removedCount--;
            }
        }
        // Closes the helper only after the loop has passed over every threat.
        zDetectionDatabaseHelper.close();
        String summary = "\tremoveAllSimulatedThreats=" + removedCount;
        // Returns true whenever the method finishes; failures reach the caller only as thrown
        // exceptions.
        return true;
    }

    /**
     * Sends an ARP_MITM event carrying the attack's IP, MAC, gateway MAC and gateway IP, each null
     * when zSimulatedAttack is null.
     */
    public void testARPMITMThreat(ZSimulatedAttack zSimulatedAttack) {
        ThreatType threatType = ThreatType.ARP_MITM;
        ThreatEventBuilder builder = ThreatEventBuilder.newBuilder();
        String none = null;
        String ip;
        if (zSimulatedAttack != null) {
            ip = zSimulatedAttack.getIp();
            int state = stateIndex;
            // XOR plus the carry shifted left is stateIndex + 53; for stateIndex 30 this gives
            // lastState 83.
            int step = (state ^ 0x35) + ((state & 0x35) << 1);
            lastState = step % 128;
            int stepParity = step % 2;
        } else {
            ip = null;
        }
        builder.setIp(ip);
        String mac;
        // Picks 38 only for a non-null attack, so the MAC is read only then and null is set
        // otherwise.
        if ((zSimulatedAttack != null ? 38 : 26) != 26) {
            int state = stateIndex;
            int step = (state ^ 0x2b) + ((state & 0x2b) << 1);
            lastState = step % 128;
            if ((step % 2 != 0 ? 35 : 15) != 15) {
                mac = zSimulatedAttack.getMac();
                try {
                    ((ZDetectionTester) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                mac = zSimulatedAttack.getMac();
            }
        } else {
            mac = null;
        }
        builder.setMac(mac);
        String gatewayMAC;
        // Reads the gateway MAC only for a non-null attack; the null arm steps the counter by
        // stateIndex = lastState + 29 instead.
        if ((zSimulatedAttack != null ? 1 : 0) != 0) {
            gatewayMAC = zSimulatedAttack.getGatewayMAC();
            int state = stateIndex;
            int step = (state & 0x17) + (state | 0x17);
            lastState = step % 128;
            int stepParity = step % 2;
        } else {
            int step = lastState + 30 - 1;
            stateIndex = step % 128;
            int stepParity = step % 2;
            gatewayMAC = null;
        }
        builder.setGatewayMac(gatewayMAC);
        // Same null rule as the other fields: the gateway IP comes from the attack when present,
        // otherwise the null held in none.
        builder.setGatewayIp((zSimulatedAttack != null ? 1 : 0) != 0 ? zSimulatedAttack.getGatewayIP() : none);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        int state = lastState;
        // Adds 125 to lastState after the event is sent; for lastState 2 this gives 127, which is
        // odd, so the method returns at once.
        int step = (state ^ 0x7d) + ((state & 0x7d) << 1);
        stateIndex = step % 128;
        if ((step % 2 == 0 ? 27 : 8) != 27) {
            return;
        }
        try {
            int trap = 4 / 0;
            return;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Sends an ARP_SCAN event with the same four fields as the other network tests; both arms of
     * the opening branch set the same type and builder.
     */
    public void testARPScanThreat(ZSimulatedAttack zSimulatedAttack) {
        // lastState + 47 picks the arm: for lastState 2 the sum is 49, odd, so branch is 63 and
        // the second arm runs.
        int next = lastState + 47;
        stateIndex = next % 128;
        int branch = next % 2 == 0 ? 3 : 63;
        String none = null;
        ThreatType threatType;
        ThreatEventBuilder builder;
        String ip;
        // Leaving the block by break keeps the IP read from the attack; falling out of the if
        // reaches the null assignment below, which happens only when the attack is null.
        resolveIp: {
            if (branch != 63) {
                threatType = ThreatType.ARP_SCAN;
                builder = ThreatEventBuilder.newBuilder();
                int hasAttack;
                try {
                    int trap = 81 / 0;
                    hasAttack = zSimulatedAttack != null ? 73 : 91;
                } catch (Throwable e) {
                    throw e;
                }
                if (hasAttack == 73) {
                    ip = zSimulatedAttack.getIp();
                    break resolveIp;
                }
            } else {
                threatType = ThreatType.ARP_SCAN;
                builder = ThreatEventBuilder.newBuilder();
                if (zSimulatedAttack != null) {
                    ip = zSimulatedAttack.getIp();
                    break resolveIp;
                }
            }
            // Runs only when zSimulatedAttack is null, after either arm found no attack.
            int step = lastState + 11;
            stateIndex = step % 128;
            int stepParity = step % 2;
            ip = null;
        }
        builder.setIp(ip);
        String mac;
        if ((zSimulatedAttack != null ? 68 : 97) != 97) {
            int step = lastState + 50 - 1;
            stateIndex = step % 128;
            int stepParity = step % 2;
            mac = zSimulatedAttack.getMac();
            int after = lastState + 63;
            stateIndex = after % 128;
            int afterParity = after % 2;
        } else {
            mac = null;
        }
        builder.setMac(mac);
        String gatewayMAC;
        // The test is reversed here: 4 means the attack is present, so a non-null attack lands in
        // the else arm, which reads the gateway MAC.
        if ((zSimulatedAttack != null ? 4 : 32) != 4) {
            gatewayMAC = null;
        } else {
            int step = lastState + 35;
            stateIndex = step % 128;
            int stepParity = step % 2;
            gatewayMAC = zSimulatedAttack.getGatewayMAC();
        }
        builder.setGatewayMac(gatewayMAC);
        // 70 marks a present attack, so its gateway IP is used; otherwise the null in none is set.
        builder.setGatewayIp((zSimulatedAttack != null ? 70 : 69) == 70 ? zSimulatedAttack.getGatewayIP() : none);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Sends an ICMP_REDIR_MITM event with IP, MAC, gateway MAC and gateway IP taken from the
     * attack, each null when the attack is null.
     */
    public void testICMPRedirectThreat(ZSimulatedAttack zSimulatedAttack) {
        int state = lastState;
        // AND plus OR gives lastState + 5; for lastState 2 the result 7 is odd, so branch is 0 and
        // the else arm runs.
        int next = (state & 5) + (state | 5);
        stateIndex = next % 128;
        int branch = next % 2 == 0 ? 1 : 0;
        String gatewayIp = null;
        ThreatType threatType;
        ThreatEventBuilder builder;
        String ip;
        // Both arms break out with a null IP when the attack is null; only a present attack
        // reaches the read of its IP after the if.
        resolveIp: {
            if (branch != 0) {
                threatType = ThreatType.ICMP_REDIR_MITM;
                builder = ThreatEventBuilder.newBuilder();
                int noAttack;
                try {
                    ((ZDetectionTester) null).superHashCode();
                    noAttack = zSimulatedAttack != null ? 0 : 1;
                } catch (Throwable e) {
                    throw e;
                }
                if (noAttack == 1) {
                    ip = null;
                    break resolveIp;
                }
            } else {
                threatType = ThreatType.ICMP_REDIR_MITM;
                builder = ThreatEventBuilder.newBuilder();
                if ((zSimulatedAttack != null ? 1 : 0) != 1) {
                    ip = null;
                    break resolveIp;
                }
            }
            // Reached only with a non-null attack, since each null case has already left the
            // labeled block.
            ip = zSimulatedAttack.getIp();
            int current = stateIndex;
            int step = (current & 0x6f) + (current | 0x6f);
            lastState = step % 128;
            int stepParity = step % 2;
        }
        builder.setIp(ip);
        String mac;
        // 69 marks a present attack, so the MAC is read only then; the else arm sets null and
        // steps lastState to stateIndex + 115.
        if ((zSimulatedAttack != null ? 69 : 31) != 31) {
            int current = stateIndex;
            int step = (current & 0x75) + (current | 0x75);
            lastState = step % 128;
            int stepParity = step % 2;
            mac = zSimulatedAttack.getMac();
        } else {
            int step = stateIndex + 116 - 1;
            lastState = step % 128;
            int stepParity = step % 2;
            mac = null;
        }
        builder.setMac(mac);
        // The gateway MAC uses a direct null check without a counter step.
        builder.setGatewayMac(zSimulatedAttack != null ? zSimulatedAttack.getGatewayMAC() : null);
        // Without an attack gatewayIp keeps its initial null; both arms below read the same value.
        if (zSimulatedAttack != null) {
            int step = stateIndex + 21;
            lastState = step % 128;
            if ((step % 2 != 0 ? 37 : 29) != 29) {
                gatewayIp = zSimulatedAttack.getGatewayIP();
                try {
                    int trap = 71 / 0;
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                gatewayIp = zSimulatedAttack.getGatewayIP();
            }
        }
        builder.setGatewayIp(gatewayIp);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Sends a PROXY_CHANGE event with the attack's IP, MAC, gateway MAC and gateway IP, each null
     * without an attack.
     */
    public void testProxyChangeThreat(ZSimulatedAttack zSimulatedAttack) {
        ThreatType threatType = ThreatType.PROXY_CHANGE;
        ThreatEventBuilder builder = ThreatEventBuilder.newBuilder();
        String gatewayIp = null;
        String ip;
        if (zSimulatedAttack != null) {
            int state = lastState;
            // Addition identity again: stateIndex becomes lastState + 107, reduced modulo 128.
            int step = ((state | 0x6b) << 1) - (state ^ 0x6b);
            stateIndex = step % 128;
            int stepParity = step % 2;
            ip = zSimulatedAttack.getIp();
            int after = stateIndex;
            int afterStep = ((after | 0x6f) << 1) - (after ^ 0x6f);
            lastState = afterStep % 128;
            int afterParity = afterStep % 2;
        } else {
            ip = null;
        }
        builder.setIp(ip);
        int zero = 0;
        String mac;
        // True only when the attack is null, so this arm sets a null MAC and the else arm reads it
        // from the attack.
        if ((zSimulatedAttack != null ? 1 : 0) != 1) {
            int state = stateIndex;
            int step = (state ^ 0x33) + ((state & 0x33) << 1);
            lastState = step % 128;
            int stepParity = step % 2;
            mac = null;
        } else {
            int step = stateIndex + 27;
            lastState = step % 128;
            int stepParity = step % 2;
            mac = zSimulatedAttack.getMac();
        }
        builder.setMac(mac);
        String gatewayMAC;
        if ((zSimulatedAttack != null ? 17 : 21) != 21) {
            int step = stateIndex + 108 - 1;
            lastState = step % 128;
            int stepParity = step % 2;
            gatewayMAC = zSimulatedAttack.getGatewayMAC();
        } else {
            gatewayMAC = null;
        }
        builder.setGatewayMac(gatewayMAC);
        // zero is the value for a missing attack, so only a present attack overwrites the initial
        // null gateway IP.
        if ((zSimulatedAttack != null ? 1 : zero) == 1) {
            int state = lastState;
            int step = (state & 0x25) + (state | 0x25);
            stateIndex = step % 128;
            int stepParity = step % 2;
            gatewayIp = zSimulatedAttack.getGatewayIP();
            int after = lastState;
            int afterStep = (after ^ 0x37) + ((after & 0x37) << 1);
            stateIndex = afterStep % 128;
            int afterParity = afterStep % 2;
        }
        builder.setGatewayIp(gatewayIp);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Sends a ROGUE_ACCESS_POINT event filled from the attack, with each field null when the
     * attack is null.
     */
    public void testRogueAccessPointThreat(ZSimulatedAttack zSimulatedAttack) {
        // Adds 3 to lastState; the parity is computed but no branch here depends on it.
        int next = lastState + 4 - 1;
        stateIndex = next % 128;
        int parity = next % 2;
        ThreatType threatType = ThreatType.ROGUE_ACCESS_POINT;
        ThreatEventBuilder builder = ThreatEventBuilder.newBuilder();
        int zero = 0;
        String gatewayIp = null;
        String ip;
        if ((zSimulatedAttack != null ? 1 : 0) != 0) {
            int state = lastState;
            int step = ((state | 0x2d) << 1) - (state ^ 0x2d);
            stateIndex = step % 128;
            int stepParity = step % 2;
            ip = zSimulatedAttack.getIp();
        } else {
            int step = lastState + 106 - 1;
            stateIndex = step % 128;
            int stepParity = step % 2;
            ip = null;
        }
        builder.setIp(ip);
        String mac;
        if (zSimulatedAttack != null) {
            mac = zSimulatedAttack.getMac();
            int step = stateIndex + 120 - 1;
            lastState = step % 128;
            int stepParity = step % 2;
        } else {
            int step = lastState + 94 - 1;
            stateIndex = step % 128;
            int stepParity = step % 2;
            mac = null;
        }
        builder.setMac(mac);
        String gatewayMAC;
        // 40 marks a present attack, so the first arm covers the null case and sets a null gateway
        // MAC.
        if ((zSimulatedAttack != null ? 40 : 25) != 40) {
            int state = stateIndex;
            int step = (state & 0x6d) + (state | 0x6d);
            lastState = step % 128;
            int stepParity = step % 2;
            gatewayMAC = null;
        } else {
            gatewayMAC = zSimulatedAttack.getGatewayMAC();
            int state = lastState;
            int step = (state ^ 0x3b) + ((state & 0x3b) << 1);
            stateIndex = step % 128;
            int stepParity = step % 2;
        }
        builder.setGatewayMac(gatewayMAC);
        // Only a present attack sets the gateway IP; both inner arms read the same getGatewayIP
        // value.
        if ((zSimulatedAttack != null ? 1 : 0) == 1) {
            int state = lastState;
            int step = ((state | 0x17) << 1) - (state ^ 0x17);
            stateIndex = step % 128;
            if ((step % 2 != 0 ? 1 : zero) != 1) {
                gatewayIp = zSimulatedAttack.getGatewayIP();
                try {
                    ((ZDetectionTester) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                gatewayIp = zSimulatedAttack.getGatewayIP();
            }
        }
        builder.setGatewayIp(gatewayIp);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
    }

    /**
     * Sends an SSL_STRIP event built the same way as the other network tests, with null fields
     * when the attack is null.
     */
    public void testSSLStripThreat(ZSimulatedAttack zSimulatedAttack) {
        ThreatType threatType = ThreatType.SSL_STRIP;
        ThreatEventBuilder builder = ThreatEventBuilder.newBuilder();
        String gatewayIp = null;
        String ip;
        // 78 marks a present attack, so this first arm is the null case and sets a null IP.
        if ((zSimulatedAttack != null ? 78 : 25) != 78) {
            int state = stateIndex;
            int step = (state ^ 0x63) + ((state & 0x63) << 1);
            lastState = step % 128;
            int stepParity = step % 2;
            ip = null;
        } else {
            int step = stateIndex + 33;
            lastState = step % 128;
            if ((step % 2 != 0 ? 88 : 49) != 88) {
                ip = zSimulatedAttack.getIp();
            } else {
                ip = zSimulatedAttack.getIp();
                try {
                    int length = ((Object[]) null).length;
                } catch (Throwable e) {
                    throw e;
                }
            }
        }
        builder.setIp(ip);
        String mac;
        // 85 marks a present attack, so this first arm sets a null MAC and the else arm reads it.
        if ((zSimulatedAttack != null ? 85 : 61) != 85) {
            int state = lastState;
            int step = ((state | 1) << 1) - (state ^ 1);
            stateIndex = step % 128;
            int stepParity = step % 2;
            mac = null;
        } else {
            int step = stateIndex + 99;
            lastState = step % 128;
            int stepParity = step % 2;
            mac = zSimulatedAttack.getMac();
            int after = stateIndex + 29;
            lastState = after % 128;
            int afterParity = after % 2;
        }
        builder.setMac(mac);
        String gatewayMAC;
        if ((zSimulatedAttack != null ? 1 : 0) != 0) {
            int state = stateIndex;
            int step = ((state | 0x79) << 1) - (state ^ 0x79);
            lastState = step % 128;
            int stepParity = step % 2;
            gatewayMAC = zSimulatedAttack.getGatewayMAC();
        } else {
            int state = lastState;
            int step = ((state | 5) << 1) - (state ^ 5);
            stateIndex = step % 128;
            int stepParity = step % 2;
            gatewayMAC = null;
        }
        builder.setGatewayMac(gatewayMAC);
        if ((zSimulatedAttack != null ? 4 : 66) == 4) {
            int step = stateIndex + 88 - 1;
            lastState = step % 128;
            if (step % 2 != 0) {
                gatewayIp = zSimulatedAttack.getGatewayIP();
                try {
                    ((ZDetectionTester) null).superHashCode();
                } catch (Throwable e) {
                    throw e;
                }
            } else {
                gatewayIp = zSimulatedAttack.getGatewayIP();
            }
        }
        builder.setGatewayIp(gatewayIp);
        ZipsZcloud.zIPSEvent event = builder.build(threatType.getValue());
        Zcloud.notifyZipsEvent(ZipsZcloud.zips_event_names.EVENT_THREAT_DETECTED, event);
        int state = lastState;
        // Steps stateIndex to lastState + 7 after the event is sent; no later code in this method
        // reads it.
        int step = (state ^ 7) + ((state & 7) << 1);
        stateIndex = step % 128;
        int stepParity = step % 2;
    }

    /**
     * Sends a threat of the given type through testThread's type-only event, with no attack
     * details.
     */
    public void testThreatWithThreatType(ThreatType threatType) {
        int state = stateIndex;
        // AND plus OR is stateIndex + 83; for stateIndex 1 this gives 84, even, so branch is 22
        // and the block after testThreat is skipped.
        int next = (state & 0x53) + (state | 0x53);
        lastState = next % 128;
        int branch = next % 2 != 0 ? 83 : 22;
        testThreat(threatType);
        if (branch == 83) {
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        }
        // Steps lastState to stateIndex + 5 after the event is sent, so the next caller sees a
        // moved counter.
        int after = stateIndex + 5;
        lastState = after % 128;
        int afterParity = after % 2;
    }

    /**
     * Returns Object's hashCode for this instance, bypassing any override in this class.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
