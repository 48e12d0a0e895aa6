/*
 * Answers the UI's questions about one permission name: its icon, title, prompt, rationale and
 * explanatory messages. Each name-dependent method compares the name with the platform location,
 * phone state and storage permissions and with the mock names for local VPN, device admin and
 * Knox, then picks resources to match. Some texts depend on the prompt count passed in. The VPN
 * and location texts read VpnUtil flags and ZipsStatistics values on each call, so the same
 * instance can return different text over time. Unrecognized names yield -1 for the icon and empty
 * strings from the name-dependent text methods.
 */
package com.prinevia.zips.ui;

import android.Manifest;
import android.content.Context;
import android.text.Html;

import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZipsStatistics;

import gov.nyc.zips.R;

/**
 * Maps a platform permission or a "prinevia.mock.permission" name to its icon, title and
 * explanatory texts.
 */
public class PermissionInfo {

    /**
     * Must not be null for the icon, rationale, title and message methods, which call equals on
     * it.
     */
    private String permissionName;

    public PermissionInfo(String permissionName) {
        this.permissionName = permissionName;
    }

    public int getIconRes() {
        // Fine and coarse location share one icon and, in getMessage2, one text.
        if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return R.drawable.permission_location;
        } else if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
            return R.drawable.permission_phone_state;
        } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return R.drawable.permission_sd_card;
        } else if (permissionName.equals("prinevia.mock.permission.localvpn")) {
            // The phishing icon is used when the phishing feature is on, the VPN starts
            // automatically, or the user controls it; otherwise the plain VPN icon is used.
            if (VpnUtil.isPhishingFeatureEnabled() || VpnUtil.shouldAutoStart() || isVpnUserControlled()) {
                return R.drawable.phishing_vpn;
            } else {
                return R.drawable.permission_vpn;
            }
        } else if (permissionName.equals("prinevia.mock.permission.deviceadmin")) {
            // Device admin has no icon and returns the same -1 as an unrecognized name, so callers
            // must treat -1 as no icon.
            return -1;
        } else if (permissionName.equals("prinevia.mock.permission.knox")) {
            return R.drawable.permission_knox;
        }
        String info = "Unrecognized permission: " + permissionName;

        return -1;
    }

    public String getPromptText(Context c) {
        return c.getString(R.string.please_allow_permission);
    }

    /**
     * Only phone state gets text here. A prompt count of 2 or more gives the required message,
     * exactly 1 gives the warning, and 0 or less gives an empty string; for example, prompt 3
     * yields permission_required.
     */
    public String getRationale(Context c, int prompt) {
        String justification = "";

        if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
            if (prompt >= 2) {
                justification = c.getString(R.string.permission_required);
            } else if (prompt == 1) {
                justification = c.getString(R.string.permission_justification_required_warning);
            }

            // Html.fromHtml drops the markup so plain text is returned; an empty string stays
            // empty.
            justification = Html.fromHtml(justification).toString();
        }
        return justification;
    }

    public String getIntroTitle(Context c) {
        return c.getString(R.string.permission_intro_title);
    }

    public String getMessage2(Context c, int prompt) {
        String justification = "";
        String info = "getMessage(" + permissionName + "): count=" + prompt;

        if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            justification = c.getString(R.string.permission_location_wifi_justification, c.getString(R.string.app_name));
            long s = ZipsStatistics.getLStat("STAT_PRIVACY_DOWNLOAD_DATE");
            // The threat paragraph is appended after a blank line only when a positive
            // STAT_PRIVACY_DOWNLOAD_DATE is stored and STAT_LOCATION_REQUIRED is true.
            boolean isInCommunity = s > 0 && ZipsStatistics.getBooleanStat("STAT_LOCATION_REQUIRED", false);
            if (isInCommunity) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(justification);
                stringBuilder.append("\n\n");
                stringBuilder.append(c.getString(R.string.permission_location_threat_justification));
                justification = stringBuilder.toString();
            }
        } else if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
            // From the second prompt on, the same required text as getRationale is shown; earlier
            // prompts get the explanation.
            if (prompt >= 2) {
                justification = c.getString(R.string.permission_required);
            } else {
                justification = c.getString(R.string.permission_phone_state_justification);
            }
        } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            justification = c.getString(R.string.permission_sdcard_justification);
        } else if (permissionName.equals("prinevia.mock.permission.localvpn")) {
            // There are three VPN texts: phishing with user control, phishing without it, and the
            // plain VPN text when phishing is off.
            if (VpnUtil.isPhishingFeatureEnabled()) {
                if (isVpnUserControlled()) {
                    justification = c.getString(R.string.permission_vpn_justification_phishing_user_control, c.getString(R.string.site_insight_title));
                } else {
                    justification = c.getString(R.string.permission_vpn_justification_phishing, c.getString(R.string.site_insight_title));
                }
            } else {
                justification = c.getString(R.string.permission_vpn_justification, c.getString(R.string.app_label));
            }
        } else if (permissionName.equals("prinevia.mock.permission.deviceadmin")) {
        } else if (permissionName.equals("prinevia.mock.permission.knox")) {
            justification = c.getString(R.string.permission_knox_justification);
        } else {
            String s = "Unrecognized permission: " + permissionName;
        }

        info = "\t" + justification;

        return justification;
    }

    /**
     * Auto start overrides user control, so allowUserControl true with autoStart true returns
     * false.
     */
    boolean isVpnUserControlled() {
        boolean allowUserControl = VpnUtil.allowUserControl();
        boolean autoStartVpn = VpnUtil.shouldAutoStart();

        String info = "\tallowUserControl: " + allowUserControl;
        info = "\tautoStartVpn: " + autoStartVpn;

        if (autoStartVpn) {
            allowUserControl = false;
        }
        return allowUserControl;
    }

    public String getPermissionTitle(Context c) {
        String title = "";
        if (permissionName.equals(Manifest.permission.ACCESS_FINE_LOCATION) || permissionName.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
        } else if (permissionName.equals(Manifest.permission.READ_PHONE_STATE)) {
            title = c.getString(R.string.permission_phone_state_title);
        } else if (permissionName.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        } else if (permissionName.equals("prinevia.mock.permission.localvpn")) {
            // Because isVpnUserControlled is false whenever auto start is on, this title is set
            // when exactly one of the two holds. Every name other than phone state and this case
            // gets an empty title.
            if (isVpnUserControlled() || VpnUtil.shouldAutoStart()) {
                title = c.getString(R.string.permission_vpn_phishing_title);
            }
        } else if (permissionName.equals("prinevia.mock.permission.deviceadmin")) {
        } else if (permissionName.equals("prinevia.mock.permission.knox")) {
        } else {
            String s = "Unrecognized permission: " + permissionName;
        }
        return title;
    }

    String getMoreMessage2(Context c, int prompt) {
        String justification = "";

        String info = "getMoreMessage(" + permissionName + "): count=" + prompt;

        // Only the local VPN with phishing enabled, and Knox, produce text here.
        if (permissionName.equals("prinevia.mock.permission.localvpn")) {
            if (VpnUtil.isPhishingFeatureEnabled()) {
                if (VpnUtil.isPhishingSharingEnabled()) {
                    // The sharing paragraph is followed by four line breaks, and then the remote
                    // or local inspection text is appended; with sharing off, only the inspection
                    // text is returned.
                    justification = (c.getString(R.string.permission_vpn_justification_phishing_manual, c.getString(R.string.app_label)) + "\n\n\n\n" );
                }
                boolean remote = ZipsStatistics.getBooleanStat("STAT_PHISHING_REMOTE_INSPECTION", false);
                if (remote) {
                    justification = new StringBuilder().append(justification).append(c.getString(R.string.permission_vpn_justification_phishing_more_remote)).toString();
                } else {
                    justification = new StringBuilder().append(justification).append(c.getString(R.string.permission_vpn_justification_phishing_more_local)).toString();
                }
            }
        } else if (permissionName.equals("prinevia.mock.permission.knox")) {
            justification = c.getString(R.string.permission_knox_justification_more);
        }
        return justification;
    }
}
