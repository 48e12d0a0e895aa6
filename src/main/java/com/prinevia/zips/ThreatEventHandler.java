/*
 * Gathers signals that the threat picture may have changed and turns them into a single
 * reclassification on a private background thread. Engine state changes, connectivity events,
 * changes to the threats content URI, package removals and new threats all post a
 * RefreshThreatEvent. Each refresh replaces any pending classifier run. The classifier result is
 * published as a sticky ThreatEvent only when it differs from the current one. The constructor
 * registers the package receiver and the bus subscription; registerObserver must be called
 * separately to watch the threats content URI.
 */
package com.prinevia.zips;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.prinevia.zdetection.afw.ZiapProfile;
import com.prinevia.zdetection.afw.ZiapProfileRequestIF;
import com.prinevia.zdetection.api.v1.Threat;
import com.prinevia.zdetection.api.v1.ThreatCallback;
import com.prinevia.zdetection.api.v1.ThreatMitigationCallback;
import com.prinevia.zdetection.api.v1.ThreatType;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZEngineState;
import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.AppUninstalledEvent;
import com.prinevia.zips.bus.events.ConnectivityEvent;
import com.prinevia.zips.bus.events.DetectionStateChangedEvent;
import com.prinevia.zips.bus.events.RefreshThreatEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ThreatMitigatedEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreatEventHandler implements ThreatCallback, ThreatMitigationCallback {
    final Context context;
    /**
     * The handler is bound to this thread's Looper, so classifier runs happen one at a time and
     * off the caller's thread.
     */
    private final HandlerThread backgroundThread;
    private final Handler handler;

    /**
     * Becomes true after the first registerObserver call even if registering the observer failed,
     * so a failed registration is not retried.
     */
    private boolean initialized = false;

    ThreatEventHandler(Context context) {
        this.context = context;

        backgroundThread = new HandlerThread("ThreatHandler:backgroundThread");
        backgroundThread.start();
        handler = new Handler(backgroundThread.getLooper());

        IntentFilter filter = new IntentFilter();
        // Package broadcasts carry a "package:" data URI, so the filter needs this scheme or it
        // would match none of them.
        filter.addDataScheme("package");

        // From API 26 the receiver listens for PACKAGE_FULLY_REMOVED, which is sent only once the
        // app and its data are removed; older releases use PACKAGE_REMOVED.
        String action = Build.VERSION.SDK_INT >= 26 ? Intent.ACTION_PACKAGE_FULLY_REMOVED : Intent.ACTION_PACKAGE_REMOVED;
        filter.addAction(action);
        context.registerReceiver(packageRemovedReceiver, filter);

        BusHelper.register(this);
    }

    // Debug logging, stripped in this build
    private static void log(String message, Object... args) {
    }

    void registerObserver() {
        if (!initialized) {
            try {
                Uri uri = ZDetectionProvider.getContentUriThreatsApps(context);
                // Passing true also reports changes to URIs below the threats URI.
                context.getContentResolver().registerContentObserver(uri, true, contentObserver);
            } catch (Exception e) {
                String msg = "  init: " + e;
            }
        }
        initialized = true;
    }

    boolean isInitialized() {
        return initialized;
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(DetectionStateChangedEvent detectionStateChangedEvent) {
        String debug = "\tonEvent:" + detectionStateChangedEvent.toString();

        if (detectionStateChangedEvent.getNewState() != null) {
            // Only a transition into DETECTING triggers a refresh; an update that stays in
            // DETECTING posts nothing.
            if (detectionStateChangedEvent.getNewState().engineState == ZEngineState.DETECTING &&
                detectionStateChangedEvent.getOldState().engineState != ZEngineState.DETECTING) {
                BusHelper.post(RefreshThreatEvent.getInstance());
            }
        }
    }

    /**
     * Being sticky, this also receives a RefreshThreatEvent already held by the bus as sticky as
     * soon as the handler registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.BACKGROUND)
    public void onEvent(RefreshThreatEvent refreshThreatEvent) {

        String debug = "\tonEvent:" + refreshThreatEvent.toString();

        // Dropping a queued but unstarted run first means a burst of refreshes leads to at most
        // one waiting classification behind any run in progress.
        handler.removeCallbacks(threatClassifierTask);
        handler.post(threatClassifierTask);
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(ConnectivityEvent connectivityEvent) {

        String debug = "\tonEvent:" + connectivityEvent.toString();

        BusHelper.post(RefreshThreatEvent.getInstance());
    }

    /**
     * A new threat is detected by the zDetection SDK
     * @param uri The uri of the threat
     * @param threat The newly found threat
     */
    @Override
    public void onThreat(Uri uri, final Threat threat) {
        String msg = "onThreat: received new threat=" + threat.getHumanThreatName() + " type=" + threat.getHumanThreatType();

        if (threat.isAlertVisible()) {
            // A work profile is configured but this is not the work profile
            if (ZDetectionInternal.isWorkProfileConfigured() && !ZDetectionInternal.isWorkProfile() &&
                    (threat.getThreatType() != ThreatType.RUNNING_AS_ROOT) &&

                    threat.getThreatCategory() != ThreatCategory.APPLICATION) {

                // Here the alert is shown only if the profile request fails or reports that the
                // profile is not detecting; in every other case it is shown at once.
                ZDetectionInternal.requestZiapProfile(new ZiapProfileRequestIF() {
                    @Override
                    public void onException(Exception e) {
                        ZipsApp.getInstance().showThreatAlert(threat);
                    }

                    @Override
                    public void onResult(ZiapProfile ziapProfile) {
                        if (ziapProfile.getDetectionState() != ZEngineState.DETECTING) {
                            ZipsApp.getInstance().showThreatAlert(threat);
                        }
                    }
                });
            } else {
                ZipsApp.getInstance().showThreatAlert(threat);
            }
        }

        // Refreshes the classification only while the app's activity is showing.
        if (ZipsApp.getInstance().isZipsActivityShowing()) {
            BusHelper.post(RefreshThreatEvent.getInstance());
        }
    }

    /**
     * A threat was mitigated or removed.
     * @param uri The uri of the mitigated threat
     * @param threat The mitigated threat
     */
    @Override
    public void onThreatMitigation(Uri uri, Threat threat) {
        String msg = "onThreatMitigation: " + threat.getHumanThreatName() + " type=" + threat.getHumanThreatType();
        // Clears the notification for the mitigated threat before announcing the mitigation on the
        // bus.
        ZipsApp.getInstance().removeThreatNotification(threat);
        BusHelper.post(ThreatMitigatedEvent.create(threat));
    }

    /**
     * The no-argument Handler uses the Looper of the thread that constructs this object, so
     * construction must happen on a thread that has one.
     */
    private final ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            super.onChange(selfChange, uri);
            log("  ThreatLog - ContentObserver:onChanged:" + uri);
            BusHelper.post(RefreshThreatEvent.getInstance());
        }
    };

    private final BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getData() != null) {
                // For a "package:" URI the scheme-specific part is the package name; intents
                // without data are ignored.
                String pkgName = intent.getData().getEncodedSchemeSpecificPart();
                log("  uninstallListener: " + pkgName);
                AppUninstalledEvent appUninstalledEvent = AppUninstalledEvent.create(pkgName);
                BusHelper.post(appUninstalledEvent);
                BusHelper.post(RefreshThreatEvent.getInstance());
            }
        }
    };

    private final Runnable threatClassifierTask = new Runnable() {
        @Override
        public void run() {
            log("threatClassifierRunnable-->");
            // The classifier runs on the background thread, so it can block without holding up the
            // bus or the UI.
            ThreatState threatState = new ThreatClassifier(context).classify();
            ThreatEvent threatEvent = BusHelper.getSticky(ThreatEvent.class);
            // With no sticky ThreatEvent yet, the result is always posted; afterwards only a
            // changed state replaces the sticky event.
            if (threatEvent != null && threatEvent.getThreatState().isSameAs(threatState)) {
                log("\tBypassing posting to bus since ZipsThreatClassification is the same as the sticky object");
            } else {
                threatEvent = ThreatEvent.create(threatState);
                BusHelper.postSticky(threatEvent);
            }
        }
    };
}
