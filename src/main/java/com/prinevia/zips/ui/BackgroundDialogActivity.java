/*
 * Shows a dialog whose title, body, optional auto-dismiss delay and optional finish callback all
 * come from intent extras; the callback runs once when the activity finishes, and the override
 * button appears only when a callback was supplied.
 */
package com.prinevia.zips.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import gov.nyc.zips.R;

import java.io.Serializable;

public class BackgroundDialogActivity extends AppCompatActivity {
	String titleText;
	String bodyText;
	int timerSeconds;

	public abstract static class DialogTask implements Runnable, Serializable {}

	DialogTask finishAction;

	@Override
	public void finish()
	{
		// Guards against a second finish call running the callback again.
		if (isFinishing())
		{
			return;
		}

		if (finishAction != null)
		{
			finishAction.run();
		}

		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		titleText = getIntent().getStringExtra("bg_title_text");
		bodyText = getIntent().getStringExtra("bg_body_text");

		finishAction = (DialogTask)getIntent().getSerializableExtra("bg_runnable_task");

		// The delay arrives as a string; a missing or non-numeric value is logged and leaves
		// timerSeconds at 0, which disables the timer.
		try {
			timerSeconds = Integer.parseInt(getIntent().getStringExtra("bg_timer"));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		setContentView(R.layout.bg_dialog);

		TextView body = (TextView)findViewById(R.id.body_text);
		TextView title = (TextView)findViewById(R.id.title_text);

		body.setText(bodyText);
		title.setText(titleText);

		if (timerSeconds > 0)
		{
			Handler handler = new Handler();
			// Seconds become milliseconds, so a value of 5 posts the task 5000 ms later.
			handler.postDelayed(new DelayedDismissTask(this), timerSeconds * 1000);
		}

		((Button)findViewById(R.id.button_ok)).setOnClickListener(new OkClickListener(this));

		Button btnOverride = ((Button)findViewById(R.id.button_override));
		btnOverride.setOnClickListener(new OverrideClickListener(this));

		if (finishAction == null)
		{
			btnOverride.setVisibility(View.GONE);
		}
	}
}
