/*
 * Help screen with three sections, each shown or hidden by a boolean extra of the starting intent;
 * it fades in and out and closes from its back arrow.
 */
package com.prinevia.zips.ui.activation;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import gov.nyc.zips.R;

public class ActivationHelpActivity extends AppCompatActivity {

    /**
     * A missing extra defaults to true, so a section is hidden only when the caller passes false
     * for its key.
     */
    private int visibilityFor(String element) {
        boolean show = getIntent().getBooleanExtra(element, true);
        return show ? View.VISIBLE : View.GONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same fade pair is applied here on entry and again in onPause on finish, so both
        // directions fade.
        overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
        setContentView(R.layout.activation_help_activity);
        findViewById(R.id.help_domain_container).setVisibility(visibilityFor("domain"));
        findViewById(R.id.help_microsoft_container).setVisibility(visibilityFor("microsoft"));
        findViewById(R.id.help_qrcode_container).setVisibility(visibilityFor("qrcode"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Applied only when the activity is closing, so moving to another screen keeps the default
        // transition.
        if (isFinishing()) {
            overridePendingTransition(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View titleContainer = findViewById(R.id.activation_help_title_container);

        findViewById(R.id.back_arrow).setOnClickListener(view -> {
            finish();
        });

        // Focus moves to the title container on every resume.
        titleContainer.requestFocus();
    }
}
