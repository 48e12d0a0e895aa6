package com.prinevia.zips.insight;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.prinevia.zdetection.api.v1.ZDetection;
import com.prinevia.zdetection.api.v1.ZThreatReporter;
import com.prinevia.zdetection.api.v1.siteinsight.UrlScanResultIF;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.network.TutorialResult;
import com.prinevia.zips.network.TutorialStatus;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.network2.PreferenceStore;
import com.prinevia.zips.ui.util.ProgressRingAnimator;
import com.prinevia.zips.ui.util.ViewAnimations;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Scans a URL before opening it in a browser.
 */
public class SIUrlCheckActivity extends AppCompatActivity {

	/**
	 * The body is empty, but arguments are still evaluated, so calls inside log messages still
	 * run.
	 */
	static void log(final String message) {
	}

	private String url = "";
	private BrowserResolver browserResolver;
	private String browserPackage = "";
	private boolean fromShare = false;
	private View spinnerContainer;
	private View exitView;
	private CheckBox ignoreUrlCheckBox;
	private View messagePane;
	private ProgressRingAnimator spinnerHelper;
	/**
	 * Set only by scan results; when true, opening the URL is reported as a threat being opened.
	 */
	boolean maliciousUrl = false;

	private void setBrowserPackage(String browserPackage) {
		this.browserPackage = browserPackage;
	}

	final View.OnClickListener goBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	final View.OnClickListener openUrlListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// disable the clicks to avoid potential for second event from user
			v.setOnClickListener(null);
			v.setEnabled(false);
			// Posting lets the click finish before the report and navigation run.
			v.post(new Runnable() {
				@Override
				public void run() {
					if (maliciousUrl) {
						ZThreatReporter reporter = new ZThreatReporter();
						reporter.maliciousUrlOpened(url);
					}
					continueToUrl();
				}
			});
		}
	};

	final View.OnClickListener whitelistListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// disable the clicks to avoid potential for second event from user
			v.setOnClickListener(null);
			v.setEnabled(false);
			v.post(new Runnable() {
				@Override
				public void run() {
					// whitelist the url and continue to it
					ZVpnService.whitelistUrl(SIUrlCheckActivity.this, url);
					continueToUrl();
				}
			});
		}
	};

	final UrlScanResultIF scanResultCallback = new UrlScanResultIF() {
		@Override
		public void onError(Exception e) {
			log("onError: " + e.toString());
			ViewAnimations.fadeOut(spinnerContainer, 160L);
			showScanFailure(e);
		}

		@Override
		public void onResult(List<String> safeUrls, List<String> threatUrls) {
			log("onResult: safe=" + safeUrls.size() + " flagged=" + threatUrls.size());
			// A URL in neither list was not scanned: onError has already shown the failure.
			if (!safeUrls.contains(url) && threatUrls.size() == 0) {
				return;
			}
			ViewAnimations.fadeOut(spinnerContainer, 160L);
			// Any flagged URL makes the whole scan a threat, whatever the safe list holds.
			if (threatUrls.size() == 0) {
				maliciousUrl = false;
				processSafeUrl();
			} else {
				maliciousUrl = true;
				showThreatScreen();
			}
		}
	};

	private void loadDefaultBrowser() {
		// check for any default browser we have stored
		String defaultBrowserPackage = PreferenceStore.getStringPref("default_browser");
		if (!TextUtils.isEmpty(defaultBrowserPackage)) {
			// use the saved default if the package exists on this device

			if (browserResolver.isPackageInstalled(defaultBrowserPackage)) {
				log("Saving default: " + defaultBrowserPackage);
			} else {
				// if the package does not exist, then clear the default we have
				// and just continue without it
				log("Clearing default: " + defaultBrowserPackage + " since it does not exist");
				// A saved browser that was uninstalled is erased, so the user is asked again next
				// time.
				defaultBrowserPackage = "";
				PreferenceStore.putStringPref("default_browser", "");
			}

			setBrowserPackage(defaultBrowserPackage);
		}
	}

	private void continueToUrl() {
		log("continueToUrl: default=" + browserResolver.getDefaultBrowserPackage());
		log("\tisZipsDefault=" + browserResolver.isDefaultBrowser());
		// getBrowserPackages() disables and re-enables SIUrlCheckActivity, so this log line
		// changes component state.
		log("\thttpPackages=" + Arrays.toString(browserResolver.getBrowserPackages().toArray()));
		log("\tbrowserPackage=" + browserPackage);

		// ask the user for the browser if
		//    a) there is no package specified
		//    b) zips is the default browser
		//    c) there is no default browser specified
		String selectedBrowserPackage = "";
		// A stored browser always wins; otherwise the system default is used unless it is missing
		// or our own package.
		if (TextUtils.isEmpty(browserPackage)) {
			if (browserResolver.isDefaultBrowser()) {
				showBrowserChooser();
				return;
			} else {
				// get the default and if there is a default then do not let the user choose
				selectedBrowserPackage = browserResolver.getDefaultBrowserPackage();
				if (TextUtils.isEmpty(selectedBrowserPackage) || TextUtils.equals(selectedBrowserPackage, getPackageName())) {
					showBrowserChooser();
					return;
				}
			}
		} else {
			selectedBrowserPackage = browserPackage;
		}

		launchBrowser(selectedBrowserPackage);
	}

	private void showBrowserChooser() {
		Intent httpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		httpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		final List<String> browserPackages = browserResolver.getBrowserPackages();

		// remove ourselves as we should not be able to launch other browsers from the browser chooser
		browserPackages.remove(getPackageName());
		if (browserPackages.size() == 0) {
			Toast.makeText(this, "There is no browser installed.", Toast.LENGTH_SHORT).show();
			finish();
		} else if (browserPackages.size() == 1) {
			launchBrowser(browserPackages.get(0));
		} else {
			((TextView) findViewById(R.id.insight_title)).setText(R.string.site_insight_select_browser);
			findViewById(R.id.ic_site_danger_icon).setVisibility(View.INVISIBLE);
			findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);
			messagePane.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.insight_message)).setVisibility(View.GONE);

			final CheckBox useAsDefault = (CheckBox) findViewById(R.id.use_as_default);
			useAsDefault.setVisibility(View.VISIBLE);

			LinearLayout buttonContainer = (LinearLayout) findViewById(R.id.insight_button_container);
			buttonContainer.removeAllViews();
			buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
			buttonContainer.requestLayout();

			LayoutInflater inflater = LayoutInflater.from(this);
			for (String browserPackage : browserPackages) {
				// if it is our application then do not add it to the browser chooser
				if (TextUtils.equals(browserPackage, getPackageName())) {
					continue;
				}

				// A failure for one package, such as a missing icon, skips only that button.
				try {
					// PackageManager is required to get the launch icon from the browser
					final PackageManager pm = ActivityUtils.getAppContext().getPackageManager();
					View browserItem = inflater.inflate(R.layout.site_insight_browser_choose_item, buttonContainer, false);
					((ImageView) browserItem.findViewById(R.id.app_icon)).setImageDrawable(pm.getApplicationIcon(browserPackage));

					final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					browserIntent.setPackage(browserPackage);

					browserItem.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (useAsDefault.isChecked()) {
								log("\tSetting default: " + browserIntent.getPackage());
								// Saved only when the box is checked at click time;
								// loadDefaultBrowser() uses it on the next launch.
								PreferenceStore.putStringPref("default_browser", browserIntent.getPackage());
							}

							launchBrowser(browserIntent.getPackage());
						}
					});

					buttonContainer.addView(browserItem);
				} catch (Exception e) {
					log("Exception: " + e);
				}
			}
		}
	}

	private void processSafeUrl() {
		log("processSafeUrl: " + url);
		log("\tshowSafeUrlScreen=" + fromShare);

		if (fromShare) {
			if (exitView != null) {
				exitView.setVisibility(View.GONE);
			}
			findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);

			TextView title = (TextView) findViewById(R.id.insight_title);
			if (title != null) {
				title.setText(R.string.site_insight_threat_safe_title);
			}

			ImageView icon = (ImageView) findViewById(R.id.ic_site_danger_icon);
			if (icon != null) {
				icon.setImageResource(R.drawable.ic_site_safe);
			}

			TextView phishingMessage = (TextView) findViewById(R.id.insight_message);
			if (phishingMessage != null) {
				// URLs over 30 chars show their first 20 plus "...": a 45-char URL shows 23 chars,
				// a 25-char URL shows in full.
				String small = ((url.length() > 30) ? url.substring(0, 20) + "..." : url);
				phishingMessage.setText(Html.fromHtml(getString(R.string.site_insight_safe_message, "<u>" + small + "</u>")));
				messagePane.setVisibility(View.VISIBLE);
			}

			TextView open = (TextView) findViewById(R.id.risky_button);
			if (open != null) {
				open.setVisibility(View.GONE);
			}

			TextView safe = (TextView) findViewById(R.id.safe_button);
			if (safe != null) {
				safe.setEnabled(true);
				safe.setVisibility(View.VISIBLE);
				View.OnClickListener listener;
				// The tutorial link returns to the tutorial and posts RUNNING instead of opening a
				// browser.
				if (TextUtils.equals(url, getString(R.string.tutorial_link))) {
					safe.setText(R.string.return_to_tutorial);
					listener = new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							BusHelper.post(TutorialResult.of(TutorialType.SITE_INSIGHT, TutorialStatus.RUNNING));
							finish();
						}
					};
				} else {
					safe.setText(R.string.ok);
					safe.setOnClickListener(goBackListener);
					// From here `safe` refers to the open button, so the listener set below goes
					// to it, not the OK button.
					safe = (TextView)findViewById(R.id.open_url_button);
					if (safe == null) {
						return;
					}

					// The open button appears only when the caller asks for it through this extra.
					if (!getIntent().getBooleanExtra("com.prinevia.phishing.show_continue", false)) {
						safe.setVisibility(View.GONE);
						return;
					} else {
						safe.setVisibility(View.VISIBLE);
						listener = openUrlListener;
					}
				}
				safe.setOnClickListener(listener);
			}
		} else {
			// a stored browser other than our own is launched directly
			if (!TextUtils.isEmpty(getBrowserPackage()) && !getBrowserPackage().contains(getPackageName())) {
				findViewById(R.id.phish_pane).setVisibility(View.GONE);
				launchBrowser(getBrowserPackage());
				finish();
			} else if (browserResolver.isDefaultBrowser() || TextUtils.isEmpty(browserResolver.getDefaultBrowserPackage())) {
				showBrowserChooser();
			} else {
				// We are not the default browser, so go ahead and launch the default
				findViewById(R.id.phish_pane).setVisibility(View.GONE);
				String nonZipsBrowser = browserResolver.getDefaultBrowserPackage();
				// A default browser that cannot take the URL falls back to the chooser.
				try {
					launchBrowser(nonZipsBrowser);
					finish();
				} catch (ActivityNotFoundException e) {
					showBrowserChooser();
				}
			}
		}
	}

	private void showSpinner() {
		// Created once and reused, so a retry restarts the same animator.
		if (spinnerHelper == null) {
			int spinnerWidth = getResources().getInteger(R.integer.dangerZoneSpinnerWidth);
			spinnerHelper = new ProgressRingAnimator(messagePane, spinnerWidth,
					R.id.splash_outline, R.color.loading_ring_bg_outline_color, R.color.loading_ring_bg_color,
					R.id.splash_progress, R.color.loading_ring_fg_outline_color, R.color.loading_ring_fg_color);
		}
		spinnerHelper.start(3600L);
		ViewAnimations.fadeIn(spinnerContainer);
	}

	protected void showScanFailure(Exception e) {
		// the url scan failed
		findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);

		if (exitView != null) {
			exitView.setVisibility(View.VISIBLE);
		}

		((TextView) findViewById(R.id.insight_title)).setText(R.string.site_insight_threat_failure_title);

		TextView phishingMessage = (TextView) findViewById(R.id.insight_message);
		String small = ((url.length() > 30) ? url.substring(0, 20) + "..." : url);
		phishingMessage.setText(Html.fromHtml(getString(R.string.site_insight_failure_message, "<font color=\"red\"><u>" + small + "</u></font>")));
		messagePane.setVisibility(View.VISIBLE);

		final TextView retry = (TextView) findViewById(R.id.safe_button);
		if (retry != null) {
			retry.setEnabled(true);
			retry.setText(R.string.retry);
			retry.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// show the spinner and restart a scan
					showSpinner();
					// A retry always passes true, unlike the first scan, which takes it from the
					// intent.
					ZDetection.scanUrl(url, true, scanResultCallback);
					// The button stays disabled until a later failure enables it again.
					retry.setEnabled(false);
				}
			});
		}
	}

	void launchBrowser(String browserPackage) {
		log("launchBrowser: " + url);
		log("\t: packageToUse=" + browserPackage);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		// Bound to one package; the platform throws ActivityNotFoundException if that package
		// cannot handle the URL.
		intent.setPackage(browserPackage);
		startActivity(intent);
		finish();
	}

	String getBrowserPackage() {
		return browserPackage;
	}

	protected void showThreatScreen() {
		// the site is not safe, show the alert
		if (exitView != null) {
			exitView.setVisibility(View.GONE);
		}

		findViewById(R.id.phish_pane).setVisibility(View.VISIBLE);

		TextView title = (TextView)findViewById(R.id.insight_title);
		if (title != null) {
			title.setText(R.string.site_insight_threat_title);
		}

		TextView safe = (TextView) findViewById(R.id.safe_button);
		if (safe != null) {
			safe.setEnabled(true);
			safe.setVisibility(View.VISIBLE);
			safe.setText(R.string.site_insight_go_back);
			safe.setOnClickListener(goBackListener);
		}

		// show the risky option if we are not called from share
		if (!fromShare) {
			TextView open = (TextView) findViewById(R.id.risky_button);
			if (open != null) {
				open.setVisibility(View.VISIBLE);
			}
		}

		TextView phishingMessage = (TextView)findViewById(R.id.insight_message);
		String small = ((url.length() > 30) ? url.substring(0, 20) + "..." : url);
		phishingMessage.setText(Html.fromHtml(getString(R.string.site_insight_message, "<font color=\"red\"><u>" + small + "</u></font>")));
		messagePane.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.site_insight_alert);

		spinnerContainer = findViewById(R.id.site_insight_spinner_container);

		browserResolver = ZipsApp.getInstance().getInsightManager();

		exitView = findViewById(R.id.site_insight_exit);
		if (exitView != null) {
			exitView.setOnClickListener(goBackListener);
			exitView.setVisibility(View.GONE);
		}

		View safe = findViewById(R.id.safe_button);
		if (safe != null) {
			safe.setOnClickListener(goBackListener);
		}

		TextView open = (TextView) findViewById(R.id.risky_button);
		if (open != null) {
			open.setOnClickListener(openUrlListener);
		}

		ignoreUrlCheckBox = (CheckBox) findViewById(R.id.ignore_url);
		if (ignoreUrlCheckBox != null) {
			// the ignore check box is hidden
			ignoreUrlCheckBox.setVisibility(View.GONE);
		}

		// get the data we are loading for this browser
		Uri shouldLoad = getIntent().getData();
		log("\tURI: " + shouldLoad);

		// if the data is not valid then check to see if we were sent as a share
		if (shouldLoad == null || TextUtils.isEmpty(shouldLoad.toString())) {
			try {
				// Uri.parse throws on a null extra; the catch turns that into null, so the
				// activity finishes.
				shouldLoad = Uri.parse(getIntent().getStringExtra(Intent.EXTRA_TEXT));
				log("\tShared URI: " + shouldLoad);
				fromShare = true;
			} catch (Exception e) {
				log("\tException:" + e);
				shouldLoad = null;
			}
		} else {
			fromShare = false;
		}

		// if we do not have a uri to load then exit immediately
		if (shouldLoad == null || TextUtils.isEmpty(shouldLoad.getHost())) {
			finish();
		} else {
			// load the default browser from the local settings
			loadDefaultBrowser();

			// Pull out the url and use it as the target
			String innerQuery = shouldLoad.getQueryParameter("q");

			// also fix up google search query urls to get the embedded url
			if (shouldLoad.getHost().contains("google.com") && !TextUtils.isEmpty(innerQuery) && URLUtil.isValidUrl(innerQuery)) {
				url = innerQuery;
			} else {
				url = shouldLoad.toString();
			}

			log("onCreate: url=" + url);

			// handle the user tutorial by hiding the nav but showing the tutorial
			if (TextUtils.equals(url, getString(R.string.tutorial_link))) {
				// Forcing fromShare makes the tutorial show the safe screen instead of launching a
				// browser.
				fromShare = true;
				findViewById(R.id.si_tutorial_topbar).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.si_tutorial_topbar).setVisibility(View.VISIBLE);
			}

			// assign the message pane view
			messagePane = findViewById(R.id.siteinsight_message_container);

			// hand this activity to the manager when it is enabled
			if ((ZipsApp.getInstance().getBlackberryManager() != null) && ZipsApp.getInstance().getBlackberryManager().isEnabled()) {
				ZipsApp.getInstance().getBlackberryManager().setHostActivity(this);
			}

			// the url was already detected, so do not scan it again
			if (getIntent().getBooleanExtra("com.prinevia.phishing.already_detected", false)) {
				// The threat screen appears only if the layout has the open button, which becomes
				// the whitelist action.
				if (open != null) {
					open.setVisibility(View.VISIBLE);
					open.setOnClickListener(whitelistListener);
					open.setText(R.string.site_insight_whitelist);
					showThreatScreen();
				}
			} else if (!TextUtils.equals(url, getString(R.string.tutorial_link))) {
				// we have not scanned this URL yet, so please process it now
				showSpinner();

				// Without the extra the scan defaults to not reporting.
				boolean doNotReport = getIntent().getBooleanExtra("com.prinevia.phishing.do_not_report", true);
				ZDetection.scanUrl(url, doNotReport, scanResultCallback);
			} else {
				// show the scan result immediately for the tutorial
				List<String> safeUrls = new ArrayList<>();
				safeUrls.add(url);
				// The tutorial skips the network scan and gets a made-up result listing only
				// itself as safe.
				scanResultCallback.onResult(safeUrls, new ArrayList<String>());
			}
		}
	}
}
