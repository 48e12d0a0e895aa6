/*
 * Drives a sequence of permission explanation screens and the matching system requests. onCreate
 * builds pendingPermissions from the saved state or the launching intent and picks a start index.
 * onResume draws the current screen and binds the OK button. Each click requests the permission at
 * permissionIndex. Runtime permission results and the three pseudo permissions both end in
 * onRequestPermissionsResult: onActivityResult turns each pseudo result into a synthetic call
 * there, which either redraws, advances the index or finishes. permissionIndex, the three grant
 * flags and vpnUserChoice are the state these methods share.
 */
package com.prinevia.zips.ui;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.prinevia.zdetection.knox.KnoxLicenseReceiver;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.ZipsDeviceAdmin;
import com.prinevia.zips.ZipsDeviceAdminReceiver;
import com.prinevia.zips.ui.util.ViewAnimations;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the permission names passed in the "permissions" extra, one screen each: index -1 is the
 * intro, 0 to size-1 is the current permission, and anything past the end finishes the activity.
 * Names starting with "prinevia.mock" are not Android permissions and are resolved through
 * onActivityResult and in-memory flags.
 */
public class PermissionJustificationActivity extends AppCompatActivity {

    /**
     * shouldShowRationale treats any name with the "prinevia.mock" prefix as one of these, so new
     * entries must keep that prefix.
     */
    private static final String PERMISSION_LOCAL_VPN = "prinevia.mock.permission.localvpn";
    /**
     * Like the VPN name, this is checked through an in-memory flag rather than
     * checkSelfPermission.
     */
    private static final String PERMISSION_DEVICE_ADMIN = "prinevia.mock.permission.deviceadmin";
    private static final String PERMISSION_KNOX = "prinevia.mock.permission.knox";
    /**
     * Each of these three codes is routed in onActivityResult to the grant flag of one pseudo
     * permission.
     */
    private static final int PERMISSION_LOCAL_VPN_REQUEST_CODE = 676;
    private static final int PERMISSION_DEVICE_ADMIN_REQUEST_CODE = 677;
    private static final int PERMISSION_KNOX_REQUEST_CODE = 678;
    /**
     * Used both for real requestPermissions calls and for the synthetic results forwarded from
     * onActivityResult, so one branch handles both.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 123;
    /**
     * Result code used when READ_PHONE_STATE is in the list but can no longer be asked for with a
     * dialog.
     */
    private static final int RESULT_PHONE_STATE_DENIED_NEVER = 500;
    private static final int RESULT_PERMISSIONS_HANDLED = 99;

    /**
     * String copies of savedPermissions, indexed by permissionIndex.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<>();
    /**
     * The list as received, kept only so onSaveInstanceState can store it again.
     */
    private ArrayList<CharSequence> savedPermissions = new ArrayList<>();
    private int permissionIndex = -1;
    private TextView okButton;
    /**
     * These flags are not written to the saved state, so after recreation they start false and are
     * set again only through onActivityResult.
     */
    private boolean localVpnGranted = false;
    private boolean deviceAdminGranted = false;
    private boolean knoxGranted = false;
    /**
     * Three states: null while the VPN switch has not been shown, otherwise the switch position
     * the click handler reads.
     */
    private Boolean vpnUserChoice = null;
    private View scrollView;

    /**
     * Shared by every screen; what it does depends on permissionIndex and on the permission at
     * that index.
     */
    private final View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            logMessage("onClick(): ");
            logMessage("\tIndex=" + permissionIndex);
            /**
             * First press the ok will display the permissions.
             */
            if (permissionIndex == -1) {
                // Leaving the intro goes to the first entry; showPermissionMessage skips any that
                // are already granted.
                permissionIndex = 0;
                showPermissionMessage();
                // Stored so that a later onCreate starts at index 0 and skips the intro.
                SharedPreferences prefs = getSharedPreferences("shown", Context.MODE_PRIVATE);
                prefs.edit().putBoolean("permission_justification_shown", true).apply();
            } else { // not the first request
                /**
                 * There are permissions and we have an index.
                 */
                final String currentPermission = pendingPermissions.get(permissionIndex);
                logMessage("currentPermission: " + currentPermission);
                // The system no longer shows a dialog for a permission that was asked before, is
                // still denied and needs no rationale. In that case the button sends the user to
                // the app settings page instead.
                if (TextUtils.equals(currentPermission, Manifest.permission.READ_PHONE_STATE)
                        && shouldRequestPermission(Manifest.permission.READ_PHONE_STATE)) { // denied forever
                    openAppSettings();
                } else {
                    if (TextUtils.equals(currentPermission, PERMISSION_LOCAL_VPN)) {
                        // Only an explicit on choice is recorded; with null (switch hidden) the
                        // code still falls through to the request.
                        if (vpnUserChoice!=null && vpnUserChoice) {// tell a yes
                            logMessage("User selected TO enable VPN right now - request permission");
                            ZipsStatistics.setBooleanStat("STAT_VPN_USER_ENABLED", true);
                        }

                        // Off skips the VPN request entirely, so localVpnGranted stays false and
                        // the next entry is shown.
                        if (vpnUserChoice!=null && !vpnUserChoice) { // the user changed his mind...
                            logMessage("User selected to not enable VPN right now.");
                            permissionIndex++;
                            showPermissionMessage();
                            return;
                        }
                    }
                    requestPermission(currentPermission);
                }
            }
        }
    };

    /**
     * True only on M or later, once the permission has been counted as requested at least once,
     * while it is still denied and no rationale applies. Example: before the first request the
     * count is 0, so this is false and a normal request is made.
     */
    private boolean shouldRequestPermission(String permission) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), permission) > 0
                && checkSelfPermission(permission) == PackageManager.PERMISSION_DENIED
                && !shouldShowRationale(permission)
        );
    }

    /**
     * Stops at the first entry that is not granted; an empty list counts as all granted.
     */
    private boolean areAllPermissionsGranted(final List<String> list) {
        String message = "isPermissionGranted() List<String>: " + list.size();
        for (String permission : list) {
            if (!isPermissionGranted2(permission)) {
                return false;
            }
        }
        return true;
    }

    private void logMessage(String log) {
        ZLog.i("PermissionJustificationActivity: " + log);
    }

    /**
     * Pseudo names are answered from the in-memory flags. Real permissions count as granted below
     * M, where they are granted at install, or when checkSelfPermission reports them granted.
     */
    private boolean isPermissionGranted2(String permission) {
        String message = "isPermissionGranted(): permission=" + permission;
        if(TextUtils.equals(permission, PERMISSION_LOCAL_VPN)) {
            return localVpnGranted;
        } else if(TextUtils.equals(permission, PERMISSION_DEVICE_ADMIN)) {
            return deviceAdminGranted;
        } else if(TextUtils.equals(permission, PERMISSION_KNOX)) {
            return knoxGranted;
        } else {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Starts the request that matches the name. Each branch either waits for a system result or
     * calls onActivityResult directly, so the flow always moves on through the same result path.
     */
    private void requestPermission(String permission) {
        String message = "requestPermission: " + permission;
        if(TextUtils.equals(permission, PERMISSION_LOCAL_VPN)) {
            // VpnService.prepare returns an intent only when user consent is still needed and
            // returns null when this app is already prepared.
            Intent localVpn = VpnService.prepare(this);
            if(localVpn != null) {
                ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(), permission);
                startActivityForResult(localVpn, PERMISSION_LOCAL_VPN_REQUEST_CODE);
            } else {

                // Consent already exists, so a synthetic RESULT_OK marks the VPN as granted; this
                // branch does not raise the request count.
                onActivityResult(PERMISSION_LOCAL_VPN_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        } else if(TextUtils.equals(permission, PERMISSION_DEVICE_ADMIN)) {
            ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(), permission);
            // No UI is opened here; the grant comes from ZipsDeviceAdminReceiver.adminEnabled,
            // read in onActivityResult.
            onActivityResult(PERMISSION_DEVICE_ADMIN_REQUEST_CODE, Activity.RESULT_OK, null);
        } else if(TextUtils.equals(permission, PERMISSION_KNOX)) {
            ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(), permission);
            // Device admin must be active first. The admin prompt returns under the Knox request
            // code, and knoxGranted is then read from KnoxLicenseReceiver.isEnabled.
            if (!ZipsDeviceAdmin.isDeviceAdminActive(getApplicationContext())) {
                ComponentName mDeviceAdmin = new ComponentName(this, ZipsDeviceAdminReceiver.class);
                Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
                intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
                intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        getString(R.string.zips_device_administration_must_be_enabled_for_zips_to_fully_protect_this_device_));
                this.startActivityForResult(intent, PERMISSION_KNOX_REQUEST_CODE);
            } else {
                ZLog.e("ACTIVATE KNOX LICENSE UI");

                // The result is reported right after activation starts, so knoxGranted takes
                // whatever KnoxLicenseReceiver.isEnabled holds at that moment.
                KnoxManager.activateLicense(this);
                onActivityResult(PERMISSION_KNOX_REQUEST_CODE, Activity.RESULT_OK, null);
            }
        } else {
            // Below M nothing is requested and no result arrives, but isPermissionGranted2 reports
            // these permissions granted, so showPermissionMessage never stops on them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final String permissions[] = { permission };
                // Counted before the dialog opens so that shouldRequestPermission sees a nonzero
                // count once the user answers.
                ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(), permissions[0]);
                requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Decides whether a rationale still applies; shouldRequestPermission uses it to tell a blocked
     * permission from one that can be asked again.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean shouldShowRationale(String permission) {
        if(TextUtils.equals(permission, PERMISSION_LOCAL_VPN)) {
            // True until the VPN justification screen has been drawn once, which sets this stat.
            return !ZipsStatistics.getBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", false);
        } else if(permission.startsWith("prinevia.mock")) {
            // Any other pseudo name needs a rationale only until it has been requested once.
            return ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), permission) == 0;
        } else {
            return shouldShowRequestPermissionRationale(permission);
        }
    }

    /**
     * Does nothing if the layout has no such overlay; the overlay's affirm button fades it out
     * again.
     */
    private void showDeniedMessage(String message) {
        final View deniedView = findViewById(R.id.phone_state_denied_message);
        if (deniedView != null) {
            ((TextView) deniedView.findViewById(R.id.phone_state_denied_error_text)).setText(message);
            ViewAnimations.fadeIn(deniedView, (long) 100);
            deniedView.findViewById(R.id.affirm_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewAnimations.fadeOut(deniedView, (long) 100);
                }
            });
        }
    }

    /**
     * Read once in onCreate to choose between the intro and the first entry.
     */
    private boolean wasJustificationShown() {
        SharedPreferences prefs = getSharedPreferences("shown", Context.MODE_PRIVATE);
        return prefs.getBoolean("permission_justification_shown", false);
    }

    /**
     * Joins the visible title, body and more-info texts, each followed by a space, into one
     * description. INVISIBLE and GONE views are left out, so a screen reader gets only what is
     * shown.
     */
    private void updateContentDescription() {
        StringBuilder sb = new StringBuilder();
        TextView title = findViewById(R.id.permission_title);
        if (title.getVisibility() == View.VISIBLE) {
            sb.append(title.getText());
            sb.append(" ");
        }
        TextView body = findViewById(R.id.permission_justification);
        if (body.getVisibility() == View.VISIBLE) {
            sb.append(body.getText());
            sb.append(" ");
        }
        TextView moreInfo = findViewById(R.id.permission_justification_more);
        if (moreInfo.getVisibility() == View.VISIBLE) {
            sb.append(moreInfo.getText());
            sb.append(" ");
        }

        scrollView.setContentDescription(sb.toString());
    }

    /**
     * Shows the intro screen, or the justification for the current permission,
     * skipping permissions that are already granted. Finishes when all are handled.
     */
    private void showPermissionMessage()
    {
        // Views are looked up again on every call; this method runs from onResume, from clicks and
        // from result callbacks.
        final TextView title = findViewById(R.id.permission_title);
        final TextView body = findViewById(R.id.permission_justification);
        final TextView moreInfo = findViewById(R.id.permission_justification_more);
        final ImageView img = findViewById(R.id.permission_image);
        final View vpnOption = findViewById(R.id.phishing_vpn_option_select);
        // Hidden by default; only the VPN and more-info branches below show them again.
        vpnOption.setVisibility(View.GONE);
        moreInfo.setVisibility(View.GONE);

        String message = "setPermissionMessage(): permissionIndex=" + permissionIndex;
        // Both tests reduce to a negative index, which means the intro screen.
        if (permissionIndex < 0 || permissionIndex == -1) {
            img.setVisibility(View.VISIBLE);
            img.setImageResource(R.drawable.permission_popup);
            // An empty name is passed; this instance is used only for the intro texts.
            PermissionInfo justCreator = new PermissionInfo("");
            title.setVisibility(View.VISIBLE);
            title.setText(justCreator.getIntroTitle(getApplicationContext()));
            body.setText(justCreator.getPromptText(getApplicationContext()));
            body.setTextColor(getResources().getColor(R.color.permission_text_color_1));
        } else if (permissionIndex < pendingPermissions.size()) { // single permission request here
            img.setVisibility(View.VISIBLE);
            title.setVisibility(View.INVISIBLE);
            body.setTextColor(getResources().getColor(R.color.permission_text_color_2));
            final CharSequence permission = pendingPermissions.get(permissionIndex);
            // Granted entries are skipped by recursion. Example: with [A granted, B granted, C
            // denied] at index 0, the calls move to 1 and then 2 and draw C. If every remaining
            // entry is granted, the recursion reaches the end and finishes.
            if (isPermissionGranted2(permission.toString())) {
                okButton.setText(R.string.continue_);
                permissionIndex++;
                showPermissionMessage();
            } else {

                PermissionInfo justCreator = new PermissionInfo(permission.toString());
                // The stored request count is passed to each text getter below, so the texts are
                // chosen with how often this permission was already asked for.
                int permissionRequestCount = ZPermissionChecker.getPermissionRequestCount(getApplicationContext(), permission.toString());
                body.setText(justCreator.getMessage2(getApplicationContext(), permissionRequestCount));
                moreInfo.setText(justCreator.getMoreMessage2(getApplicationContext(), permissionRequestCount));
                // An empty more-info text stays hidden.
                moreInfo.setVisibility(moreInfo.getText().length() > 0 ? View.VISIBLE : View.GONE);
                title.setText(justCreator.getPermissionTitle(getApplicationContext()));
                // INVISIBLE rather than GONE keeps the title's space in the layout when it has no
                // text.
                title.setVisibility(title.getText().length() > 0 ? View.VISIBLE : View.INVISIBLE);
                String rationale = justCreator.getRationale(getApplicationContext(), permissionRequestCount);
                if (!TextUtils.isEmpty(rationale)) {
                    // The rationale is HTML and is turned into plain text before it goes into the
                    // overlay.
                    showDeniedMessage(Html.fromHtml(rationale).toString());
                }

                final int iconRes = justCreator.getIconRes();
                if (iconRes > 0) {
                    img.setVisibility(View.VISIBLE);
                    img.setImageResource(iconRes);
                } else {
                    img.setVisibility(View.INVISIBLE);
                }

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    okButton.setText(R.string.continue_);
                } else if (permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                    // This label matches the click handler, which opens settings under the same
                    // condition.
                    if (shouldRequestPermission(Manifest.permission.READ_PHONE_STATE)) {
                        okButton.setText(R.string.permission_open_settings);
                    } else {
                        okButton.setText(R.string.continue_);
                    }
                } else if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    okButton.setText(R.string.continue_);
                } else if (permission.equals(PERMISSION_LOCAL_VPN)) {
                    // From now on shouldShowRationale returns false for the VPN name.
                    ZipsStatistics.setBooleanStat("STAT_VPN_JUSTIFICATION_SHOWN", true); // tell we have been shown
                    View vpnOptionView = findViewById(R.id.phishing_vpn_option_select);
                    // we need to check if the user can control vpn preference themselves.
                    if (justCreator.isVpnUserControlled()) {
                        vpnOptionView.setVisibility(View.VISIBLE);
                        title.setVisibility(View.VISIBLE);
                        title.setText(justCreator.getPermissionTitle(getApplicationContext()));

                        // vpnOption is the same view as vpnOptionView; both come from the same id.
                        final SwitchCompat switchCompat = vpnOption.findViewById(R.id.permission_vpn_manual_switch);

                        // we need to bind the checked change listener.
                        final CompoundButton.OnCheckedChangeListener checkedListener = (v, checked) -> {
                            String log = "\tOnCheckedChangeListener: " + checked;
                            vpnUserChoice = checked;
                        };

                        // The switch is reset to on every time this screen is drawn, including
                        // each onResume, so an earlier off choice is discarded. vpnUserChoice is
                        // set directly because on the first draw the listener is not bound yet.
                        switchCompat.setChecked(true);
                        vpnUserChoice = switchCompat.isChecked();
                        switchCompat.setOnCheckedChangeListener(checkedListener);
                    } else {
                        vpnOptionView.setVisibility(View.GONE);
                    }
                    okButton.setText(R.string.continue_);
                } else if (permission.equals(PERMISSION_DEVICE_ADMIN)) {
                    okButton.setText(R.string.continue_);
                    // The device admin screen resolves as soon as it is drawn, without a click.
                    // The synthetic result reads adminEnabled and either advances to the next
                    // entry or finishes.
                    this.onActivityResult(PERMISSION_DEVICE_ADMIN_REQUEST_CODE, Activity.RESULT_OK, null);
                } else if (permission.equals(PERMISSION_KNOX)) {
                    okButton.setText(R.string.continue_);
                } else {
                    // An unknown name keeps the texts set above, but the button keeps whatever
                    // label it had before.
                    message = "Unrecognized permission: " + permission;
                }
                // Focus moves from the button to the scroll view so a screen reader announces the
                // combined description of the new screen.
                updateContentDescription();
                okButton.clearFocus();
                scrollView.requestFocus();
                scrollView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
        } else {
            // Past the last entry, which happens after the final advance or when the pending list
            // is empty.
            finishWithResult();
        }
    }

    /**
     * The result depends only on READ_PHONE_STATE: 500 if it was in the list and is now blocked
     * from further dialogs, otherwise 99, whatever happened to the other entries.
     */
    private void finishWithResult() {
        int result;
        if (pendingPermissions.contains(Manifest.permission.READ_PHONE_STATE)
                && shouldRequestPermission(Manifest.permission.READ_PHONE_STATE)) {
            result = RESULT_PHONE_STATE_DENIED_NEVER;
        } else {
            result = RESULT_PERMISSIONS_HANDLED;
        }
        setResult(result);
        finish();
    }

    private void openAppSettings() {
        /**
         * User could not be prompted for the phone state permission since it is selected to never ask again.
         * This code will open the app settings so the user can enable permission.
         */
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI picks this app's details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The settings screen is not kept in history once the user leaves it; onResume then
        // redraws the current entry.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        startActivity(intent);
    }

    /**
     * Turns each pseudo permission outcome into a grant result for onRequestPermissionsResult, so
     * pseudo and real permissions advance through one piece of code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String message = "onActivityResult(" + requestCode + " resultCode=" + resultCode + ")";
        if(requestCode == PERMISSION_LOCAL_VPN_REQUEST_CODE) {
            // Only the VPN uses resultCode; the other two branches ignore it and read static flags
            // from their receivers.
            localVpnGranted = (resultCode == RESULT_OK);
            String[] permissions = { PERMISSION_LOCAL_VPN };
            onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, permissions, new int[] { localVpnGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        } else if(requestCode == PERMISSION_DEVICE_ADMIN_REQUEST_CODE) {
            deviceAdminGranted = ZipsDeviceAdminReceiver.adminEnabled;
            String[] permissions = { PERMISSION_DEVICE_ADMIN };
            onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, permissions, new int[] { deviceAdminGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        } else if(requestCode == PERMISSION_KNOX_REQUEST_CODE) {
            knoxGranted = KnoxLicenseReceiver.isEnabled;
            String[] permissions = { PERMISSION_KNOX };
            onRequestPermissionsResult(PERMISSIONS_REQUEST_CODE, permissions, new int[] { knoxGranted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String message = "onRequestPermissionsResult(): grantResults=" + grantResults.length;
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            // A denied phone-state request is counted again on top of the increment made when the
            // dialog opened. The index stays put, so the redraw shows the same permission,
            // possibly with the settings label.
            if (permissions.length > 0 && TextUtils.equals(permissions[0], Manifest.permission.READ_PHONE_STATE)
                    && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // phone state denied: count it and show the same permission again
                ZPermissionChecker.incrementPermissionRequestCount(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
                showPermissionMessage();
            } else if (permissionIndex < pendingPermissions.size() && !areAllPermissionsGranted(pendingPermissions)) {
                permissionIndex++;
                showPermissionMessage();
            } else { // no more requests
                finishWithResult();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attached only when the manager reports itself active.
        if (ZipsApp.getInstance().getBlackberryManager().isActive()) {
            ZipsApp.getInstance().getBlackberryManager().attach(this);
        }
        setContentView(R.layout.activity_permission_justification);
        scrollView = findViewById(R.id.permission_scroll_view);
        okButton = (TextView) findViewById(R.id.ok);

        // The saved list wins over the intent extra, so a recreated activity walks the same
        // permissions.
        savedPermissions = savedInstanceState != null
                ? savedInstanceState.getCharSequenceArrayList("permissions")
                : getIntent().getCharSequenceArrayListExtra("permissions");

        // With a null or empty list the index stays -1. The intro is shown, and pressing OK then
        // reaches the end and finishes.
        if (savedPermissions != null && savedPermissions.size() != 0) {
            for (CharSequence permission : savedPermissions) {
                pendingPermissions.add(permission.toString());
            }

            // Nothing to ask, so the activity ends before any screen is drawn.
            if(areAllPermissionsGranted(pendingPermissions)) {
                finishWithResult();
            } else {
                // show the intro screen only until it has been seen once
                permissionIndex = wasJustificationShown() ? 0 : -1;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the list is saved. After recreation the index starts again at the intro or at 0,
        // and granted entries are skipped again.
        if (savedPermissions != null) {
            outState.putCharSequenceArrayList("permissions", savedPermissions);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dropping focus keeps the OK button from holding it while the activity is in the
        // background.
        okButton.clearFocus();
    }

    /**
     * Redrawing on each resume rechecks grants after the user comes back from settings or a system
     * dialog.
     */
    @Override
    public void onResume() {
        super.onResume();
        okButton.clearFocus();
        if (ZipsApp.getInstance().getBlackberryManager() != null && ZipsApp.getInstance().getBlackberryManager().isActive()) {
            ZipsApp.getInstance().getBlackberryManager().attach(this);
        }
        // The screen is drawn before the click listener is bound; if the draw reaches the end, the
        // activity finishes first.
        showPermissionMessage();
        okButton.setOnClickListener(okClickListener);
    }

}
