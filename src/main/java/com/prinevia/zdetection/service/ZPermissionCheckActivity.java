/*
 * Runs a headless permission check for a list of permission names passed in its launch intent. It
 * reports the outcome as one "permission.check.result" broadcast holding granted, denied and
 * denied-don't-ask lists, then finishes. onCreate filters the list down to what still needs asking
 * and takes one of four paths: a justification screen (request 124), the VPN consent screen (125),
 * a runtime permission request (123), or an immediate broadcast. The result callbacks for those
 * codes lead on to the next step or to sendStatusBroadcasts2. onStop sends the status if nothing
 * else has, unless the justification screen is showing.
 */
package com.prinevia.zdetection.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.core.util.LogHelper;
import com.prinevia.core.util.PermissionChecker;

import java.util.ArrayList;
import java.util.List;

public class ZPermissionCheckActivity extends AppCompatActivity {
    /**
     * The screen started under request code 124 when justification is needed. It is read from the
     * launch intent; while it is null, permissionsRequireJustification2 always answers false.
     */
    private Intent justificationIntent = null;
    /**
     * Read from the launch intent; createIntent stores false here whenever no justification intent
     * is supplied.
     */
    private boolean alwaysShowJustification = false;
    /**
     * The full list from the launch intent. Every status broadcast reports on this list, never on
     * the filtered list that onCreate requests.
     */
    private final List<String> permissions = new ArrayList<>();
    /**
     * Set as soon as a status broadcast is built, so onStop does not send a second one.
     */
    boolean broadcastSent = false;
    /**
     * True while the justification screen is open, which keeps onStop from reporting while this
     * activity sits stopped behind it.
     */
    boolean justificationShown = false;

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-activity context, and NO_ANIMATION,
     * together with overridePendingTransition in onCreate, suppresses the opening transition.
     */
    public static Intent createIntent(Context context, ArrayList<String> permissions, Intent justificationIntent, boolean alwaysShow) {
        Intent intent = new Intent(context, ZPermissionCheckActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putStringArrayListExtra("permissions", permissions);
        if (null != justificationIntent) {
            intent.putExtra("justificationIntent", justificationIntent);
            intent.putExtra("alwaysShowJustification", alwaysShow);
        } else {
            // Without a justification screen the alwaysShow argument is ignored.
            intent.putExtra("alwaysShowJustification", false);
        }
        return intent;
    }

    /**
     * On API 23 and later only permissions not yet granted are kept. Below that, runtime
     * permissions are granted at install, so only the three prinevia.mock entries still count as
     * needing a request.
     */
    private List<String> getPermissionsToRequest2(List<String> permissions) {
        List<String> list = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    list.add(permission);
                }
            }
        } else {
            if (permissions.contains("prinevia.mock.permission.localvpn")) {
                list.add("prinevia.mock.permission.localvpn");
            }
            if (permissions.contains("prinevia.mock.permission.deviceadmin")) {
                list.add("prinevia.mock.permission.deviceadmin");
            }
            if (permissions.contains("prinevia.mock.permission.knox")) {
                list.add("prinevia.mock.permission.knox");
            }
        }
        log("getPermissionsToRequest() count=" + list.size());
        return list;
    }

    private static void log(String message) {
        LogHelper.info("ZPermissionCheckActivity: " + message);
    }

    /**
     * The permissions list must not be null, because its size is logged before launch.
     */
    public static void start(Context context, ArrayList<String> permissions, Intent intent, boolean alwaysShowJustification) {
        log("launching...");
        Intent createIntent = ZPermissionCheckActivity.createIntent(context, permissions, intent, alwaysShowJustification);
        log("Checking Permissions: size=" + permissions.size());
        context.startActivity(createIntent);
    }

    /**
     * Mock entries are answered from the stored request count. The result is true only when that
     * count equals PERMISSION_GRANTED, which is 0, meaning the entry was never requested. Real
     * permissions use the platform rationale check.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRationale(String str) {
        if (str.startsWith("prinevia.mock")) {
            return new PermissionChecker(getApplicationContext()).getRequestCount(str) == PackageManager.PERMISSION_GRANTED;
        }
        return shouldShowRequestPermissionRationale(str);
    }

    /**
     * Without a justification intent the answer is false, and below API 23 it is
     * alwaysShowJustification. Otherwise the permissions are scanned in order, and the first one
     * that matches a rule below decides.
     */
    private boolean permissionsRequireJustification2(List<String> permissions) {
        Intent intent = this.justificationIntent;
        if (intent == null) {
            log("permissionsRequireJustification(): false");
            return false;
        }
        boolean z2 = this.alwaysShowJustification;
        // This result stands if no entry matches any rule.
        boolean z = z2;
        if (Build.VERSION.SDK_INT >= 23) {
            for (String str : permissions) {
                // READ_PHONE_STATE short-circuits to the caller's preference, whatever the later
                // entries would say.
                if (TextUtils.equals("android.permission.READ_PHONE_STATE", str)) {
                    return this.alwaysShowJustification;
                }
                // Denied after an earlier request without a rationale: the user chose "don't ask again"
                if (checkSelfPermission(str) == PackageManager.PERMISSION_DENIED
                        && new PermissionChecker(getApplicationContext()).getRequestCount(str) > 0
                        && !shouldShowRationale(str)) {
                    z = false;
                    break;
                }
                // Example: alwaysShow is true and CAMERA is denied with count 0 and no rationale.
                // The rule above is skipped because the count is 0, this rule matches, and the
                // result is true.
                if (shouldShowRationale(str) || (this.alwaysShowJustification && 0 == new PermissionChecker(getApplicationContext()).getRequestCount(str))) {
                    z = true;
                    break;
                }
            }
        }
        log("permissionsRequireJustification(): " + z);
        return z;
    }

    private List<String> getPermissionsFromIntent2(Intent intent) {
        List stringArrayListExtra = intent.getStringArrayListExtra("permissions");
        // A missing extra gives an empty list, which leads onCreate straight to a broadcast with
        // three empty lists.
        if (stringArrayListExtra == null) {
            stringArrayListExtra = new ArrayList();
        }
        log("getPermissionsFromIntent() count=" + stringArrayListExtra.size());
        return stringArrayListExtra;
    }

    /**
     * Each request is recorded first, so later counts can tell "never asked" from "denied with
     * don't ask again". Below API 23 nothing is requested and the status is reported at once.
     */
    private void requestPhonePermissions2(List<String> permissions) {
        log("requestPhonePermissions(): count=" + permissions);
        if (Build.VERSION.SDK_INT >= 23) {
            PermissionChecker permissionChecker = new PermissionChecker(getApplicationContext());
            for (String permission : permissions) {
                permissionChecker.recordRequest(permission);
            }
            // Request code 123 is matched in onRequestPermissionsResult.
            requestPermissions(permissions.toArray(new String[0]), 123);
        } else {
            // This reports on the full list rather than the argument, since nothing was asked.
            sendStatusBroadcasts2(this.permissions);
        }
    }

    /**
     * Sorts each permission into the granted, denied and denied-don't-ask lists, sends them in one
     * broadcast and finishes. Below API 23, every entry counts as granted.
     */
    private void sendStatusBroadcasts2(List<String> permissions) {
        this.broadcastSent = true;
        log("sendStatusBroadcasts(): " + permissions.size());
        Intent intent = new Intent("permission.check.result");
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        ArrayList arrayList3 = new ArrayList();
        for (String str : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                log("\tPermission: " + str);
                int checkSelfPermission;
                if (TextUtils.equals("prinevia.mock.permission.localvpn", str)) {
                    // The VPN entry is judged by VpnService.prepare. A null result means consent
                    // already exists and maps to 0 (granted); anything else maps to -1 (denied).
                    checkSelfPermission = VpnService.prepare(this) == null ? 0 : -1;
                } else {
                    checkSelfPermission = checkSelfPermission(str);
                }
                log("\tvalue=" + checkSelfPermission);
                if (checkSelfPermission != 0) {
                    // Every non-granted entry goes into denied. It also goes into denied-don't-ask
                    // when it is -1, has been requested before and shows no rationale. Example:
                    // CAMERA returns -1 with count 2 and no rationale, so it lands in both lists.
                    if (checkSelfPermission != -1 || new PermissionChecker(getApplicationContext(), false).getRequestCount(str) <= 0 || shouldShowRationale(str)) {
                        arrayList2.add(str);
                    } else {
                        arrayList2.add(str);
                        arrayList3.add(str);
                    }
                    continue;
                }
            }
            // Reached for granted entries and, below API 23, for every entry.
            arrayList.add(str);
        }
        intent.putStringArrayListExtra("granted_key", arrayList);
        intent.putStringArrayListExtra("denied_key", arrayList2);
        intent.putStringArrayListExtra("denied_dont_ask_key", arrayList3);
        sendBroadcast(intent);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        log("finish()");
    }

    /**
     * Maps Surface rotations 0, 1, 2 and 3 to the ActivityInfo orientations portrait (1),
     * landscape (0), reverse portrait (9) and reverse landscape (8). Any other rotation leaves the
     * orientation unchanged, and exceptions are swallowed.
     */
    public void lockScreenOrientation() {
        int requestedOrientation = 1;
        try {
            int rotation = ((WindowManager) getSystemService("window")).getDefaultDisplay().getRotation();
            if (rotation != 0) {
                switch (rotation) {
                    case 1:
                        requestedOrientation = 0;
                        break;
                    case 2:
                        requestedOrientation = 9;
                        break;
                    case 3:
                        requestedOrientation = 8;
                        break;
                    default:
                        return;
                }
            }
            setRequestedOrientation(requestedOrientation);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        // For code 124, a result other than RESULT_OK (-1) reports status at once. RESULT_OK
        // clears justificationShown and, if the VPN entry is listed and consent is missing, asks
        // for consent under 125. Code 125 moves on whatever its result. Both then request the full
        // list, not the filtered one; other codes are ignored.
        log("onActivityResult: requestCode=" + i + " resultCode=" + i2);
        if (i != 124) {
            if (i != 125) {
                return;
            }
        } else if (i2 != -1) {
            sendStatusBroadcasts2(this.permissions);
            return;
        } else {
            this.justificationShown = false;
            if (this.permissions.contains("prinevia.mock.permission.localvpn")) {
                Intent prepare = ZVpnService.prepare(this);
                if (prepare != null) {
                    log("\tRequesting VPN permission.");
                    startActivityForResult(prepare, 125);
                    return;
                }
            }
        }
        requestPhonePermissions2(this.permissions);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(com.prinevia.core.Layouts.permissioncheck);
        // Cancels the open animation, matching FLAG_ACTIVITY_NO_ANIMATION.
        overridePendingTransition(0, 0);
        log("onCreate: SDK_INT=" + Build.VERSION.SDK_INT);
        if (getIntent().hasExtra("justificationIntent")) {
            this.justificationIntent = (Intent) getIntent().getParcelableExtra("justificationIntent");
            log("\tWill launch: " + this.justificationIntent + " when justification required.");
        }
        if (getIntent().hasExtra("alwaysShowJustification")) {
            this.alwaysShowJustification = getIntent().getBooleanExtra("alwaysShowJustification", false);
        }
        log("\talwaysShowJustification: " + this.alwaysShowJustification);
        // Cleared first, so the list reflects only the current launch intent.
        this.permissions.clear();
        this.permissions.addAll(getPermissionsFromIntent2(getIntent()));
        List<String> permissionsToRequest2 = getPermissionsToRequest2(this.permissions);
        log("\tRequesting permissions: ");
        boolean hasVpnPermission = false;
        for (String permission : permissionsToRequest2) {
            if (TextUtils.equals(permission, "prinevia.mock.permission.localvpn")) {
                hasVpnPermission = true;
            }
            log("    " + permission);
        }
        // Order matters: justification first, then VPN consent, then the runtime request. Each
        // startActivityForResult path continues in onActivityResult.
        if (permissionsToRequest2.size() > 0) {
            if (permissionsRequireJustification2(permissionsToRequest2)) {
                log("\tNeed to show permission justifications..");
                // Set before launching so that onStop, which follows once the screen covers this
                // one, does not broadcast early.
                this.justificationShown = true;
                // the justification screen walks through the permissions it is given
                this.justificationIntent.putStringArrayListExtra("permissions", new ArrayList<>(permissionsToRequest2));
                startActivityForResult(this.justificationIntent, 124);
                return;
            }
            if (hasVpnPermission) {
                Intent prepare = ZVpnService.prepare(this);
                if (prepare != null) {
                    log("\tRequesting VPN permission.");
                    startActivityForResult(prepare, 125);
                    return;
                }
            }
            this.justificationShown = false;
            // Only the filtered list is requested here; the later broadcast still covers the full
            // list.
            requestPhonePermissions2(permissionsToRequest2);
            return;
        }
        // Nothing is left to ask, so the status is reported at once.
        sendStatusBroadcasts2(this.permissions);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();
        log("onPause()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] iArr) {
        log("onRequestPermissionsResult(): grantResults=" + iArr.length);
        // The status is re-read from the system for the full list, not taken from grantResults.
        if (requestCode == 123) {
            sendStatusBroadcasts2(this.permissions);
        } else {
            super.onRequestPermissionsResult(requestCode, strArr, iArr);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
    }

    @Override
    public void onStart() {
        super.onStart();
        lockScreenOrientation();
        log("onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        log("onStop(): hasBroadcastResult=" + this.broadcastSent);
        // Fallback report when the activity stops without a result, unless one was already sent or
        // the justification screen is in front.
        if (!this.broadcastSent && !this.justificationShown) {
            sendStatusBroadcasts2(this.permissions);
        }
    }
}
