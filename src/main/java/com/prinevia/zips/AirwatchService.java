/*
 * A bound service that hands each binding client a new binder built from this service.
 * verifyCallerSignature rejects a caller unless its UID is non-zero and its first package's first
 * signing certificate matches a fixed value. getThreatForensicJson returns a stored threat's
 * forensic JSON. sendLastThreat passes the newest threat, if any, to a callback and then calls it
 * once more with no arguments.
 */
package com.prinevia.zips;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import c.a.a.a.a_2;

import com.prinevia.core.util.LogHelper;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.app.AppContextHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service that is provided for Airwatch to bind to
 */
public class AirwatchService extends Service {

    /**
     * Looks up the threat by UUID, drops the ProcessName field from its forensic JSON and returns
     * it printed with an indent of 1. Malformed JSON is rethrown as a RuntimeException.
     */
    String getThreatForensicJson(String threatUuid) {
        Threat threat = ThreatUtil.getThreat(AppContextHolder.getContext(), threatUuid);
        try {
            JSONObject forensic = new JSONObject(threat.getThreatForensicJSON());
            forensic.remove("ProcessName");
            LogHelper.info("Sending threat detail response to airwatch: " + forensic.toString(1));
            return forensic.toString(1);
        } catch (JSONException e) {
            LogHelper.error("Error sending done to Airwatch", e);
            throw new RuntimeException(e);
        }
    }


    void verifyCallerSignature(Context context) {
        int uid =  Binder.getCallingUid();
        // UID 0 (root) is refused outright.
        if (uid == 0) throw new RuntimeException("Not Airwatch Agent");

        // Only the first package sharing the calling UID is checked.
        String callingPackage = context.getPackageManager().getPackagesForUid(uid)[0];
        if(callingPackage == null){
            LogHelper.info("Calling package is not Airwatch Agent.");
            throw new RuntimeException("Not Airwatch Agent");
        }
        try {
            // The first signing certificate, in hex character form, must equal the fixed string
            // exactly. A mismatch or an unknown package throws.
            String signature = context.getPackageManager().getPackageInfo(callingPackage, PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
            if(!signature.equals("30820251308201baa00302010202044b6207a5300d06092a864886f70d0101050500306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e301e170d3130303132383231353434355a170d3337303631353231353434355a306d3110300e06035504061307556e6b6e6f776e3110300e06035504081307556e6b6e6f776e3110300e06035504071307556e6b6e6f776e3111300f060355040a130841697257617463683110300e060355040b1307556e6b6e6f776e3110300e06035504031307556e6b6e6f776e30819f300d06092a864886f70d010101050003818d00308189028181009be9d5f25c5cedaaefb4509ae1850e497a326890ac67b462de27f2224f12735d832a7b5dec94ef1b8796d2bce3827c74d349a90e79a2391358c1020b34fb9bf4b3dd1518a06400793ef39fd7a5fb896ab7fcabaeb0eda20073916d075d9260e34b2dd0895d2568a0ec26598f1b2f5e8e5851fe4479bf8037f58705d7e1d10c8d0203010001300d06092a864886f70d01010505000381810057a22facfcebd67c25526f74d18e2c2d391a7a3381c7816f174bf6000826f5b98d9fc9f704584222628e18971b79a10e5ba15e49dca9a4f4200f208c5ca8611a2c28bdd2e8537a713fa8e1775fc178d6346cdf27cf2388e775d90694382f16021c4e30faf98d8620ef67f5f9ada370dbbd09ac21b035ade0712349c708eedfcc"))
                throw new RuntimeException("Not Airwatch Agent");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException("Not Airwatch Agent");
        }

    }

    void sendLastThreat(a_2 cb) {
        Threat threat = ThreatUtil.getLastThreat(AppContextHolder.getContext(), null);
        // When no threat is stored, only the no-argument call below is made.
        if (threat != null) {
            try {
                LogHelper.info("Replying to airwatch test with last threat " + threat.getThreatUUID());
                // Severity is passed as its enum ordinal and the summary as its string form. A
                // RemoteException is logged and does not prevent the closing call.
                cb.a(threat.getThreatUUID(),
                        threat.getHumanThreatName(),
                        threat.getThreatSeverity().ordinal(),
                        threat.getHumanThreatSummary().toString());
            } catch (RemoteException e) {
                LogHelper.error("Error sending threat to Airwatch", e);
            }
        }
        try {
            LogHelper.info("Telling Airwatch we are done sending threats");
            cb.a();
        } catch (RemoteException e) {
            LogHelper.error("Error sending done to Airwatch", e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        LogHelper.info("Airwatch is binding to Zips AirwatchService");
        // A new binder is created on each bind, constructed with this service.
        return new AirwatchBinder(this);
    }
}
