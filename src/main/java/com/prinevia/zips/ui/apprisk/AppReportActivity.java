/*
 * Shows app risk reports in one of two modes, chosen by the launching intent. With a "package"
 * extra it shows one report in a detail fragment over the content area. Without it, it lists newly
 * updated risky apps in a RecyclerView. onCreate picks the mode and may seed the report from the
 * cache, and onStart loads the data, asking for lookups when the cache has nothing. Lookup replies
 * arrive in onResult, which shows the report or appends it to the list on the UI thread, and
 * onException closes the screen in single mode.
 */
package com.prinevia.zips.ui.apprisk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.apprisk.AppRiskLookupResult;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.ZipsApp;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

public class AppReportActivity extends AppCompatActivity implements AppRiskLookupResult {

    /**
     * In single mode this holds at most the cached report added in onCreate, because onResult
     * shows lookup replies without storing them here.
     */
    private final List<AppRisk> risks = new ArrayList<>();
    private AppRiskAdapter adapter;
    /**
     * Empty means list mode; any non-empty value selects single mode in onStart, onResult and
     * onException.
     */
    private String packageName = "";
    private Fragment fragment = null;

    private void showSingleReport(AppRisk risk) {
        // Only the first risk passed builds the fragment, so a later call, such as onStart after
        // onCreate already showed the cached report, reuses that same instance.
        if (fragment == null) {
            fragment = AppRiskDetailFragment.newInstance(risk);
        }

        // The method is also reached from the lookup callback, so the transaction is posted to the
        // UI thread; runOnUiThread runs it at once when already there.
        runOnUiThread(() -> {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(android.R.id.content, fragment);
            // Allowing state loss lets a reply that arrives after the activity's state was saved
            // still commit instead of throwing.
            ft.commitAllowingStateLoss();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().hasExtra("package")) {

            packageName = getIntent().getStringExtra("package");

            // A cache hit shows the report at once; a miss leaves risks empty, which makes onStart
            // start a lookup.
            AppRisk risk = ZDetectionInternal.getAppRiskManager(getApplicationContext()).getCached(packageName);

            if (risk != null) {
                risks.add(risk);
                showSingleReport(risk);
            }
        } else {
            setContentView(R.layout.apprisk_fragment);

            findViewById(R.id.apprisk_search_container).setVisibility(View.GONE);

            RecyclerView rv = findViewById(R.id.privacy_app_list);
            rv.setLayoutManager(new LinearLayoutManager(this));
            rv.setHasFixedSize(true);
            if (rv.getItemAnimator() != null) {
                rv.getItemAnimator().setChangeDuration(0L);
            }

            adapter = new AppRiskAdapter(this);
            // Report mode makes the adapter head non-threat rows with the REPORT divider, whose
            // text includes this count.
            adapter.configure(true, ZipsApp.getInstance().getAppRiskManager().getNewlyUpdatedRiskyApps().size());
            adapter.setOnRiskClickListener(new AppRiskAdapter.OnRiskClickListener() {

                @Override
                public void onRiskClicked(AppRisk r) {
                    // A tap reopens this same activity in single mode for the tapped package.
                    Intent next = new Intent(AppReportActivity.this, AppReportActivity.class);
                    next.putExtra("package", r.getPackageName());
                    startActivity(next);
                }
            });

            rv.setAdapter(adapter);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(packageName)) {
            if (risks.size() == 0)
                ZDetection.getAppRisks(getApplicationContext()).lookup(packageName, this);
            else
                showSingleReport(risks.get(0));
        } else {

            // markShown is called once per newly updated app, so not at all when there are none.
            for (String r : ZipsApp.getInstance().getAppRiskManager().getNewlyUpdatedRiskyApps()) {
                ZipsApp.getInstance().getAppRiskManager().markShown();
                AppRisk cachedRisk = ZDetectionInternal.getAppRiskManager(this).getCached(r);
                if (cachedRisk != null) {
                    // onStart runs again on each return to the screen, so cached reports already
                    // listed are not added twice.
                    if (!risks.contains(cachedRisk))
                        risks.add(cachedRisk);
                } else {
                    // A cache miss is fetched asynchronously and is added later by onResult.
                    ZDetection.getAppRisks(this).lookup(r, this);
                }
            }
            adapter.updateList(risks);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResult(AppRisk appRisk) {
        // Locking on risks serializes callbacks that may run concurrently, while the list change
        // itself is posted to the UI thread.
        synchronized (risks) {


            if (!TextUtils.isEmpty(packageName)) {
                // we are in single mode!
                showSingleReport(appRisk);

            } else {

                runOnUiThread(() -> {
                    risks.add(appRisk);
                    adapter.updateList(risks);
                    adapter.notifyDataSetChanged();
                });


            }
        }
    }

    @Override
    public void onException(Exception e) {
        // In single mode there is no report to show, so the screen closes instead of staying blank.
        if (!TextUtils.isEmpty(packageName)) {
            runOnUiThread(this::finish);
        }
    }
}
