package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.handlers.CommandHandler;
import com.prinevia.zdetection.knox.KnoxManager;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class EnableKnoxFeaturesCommand implements CommandHandler {


    private void applyFeature(Context context, ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature feature)
    {
        switch (feature.getType()) {
            case PREVENT_VPN: {
                logMessage("Blocking VPNs");
                KnoxManager.blockVpns(context);
                break;
            }
            case BLOCK_APP: {
                logMessage("Blocking app : " + feature.getPackageName());
                KnoxManager.blockApp(context, feature.getPackageName());
                break;
            }
            case BLOCK_WIFI_SSID: {
                logMessage("Blocking WIFI SSID : " + feature.getSsid());
                KnoxManager.blockWifiSSID(context, feature.getSsid());
                break;
            }
            case FORCE_DATA_ENCRYPTED: {
                logMessage("Forcing data encryption");
                KnoxManager.forceDataEncrypted(context);
                break;
            }
            case FORCE_MINIMUM_WIFI_SECURITY: {
                logMessage("Forcing minimum wifi security");
                KnoxManager.forceMinimumWifiSecurity(context);
                break;
            }
            case BLOCK_FIREWALL_IP: {
                logMessage("Enabling firewall to block IP: " + feature.getIp());
                KnoxManager.firewallIP(context, feature.getIp());
                break;
            }
            case ENFORCE_SITE_INSIGHT: {
                logMessage("Enforcing site insight");
                KnoxManager.enforceSiteInsight(context);
                break;
            }
            default: {
                break;
            }
        }
    }
    private void saveFeatures(Context context, ZipsZcloud.zCommandEnableKnoxFeatures features)
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            features.writeTo(out);


            SharedPreferences pref = context.getSharedPreferences("knox_enabled_features", Context.MODE_PRIVATE);
            pref.edit().putString("b64", Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)).apply();
        } catch (Exception e) {
            // the features are simply not persisted
        }
    }
    private ZipsZcloud.zCommandEnableKnoxFeatures loadFeatures(Context context)
    {
        try {
            SharedPreferences pref = context.getSharedPreferences("knox_enabled_features", Context.MODE_PRIVATE);
            if ((pref.contains("b64") ? 'S' : '3') == 'S') {
                return ZipsZcloud.zCommandEnableKnoxFeatures.parseFrom(Base64.decode(pref.getString("b64", null), Base64.DEFAULT));
            }


        } catch (Exception e) {
            // unreadable stored features count as none
        }
        return null;
    }
    private void revokeFeature(Context context, ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature feature)
    {

        switch (feature.getType())
        {
            case PREVENT_VPN:
            {
                logMessage("Blocking VPNs");
                KnoxManager.allowVpns(context);
                break;
            }
            case BLOCK_APP:
            {
                logMessage("Unblocking app : " + feature.getPackageName());
                KnoxManager.allowApp(context, feature.getPackageName());
                break;
            }
            case BLOCK_WIFI_SSID:
            {
                logMessage("Blocking WIFI SSID : " + feature.getSsid());
                KnoxManager.unblockWifiSSID(context, feature.getSsid());
                break;
            }
            case FORCE_DATA_ENCRYPTED:
            {
                logMessage("Allowing data unencrypted");
                KnoxManager.allowDataUnencrypted(context);
                break;
            }
            case FORCE_MINIMUM_WIFI_SECURITY:
            {
                logMessage("Allowing all wifi");
                KnoxManager.allowMinimumWifiSecurity(context);
                break;
            }
            case BLOCK_FIREWALL_IP:
            {
                logMessage("Disabling firewall to block IP: " + feature.getIp());
                KnoxManager.unfirewallIP(context, feature.getIp());
                break;
            }
            case ENFORCE_SITE_INSIGHT:
            {
                logMessage("Unenforcing site insight");
                break;
            }
        }
    }
    private static void logMessage(String message)
    {
        ZLog.i("EnableKnoxFeatures: " + message);
    }
    @Override
    public ZipsZcloud.zips_command_names forCommand() {
        return ZipsZcloud.zips_command_names.COMMAND_ENABLE_KNOX_FEATURES;
    }

    @Override
    public void handle(Context context, ZipsZcloud.zIPSCommand command, String data) throws Exception {

        List<String> missingPerms = new ArrayList<String>();
        missingPerms.add("prinevia.mock.permission.deviceadmin");
        missingPerms.add("prinevia.mock.permission.knox");
        if (ZPermissionChecker.getPermissionRequestCount(context, "prinevia.mock.permission.knox") <= 0)
        {
            ZDetectionInternal.notifyPermissionsRequired(missingPerms.toArray(new String[0]));
        }

        ZipsZcloud.zCommandEnableKnoxFeatures loadedFeatures = loadFeatures(context);
        if ((loadedFeatures != null ? 55 : 30) == 55)
        {
            logMessage("Found loaded features, checking which are new");
            for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature loadedFeature : loadedFeatures.getEnabledFeaturesList()) {
                boolean StillExists = false;
                for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature feature : command.getEnableKnoxFeatures().getEnabledFeaturesList()) {
                    if (loadedFeature.equals(feature)) {
                        StillExists = true;
                    }
                }
                logMessage("Feature still exists? " + StillExists);
                if ((!StillExists ? '\f' : '\u0002') == '\f') {
                    try {
                        revokeFeature(context, loadedFeature);
                    } catch (Throwable e) {
                        // a failed revoke does not stop the remaining features
                    }
                }
            }
        }

        for (ZipsZcloud.zCommandEnableKnoxFeatures.knox_feature feature : command.getEnableKnoxFeatures().getEnabledFeaturesList()) {
            logMessage("Got new knox feature: " + feature.getType());
            try {
                applyFeature(context, feature);
            } catch (Throwable e) {
                // a failed feature does not stop the remaining features
            }
        }
        saveFeatures(context, command.getEnableKnoxFeatures());
    }

}
