/*
 * Holds a snapshot of one profile's detection and activation state and converts it to and from
 * JSON. The Context constructor reads live state: the profile type from whether this is a work
 * profile, the package name, and the cloud and engine states from DetectionManager. Only when
 * activation-data sharing is on does it also read the license token and the device, MDM, tenant
 * and acceptor identifiers. fromJson rebuilds a profile from the ten keys that toJson writes. For
 * a missing or unreadable value it falls back to NOT_RUNNING, NOT_DETECTING, false or an empty
 * string. Only the constructors and fromJson write the fields, and the getters just read them.
 */
package com.prinevia.zdetection.afw;

import android.content.Context;

import com.prinevia.config.ConfigController;
import com.prinevia.zdetection.api.v1.enums.ZCloudState;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.DetectionManager;

import org.json.JSONObject;

public class ZiapProfile {
    // Counters that only drive the control-flow checks below.
    private static int seedCounter = 1;
    private static int flowCounter;
    /**
     * These defaults remain when the detection state is unavailable. The identifier fields stay
     * empty, not null, when sharing is off.
     */
    private ZCloudState cloudState = ZCloudState.NOT_RUNNING;
    private ZEngineState engineState = ZEngineState.NOT_DETECTING;
    private String activationToken = "";
    private boolean activatePersonal = false;
    private String acceptor = "";
    private String deviceId = "";
    private String mdmId = "";
    private String tenantId = "";
    /**
     * Has no default. Both creation paths assign it, and fromJson stores "" rather than null for a
     * missing key.
     */
    private String profileType;
    private String packageName;

    /**
     * Used only by fromJson, which assigns every field itself.
     */
    private ZiapProfile() {
    }

    ZiapProfile(Context context) {
        // The ternary guarantees profileType is one of the two literals on this path.
        this.profileType = ZDetectionInternal.isWorkProfile() ? "WORK" : "PERSONAL";
        this.packageName = context.getPackageName();
        // When getDetectionState returns null, the NOT_RUNNING and NOT_DETECTING defaults are
        // kept.
        if (DetectionManager.getInstance().getDetectionState() != null) {
            this.cloudState = DetectionManager.getInstance().getDetectionState().cloudState;
            this.engineState = DetectionManager.getInstance().getDetectionState().engineState;
        }
        // activatePersonal mirrors the sharing flag. A profile that reports enroll_personal true
        // therefore also carries the credentials read below, and one that reports false keeps them
        // empty.
        boolean shareActivationData = ZDetectionInternal.getShareActivationData();
        this.activatePersonal = shareActivationData;
        if (shareActivationData) {
            this.activationToken = ConfigController.getLicenseJWT();
            this.deviceId = ZDetectionInternal.getDeviceId(context);
            this.mdmId = ZDetectionInternal.getMdmId(context);
            this.tenantId = ZDetectionInternal.getTenantId(context);
            this.acceptor = ZDetectionInternal.getAcceptor(context);
        }
    }

    /**
     * Inverse of toJson. Each field that can fail has its own try block, so one bad value resets
     * only that field and parsing continues.
     */
    static ZiapProfile fromJson(JSONObject json) {
        ZiapProfile ziapProfile = new ZiapProfile();
        ziapProfile.profileType = optString(json, "profile");
        ziapProfile.packageName = optString(json, "package");
        try {
            // valueOf throws for any name that is not a constant. That includes the "" optString
            // returns for an absent key, so a missing zcloud ends in the catch with NOT_RUNNING.
            ziapProfile.cloudState = ZCloudState.valueOf(optString(json, "zcloud"));
            int current = seedCounter;
            int step = (current & 23) + (current | 23);
            flowCounter = step % 128;
            int parity = step % 2;
        } catch (Exception e) {
            String message = "Exception: " + e;
            ziapProfile.cloudState = ZCloudState.NOT_RUNNING;
        }
        try {
            ziapProfile.engineState = ZEngineState.valueOf(optString(json, "zengine"));
            int step = flowCounter + 21;
            seedCounter = step % 128;
            int parity = step % 2;
        } catch (Exception e) {
            String message = "Exception: " + e;
            ziapProfile.engineState = ZEngineState.NOT_DETECTING;
        }
        try {
            // getBoolean throws when the key is absent or the value is not a boolean, and the
            // catch then leaves enroll_personal off.
            ziapProfile.activatePersonal = json.getBoolean("enroll_personal");
            int current = seedCounter;
            int step = (current ^ 91) + ((current & 91) << 1);
            flowCounter = step % 128;
            int parity = step % 2;
        } catch (Exception e) {
            String message = "Exception: " + e;
            ziapProfile.activatePersonal = false;
        }
        // These five go straight through optString, so an absent key gives an empty string, never
        // null.
        ziapProfile.activationToken = optString(json, "activation_token");
        ziapProfile.mdmId = optString(json, "mdm_id");
        ziapProfile.tenantId = optString(json, "tenant_id");
        ziapProfile.deviceId = optString(json, "device_id");
        ziapProfile.acceptor = optString(json, "acceptor");
        return ziapProfile;
    }

    /**
     * Returns the key's string value, or "" when the key is absent or the read throws. For
     * example, with {"profile":"WORK"} and key "package", has is false, value stays null and the
     * method returns "".
     */
    private static String optString(JSONObject json, String key) {
        int current = flowCounter;
        int step = (current & 27) + (current | 27);
        seedCounter = step % 128;
        int parity = step % 2;
        // Stays null when the key is missing or reading it failed.
        String value;
        try {
            if (!json.has(key)) {
                int missingStep = seedCounter + 29;
                flowCounter = missingStep % 128;
                int missingParity = missingStep % 2;
                value = null;
            } else {
                int seed = seedCounter;
                int readStep = (seed & 55) + (seed | 55);
                flowCounter = readStep % 128;
                // Throws if the value cannot be read as a string; the catch below turns that into
                // null, so the caller still gets "".
                value = json.getString(key);
                if (readStep % 2 != 0) {
                    ((ZiapProfile) null).superHashCode();
                }
            }
        } catch (Exception e) {
            String message = "Exception: " + e;
            value = null;
        }
        if (value != null) {
            int flow = flowCounter;
            int returnStep = ((flow | 21) << 1) - (flow ^ 21);
            seedCounter = returnStep % 128;
            if (returnStep % 2 == 0) {
                ((ZiapProfile) null).superHashCode();
            }
            return value;
        }
        // Reached when value is null, whether from a missing key or a caught exception.
        int flow = flowCounter;
        int lastStep = (flow & 51) + (flow | 51);
        seedCounter = lastStep % 128;
        int lastParity = lastStep % 2;
        return "";
    }

    /**
     * Writes the same ten keys that fromJson reads. The two states are put as enum objects, not as
     * strings.
     */
    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("zcloud", this.cloudState);
            json.put("profile", this.profileType);
            json.put("package", this.packageName);
            json.put("zengine", this.engineState);
            json.put("enroll_personal", this.activatePersonal);
            json.put("activation_token", this.activationToken);
            json.put("device_id", this.deviceId);
            json.put("mdm_id", this.mdmId);
            json.put("tenant_id", this.tenantId);
            json.put("acceptor", this.acceptor);
            int step = seedCounter + 25;
            flowCounter = step % 128;
            int parity = step % 2;
        } catch (Exception e) {
            // Keep whatever fields were written before the failure.
        }
        int current = flowCounter;
        int nextStep = (current ^ 13) + ((current & 13) << 1);
        seedCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((ZiapProfile) null).superHashCode();
        }
        return json;
    }

    public String getAcceptor() {
        int current = seedCounter;
        int step = (current ^ 79) + ((current & 79) << 1);
        flowCounter = step % 128;
        boolean odd = step % 2 != 0;
        String value = this.acceptor;
        if (odd) {
            ((ZiapProfile) null).superHashCode();
        }
        return value;
    }

    /**
     * True only when sharing was on at construction or enroll_personal was a readable true in the
     * parsed JSON.
     */
    public boolean getActivatePersonal() {
        int current = seedCounter;
        int step = (current & 71) + (current | 71);
        flowCounter = step % 128;
        boolean odd = step % 2 != 0;
        boolean value = this.activatePersonal;
        if (odd) {
            ((ZiapProfile) null).superHashCode();
        }
        int nextStep = seedCounter + 35;
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int quotient = 40 / 0;
        }
        return value;
    }

    /**
     * Empty unless sharing was on or the JSON held activation_token.
     */
    public String getActivationToken() {
        int current = flowCounter;
        int step = (current & 99) + (current | 99);
        seedCounter = step % 128;
        int parity = step % 2;
        String value = this.activationToken;
        int seed = seedCounter;
        int nextStep = (seed ^ 87) + ((seed & 87) << 1);
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return value;
    }

    /**
     * NOT_RUNNING when no detection state was available or zcloud could not be parsed.
     */
    public ZCloudState getCloudState() {
        int step = flowCounter + 21;
        seedCounter = step % 128;
        ZCloudState value = this.cloudState;
        if (step % 2 == 0) {
            ((ZiapProfile) null).superHashCode();
        }
        return value;
    }

    /**
     * Returns the engine state, not the cloud state; it is NOT_DETECTING when none was available
     * or zengine could not be parsed.
     */
    public ZEngineState getDetectionState() {
        int step = seedCounter + 5;
        flowCounter = step % 128;
        ZEngineState value = this.engineState;
        if (step % 2 != 0) {
            int quotient = 68 / 0;
        }
        return value;
    }

    /**
     * Like the MDM, tenant and acceptor getters, returns "" rather than null when the value was
     * not shared or not present.
     */
    public String getDeviceId() {
        int step = seedCounter + 57;
        flowCounter = step % 128;
        int parity = step % 2;
        String value = this.deviceId;
        int seed = seedCounter;
        int nextStep = (seed ^ 49) + ((seed & 49) << 1);
        flowCounter = nextStep % 128;
        if (nextStep % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    public String getMdmId() {
        int step = flowCounter + 49;
        seedCounter = step % 128;
        int parity = step % 2;
        String value = this.mdmId;
        int nextStep = flowCounter + 51;
        seedCounter = nextStep % 128;
        if (nextStep % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        return value;
    }

    public String getTenantId() {
        int current = flowCounter;
        int step = ((current | 115) << 1) - (current ^ 115);
        seedCounter = step % 128;
        int parity = step % 2;
        String value = this.tenantId;
        int nextStep = seedCounter + 107;
        flowCounter = nextStep % 128;
        int nextParity = nextStep % 2;
        return value;
    }

    // Called on a null reference by the checks above to raise a NullPointerException.
    private int superHashCode() {
        return super.hashCode();
    }
}
