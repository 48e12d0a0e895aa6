/*
 * Fills a LinearLayout with one action row for each installed package and each file. A package
 * row's button opens the system uninstall screen. A file row's button deletes the file, marks the
 * matching suspected-APK threats as mitigated, and posts a refresh event and an APK-deleted event.
 */
package com.prinevia.zips.ui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ApkDeletedEvent;
import com.prinevia.zips.bus.events.RefreshThreatEvent;

import gov.nyc.zips.R;

import java.io.File;
import java.util.List;

public class ThreatItemPopulator {
    /**
     * Package rows come first, then file rows, and they are added after any views already in the
     * layout, which is never cleared. Both lists must be non-null.
     */
    public static void populate(LinearLayout rootView, List<String> packageNames, List<File> involvedFiles) {
        final Context context = rootView.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        for(final String packageName : packageNames) {
            String appName;
            try {
                final PackageManager pm = ActivityUtils.getAppContext().getPackageManager();
                ApplicationInfo app = pm.getApplicationInfo(packageName, 0);
                appName = app.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A package that is not installed gets no row at all.
                continue;
            } catch (Exception e) {
                // Catch all exceptions and use package name if needed
                appName = packageName;
            }
            // The row is inflated with attachToRoot false so it takes the root's layout
            // parameters, and it is added to the layout explicitly further down.
            final View itemView = inflater.inflate(R.layout.detail_malware_item, rootView, false);
            ((TextView) itemView.findViewById(R.id.apps_detail_appname)).setText(appName);
            View vUninstall = itemView.findViewById(R.id.apps_detail_uninstall);
            if (vUninstall != null) {
                // The content description joins the uninstall string and the app name, so a screen
                // reader announces which app the button removes.
                vUninstall.setContentDescription(context.getString(R.string.uninstall) + " " + appName);
                vUninstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is dimmed as soon as the uninstall screen is requested. The
                        // uninstall result is not checked, so the row stays dimmed even if the
                        // user cancels.
                        ViewAnimations.dimAndDisable(itemView);
                        Uri packageURI = Uri.parse("package:" + packageName);
                        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                        rootView.getContext().startActivity(uninstallIntent);
                    }
                });
            }

            rootView.addView(itemView);
        }

        for(final File file : involvedFiles) {
            // The row shows only the file's name, not its full path.
            final String appName = file.getName();
            final View itemView = inflater.inflate(R.layout.detail_malware_item, rootView, false);
            ((TextView) itemView.findViewById(R.id.apps_detail_appname)).setText(appName);
            TextView tvUninstall = (TextView) itemView.findViewById(R.id.apps_detail_uninstall);
            if (tvUninstall != null) {
                // File rows reuse the package row layout, and the button text is changed to the
                // delete string.
                tvUninstall.setText(R.string.delete);
                tvUninstall.setContentDescription(context.getString(R.string.delete) + " " + appName);
                tvUninstall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The path is saved before deletion so it can be matched against the
                        // stored threat paths afterwards.
                        String malwarePath = file.getPath();
                        boolean successInDeletion = file.delete();

                        // File.delete returns false when the file cannot be removed. In that case
                        // the row, the threats and the bus are all left unchanged.
                        if (successInDeletion) {
                            ViewAnimations.dimAndDisable(itemView);

                            //Set threat as mitigated.
                            List<Threat> threats = ThreatUtil.getActiveThreats(ThreatType.APK_SUSPECTED);
                            if (threats.size() > 0) {
                                for (Threat threat : threats) {
                                    // This is an exact string comparison with File.getPath, so a
                                    // threat whose stored path spells the same file differently is
                                    // not marked as mitigated.
                                    if (TextUtils.equals(threat.getMalwarePath(), malwarePath)) {
                                        threat.setAppMitigated(context, Threat.AppMitigationReason.DELETED);
                                    }
                                }
                            }

                            // The refresh event is posted first, then an event that carries the
                            // deleted path.
                            BusHelper.post(RefreshThreatEvent.getInstance());
                            BusHelper.post(ApkDeletedEvent.create(malwarePath));
                        }
                    }
                });
            }
            rootView.addView(itemView);
        }
    }
}
