package com.prinevia.zdetection.api.v1;

/**
 * Static front for the com.prinevia.zdeviceevents singleton. The counters only choose between
 * branches that make the same call.
 */
@SuppressWarnings("unused")
public class ZDeviceEvents {

    // Rolling state for the opaque branch conditions below
    private static int stateIndex;
    private static int lastState = 1;

    /**
     * ZDeviceEvents callback interface
     */
    public interface ZDeviceEventsCallback extends com.prinevia.zdeviceevents.ZDeviceEventsCallback {
    }

    /**
     * Submits a device event.
     *
     * @param event - event that occurred
     * @param details - additional details of the event
     */
    public static void submit(String event, String details) {
        int state = stateIndex;
        int one = 1;
        // (s ^ 7) + ((s & 7) << 1) equals s + 7. With s = 5 this is 2 + 10 = 12.
        int next = (state ^ 7) + ((state & 7) << 1);
        lastState = next % 128;
        if ((next % 2 == 0 ? 48 : 32) != 32) {
            com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().submit(event, details);
            try {
                ((ZDeviceEvents) null).superHashCode();
            } catch (Throwable th) {
                throw th;
            }
        } else {
            com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().submit(event, details);
        }
        int after = lastState;
        // Equals after + 99, reduced modulo 128 so stateIndex stays within 0..127.
        int afterStep = (after & 0x63) + (after | 0x63);
        stateIndex = afterStep % 128;
        if ((afterStep % 2 == 0 ? 0 : one) != 0) {
            try {
                int length = ((Object[]) null).length;
                return;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    /**
     * Submits a device event and waits for a response.
     * @param event - event that occurred
     * @param details - additional details relating to the event
     * @param listener - the ZDeviceEventsCallback to receive the response
     */
    public static void submitForResponse(String event, String details, ZDeviceEventsCallback listener) {
        // Adding 74 and subtracting 1 is lastState + 73. Either branch forwards to the singleton
        // exactly once.
        int next = lastState + 74 - 1;
        stateIndex = next % 128;
        if ((next % 2 != 0 ? 62 : 79) != 79) {
            com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().submitForResponse(event, details, listener);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable th) {
                throw th;
            }
        } else {
            com.prinevia.zdeviceevents.ZDeviceEvents.getInstance().submitForResponse(event, details, listener);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
