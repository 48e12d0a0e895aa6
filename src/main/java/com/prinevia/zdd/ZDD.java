/*
 * Wraps a native rules controller for an Android app. The constructor stores the context and log
 * callback, creates the ZDeviceEvents singleton, registers commands through CommandRegistry, loads
 * the saved bearer and then creates the native controller. Most public methods pass their
 * arguments straight to a matching native method. Native code calls back into evaluateJavaFunction
 * to run a registered JsonRunnable, and into onForensicLog to hand log lines to the
 * ResultCallback. Either stop or finalize destroys the controller, and the stopped flag keeps
 * finalize from destroying it again after stop.
 */
package com.prinevia.zdd;

import android.content.Context;

import androidx.annotation.Keep;

import com.prinevia.zdd.functions.CommandRegistry;
import com.prinevia.zdeviceevents.AndroidEventMonitor;
import com.prinevia.zdeviceevents.JSON;
import com.prinevia.zdeviceevents.ZDeviceEvents;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDD {
    // Counters whose parity decides whether the deliberate fault branches below are taken.
    private static int callIndex = 1;
    /**
     * Starts at 0. Each method overwrites one counter with a sum taken modulo 128 from the other.
     * Every added constant is positive, so both counters stay within 0 to 127.
     */
    private static int stateIndex;

    /**
     * Sent to nativeRegisterFunc as the priority. The two-argument registerFunction passes 100,
     * the same value as this default.
     */
    public static final int FUNC_PRIORITY_DEFAULT = 100;

    public static final int FUNC_PRIORITY_HIGH = 200;

    public static final int FUNC_PRIORITY_LOW = 50;

    private static final String TAG = "DD_SDK";

    private final AndroidEventMonitor androidEvents = new AndroidEventMonitor();
    private final Context appContext;

    /**
     * Holds either "Bearer " plus a token, or a null or empty value exactly as given. The same
     * value is kept under the "bearer" key in the "zdd" preferences.
     */
    private String bearer;
    /**
     * Set to true by stop before it destroys the native controller, and checked by finalize.
     */
    private boolean stopped = false;
    /**
     * May be null, in which case onForensicLog drops every message.
     */
    private ResultCallback logCallback;

    @Keep
    private long jniPointer = 0;


    public ZDD(Context context, String apiURL, String deviceID, ResultCallback logCallback)
    {
        this.appContext = context;
        this.logCallback = logCallback;

        // Make sure the ZDeviceEvents singleton is created.
        ZDeviceEvents.getInstance();
        // Receives this instance as well as the application context, before the native controller
        // is created.
        CommandRegistry.registerAll(this.appContext, this);
        loadBearer();

        createRulesController(apiURL, deviceID);
    }

    static native byte[] bzip2Decompress(byte[] rawBytes);

    @Keep
    static Object evaluateJavaFunction(Object function, Object jsonCmds) {
        int state = stateIndex;
        // The form (s ^ b) + ((s & b) << 1) equals s + b. For example, stateIndex 0 gives next =
        // 61, so callIndex becomes 61.
        int next = (state ^ 0x3d) + ((state & 0x3d) << 1);
        callIndex = next % 128;
        int parity = next % 2;
        JsonRunnable runnable = (JsonRunnable) function;
        // Both casts happen outside the try block. An argument of the wrong type therefore throws
        // ClassCastException to the caller rather than returning an error object.
        JSONArray cmds = (JSONArray) jsonCmds;
        JSONObject result;
        try {
            result = JSON.put("result", runnable.run(cmds)).asObj();
        } catch (Error | Exception th) {
            th.printStackTrace();
            return JSON.put("error", th.toString()).asObj();
        }
        int stateAfter = stateIndex;
        // The form ((s | b) << 1) - (s ^ b) also equals s + b, here s + 77.
        int after = ((stateAfter | 0x4d) << 1) - (stateAfter ^ 0x4d);
        callIndex = after % 128;
        int afterParity = after % 2;
        return result;
    }

    /**
     * Reads "bearer" from the private "zdd" preferences, giving null if setBearer never saved a
     * value. A saved value already carries its "Bearer " prefix and is used as it is.
     */
    private void loadBearer() {
        int next = callIndex + 56 - 1;
        stateIndex = next % 128;
        int parity = next % 2;
        this.bearer = this.appContext.getSharedPreferences("zdd", Context.MODE_PRIVATE).getString("bearer", null);
        int after = callIndex + 3;
        stateIndex = after % 128;
        if ((after % 2 == 0 ? 80 : 2) != 80) {
            // Deliberate fault: dereferences null
            int length = ((Object[]) null).length;
        }
    }

    static native void nativeRegisterFunc(int id, JsonRunnable func, int priority);

    /**
     * Registers func with priority 100, which is FUNC_PRIORITY_DEFAULT.
     */
    public static void registerFunction(int id, JsonRunnable func) {
        int next = stateIndex + 108 - 1;
        callIndex = next % 128;
        int parity = next % 2;
        registerFunction(id, func, 100);
        int after = callIndex + 87;
        stateIndex = after % 128;
        int afterParity = after % 2;
    }

    /**
     * Ensures the ZDeviceEvents singleton exists before handing the id, runnable and priority to
     * native registration, as the constructor does.
     */
    public static void registerFunction(int id, JsonRunnable func, int priority) {
        int state = stateIndex;
        int next = (state ^ 0x21) + ((state & 0x21) << 1);
        callIndex = next % 128;
        int branch = next % 2 == 0 ? 74 : 73;
        ZDeviceEvents.getInstance();
        nativeRegisterFunc(id, func, priority);
        if (branch == 74) {
            ((ZDD) null).superHashCode();
        }
        int current = callIndex;
        int after = ((current | 0x6b) << 1) - (current ^ 0x6b);
        stateIndex = after % 128;
        if ((after % 2 != 0 ? 44 : 25) != 25) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * Passes the three strings unchanged to the native watcher registration.
     */
    public void addMitigationWatcherForThreat(String threatID, String summary, String description) {
        int next = stateIndex + 53;
        callIndex = next % 128;
        int parity = next % 2;
        nativeAddMitigationWatcherForThreat(threatID, summary, description);
        int current = callIndex;
        int after = (current ^ 0x19) + ((current & 0x19) << 1);
        stateIndex = after % 128;
        int afterParity = after % 2;
    }

    public void addUrlForMonitoring(String url, String html) {
        int next = callIndex + 34 - 1;
        stateIndex = next % 128;
        int parity = next % 2;
        nativeAddUrlForMonitoring(url, html);
        int current = stateIndex;
        int after = (current & 0x1b) + (current | 0x1b);
        callIndex = after % 128;
        if ((after % 2 == 0 ? 0 : 1) != 1) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * The rule is passed as a raw JSON string. No parsing or checking happens on the Java side.
     */
    public void addWatchRule(String json) {
        int next = callIndex + 25;
        stateIndex = next % 128;
        int parity = next % 2;
        nativeAddWatchRule(json);
        int after = callIndex + 18 - 1;
        stateIndex = after % 128;
        if ((after % 2 != 0 ? 0 : 1) != 0) {
            return;
        }
        int fault = 5 / 0;
    }

    public void checkRulesForUpdates() {
        int next = stateIndex + 93;
        callIndex = next % 128;
        int parity = next % 2;
        // Starts a native rules update check.
        nativeCheckRulesForUpdates();
        int after = callIndex + 44 - 1;
        stateIndex = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            return;
        }
        int fault = 50 / 0;
    }

    public void clearStoredUrls() {
        int next = stateIndex + 83;
        callIndex = next % 128;
        int parity = next % 2;
        // Clears the URLs stored natively, such as those added through addUrlForMonitoring.
        nativeClearStoredUrls();
        int after = stateIndex + 38 - 1;
        callIndex = after % 128;
        int afterParity = after % 2;
    }

    native void createRulesController(String rulesUrl, String bearerToken);

    native void destroyRulesController();

    /**
     * Both parity branches call disable with the application context on the shared
     * AndroidEventMonitor.
     */
    public void disableAndroidEvents() {
        int state = stateIndex;
        int next = (state ^ 0xf) + ((state & 0xf) << 1);
        callIndex = next % 128;
        if ((next % 2 == 0 ? 57 : 49) != 49) {
            this.androidEvents.disable(this.appContext);
            int length = ((Object[]) null).length;
        } else {
            this.androidEvents.disable(this.appContext);
        }
    }

    public void enableAndroidEvents() {
        int current = callIndex;
        int next = ((current | 0x23) << 1) - (current ^ 0x23);
        stateIndex = next % 128;
        int parity = next % 2;
        // Uses the same monitor and context that disableAndroidEvents uses.
        this.androidEvents.enable(this.appContext);
        int after = stateIndex + 15;
        callIndex = after % 128;
        if ((after % 2 == 0 ? 84 : 41) != 84) {
            return;
        }
        int fault = 19 / 0;
    }

    @Override
    protected void finalize() throws Throwable {
        int next = stateIndex + 23;
        callIndex = next % 128;
        int parity = next % 2;
        super.finalize();
        if (!this.stopped) {
            int current = callIndex;
            int step = (current & 0x41) + (current | 0x41);
            stateIndex = step % 128;
            boolean fault = step % 2 != 0;
            destroyRulesController();
            if (fault) {
                ((ZDD) null).superHashCode();
            }
        }
        int after = stateIndex + 9;
        callIndex = after % 128;
        int afterParity = after % 2;
    }

    public String getAllRulesAsJson() {
        int current = callIndex;
        // The form (a & b) + (a | b) equals a + b, so this adds 123 to callIndex.
        int next = (current & 0x7b) + (current | 0x7b);
        stateIndex = next % 128;
        int parity = next % 2;
        // The native rules string is returned unchanged.
        String nativeGetAllRules = nativeGetAllRules();
        int state = stateIndex;
        int after = (state & 0x41) + (state | 0x41);
        callIndex = after % 128;
        if ((after % 2 == 0 ? 0 : 1) != 0) {
            return nativeGetAllRules;
        }
        int fault = 68 / 0;
        return nativeGetAllRules;
    }

    native void nativeAddMitigationWatcherForThreat(String threatID, String summary, String description);

    native void nativeAddUrlForMonitoring(String url, String html);

    native void nativeAddWatchRule(String json);

    native void nativeCheckRulesForUpdates();

    native void nativeClearStoredUrls();

    native String nativeGetAllRules();

    native void nativeRemoveMitigationWatcherForThreat(String threatID);

    native void nativeRemoveWatchRule(String name);

    @Keep
    void onForensicLog(String tag, String message) {
        int current = callIndex;
        int next = (current & 0x13) + (current | 0x13);
        stateIndex = next % 128;
        notify: {
            if ((next % 2 != 0 ? 1 : 0) != 0) {
                ResultCallback callback = this.logCallback;
                int length = ((Object[]) null).length;
                int skip = callback != null ? 0 : 1;
                if (skip != 0) {
                    break notify;
                }
            } else if ((this.logCallback != null ? 31 : 1) != 31) {
                break notify;
            }
            int step = stateIndex + 10 - 1;
            callIndex = step % 128;
            int stepParity = step % 2;
            this.logCallback.onResult(tag, message);
        }
        int last = callIndex;
        int after = (last ^ 0x1f) + ((last & 0x1f) << 1);
        stateIndex = after % 128;
        if ((after % 2 != 0 ? 1 : 0) != 1) {
            return;
        }
        int fault = 70 / 0;
    }

    public void removeMitigationWatcherForThreat(String threatID) {
        int next = callIndex + 83;
        stateIndex = next % 128;
        boolean fault = next % 2 != 0;
        nativeRemoveMitigationWatcherForThreat(threatID);
        if (fault) {
            int quotient = 75 / 0;
        }
        int after = callIndex + 52 - 1;
        stateIndex = after % 128;
        int afterParity = after % 2;
    }

    public void removeWatchRule(String name) {
        int next = callIndex + 67;
        stateIndex = next % 128;
        int parity = next % 2;
        nativeRemoveWatchRule(name);
        int current = callIndex;
        int after = ((current | 0x1f) << 1) - (current ^ 0x1f);
        stateIndex = after % 128;
        int afterParity = after % 2;
    }

    /**
     * Normalizes the token and persists it. For example, "abc" is stored as "Bearer abc", while
     * null or "" is stored exactly as given.
     */
    public void setBearer(String bearer) {
        int next = stateIndex + 43;
        callIndex = next % 128;
        int parity = next % 2;
        store: {
            // A non-null argument still falls through to the plain assignment at 332 when its
            // length is 0.
            if ((bearer != null ? 64 : 15) != 15) {
                int current = callIndex;
                int step = (current ^ 0x45) + ((current & 0x45) << 1);
                stateIndex = step % 128;
                int stepParity = step % 2;
                if (bearer.length() > 0) {
                    this.bearer = "Bearer " + bearer;
                    break store;
                }
            }
            this.bearer = bearer;
            int current = callIndex;
            int step = (current ^ 0x21) + ((current & 0x21) << 1);
            stateIndex = step % 128;
            int stepParity = step % 2;
        }
        // apply writes asynchronously, so the in-memory field is updated first and loadBearer
        // reads the saved value on the next construction.
        this.appContext.getSharedPreferences("zdd", Context.MODE_PRIVATE).edit().putString("bearer", this.bearer).apply();
        int last = callIndex;
        int after = ((last | 0x4d) << 1) - (last ^ 0x4d);
        stateIndex = after % 128;
        int afterParity = after % 2;
    }

    /**
     * Shuts the native controller down once. A later call sees stopped already set and skips
     * destroyRulesController.
     */
    public void stop() {
        int current = callIndex;
        int next = ((current | 0x3f) << 1) - (current ^ 0x3f);
        stateIndex = next % 128;
        shutdown: {
            if ((next % 2 != 0 ? 1 : 0) != 0) {
                boolean wasStopped = this.stopped;
                ((ZDD) null).superHashCode();
                int branch = !wasStopped ? 18 : 54;
                if (branch == 54) {
                    break shutdown;
                }
            } else if ((!this.stopped ? 15 : 82) != 15) {
                break shutdown;
            }
            int state = callIndex;
            int step = (state ^ 0xb) + ((state & 0xb) << 1);
            stateIndex = step % 128;
            int stepParity = step % 2;
            // The flag is set before destroyRulesController. That way finalize will not destroy
            // the controller a second time, even if this call to destroy throws.
            this.stopped = true;
            destroyRulesController();
        }
        int last = stateIndex;
        int after = ((last | 0x1d) << 1) - (last ^ 0x1d);
        callIndex = after % 128;
        if ((after % 2 == 0 ? 61 : 76) != 61) {
            return;
        }
        ((ZDD) null).superHashCode();
    }

    private int superHashCode() {
        // Returns Object's identity-based hash, even if a subclass overrides hashCode.
        return super.hashCode();
    }
}
