/*
 * Plain holder for four strings: a gateway's IP and MAC and a device's IP and MAC. They are set
 * and read through paired setters and getters with no checks for format, null or empty values.
 * Each accessor also steps the static cursor and counter fields, which all instances share. For
 * most accessors, the parity of those fields decides which path the assignment or return takes.
 */
package com.prinevia.zdetection.api.v1;

public class ZSimulatedAttack {
    // Counters driving the parity checks that guard deliberately faulting branches.
    private static int cursor = 1;
    /**
     * (a | b) + (a & b) equals a + b, so getMac with counter 0 sets cursor to 0x5f = 95 and then
     * counter to (95 + 0x39) % 128 = 24.
     */
    private static int counter = 0;
    private String gatewayIP;
    private String gatewayMAC;
    private String ip;
    private String mac;

    public String getGatewayIP() {
        cursor = (counter + 0x26 - 0x1) % 128;
        String str = this.gatewayIP;
        // The direct return happens when cursor is odd; counter 0 gives (0 + 0x26 - 1) % 128 = 37.
        if ((cursor % 2 == 0 ? 0 : 0x1) == 0) {
            try {
                Object absent = null;
                absent.hashCode();
                return str;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            return str;
        }
    }

    public String getGatewayMAC() {
        cursor = (counter + 0x3a - 0x1) % 128;
        if (((cursor = (counter + 0x76 - 0x1) % 128) % 2 != 0 ? 0 : 0x1) != 0x1) {
            return this.gatewayMAC;
        }
        try {
            int trap = 0x5d / 0;
            return this.gatewayMAC;
        } catch (Throwable e) {
            throw e;
        }
    }

    public String getIp() {
        cursor = ((counter | 0x57) + (counter & 0x57)) % 128;
        // Counter 0 gives cursor 0x57 = 87, which is odd, so the field is returned directly.
        if ((cursor % 2 != 0 ? 0x1 : 0) == 0x1) {
            return this.ip;
        }
        try {
            int trap = 0x36 / 0;
            return this.ip;
        } catch (Throwable e) {
            throw e;
        }
    }

    public String getMac() {
        cursor = ((counter | 0x5f) + (counter & 0x5f)) % 128;
        counter = ((cursor | 0x39) + (cursor & 0x39)) % 128;
        return this.mac;
    }

    public void setGatewayIP(String gatewayIP) {
        cursor = (counter + 0x6e - 0x1) % 128;
        this.gatewayIP = gatewayIP;
        if ((cursor % 2 == 0 ? 0x56 : 0x21) != 0x21) {
            try {
                int trap = 0x1 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        cursor = ((counter & 0x19) + (counter | 0x19)) % 128;
        if ((cursor % 2 == 0 ? 0x50 : 0xe) != 0xe) {
            try {
                Object absent = null;
                absent.hashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
    }

    public void setGatewayMAC(String gatewayMAC) {
        cursor = ((counter & 0x1d) + (counter | 0x1d)) % 128;
        this.gatewayMAC = gatewayMAC;
        if ((cursor % 2 == 0 ? 0x49 : 0x22) != 0x22) {
            try {
                Object absent = null;
                absent.hashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        // Only this setter, setIp and getMac write counter, so these three shift the parity that
        // every later call on any instance sees.
        counter = (cursor + 0x6e - 0x1) % 128;
    }

    public void setIp(String ip) {
        cursor = ((counter ^ 0x2f) + ((counter & 0x2f) << 1)) % 128;
        this.ip = ip;
        counter = ((cursor & 0x2d) + (cursor | 0x2d)) % 128;
        // With counter 0, cursor becomes 47 and counter (47 + 0x2d) % 128 = 92, which is even, so
        // the method returns right after storing ip.
        if ((counter % 2 != 0 ? 0x1 : 0) != 0x1) {
            return;
        }
        try {
            Object absent = null;
            absent.hashCode();
        } catch (Throwable e) {
            throw e;
        }
    }

    public void setMac(String mac) {
        cursor = (counter + 0x3) % 128;
        this.mac = mac;
        // Every parity check first recomputes cursor from counter, and counter is left unchanged
        // here, so setMac does not affect which path later calls take.
        cursor = (counter + 0x45) % 128;
    }
}
