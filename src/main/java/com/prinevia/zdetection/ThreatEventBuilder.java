/*
 * Builds zIPSEvent messages that report a detected threat, with the simulated flag set on both
 * build paths. The static buildThreatEvent makes a bare event that carries only a threat type. An
 * instance from newBuilder collects attacker and gateway addresses through chained setters that
 * each return the same builder, and build(type) wraps them in a network-attack payload. A setter
 * that is never called leaves its field null, and that null is passed on to the nested message's
 * setter in build.
 */
package com.prinevia.zdetection;

import com.prinevia.zips.zcloud.ZipsZcloud;

/**
 * Helper class for building zEventThreatDetected objects.
 */
public class ThreatEventBuilder {

    // Counters that only drive the control-flow checks below.
    private static int seedCounter = 1;
    /**
     * Starts at zero by default. Each method derives one counter from the other and stores the
     * result modulo 128, so both stay in 0..127.
     */
    private static int flowCounter;
    /**
     * Written only by setIp and read by build, like the three fields below with their own setters.
     */
    private String attackerIp;
    private String attackerMac;
    private String gwIp;
    private String gwMac;

    /**
     * Returns a fresh builder whose four address fields are all null.
     */
    public static ThreatEventBuilder newBuilder() {
        ThreatEventBuilder builder = new ThreatEventBuilder();
        int current = flowCounter;
        // (a & b) + (a | b) equals a + b, so step is flowCounter + 61; with flowCounter at 0 that
        // gives 61, and seedCounter becomes 61.
        int step = (current & 61) + (current | 61);
        seedCounter = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return builder;
    }

    /**
     * Needs no builder instance. The threat it produces has a type and the simulated flag but no
     * network-attack part.
     */
    public static ZipsZcloud.zIPSEvent buildThreatEvent(int type) {
        int current = seedCounter;
        // ((a | b) << 1) - (a ^ b) also reduces to a + b; with seedCounter at its initial 1, step
        // is 66 and flowCounter becomes 66.
        int step = ((current | 65) << 1) - (current ^ 65);
        flowCounter = step % 128;
        int parity = step % 2;
        ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(type).setSimulated(true).build()).build();
        int nextStep = seedCounter + 53;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int quotient = 14 / 0;
        }
        return event;
    }

    /**
     * Stores the attacker IP for a later build and returns this, so calls can be chained.
     */
    public ThreatEventBuilder setIp(String attackerIp) {
        int current = seedCounter;
        // (a ^ b) + ((a & b) << 1) is another form of a + b, here seedCounter + 37.
        int step = (current ^ 37) + ((current & 37) << 1);
        flowCounter = step % 128;
        boolean odd = step % 2 != 0;
        this.attackerIp = attackerIp;
        if (odd) {
            ((ThreatEventBuilder) null).superHashCode();
        }
        return this;
    }

    /**
     * Reads the four fields at call time and does not reset them, so one builder can build several
     * events with different types, and setters called in between change only later events.
     */
    public ZipsZcloud.zIPSEvent build(int type) {
        int step = flowCounter + 17;
        seedCounter = step % 128;
        int parity = step % 2;
        // Built inside out: first zNetworkAttack from the four fields, then zEventThreatDetected
        // with the type, that attack and the simulated flag, then the outer zIPSEvent around it.
        ZipsZcloud.zIPSEvent event = ZipsZcloud.zIPSEvent.newBuilder().setThreatDetected(ZipsZcloud.zEventThreatDetected.newBuilder().setType(type).setNetworkThreat(ZipsZcloud.zEventThreatDetected.zNetworkAttack.newBuilder().setAttackerIp(this.attackerIp).setAttackerMac(this.attackerMac).setGwMac(this.gwMac).setGwIp(this.gwIp).build()).setSimulated(true).build()).build();
        int current = flowCounter;
        int nextStep = ((current | 121) << 1) - (current ^ 121);
        seedCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return event;
    }

    /**
     * Stores the attacker MAC for build and returns this for chaining.
     */
    public ThreatEventBuilder setMac(String attackerMac) {
        int current = seedCounter;
        int step = ((current | 125) << 1) - (current ^ 125);
        flowCounter = step % 128;
        int parity = step % 2;
        this.attackerMac = attackerMac;
        int nextStep = flowCounter + 117;
        seedCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((ThreatEventBuilder) null).superHashCode();
        }
        return this;
    }

    /**
     * Stores the gateway IP, which build copies into setGwIp.
     */
    public ThreatEventBuilder setGatewayIp(String gwIp) {
        int current = flowCounter;
        int step = ((current | 93) << 1) - (current ^ 93);
        seedCounter = step % 128;
        int parity = step % 2;
        this.gwIp = gwIp;
        int next = flowCounter;
        int nextStep = ((next | 29) << 1) - (next ^ 29);
        seedCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            int quotient = 55 / 0;
        }
        return this;
    }

    /**
     * Stores the gateway MAC, which build copies into setGwMac.
     */
    public ThreatEventBuilder setGatewayMac(String gwMac) {
        int step = seedCounter + 65;
        flowCounter = step % 128;
        int parity = step % 2;
        this.gwMac = gwMac;
        int nextStep = flowCounter + 117;
        seedCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((ThreatEventBuilder) null).superHashCode();
        }
        return this;
    }

    // Called on a null reference by the checks above to raise a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
