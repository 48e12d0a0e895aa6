/*
 * Shows a dialog of malicious apps found by a scan, split into installed package names and APK
 * files still on disk. Callers run classifyPaths before show, because show fills the list from
 * those two lists through ThreatItemPopulator. show also registers on the event bus, and any
 * dismissal unregisters. While it is open, deletion and uninstall events remove the matching
 * entry, then redraw the list or close the dialog once that group is empty.
 */
package com.prinevia.zips.ui.apps;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.ApkDeletedEvent;
import com.prinevia.zips.bus.events.AppUninstalledEvent;
import com.prinevia.zips.services.MaliciousApp;
import com.prinevia.zips.ui.util.AppUtils2;
import com.prinevia.zips.ui.util.ThreatItemPopulator;

import gov.nyc.zips.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanResultDialog implements DialogInterface.OnDismissListener {

    private FragmentActivity activity;
    private Dialog dialog;

    private View rootView;

    private List<String> threatNames = new ArrayList<>();
    private List<File> threatFiles = new ArrayList<>();

    ScanResultDialog(FragmentActivity activity) {
        this.activity = activity;
    }

    private void populateList() {
        final TextView malwareText = rootView.findViewById(R.id.malware_text);
        malwareText.setText(R.string.app_recommendation_text_installed_and_downloaded);

        final LinearLayout holder = rootView.findViewById(R.id.malware_holder);
        holder.removeAllViews();
        ThreatItemPopulator.populate(holder, threatNames, threatFiles);
    }

    /**
     * Nulls the field even when already null, so later calls do nothing.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }

    /**
     * An app goes into threatFiles only when it reports a file and that path exists; otherwise its
     * package name goes into threatNames. Both lists are cleared first, so repeated calls do not
     * accumulate entries.
     */
    void classifyPaths(List<MaliciousApp> maliciousApps) {
        threatNames.clear();
        threatFiles.clear();

        for (MaliciousApp maliciousApp : maliciousApps) {
            if (maliciousApp.isFilePresent() && AppUtils2.fileExists(maliciousApp.getFile().getPath())) {
                threatFiles.add(maliciousApp.getFile());
            } else {
                threatNames.add(maliciousApp.getPackageName());
            }
        }
    }

    public void show() {
        dialog = new Dialog(activity);
        rootView = activity.getLayoutInflater().inflate(R.layout.scan_result_list, null,
                false);
        // A transparent window background leaves only the layout's own background drawn.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(
                        rootView.getResources()
                                .getColor(android.R.color.transparent)));
        dialog.setContentView(rootView);
        dialog.setOnDismissListener(this);
        dialog.setCancelable(true);

        populateList();

        dialog.show();
        // Registered after showing; onDismiss unregisters on every dismissal, including through
        // dismissDialog.
        BusHelper.register(this);
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        BusHelper.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ApkDeletedEvent event) {
        // Matches the file path against the event's APK name. The break right after remove is
        // required, since advancing the for-each over a modified ArrayList throws
        // ConcurrentModificationException. The dialog closes once no files remain, even if package
        // names are still listed.
        for (File file : threatFiles) {
            if (TextUtils.equals(file.getPath(), event.getApkName())) {
                threatFiles.remove(file);
                if (threatFiles.size() == 0) {
                    dismissDialog();
                } else {
                    populateList();
                }
                break;
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final AppUninstalledEvent event) {
        // remove returns false for a package not in the list, so unrelated uninstalls are ignored.
        // The dialog closes once no names remain, even if files are still listed.
        if (!threatNames.remove(event.getPackageName())) {
            return;
        }
        if (threatNames.size() == 0) {
            dismissDialog();
        } else {
            populateList();
        }

    }
}
