/*
 * Opens web links either in a Custom Tab bound to a browser package found on the device or,
 * failing that, through a plain view intent. The constructor picks the package with
 * findChromePackage and binds to its Custom Tabs service. The connection callback builds one
 * CustomTabsIntent (toolbar, animations, session) and then releases the binding. openUrl
 * normalizes the address and sends it to launchChromeTab when a bind was requested, or to
 * launchBrowser otherwise. A URL requested before the connection arrives is held in pendingUrl and
 * launched from the connection callback, so callers may call openUrl straight after construction.
 */
package com.prinevia.zips.ui.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.core.content.ContextCompat;

import com.prinevia.zips.ZipsApp;
import com.prinevia.zips.base.ActivityUtils;

import gov.nyc.zips.R;

import java.util.ArrayList;
import java.util.List;

public class UrlHelper {
    /**
     * Set true only after a package was found and a bind was requested; openUrl uses it to pick
     * the Custom Tab path even while the connection is still pending.
     */
    private boolean chromeBound = false;
    /**
     * Package that is bound and pinned onto the tab intent; stays empty when custom tabs are off
     * or no package qualifies.
     */
    private String chromePackage = "";
    /**
     * Latest URL asked for before the service connected; each new request overwrites it, so only
     * the last one is launched.
     */
    private String pendingUrl;
    /**
     * Set true in onCustomTabsServiceConnected right before customTabsIntent is built;
     * launchChromeTab checks it before touching that intent.
     */
    private boolean serviceConnected = false;
    private CustomTabsClient customTabsClient;
    private CustomTabsSession customTabsSession;
    private CustomTabsIntent customTabsIntent;
    private Context context;
    /**
     * Result of the last package lookup; while it is null the lookup runs again on the next call.
     */
    private String cachedChromePackage;
    // Allows us to switch between sliding animation and fading animation
    private boolean useSlideAnimation = true;
    private boolean showBackArrow = true;

    private CustomTabsServiceConnection connectionCallback = new CustomTabsServiceConnection() {
        @Override
        public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            serviceConnected = true;
            customTabsClient = client;
            // warmup asks the browser to start its process ahead of the first launch. The session
            // routes navigation events to navigationCallback, so a callback passed to the
            // constructor must already be set by the time this runs.
            customTabsClient.warmup(0L);
            customTabsSession = customTabsClient.newSession(navigationCallback);
            CustomTabsIntent.Builder customBuilder = new CustomTabsIntent.Builder(customTabsSession);

            if (showBackArrow) {
                final Bitmap backArrow = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.icon_back_arrow);
                customBuilder.setCloseButtonIcon(backArrow);
            }

            // Both branches set the same toolbar color, title and URL-bar hiding; only the enter
            // and exit animation pairs differ, slide or fade.
            if (useSlideAnimation) {
                customBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.top_bar_color));
                customBuilder.setShowTitle(true);
                customBuilder.enableUrlBarHiding();
                customBuilder.setExitAnimations(context, R.anim.z_slide_in_end, R.anim.z_slide_out_start);
                customBuilder.setStartAnimations(context, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
            }
            else {
                customBuilder.setToolbarColor(ContextCompat.getColor(context, R.color.top_bar_color));
                customBuilder.setShowTitle(true);
                customBuilder.enableUrlBarHiding();
                customBuilder.setExitAnimations(context, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
                customBuilder.setStartAnimations(context, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
            }
            customTabsIntent = customBuilder.build();
            // Pinning the package makes the tab open in the browser that was bound, not in
            // whichever app would resolve the view intent.
            customTabsIntent.intent.setPackage(chromePackage);

            // Launch a URL that was requested before the service connected.
            if (!TextUtils.isEmpty(pendingUrl)) {
                launchChromeTab(pendingUrl);
                // Cleared so that a later connection callback does not reopen the same page.
                pendingUrl = "";
            }
            // The built tab intent and session are all later launches need, so the binding is
            // released at once and does not outlive the context that asked for it.
            context.unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the flag cleared, later launchChromeTab calls go back to storing the URL in
            // pendingUrl.
            serviceConnected = false;
            customTabsClient = null;
        }
    };

    private CustomTabsCallback navigationCallback = new CustomTabsCallback() {
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            // Only TAB_HIDDEN has an action; the other listed events, and any unlisted ones, have
            // no effect.
            switch (navigationEvent) {
                case CustomTabsCallback.NAVIGATION_STARTED:
                    break;
                case CustomTabsCallback.NAVIGATION_FINISHED:
                    break;
                case CustomTabsCallback.NAVIGATION_FAILED:
                    break;
                case CustomTabsCallback.NAVIGATION_ABORTED:
                    break;
                case CustomTabsCallback.TAB_SHOWN:
                    break;
                case CustomTabsCallback.TAB_HIDDEN:
                    // Bring the app back once the tab is hidden.
                    final Context appCtx = ZipsApp.getInstance().getApplicationContext();
                    final Intent launchIntent = ActivityUtils.getLaunchIntent(context);
                    appCtx.startActivity(launchIntent);
                    break;
            }
        }

        @Override
        public void extraCallback(String callbackName, Bundle extras) {
        }
    };

    /**
     * Defaults: no custom navigation callback, slide animations, and binding only when
     * AppUtils.useCustomTabs allows it.
     */
    public UrlHelper(Context context) {
        this(context, null, true, false);
    }

    public UrlHelper(Context context, boolean useSlideAnimation, boolean forcePackageCheck) {
        this(context, null, useSlideAnimation, forcePackageCheck);
    }

    /**
     * forcePackageCheck lets the package lookup and binding go ahead even when
     * AppUtils.useCustomTabs returns false; when both are false, chromeBound stays false and
     * openUrl always uses launchBrowser.
     */
    public UrlHelper(Context context,
                     CustomTabsCallback callback,
                     boolean useSlideAnimation,
                     boolean forcePackageCheck) {

        String message = "URLHelper(" + context + "," + callback + ") -- constructed.";

        // Context and callback are stored first because the connection callback reads both once
        // the bind below completes.
        setContext(context);
        if (null != callback) {
            setNavigationCallback(callback);
        }

        this.useSlideAnimation = useSlideAnimation;

        if (!(AppUtils.useCustomTabs(context) || forcePackageCheck)) {
            chromeBound = false;
            return;
        }

        chromePackage = findChromePackage(context);
        message = "\tChrome package:" + chromePackage;

        if (TextUtils.isEmpty(chromePackage)) {
            chromeBound = false;
            return;
        }

        chromeBound = true;
        // Binding is asynchronous; the connection callback builds the tab intent and launches any
        // pendingUrl.
        CustomTabsClient.bindCustomTabsService(context, chromePackage, connectionCallback);
    }

    private void setNavigationCallback(CustomTabsCallback callback) {
        String message = "setCustomTabsCallback: " + callback;
        this.navigationCallback = callback;
    }

    /**
     * Returns the cached package when there is one. Otherwise it takes the activities that handle
     * a sample http view intent and keeps those whose package also exports a Custom Tabs service,
     * then picks one of them.
     */
    public String findChromePackage(Context context) {

        if (null != cachedChromePackage) {
            return cachedChromePackage;
        }

        PackageManager packageManager = context.getPackageManager();
        Intent activityIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.example.com"));

        // We will use the system default browser to find the app that can have the most probability to handle the
        // "view" action.
        ResolveInfo defaultViewHandlerInfo = packageManager.resolveActivity(activityIntent, 0);

        String defaultViewHandlerPackageName = null;
        if(defaultViewHandlerInfo != null){
            defaultViewHandlerPackageName = defaultViewHandlerInfo.activityInfo.packageName;
        }

        // We also get a list of all activities that can handle the "view" action.
        List<ResolveInfo> resolvedActivityList = packageManager.queryIntentActivities(activityIntent, 0);
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        // A package with several matching activities is added once per activity, so the size check
        // below counts activities rather than distinct packages.
        for (ResolveInfo info : resolvedActivityList) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (packageManager.resolveService(serviceIntent, 0) != null) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        // If only one package supports CustomTabs, we use it.
        // Otherwise we prefer the default browser, then stable Chrome, then beta Chrome.
        if(packagesSupportingCustomTabs.isEmpty()){
            // Storing null leaves the cache unset, so the next call queries the package manager
            // again.
            cachedChromePackage = null;
        } else if (packagesSupportingCustomTabs.size() == 1) {
            cachedChromePackage = packagesSupportingCustomTabs.get(0);
        } else if (!TextUtils.isEmpty(defaultViewHandlerPackageName)
                && packagesSupportingCustomTabs.contains(defaultViewHandlerPackageName)) {
            // Example: if another browser is the default and both it and stable Chrome qualify,
            // the default wins. If two packages qualify and neither is the default nor a Chrome
            // name, no branch matches and null is returned, so the constructor skips binding.
            cachedChromePackage = defaultViewHandlerPackageName;
        } else if (packagesSupportingCustomTabs.contains("com.android.chrome")) { // stable
            cachedChromePackage = "com.android.chrome";
        } else if (packagesSupportingCustomTabs.contains("com.google.android.apps.chrome")) { // beta
            cachedChromePackage = "com.google.android.apps.chrome";
        }

        return cachedChromePackage;
    }

    /**
     * Opens the URL with a plain view intent. It goes through the host activity when one exists;
     * otherwise it starts from the stored context with FLAG_ACTIVITY_NEW_TASK, which a
     * non-activity context needs to start an activity. Returns true even when context is null or
     * the URL is empty and nothing was started.
     */
    boolean launchBrowser(String url) {
        String message = "launchBrowser: " + url;

        if (null != context && !TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));

            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    && (null == ActivityUtils.getHostActivity())) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            else {
                ActivityUtils.getHostActivity().startActivity(intent);
            }
        }
        return true;
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns false only for an empty URL, and true both when the tab is launched and when the URL
     * is only queued for the connection callback.
     */
    boolean launchChromeTab(String url) {
        String message = "launchChromeTab: " + url;
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (!serviceConnected) {
            // Not connected yet; keep the URL and launch it once the service connects.
            pendingUrl = url;
        }
        else {
            // The same intent object is reused for every launch, so its data and flags carry over
            // between calls.
            customTabsIntent.intent.setData(Uri.parse(url));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                if (null != ActivityUtils.getHostActivity()) {
                    // setFlags replaces all flags, clearing a FLAG_ACTIVITY_NEW_TASK left by an
                    // earlier launch without a host activity. The else branch uses addFlags and so
                    // keeps whatever flags remain from before.
                    customTabsIntent.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    customTabsIntent.launchUrl(ActivityUtils.getHostActivity(), Uri.parse(url));
                } else {
                    customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Starting from the context needs the start animation bundle passed by hand,
                    // since launchUrl is not used here.
                    context.startActivity(customTabsIntent.intent, customTabsIntent.startAnimationBundle);
                }
            }
            else {
                ActivityUtils.getHostActivity().startActivity(customTabsIntent.intent);
            }
        }
        return true;
    }

    /**
     * Returns false for null, empty or whitespace-only input, since normalizeUrl trims these to
     * empty; otherwise it returns the result of the chosen launch path.
     */
    public boolean openUrl(String url) {
        String uri = normalizeUrl(url);
        String message = "openUrl : " + uri;

        if(!TextUtils.isEmpty(uri)) {
            if (chromeBound) {
                return launchChromeTab(uri);
            } else {
                return launchBrowser(uri);
            }
        } else {
            return false;
        }
    }

    String normalizeUrl(String in) {
        String out = in;
        if (null!=out) {
            out = out.trim();
        }

        if(!TextUtils.isEmpty(out) && !out.startsWith("http")) {
            out = "http://" + out;
        }
        return out;
    }
}
