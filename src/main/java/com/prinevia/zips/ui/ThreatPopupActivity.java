/*
 * Shows a threat alert as a popup activity and lets the user act on it. A static builder turns a
 * threat record into an Intent whose extras carry everything the popup displays. It returns null
 * when the threat is gone or its network is on the user's ignore list. The activity reads those
 * extras back through IntentExtras and binds one button per available action, each of which calls
 * advanceQueue when tapped. Popups that arrive while one is on screen wait in a queue, which is
 * saved and restored with the instance state, and are shown one at a time until the queue is empty
 * and the activity finishes. Trusted networks are kept as a string set in private shared
 * preferences.
 */
package com.prinevia.zips.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ThreatResponse;
import com.prinevia.zdetection.api.v1.enums.ThreatSeverity;
import com.prinevia.zdetection.threats.ThreatUtil;
import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.RefreshThreatEvent;
import com.prinevia.zips.network2.NetworkUtil;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.DisplayStrings;
import com.prinevia.zips.ui.util.ExpandableTextView;
import com.prinevia.zips.ui.util.IntentExtras;
import com.prinevia.zips.ui.util.NetworkStatus;
import com.prinevia.zips.ui.util.ShieldStatusView;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({
    "unused", "WeakerAccess", "RedundantSuppression"
})
public class ThreatPopupActivity extends AppCompatActivity {
    // Holds the detail title and text; it also receives the spoken content description and, when
    // accessibility is on, one of the two accessibility delegates.
    private View detailContainer;

    private TextView detailTitle;
    // Collapsible detail body; onCreate gives it line limits, a more indicator and the container
    // that expands it.
    private ExpandableTextView detailText;
    private TextView titleView;
    private ImageView typeIcon;
    // Label of the dismiss button, reset to OK on each bind and switched to Ignore whenever an
    // uninstall, delete or disconnect button is shown.
    private TextView ignoreText;
    private TextView linkText;
    private ImageView titleLogo;

    // Wraps the status container view and shows the current threat's severity.
    private ShieldStatusView statusBar;
    /**
     * Flag to only vibrate the device on the initial creation of the Activity
     */
    private boolean hasVibrated = false;

    /**
     * Queue of popup Intents waiting to be shown.
     */
    private final LinkedList<Intent> intentQueue = new LinkedList<>();

    /**
     * This method shows the threat Popup that was passed in.
     *
     * @param context Any Context can be used
     * @param threat the Threat to add to the popup
     */
    public static void showThreatPopup(Context context, Threat threat) {
        // Any exception raised while starting the popup is swallowed, so callers never see a
        // failure from here.
        try {
            context.startActivity(createPopupIntent(context, threat));
        } catch (Exception e) {
            // The popup could not be shown
        }
    }

    /**
     * Builds the Intent that shows the popup for a threat.
     *
     * @param threat Threat to get display message for
     * @return Intent for the popup, or null if no popup should be shown
     */
    public static Intent createPopupIntent(Context context, com.prinevia.zdetection.api.v1.Threat threat) {
        // Precondition: the threat must be the database model entity, because this cast sits
        // before the try and a failed cast is not caught below.
        com.prinevia.zdetection.db.model.Threat threatEntity = (com.prinevia.zdetection.db.model.Threat) threat;
        try {
            Intent retVal = new Intent(context, ThreatPopupActivity.class);

            String localizedThreatTitle = DisplayStrings.capitalizeWords(threatEntity.getHumanThreatName());
            retVal.putExtra("bg_title", localizedThreatTitle);

            String localizedThreatType = threatEntity.getHumanThreatType();
            retVal.putExtra("bg_threat_type", localizedThreatType);
            retVal.putExtra("bg_threat_uuid", threat.getThreatUUID());

            // The category travels as its enum ordinal, an int, rather than as the enum itself.
            int categoryId = threatEntity.getThreatCategory().ordinal();
            retVal.putExtra("bg_threat_category", categoryId);

            CharSequence threatText = threatEntity.getAlertText();
            String detail;
            // Example: with alert text present and a non-empty Wi-Fi notice, detail is the notice,
            // a blank line, then the alert text; with null alert text, detail is only the notice,
            // which may be empty.
            if (threatText != null) {
                // On Android 10 and later the Wi-Fi message is always empty, so the detail is
                // then the alert text alone.
                String wifiMessage = getWifiDisconnectMessage(context, threatEntity.getResponseList());
                detail = wifiMessage.isEmpty() ? threatText.toString() : wifiMessage + "\n\n" + threatText;
            } else {
                detail = getWifiDisconnectMessage(context, threatEntity.getResponseList());
            }

            retVal.putExtra("bg_detail", detail);

            // Severity is stored by constant name, so it can be looked up again by that name.
            retVal.putExtra("bg_severity", threatEntity.getThreatSeverity().name());

            // Package threats get an uninstall action and file threats get a delete action. In
            // either case, if the threat is no longer present, no popup is built at all. Threats
            // with neither a package nor a valid path get no action extra.
            if (IntentExtras.isInstalledPackage(threatEntity)) {
                if (IntentExtras.isThreatPresent(threatEntity)) {
                    retVal.putExtra("bg_show_uninstall", threatEntity.getPackageName());
                } else {
                    return null;
                }
            } else if (IntentExtras.hasValidMalwarePath(threatEntity)) {
                if (IntentExtras.isThreatPresent(threatEntity)) {
                    retVal.putExtra("bg_show_delete", threatEntity.getMalwarePath());
                } else {
                    return null;
                }
            }

            ZipsApp zipsApp = ZipsApp.getInstance();

            // Three outcomes: false when offline; true when online and the threat is a network one
            // or asks for a Wi-Fi disconnect; otherwise the extra is left unset.
            if (!NetworkUtil.isNetworkConnected(zipsApp.getApplicationContext())) {
                retVal.putExtra("bg_show_disconnect_wifi", false);
            } else if (threatEntity.getThreatCategory() == ThreatCategory.NETWORK || threatEntity.getResponseList().contains(ThreatResponse.DISCONNECT_WIFI)) {
                retVal.putExtra("bg_show_disconnect_wifi", true);
            }

            String wikiUrl = threatEntity.getMoreInfoURL();
            String wikiButtonTitle = threatEntity.getButtonText();
            // Empty strings count as absent, so the URL and button title are added only when they
            // have text.
            if (wikiUrl != null && !wikiUrl.equals("")) {
                retVal.putExtra("bg_url", wikiUrl);
            }

            if (wikiButtonTitle != null && !wikiButtonTitle.equals("")) {
                retVal.putExtra("bg_button_title", wikiButtonTitle);
            }

            // Needed because callers may pass a non-activity Context, and starting an activity
            // from one requires a new task.
            retVal.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Only for connected-dangerzone and unsecured-Wi-Fi threats. If the current
            // BSSID-or-status value was saved by the trust button, the popup is suppressed by
            // returning null.
            if (threatEntity.getThreatType() == ThreatType.DANGERZONE_CONNECTED || threatEntity.getThreatType() == ThreatType.UNSECURED_WIFI_NETWORK) {
                // Check if the user has ignored this network
                List<String> notifyIgnoredList = getIgnoredList(context);
                if (notifyIgnoredList.contains(NetworkStatus.getBssidOrStatus())) {
                    return null;
                }
            }
            return retVal;
        } catch (Exception e) {
            // Any failure while reading the threat or building the intent yields null, which means
            // no popup.
            return null;
        }
    }

    // Returns the disconnect notice only below Android 10, when the threat asked for a Wi-Fi
    // disconnect and the device is now offline. Otherwise it returns an empty string, never null.
    private static String getWifiDisconnectMessage(Context context, List<ThreatResponse> responseList) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
            responseList.contains(ThreatResponse.DISCONNECT_WIFI) &&
            !NetworkUtil.isNetworkConnected(context)) {
            return context.getString(R.string.zips_has_disconnected_your_wifi_connection_);
        }
        return "";
    }

    /**
     * Returns the SSIDs or BSSIDs the user has chosen to ignore.
     */
    private static List<String> getIgnoredList(Context context) {
        // Same preference file and key that addToIgnoreList writes. With nothing stored, the
        // result is an empty list, never null.
        SharedPreferences preferences = context.getSharedPreferences("current_ignored", MODE_PRIVATE);
        Set<String> notifyIgnoredList = preferences.getStringSet("list", null);
        if (notifyIgnoredList == null) {
            return new ArrayList<>();
        } else {
            return new ArrayList<>(notifyIgnoredList);
        }
    }

    /**
     * Add the SSID or BSSID to the ignored list so we will not attempt to show these notifications again.
     *
     * @param bssidStatus BSSID that we are adding to the ignored list.
     */
    private static void addToIgnoreList(Context context, String bssidStatus) {
        SharedPreferences preferences = context.getSharedPreferences("current_ignored", MODE_PRIVATE);
        Set<String> notifyIgnoredList = preferences.getStringSet("list", null);
        if (notifyIgnoredList == null) {
            notifyIgnoredList = new HashSet<>();
        } else {
            // The set returned by SharedPreferences must not be modified in place
            notifyIgnoredList = new HashSet<>(notifyIgnoredList);
        }
        // A set ignores duplicates anyway, so this check only skips a redundant add.
        if (!notifyIgnoredList.contains(bssidStatus)) {
            notifyIgnoredList.add(bssidStatus);
        }

        // Save the updated list
        preferences.edit().putStringSet("list", notifyIgnoredList).apply();
    }

    /**
     * Returns whether this same intent is already in the queue
     *
     * @param intent intent to look for
     * @return if intent is queued
     */
    private boolean isIntentQueued(Intent intent) {
        // Locks on the queue itself and matches through IntentExtras.intentsEqual rather than
        // object identity, so a separately built but equal intent counts as queued.
        synchronized (intentQueue) {
            boolean retval = false;
            for (Intent check : intentQueue) {
                if (IntentExtras.intentsEqual(intent, check)) {
                    retval = true;
                    break;
                }
            }
            return retval;
        }
    }

    private void processIntent(Intent intent) {
        // The threat is looked up again by UUID, because it may have been resolved since the
        // intent was built. If it is gone, the popup skips to the next queued intent or finishes.
        // If it is found, its notification is cleared and the views are rebound.
        Threat threat = ThreatUtil.getThreat(this.getApplicationContext(), intent.getStringExtra("bg_threat_uuid"));
        if (threat != null) {
            ZipsApp.getInstance().removeThreatNotification(threat);
            // The binders read extras from getIntent(), not from the parameter, so the intent
            // passed here must already be the activity's current intent; onCreate and advanceQueue
            // both ensure this.
            fillContent(threat.getThreatSeverity());
            updateContentDescription();
        } else {
            advanceQueue();
        }
    }

    private void bindLinkButton() {
        final String url = IntentExtras.getUrl(this.getIntent());
        String linkText = IntentExtras.getButtonTitle(this.getIntent());
        // The link button appears only when a URL extra exists; without a title extra it keeps the
        // text from the layout.
        if (url != null) {
            if (linkText != null) {
                this.linkText.setText(linkText);
            }
            findViewById(R.id.threat_popup_link).setVisibility(View.VISIBLE);
            findViewById(R.id.threat_popup_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(browserIntent);
                    } catch (Exception e) {
                        // If no app can open the URL, a short toast reports the failure and
                        // includes the URL.
                        Toast.makeText(v.getContext(), getString(R.string.error_opening_link_) + url, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } else {
            findViewById(R.id.threat_popup_link).setVisibility(View.GONE);
        }
    }

    private void bindDeleteButton() {
        final String filePath = IntentExtras.getShowDelete(this.getIntent());
        // The delete button appears only when the intent carries a malware path.
        if (filePath != null) {
            findViewById(R.id.threat_popup_delete_file).setVisibility(View.VISIBLE);
            ignoreText.setText(R.string.ignore);

            findViewById(R.id.threat_popup_delete_file).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File toDelete = new File(filePath);
                    if (!toDelete.delete()) {
                        // A failed delete of a path containing downloadTemp is retried with the
                        // same file name in the Download folder of external storage; other
                        // failures are only logged.
                        if (filePath.contains("downloadTemp")) {
                            // Also try the public Download directory
                            File publicDir = Environment.getExternalStorageDirectory();
                            File publicDownloadsDir = new File(publicDir, "Download");
                            File downloadFile = new File(publicDownloadsDir, toDelete.getName());
                            boolean result = downloadFile.delete();
                            ZLog.i("Popup downloadTemp File deleted", "name", toDelete.getName(), "success", result);
                        } else {
                            ZLog.i("Popup File deletion failed", "name", toDelete.getName());
                        }
                    } else {
                        ZLog.i("Popup File deleted", "name", toDelete.getName());
                    }
                    // The refresh event is posted and the queue advances whatever the outcome of
                    // the deletion.
                    BusHelper.post(RefreshThreatEvent.getInstance());
                    ZLog.i("Posting RefreshThreatEvent after File Delete");
                    advanceQueue();
                }
            });
        } else {
            findViewById(R.id.threat_popup_delete_file).setVisibility(View.GONE);
        }
    }

    @SuppressWarnings("deprecation")
    private void bindDisconnectWifiButton() {
        boolean showDisconnectWifi = IntentExtras.getShowDisconnectWifi(this.getIntent());
        if (showDisconnectWifi) {
            findViewById(R.id.threat_popup_disconnect_wifi).setVisibility(View.VISIBLE);
            ignoreText.setText(R.string.ignore);
            findViewById(R.id.threat_popup_disconnect_wifi).setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(View v) {
                    WifiManager wifiManager = (WifiManager) ThreatPopupActivity.this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // If switching Wi-Fi off is refused, the system internet connectivity panel is
                    // opened so the user can disconnect there. A null manager skips both steps.
                    if (wifiManager != null && !wifiManager.setWifiEnabled(false)) {
                        // Fall back to the system connectivity panel
                        Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                        ThreatPopupActivity.this.startActivity(panelIntent);
                    }
                    // Logged and advanced even when only the panel was opened.
                    ZLog.w("Disconnected wifi by user action");
                    advanceQueue();
                }
            });
        } else {
            findViewById(R.id.threat_popup_disconnect_wifi).setVisibility(View.GONE);
        }
    }

    private void bindIgnoreButton() {
        // Runs first in fillContent, so the action binders that follow can switch the label to
        // Ignore. Tapping simply moves on to the next popup.
        ignoreText.setText(R.string.ok);
        findViewById(R.id.threat_popup_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceQueue();
            }
        });
    }

    private void bindThreatDetails() {
        // The header shows the category's localized name; onResume hides it in favour of the logo
        // unless accessibility is enabled.
        titleView.setText(IntentExtras.getThreatCategory(this.getIntent()).getLocalizedString(getApplicationContext()));

        detailTitle.setText(IntentExtras.getTitle(this.getIntent()));
        detailText.setText(IntentExtras.getDetail(this.getIntent()));
        try {
            ThreatCategory threatCategory = IntentExtras.getThreatCategory(this.getIntent());

            // Each of the three known categories gets its icon. Any other value hides the icon
            // with INVISIBLE, which keeps its layout space.
            if (threatCategory == ThreatCategory.APPLICATION) {
                typeIcon.setImageResource(R.drawable.ic_sm_apps);
                typeIcon.setVisibility(View.VISIBLE);
            } else if (threatCategory == ThreatCategory.DEVICE) {
                typeIcon.setImageResource(R.drawable.ic_sm_device);
                typeIcon.setVisibility(View.VISIBLE);
            } else if (threatCategory == ThreatCategory.NETWORK) {
                typeIcon.setImageResource(R.drawable.ic_sm_networks);
                typeIcon.setVisibility(View.VISIBLE);
            } else {
                typeIcon.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            // Leave the type icon unchanged
        }

        // Focus moves to the title so it is the first element reached.
        detailTitle.setFocusableInTouchMode(true);
        detailTitle.setFocusable(true);
        detailTitle.requestFocus();
    }

    private void bindTrustNetworkButton() {
        View trustNetwork = findViewById(R.id.threat_popup_trust_network);

        // Matches the displayed title against localized strings, so it depends on
        // bindThreatDetails having run first. A connected dangerzone always offers Trust; an
        // unsecured Wi-Fi network offers it only when the app setting allows.
        if (TextUtils.equals(detailTitle.getText(), getString(R.string.dangerzone_connected))
            || (AppUtils.isUnsecuredNetworkTrustEnabled()
                && TextUtils.equals(detailTitle.getText(), getString(R.string.unsecured_wifi_network)))) {
            trustNetwork.setVisibility(View.VISIBLE);
            trustNetwork.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = getApplicationContext();
                    // Add to trust list
                    addToIgnoreList(context, NetworkStatus.getBssidOrStatus());
                    advanceQueue();
                }
            });
        } else {
            boolean ignoreThreat = TextUtils.equals(detailTitle.getText(), getString(R.string.dangerzone_nearby));
            // For a nearby dangerzone, the disconnect-Wi-Fi button is hidden here as well as the
            // trust button.
            if (ignoreThreat) {
                // Runs after bindDisconnectWifiButton, so it overrides any visibility set there.
                findViewById(R.id.threat_popup_disconnect_wifi).setVisibility(View.GONE);
            }
            trustNetwork.setVisibility(View.GONE);
        }
    }

    private void bindUninstallButton() {
        final String packageName = IntentExtras.getShowUninstall(this.getIntent());
        if (packageName != null) {
            findViewById(R.id.threat_popup_uninstall_app).setVisibility(View.VISIBLE);
            ignoreText.setText(R.string.ignore);
            findViewById(R.id.threat_popup_uninstall_app).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DELETE with a package: URI asks the system to show its uninstall
                    // prompt. The queue advances without waiting for the user's answer.
                    final Uri packageUri = Uri.parse("package:" + packageName);
                    final Intent unIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                    startActivity(unIntent);
                    advanceQueue();
                }
            });
        } else {
            findViewById(R.id.threat_popup_uninstall_app).setVisibility(View.GONE);
        }
    }

    /**
     * Advances the current popup to show the first intent in the queue if any, or finish if none
     */
    private void advanceQueue() {
        // pop takes from the front of the list, where onNewIntent pushes, so the newest arrival is
        // shown next. Example: with A on screen, B and then C arrive; C is shown after A, then B,
        // then the activity finishes.
        if (intentQueue.size() > 0) {
            this.setIntent(intentQueue.pop());
            processIntent(getIntent());
        } else {
            this.finish();
        }
    }

    private void updateContentDescription() {
        View title = detailContainer;

        // The spoken description is the title and the full detail text in lower case, joined by
        // one space.
        title.setContentDescription(detailTitle.getText().toString().toLowerCase() + " " + detailText.getInitializedText().toLowerCase());
        title.requestFocus();
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            statusBar.requestFocusForAccessibility();
        }
        if (ZipsApp.getInstance().isAccessibilityEnabled()) {
            // The 500 ms delay lets the text lay out so its line count is known. Text that fits
            // within the max lines gets the plain delegate, and longer text gets the expandable
            // one.
            title.postDelayed(() -> {
                if(detailText.getLineCount() <= detailText.getMaxLines()) {
                    title.setFocusable(true);
                    title.setClickable(false);
                    title.setLongClickable(false);
                    ViewCompat.setAccessibilityDelegate(title, new DetailAccessibilityDelegate(this));
                } else {
                    title.setFocusable(true);
                    title.setClickable(false);
                    title.setLongClickable(false);
                    ViewCompat.setAccessibilityDelegate(title, new ExpandableDetailAccessibilityDelegate(this));
                }
            }, 500);

        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Queue the new intent unless it is already shown or queued
        if (!IntentExtras.intentsEqual(this.getIntent(), intent) && !isIntentQueued(intent)) {
            intentQueue.push(intent);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                // Entries are appended to the end in array order, which keeps the front-to-back
                // order written by onSaveInstanceState.
                Parcelable[] parcelables = savedInstanceState.getParcelableArray("intentQueue");
                if (parcelables != null && parcelables.length > 0) {
                    // A restored array is a Parcelable[], so cast each element
                    for (Parcelable parcelable : parcelables) {
                        intentQueue.add((Intent) parcelable);
                    }
                }
            } catch (Exception e) {
                // Keep the queue as it is
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only vibrate first time onCreate activity not on onResume
        if (!hasVibrated) {
            hasVibrated = true;
            this.vibrateDevice();
        }

        // Without accessibility, the text header is replaced by the logo image.
        if (!ZipsApp.getInstance().isAccessibilityEnabled()) {
            titleView.setVisibility(View.GONE);
            titleLogo.setVisibility(View.VISIBLE);
        }
    }

    @SuppressWarnings("deprecation")
    private void vibrateDevice() {
        Vibrator v = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
        if (v != null) {
            // A single 100 ms vibration through the older duration-only API.
            v.vibrate(100);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // toArray writes the queue front to back, the order onRestoreInstanceState reads it
            // back in.
            outState.putParcelableArray("intentQueue", intentQueue.toArray(new Intent[]{}));
        }
    }

    /**
     * The method is called when activity is created
     *
     * @param savedInstanceState Bundle
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.threat_popup);

        detailContainer = findViewById(R.id.radar_detail_container);
        detailTitle = findViewById(R.id.radar_detail_title_text);
        detailText = findViewById(R.id.radar_detail_text);
        // The detail views are set up before processIntent binds content into them.
        detailText.setLineLimits(5, 10);
        detailText.setMinimizedIndicator(findViewById(R.id.more_indicator));
        detailText.setOnExpandViewClick(detailContainer);

        titleView = findViewById(R.id.threat_title);
        typeIcon = findViewById(R.id.threat_popup_type);
        ignoreText = findViewById(R.id.threat_popup_ignore_text);
        linkText = findViewById(R.id.threat_popup_link_text);
        titleLogo = findViewById(R.id.threat_title_logo);
        statusBar = new ShieldStatusView(findViewById(R.id.status_container));

        statusBar.postVisibility(true);
        // The first popup comes from the launching intent; later ones arrive through onNewIntent
        // and wait in the queue.
        processIntent(this.getIntent());

        if (ZipsApp.getInstance().getBlackberryManager().isEnabled()) {
            ZipsApp.getInstance().getBlackberryManager().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void fillContent(ThreatSeverity severity) {
        statusBar.setSeverity(severity);
        // Order matters here. The OK label is set first, and any action button then switches it to
        // Ignore.
        bindIgnoreButton();
        bindUninstallButton();

        bindDeleteButton();
        bindDisconnectWifiButton();
        bindLinkButton();
        // The trust button is matched against the title, so the title is bound first.
        bindThreatDetails();
        bindTrustNetworkButton();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Back shows the next queued popup instead of closing, and finishes only when the queue is
        // empty.
        advanceQueue();
    }
}
