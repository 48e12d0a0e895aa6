package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gov.nyc.zips.R;

/**
 * Shows one log in a LogFragment under a bar with a back arrow and the share button the fragment
 * wires up. The log type comes from the "log_type" extra; without it the debug log is shown.
 */
public class DebugLogActivity extends AppCompatActivity {
    private static final String EXTRA_LOG_TYPE = "log_type";

    private static void show(Context context, LogFragment.LogType type) {
        Intent intent = new Intent(context, DebugLogActivity.class);
        intent.putExtra(EXTRA_LOG_TYPE, type.name());
        context.startActivity(intent);
    }

    public static void start(Context context) {
        show(context, LogFragment.LogType.LOGS);
    }

    public static void showDebugLogs(Context context) {
        show(context, LogFragment.LogType.LOGS);
    }

    public static void showScanLogs(Context context) {
        show(context, LogFragment.LogType.SCANS);
    }

    public static void showActiveRuleLogs(Context context) {
        show(context, LogFragment.LogType.ACTIVE_RULES);
    }

    public static void showRuleResultLogs(Context context) {
        show(context, LogFragment.LogType.RULE_RESULTS);
    }

    public static void showRuleDownloadLogs(Context context) {
        show(context, LogFragment.LogType.RULE_DOWNLOADS);
    }

    public static void showPhishingLogs(Context context) {
        show(context, LogFragment.LogType.PHISHING);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.debug_log_activity);

        findViewById(R.id.back_arrow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On recreation the fragment manager restores the fragment already added.
        if (savedInstanceState == null) {
            LogFragment.LogType type = LogFragment.LogType.LOGS;
            String name = getIntent().getStringExtra(EXTRA_LOG_TYPE);
            if (name != null) {
                type = LogFragment.LogType.valueOf(name);
            }
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.log_fragment_container, LogFragment.newInstance(type))
                    .commit();
        }
    }
}
