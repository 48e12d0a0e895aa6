/*
 * Hosts the app's screens as fragments in a single container, keeping its own fragment stack
 * instead of the framework back stack and switching screens in response to event bus messages.
 * Screen requests arrive as sticky SetUiEvent and MenuItemSelectedEvent posts, including the
 * launch intent, which onCreate wraps as a ZipsIntent. The onEvent handlers route each request to
 * push, replace-as-root or pop helpers; these run a fragment transaction, update fragmentStack and
 * restyle the top bar through configureTopBar2. The stack object lives in a headless
 * FragmentHistory fragment, so it outlives activity recreation and every helper mutates that one
 * shared instance. Two layouts are handled: with a visible nav fragment, detail screens restart
 * the stack and the dashboard tracks the current page; without it, the dashboard is an ordinary
 * stacked fragment.
 */
package com.prinevia.zips;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.AccessibilityDelegateCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.prinevia.zdetection.api.v1.apprisk.AppRisk;
import com.prinevia.zdetection.api.v1.enums.ThreatCategory;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.db.model.Threat;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zips.base.ActivityUtils;
import com.prinevia.zips.base.BackPressHandler;
import com.prinevia.zips.base.BaseTopBarFragment;
import com.prinevia.zips.base.FragmentHistory;
import com.prinevia.zips.base.TitleProvider;
import com.prinevia.zips.base.ZipsHost;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaDeclinedEvent;
import com.prinevia.zips.bus.events.MenuItemSelectedEvent;
import com.prinevia.zips.bus.events.PlaceholderEvent;
import com.prinevia.zips.bus.events.RefreshThreatEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.bus.events.ShowToastEvent;
import com.prinevia.zips.bus.events.ThreatEvent;
import com.prinevia.zips.bus.events.ZipsIntent;
import com.prinevia.zips.network.TutorialListener;
import com.prinevia.zips.network.TutorialStatus;
import com.prinevia.zips.network.TutorialType;
import com.prinevia.zips.ui.ConfirmDialog;
import com.prinevia.zips.ui.DeviceDetailFragment;
import com.prinevia.zips.ui.NetworkDetailFragment;
import com.prinevia.zips.ui.ShareFragment;
import com.prinevia.zips.ui.SiteInsightSettingsFragment;
import com.prinevia.zips.ui.SplashFragment;
import com.prinevia.zips.ui.ThreatDetailFragment;
import com.prinevia.zips.ui.ThreatListFragment;
import com.prinevia.zips.ui.ThreatListFragment2;
import com.prinevia.zips.ui.VpnToggleFragment;
import com.prinevia.zips.ui.activation.ActivationFragment;
import com.prinevia.zips.ui.activitymonitor.ActivityMonitorTabsFragment;
import com.prinevia.zips.ui.apprisk.AppRiskDetailFragment;
import com.prinevia.zips.ui.apprisk.AppRiskFragment;
import com.prinevia.zips.ui.apps.AppsDetailFragment;
import com.prinevia.zips.ui.apps.ManualScanFragment;
import com.prinevia.zips.ui.dangerzone.DangerZoneMapFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.eula.EulaFragment;
import com.prinevia.zips.ui.menu.AboutFragment;
import com.prinevia.zips.ui.menu.RadarFragment;
import com.prinevia.zips.ui.menu.SlideOutMenu;
import com.prinevia.zips.ui.status.SubscriptionFragment;
import com.prinevia.zips.ui.util.AppUtils;
import com.prinevia.zips.ui.util.InstallerPreferences;
import com.prinevia.zips.ui.util.UrlHelper;
import com.prinevia.zips.ui.util.ViewAnimations;
import com.prinevia.zlog.ZLog;

import gov.nyc.zips.R;

import java.util.EmptyStackException;
import java.util.List;
import java.util.Stack;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ZipsActivity extends AppCompatActivity implements ZipsHost {

    /**
     * The currently active host instance.
     */
    public static ZipsHost activeInstance = null;
    /**
     * Handles taps on the top bar arrow. On the dashboard and splash screens the arrow is hidden
     * by configureTopBar2, and a tap does not pop anything there.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment currentFragment = getCurrentFragment();
            logInfo("topbariconClickListener: " + currentFragment);

            // onBackPressed closes an open menu instead of popping, so when the menu is open the
            // tap only closes it and the isOpen check below then finds it closed.
            if (!(currentFragment instanceof DashboardFragment) && !(currentFragment instanceof SplashFragment)) {
                ZipsActivity.this.onBackPressed();
            }
            if (slideOutMenu.isOpen()) {
                slideOutMenu.close();
            }
        }
    };
    /**
     * Attached to actionContainer, which stays hidden until showDashboard makes it visible.
     */
    private final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (slideOutMenu.isOpen()) {
                slideOutMenu.close();
            } else {
                slideOutMenu.open();
            }
        }
    };
    /**
     * Reused by every APP_LOOKUP event so the same AppRiskFragment instance returns with its
     * state; showDashboard resets it to null, so the next lookup builds a new one.
     */
    private AppRiskFragment cachedAppRiskFragment = null;
    /**
     * Assigned in onStart: in the nav layout it is the fragment already placed under nav_fragment,
     * otherwise a fresh DashboardFragment that is stacked like any other screen.
     */
    private DashboardFragment dashboardFragment = null;
    /**
     * Set when a menu item opens an external URL; onPause and onStart then pass 0, 0 to
     * overridePendingTransition, so leaving for and coming back from that page is not animated.
     */
    private boolean finishWithTransition = false;
    /**
     * True only when the layout has a nav_fragment view that is visible at onCreate; it selects
     * between the two navigation styles used throughout the class.
     */
    private boolean hasNavFragment;

    // list to hold back stack of fragments
    private Stack<Fragment> fragmentStack;
    /**
     * The logo and arrow share one spot in the top bar; configureTopBar2 fades one in and the
     * other out depending on whether the screen is top level.
     */
    private ImageView topbarLogo;
    private ImageView topbarArrow;
    private View topbarBg;
    private TextView titleText;
    private View actionContainer;
    private SlideOutMenu slideOutMenu;

    /**
     * The last toast shown, kept so a new ShowToastEvent can cancel it before showing the next one
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Only looked up in the nav layout; it stays null otherwise, which is why showNavView and
     * hideNavView check for null.
     */
    private View navView;
    /**
     * Created lazily on the first showDangerZone and then reused, so a saved map position is
     * written to the same instance that is shown.
     */
    private DangerZoneMapFragment mapFragment;

    public ZipsActivity() {
    }

    /**
     * Pushes with the slide animation and keeps the current screen on the stack beneath the new
     * one.
     */
    @Override
    public void showFragment(final Fragment fragment) {
        pushFragment(fragment, true);
    }

    /**
     * With addToStack false and a non-empty stack, the top entry is popped without its own
     * transaction; the replace in pushFragment then takes it off the screen, so the new fragment
     * takes its place and back skips the old one.
     */
    @Override
    public void showFragment(final Fragment fragment, final boolean addToStack) {
        runOnUiThread(() -> {
            if (!addToStack && !fragmentStack.isEmpty()) {
                popTopFragment();
            }
            pushFragment(fragment, true);
        });
    }

    @Override
    public boolean isManualScanShown() {
        return getCurrentFragment() instanceof ManualScanFragment;
    }

    @Override
    public void pushFragment(final Fragment fragment, final boolean left) {
        // runOnUiThread runs the body at once when already on the main thread, so calls from event
        // handlers keep their order; calls from other threads are queued.
        runOnUiThread(() -> {
            try {
                // peek throws EmptyStackException on an empty stack, which routes the first screen
                // of a fresh history to showRootFragment in the catch below.
                Fragment currentFragment = fragmentStack.peek();

                // drop the message fragment from the stack
                if (isOnMessageFragment()) {
                    popTopFragment();
                }

                FragmentTransaction manager = getSupportFragmentManager().beginTransaction();

                // show next fragment in the list
                if (!hasNavFragment) {
                    if (left) {
                        manager.setCustomAnimations(R.anim.z_slide_in_end, R.anim.z_slide_out_start, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
                    } else {
                        manager.setCustomAnimations(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
                    }
                }
                manager.remove(currentFragment);
                manager.replace(R.id.main_container, fragment, "ZFragment");

                manager.commit();

                // add the fragment to the stack
                configureTopBar2(fragment);
                trackFragmentEvent(fragment);
                pushFragment(fragment);

            } catch (final EmptyStackException ex) {
                // stack is empty, so let's just add an item
                showRootFragment(fragment);
            }
        });
    }

    /**
     * Reuses a splash already on top by changing only its text; otherwise a new splash becomes the
     * root, which clears the stack so back cannot return to earlier screens.
     */
    public void showMessage(String message) {

        if (isOnMessageFragment()) {
            SplashFragment splashFragment = (SplashFragment) getCurrentFragment();
            splashFragment.setMessage(message);
        } else {
            SplashFragment splashFragment = new SplashFragment();
            splashFragment.setMessage(message);
            setRootFragment(splashFragment, false);
        }
    }

    /**
     * Pops one screen: true gives the backward slide, false the fade. With one entry or fewer on
     * the stack nothing happens.
     */
    @Override
    public void setBackEnabled(boolean enabled) {
        runOnUiThread(() -> popFragment(enabled));
    }

    /**
     * Makes fragment the only stack entry. Old fragments are removed explicitly only in the nav
     * layout; in the other layout the replace on main_container takes them off the screen.
     */
    public void setRootFragment(final Fragment fragment, final boolean left) {

        final String logMessage = "setFragmentRoot(): " + fragment;

        runOnUiThread(() -> {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            if (left) {
                transaction.setCustomAnimations(R.anim.z_slide_in_end, R.anim.z_slide_out_start, R.anim.z_slide_in_start, R.anim.z_slide_out_end);
            }

            // hide the current fragments
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();

            // Iterate on the current fragment on the fragmentManager
            String msg;
            // The history holder and the dashboard are never removed here: removing the holder
            // would drop the stack it carries, and the dashboard is shown and hidden rather than
            // rebuilt.
            for (Fragment currentFragment : fragments) {
                msg = "\t" + currentFragment.getClass().getSimpleName();

                if (currentFragment instanceof FragmentHistory) {
                    continue;
                }

                if (currentFragment == fragment) {
                    continue;
                }

                // keep the dashboard (we just show / hide it as we switch between other top level fragments)
                if (currentFragment instanceof DashboardFragment) {
                    continue;
                }

                // hide the fragment only when using a nav in the layout
                if (hasNavFragment) {
                    msg = "\tPopped: " + currentFragment.getClass().getSimpleName();
                    transaction.remove(currentFragment);
                }
            }

            // The stack is cleared before the push below, so after this call it holds exactly the
            // new fragment, or nothing when fragment is null.
            clearStack();

            try {
                // add the new fragment
                if (fragment != null) {
                    transaction.replace(R.id.main_container, fragment, "ZFragment");

                    configureTopBar2(fragment);
                    trackFragmentEvent(fragment);
                    pushFragment(fragment);
                }

                // commit throws IllegalStateException once the activity state has been saved, for
                // example while it is stopping; the catch lets that transaction be dropped without
                // crashing.
                transaction.commit();
            } catch (final IllegalStateException ex) {
                String content = "\tException: " + ex;
                String errorMessage = "Exception while trying to show " + fragment.getClass().getSimpleName();
            }
        });
    }

    @Override
    public int getStackSize() {
        // Returns 0 before onCreate has attached the stack from FragmentHistory.
        return (fragmentStack != null) ? fragmentStack.size() : 0;
    }

    /**
     * The SetUiEvent is looked up for the fragment's class first, but it is only used in the nav
     * layout, where the nav DashboardFragment is told which page is current.
     */
    protected void trackFragmentEvent(Fragment fragment) {
        SetUiEvent event = SetUiEvent.forClass(fragment.getClass());
        if (!hasNavFragment) {
            return;
        }

        dashboardFragment.setCurrentPage(event);
    }

    /**
     * The listener stays registered until a COMPLETED result, so other statuses reported by the
     * tutorial manager are ignored and the listener keeps waiting.
     */
    public void refreshState(final boolean showHelp) {
        //------------------------------------
        // start the tutorial and update the state once it completes
        //------------------------------------
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }

        ZipsApp.getInstance().getTutorialManager().addListener(new TutorialListener() {
            @Override
            public void onResult(TutorialType type, TutorialStatus status) {
                if (status == TutorialStatus.COMPLETED) {
                    ZipsApp.getInstance().getTutorialManager().removeListener(this);
                    // After the tutorial, a user who is still not logged in gets an empty splash
                    // as the root screen until the scheduled state update posts the next UI event.
                    if (!ZDetectionInternal.isLoggedIn()) {
                        showMessage("");
                    }
                    ZipsApp.getInstance().scheduleStateUpdate();
                }
            }
        });

        // The listener is added before the tutorial starts, so a result reported during
        // startTutorial is not missed.
        ZipsApp.getInstance().getTutorialManager().startTutorial(getApplicationContext(), showHelp);
    }

    /**
     * configure the top bar action bar
     */
    protected void configureTopBar2(Fragment fragment) {
        // Fragments that do not implement TitleProvider get an empty title, which is also set as
        // the content description below.
        CharSequence title = "";
        if (fragment instanceof TitleProvider) {
            title = ((TitleProvider) fragment).getTitle(this);
        }

        final boolean idDashboard = fragment instanceof DashboardFragment;
        // Top level applies only in the nav layout, to the detail screens listed in
        // isBackStackRoot; those show the logo instead of the back arrow because back cannot pop
        // past them.
        boolean isTopLevel = isBackStackRoot(fragment) && hasNavFragment;

        String logMessage = "configureTopBar(): title=" + title + " isDash=" + idDashboard;
        titleText.setContentDescription(title);

        View refocusView;
        // Example: the dashboard with showNetworkName false hides the title and moves the title
        // text into the logo's content description, so screen readers still announce it.
        if (idDashboard || isTopLevel) {

            final boolean showNetworkName = AppUtils.showNetworkName(getApplicationContext());
            if (showNetworkName) {
                titleText.setText(title);
                ViewAnimations.fadeIn(titleText, 150);

                refocusView = titleText;
            } else {
                titleText.setText("");
                titleText.setVisibility(View.GONE);
                topbarLogo.setContentDescription(title);
                refocusView = topbarLogo;
            }
            ViewAnimations.fadeOut(topbarArrow);
            ViewAnimations.fadeIn(topbarLogo, 150);
        } else {
            titleText.setText(title);

            ViewAnimations.fadeOut(topbarLogo);
            ViewAnimations.fadeIn(topbarArrow, 150);
            ViewAnimations.fadeIn(titleText, 150);

            refocusView = titleText;
        }

        // Runs after the branch above and repeats the top-level styling, setting the title text
        // and fading it in even when showNetworkName was false.
        if (isTopLevel) {
            titleText.setText(title);

            ViewAnimations.fadeIn(topbarLogo);
            ViewAnimations.fadeOut(topbarArrow);
            ViewAnimations.fadeIn(titleText, 150);
        }

        // Splash, EULA and activation screens draw without the bar background; INVISIBLE keeps its
        // layout space, so content does not shift when it comes back.
        if ((fragment instanceof SplashFragment) || (fragment instanceof EulaFragment) || (fragment instanceof ActivationFragment)) {
            if (topbarBg.getVisibility() == View.VISIBLE) {
                topbarBg.setVisibility(View.INVISIBLE);
            }
        } else {
            // With accessibility on, focus is pulled to the bar and then moved to the title or
            // logo, so the screen reader starts on the new screen's name.
            if (ZipsApp.getInstance().isAccessibilityEnabled()) {
                topbarBg.requestFocus();
                refocusView.setFocusable(true);
                refocusView.setFocusableInTouchMode(true);
                refocusView.setClickable(false);
                // The delegate reapplies focusable and non-clickable each time an accessibility
                // event is initialised, so the header is announced as text and not as a button.
                ViewCompat.setAccessibilityDelegate(refocusView, new AccessibilityDelegateCompat() {
                    @Override
                    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
                        host.setFocusable(true);
                        host.setFocusableInTouchMode(true);
                        host.setClickable(false);
                        host.setLongClickable(false);
                    }
                });
                final View fRefocusView = refocusView;
                // The 500 ms delay lets the fade-in animations start before focus moves; the focus
                // request and the focused event are each sent only if not already in effect.
                refocusView.postDelayed(() -> {
                    if (!fRefocusView.hasFocus()) {
                        fRefocusView.requestFocus();
                    }
                    if (!fRefocusView.isAccessibilityFocused()) {
                        fRefocusView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                    }
                }, 500);
            }

            if (topbarBg.getVisibility() != View.VISIBLE) {
                topbarBg.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finishes with RESULT_OK only when both the detection SDK token and a non-empty access token
     * from the manager are present; otherwise it starts login and resets the SDK error state, and
     * the activity stays open.
     */
    private void checkAuthAndFinish() {
        if (ZDetectionInternal.hasAuthToken(getApplicationContext())
                && !TextUtils.isEmpty(ZipsApp.getInstance().getInTuneManager().getAccessToken())) {
            setResult(RESULT_OK);
            finish();
        } else {
            ZipsApp.getInstance().getInTuneManager().startLogin();
            ZDetectionInternal.resetErrorState();
        }
    }

    private void showDashboard() {
        // Resets to the dashboard unless the host already shows it as the only entry, so repeated
        // DASHBOARD events do not rebuild the stack.
        if (ActivityUtils.getHostOrDefault().getStackSize() != 1 || !(getCurrentFragment() instanceof DashboardFragment)) {
            setRootFragment(dashboardFragment, false);
        }

        // clear the cache
        cachedAppRiskFragment = null;

        // show extra actions menu
        actionContainer.setVisibility(View.VISIBLE);
    }

    private void showNavView() {
        if (navView != null && navView.getVisibility() != View.VISIBLE) {
            navView.setVisibility(View.VISIBLE);
        }
    }

    private void hideNavView() {
        if (navView != null) {
            navView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean hasFragment() {
        return hasNavFragment;
    }

    /**
     * Opens SiteInsightSettingsFragment with a fade, unless it is already on top.
     */
    private void showHomeFragment() {
        if (!(getCurrentFragment() instanceof SiteInsightSettingsFragment)) {
            pushFragment(new SiteInsightSettingsFragment(), false);
        }
    }

    private void showVpnStatusFragment() {
        if (!(getCurrentFragment() instanceof SubscriptionFragment)) {
            // Without a subscription the screen becomes the root so back cannot leave it; with one
            // it is pushed with a fade on top of the current screen.
            if (!ZipsApp.getInstance().getSubscriptionManager().isSubscribed()) {
                showRootFragment(new SubscriptionFragment());
            } else {
                pushFragment(new SubscriptionFragment(), false);
            }
        }
    }

    /**
     * Used for DASHBOARD in the nav layout; DeviceDetailFragment is a back stack root, so showing
     * it there also resets the stack.
     */
    private void showScanFragment() {
        if (!(getCurrentFragment() instanceof DeviceDetailFragment)) {
            showFragment(new DeviceDetailFragment());
        }
    }

    private void showDetailsFragment() {
        if (!(getCurrentFragment() instanceof VpnToggleFragment)) {
            setRootFragment(new VpnToggleFragment(), false);
        }
    }

    /**
     * A null location keeps the map's previously saved position; a non-null one is written into
     * the cached map fragment before it is shown.
     */
    private void showDangerZone(LatLng location) {
        if (mapFragment == null) {
            mapFragment = new DangerZoneMapFragment();
        }

        if (location != null) {
            mapFragment.savePosition(getApplicationContext(), (float) location.latitude, (float) location.longitude, -1);
        }

        // When the map is already on top, only the saved position changes.
        if (!(getCurrentFragment() instanceof DangerZoneMapFragment)) {
            pushFragment(mapFragment, true);
        }
    }

    /**
     * get the current visible fragment
     * <p>
     * return fragment near the top of the stack which is currently visible to the user
     */
    public Fragment getCurrentFragment() {
        // Returns null for an empty stack, so instanceof checks on the result are false.
        return (!fragmentStack.isEmpty()) ? fragmentStack.peek() : null;
    }

    /**
     * check if the user is on the activation fragment
     */
    public boolean isOnActivationFragment() {
        return (getCurrentFragment() instanceof ActivationFragment);
    }

    /**
     * validate that google play services is available on this device
     */
    private boolean checkPlayServices() {
        // Any result other than SUCCESS is logged to the detection SDK and the local log, and the
        // method returns false.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode != ConnectionResult.SUCCESS) {
            final String message = "Device does not support GCM / Google Play Services";
            ZDetectionInternal.logEvent(ZLogLevel.WARNING, message);
            logError(message);

            return false;
        }

        return true;
    }

    /**
     * Prefixes every message with the class name so this activity's entries can be found in the
     * shared log.
     */
    private void logError(String format, Object... params) {
        ZLog.e("ZipsActivity: " + format, params);
    }

    private void logInfo(String format, Object... params) {
        ZLog.i("ZipsActivity: " + format, params);
    }

    /**
     * check if the app was launched from the history stack
     */
    private boolean wasLaunchedFromHistory() {
        // Tests a single flag bit, so other flags on the launch intent do not affect the result.
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    /**
     * Clears the entire stack.
     */
    private void clearStack() {
        fragmentStack.clear();
    }

    @Override
    public void onBackPressed() {
        String launchedFromHistory = "\tLaunched from history: " + wasLaunchedFromHistory();
        String stackCount = "\tstackCount: " + getStackSize();

        // Checks run in order: an open menu is only closed; a EULA screen may ask for
        // confirmation; only then is a screen popped.
        if (slideOutMenu.isOpen()) {
            slideOutMenu.close();
        } else if (AppUtils.confirmEulaDecline(this) && getCurrentFragment() instanceof EulaFragment) {
            // show the ask to decline dialog
            ConfirmDialog dialog = new ConfirmDialog(ActivityUtils.getHostActivity());
            dialog.setTitleResId(R.string.eula_decline_title);
            dialog.setTextResId(R.string.eula_decline_message);
            dialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusHelper.post(new EulaDeclinedEvent());
                }
            });
            dialog.showConfirm();
        } else {
            Fragment popped = getCurrentFragment();
            String currentMessage = "\tCurrent Fragment: " + popped;

            // give fragment a chance to consume the back button
            if (popped instanceof BackPressHandler) {
                BackPressHandler handler = (BackPressHandler) popped;
                if (handler.handleBackPressed()) {
                    return;
                }
            }

            // The app-risk report counts as seen when leaving that screen. cachedAppRiskFragment is kept until
            // showDashboard.
            if (popped instanceof AppRiskFragment) {
                ZipsApp.getInstance().getAppRiskManager().markShown();
            }

            // popFragment has already shown the next screen; the sticky SetUiEvent posted below
            // only lets other subscribers and the routing in onEvent agree on the current page.
            Fragment next = popFragment(true);
            String nextMessage = "\tPopped - now showing: " + next;
            SetUiEvent event;

            if (next != null) {
                event = SetUiEvent.forClass(next.getClass());

                String eventMessage = "\tEvent for fragment: " + event;
                // Screens with no matching SetUiEvent stay shown after the pop, but nothing is
                // posted.
                if (event == null) {
                    return;
                }
            } else {
                // avoid letting the user get to an onboarding screen -
                // instead show the dashboard
                if (ZDetectionInternal.hasAuthToken(getApplicationContext())) {

                    // Example: in the single-container layout with stack [AboutFragment],
                    // popFragment returns null, About is not top level, so DASHBOARD is posted and
                    // showDashboard makes the dashboard the root instead of closing the app.
                    if (getStackSize() <= 1 && !isTopLevelFragment(popped)) {
                        event = SetUiEvent.DASHBOARD;
                    } else {
                        // go up the activity stack
                        super.onBackPressed();
                        return;
                    }
                } else {
                    // Without an auth token, back with nothing left to pop falls through to the
                    // default behaviour instead of showing the dashboard.
                    super.onBackPressed();
                    return;
                }
            }

            BusHelper.postSticky(event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent dataIntent = getIntent();
        String intentMessage = "\tintent=" + InstallerPreferences.describe(dataIntent);

        setContentView(R.layout.zips_activity);

        // The activation extra must be present and true; in that case the contents view is left
        // hidden while checkAuthAndFinish either finishes or starts login.
        if (getIntent().hasExtra("intune_activation") && getIntent().getBooleanExtra("intune_activation", false)) {
            checkAuthAndFinish();
        } else {
            findViewById(R.id.zips_contents).setVisibility(View.VISIBLE);
        }

        // ------------------------------------
        // use a headless fragment to keep the fragment stack
        // ------------------------------------
        FragmentHistory history = (FragmentHistory) getSupportFragmentManager().findFragmentByTag("backstack");

        // findFragmentByTag returns the existing holder after recreation, so fragmentStack below
        // is the same object and the previous screens are kept.
        if (history == null) {
            // no state has been retained - create a new history fragment
            history = new FragmentHistory();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(history, "backstack");
            transaction.commit();
        }

        // re-initialize the stack to whatever is stored in the headless fragment
        fragmentStack = history.fragmentStack;
        String stackMessage = "Stack size : " + fragmentStack.size();

        titleText = (TextView) findViewById(R.id.base_title_text);
        topbarLogo = (ImageView) findViewById(R.id.topbar_logo);
        topbarArrow = (ImageView) findViewById(R.id.topbar_arrow);

        View frag = findViewById(R.id.nav_fragment);
        // Layouts without nav_fragment leave hasNavFragment false and navView null.
        if (frag != null) {
            hasNavFragment = frag.getVisibility() == View.VISIBLE;
            navView = findViewById(R.id.nav_view);
        }

        // change status bar color on lollipop and above
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.window_status_bar));
        }

        slideOutMenu = (SlideOutMenu) findViewById(R.id.slide_out_menu);
        topbarBg = findViewById(R.id.topbar_bg);
        findViewById(R.id.topbar_arrow).setOnClickListener(backClickListener);
        actionContainer = findViewById(R.id.action_container);
        // Hidden until showDashboard, which is the only place in this class that makes it visible.
        actionContainer.setVisibility(View.GONE);
        actionContainer.setOnClickListener(menuClickListener);

        checkPlayServices();

        if (ZipsApp.getInstance().getBlackberryManager() != null && ZipsApp.getInstance().getBlackberryManager().isEnabled()) {
            ZipsApp.getInstance().getBlackberryManager().attach(this);
        }

        // Writes a boolean flag into the zcloud preferences on every create.
        getApplicationContext().getSharedPreferences("zcloud", MODE_PRIVATE).edit().putBoolean("com.prinevia.zips.hostapp", true).apply();

        activeInstance = this;

        // Send activity intent to the bus
        ZipsIntent zipsIntent = new ZipsIntent(getIntent());
        // Posted sticky because the bus is only registered in onStart, after onCreate; the
        // onEvent(ZipsIntent) handler receives it on registration and turns it into a UI event.
        BusHelper.postSticky(zipsIntent);
    }

    static void doNothing() {
    }

    @Override
    protected void onDestroy() {
        // Clearing only when the static still points here keeps a newer instance, created before
        // this one is destroyed, as the active host.
        super.onDestroy();
        if (activeInstance == this) {
            activeInstance = null;
        }
    }

    /**
     * As a sticky subscriber it also receives the last posted menu event again each time onStart
     * registers, which is why most branches check the current fragment before pushing.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(MenuItemSelectedEvent event) {
        String eventMessage = "onEvent:" + event.toString();

        if (event.getItem() == MenuItemSelectedEvent.Item.RATE_APP) {
            if (!TextUtils.isEmpty(getString(R.string.rate_url))) {
                // rate_url is formatted with the package name; a market: scheme goes to the store
                // app, anything else to the URL helper.
                String url = getString(R.string.rate_url, getPackageName());

                if (url.startsWith("market:")) {
                    Uri uri = Uri.parse(url);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    int flags;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // L
                        flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                    } else {
                        flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
                    }
                    goToMarket.addFlags(flags);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
                        helper.openUrl("http://play.google.com/store/apps/details?id=" + getPackageName());
                    }
                } else {
                    UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
                    helper.openUrl(url);
                }
                // Marks that the user left for an external page, so the transition is suppressed
                // in onPause and on return in onStart.
                finishWithTransition = true;
            }
        } else if (event.getItem() == MenuItemSelectedEvent.Item.FAQ) {
            UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
            helper.openUrl(getString(R.string.faq_url));
            finishWithTransition = true;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.TERMS_CONDITION) {
            UrlHelper helper = new UrlHelper(getApplicationContext(), false, true);
            helper.openUrl(getString(R.string.terms_and_conditions_url));
            finishWithTransition = true;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.SHARE) {
            // share your status fragment
            if (!(getCurrentFragment() instanceof ShareFragment)) {
                pushFragment(new ShareFragment(), false);
            }
        } else if (event.getItem() == MenuItemSelectedEvent.Item.DISABLE_FOREGROUND) {
            // DISABLE_FOREGROUND and unrecognised items return before the shared closeDelayed(5),
            // so the menu stays as it is.
            return;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.NETWORK_MONITOR) {
            slideOutMenu.closeDelayed(100);
            if (!(getCurrentFragment() instanceof RadarFragment)) {
                pushFragment(new RadarFragment(), false);
            }
            return;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.FULL_LOGS) {
            // threat full log fragment
            slideOutMenu.closeDelayed(100);
            // Full logs and About are routed through SetUiEvent instead of being pushed here, so
            // onEvent(SetUiEvent) applies the same duplicate checks as other sources.
            SetUiEvent setEvent = SetUiEvent.FULL_THREAT_LIST;
            BusHelper.postSticky(setEvent);
            return;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.ABOUT) {
            slideOutMenu.closeDelayed(100);
            SetUiEvent setEvent = SetUiEvent.ABOUT;
            BusHelper.postSticky(setEvent);
            return;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.CLEAR_LOG) {
            // Deleting the log needs the last sticky ThreatEvent; without one no dialog appears.
            ThreatEvent state = BusHelper.getSticky(ThreatEvent.class);
            if (state != null) {
                showDeleteLogDialog(state.getThreatState());
            }
            return;
        } else if (event.getItem() == MenuItemSelectedEvent.Item.HELP) {
            String url = getString(R.string.help_content_url);
            if (!TextUtils.isEmpty(url)) {
                UrlHelper helper = new UrlHelper(this, false, true);
                helper.openUrl(url);
                finishWithTransition = true;
            }
        } else if (event.getItem() == MenuItemSelectedEvent.Item.TUTORIAL) {
            refreshState(false);
        } else if (event.getItem() == MenuItemSelectedEvent.Item.SITE_INSIGHT) {
            BusHelper.postSticky(SetUiEvent.SITE_INSIGHT);
        } else if (event.getItem() == MenuItemSelectedEvent.Item.DANGERZONE) {
            BusHelper.postSticky(SetUiEvent.DANGER_ZONE);
            slideOutMenu.closeDelayed(60);
            return;
        } else {
            return;
        }

        // Reached only by branches that do not return early; those set their own close delay or do
        // not close the menu.
        slideOutMenu.closeDelayed(5);
    }

    /**
     * Shows the nav view first for every event; the splash, activation and EULA branches then hide
     * it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final SetUiEvent event) {
        String eventMessage = "onEvent:" + event.toString();
        String currentMessage = "\tcurrent:" + getCurrentFragment();

        if (hasNavFragment) {
            showNavView();
        }

        if (event == SetUiEvent.SPLASH) {
            if (hasNavFragment) {
                hideNavView();
            }
            // The message travels in the event's extras. They are cleared after use, so a later
            // redelivery of the same sticky event shows an empty message.
            String message = (String) event.getExtra("message");
            message = (message != null) ? message : "";
            showMessage(message);
            event.clearExtras();
        } else if (event == SetUiEvent.ACTIVATION || event == SetUiEvent.DISCONNECT_WIFI || event == SetUiEvent.SUBSCRIPTION_ERROR || event == SetUiEvent.SUBSCRIPTION_ENDED) {
            showMainEntryScreen();

            // hide the nav fragment
            hideNavView();
        } else if (event == SetUiEvent.DASHBOARD || event == SetUiEvent.DASHBOARD_BASIC) {
            // DASHBOARD means the device detail screen in the nav layout and the stacked dashboard
            // in the single-container layout.
            if (hasNavFragment) {
                showScanFragment();
            } else {
                showDashboard();
            }
        } else if (event == SetUiEvent.EULA) {
            // hide the nav fragment
            if (hasNavFragment) {
                hideNavView();
            }

            showEula();
        } else if (event == SetUiEvent.MANUAL_SCAN) {
            showSettingsFragment();
        } else if (event == SetUiEvent.TUTORIAL) {
            refreshState(false);
        } else if (event == SetUiEvent.VPN_TOGGLE) {
            showDetailsFragment();
        } else if (event == SetUiEvent.SITE_INSIGHT) {
            showHomeFragment();
        } else if (event == SetUiEvent.SUBSCRIPTION || event == SetUiEvent.SUBSCRIPTION_PURCHASE) {
            showVpnStatusFragment();
        } else if (event == SetUiEvent.THREAT_DETAIL) {
            // Each detail branch returns when that screen is already on top, so sticky redelivery
            // or repeated taps do not stack duplicates.
            if (getCurrentFragment() instanceof ThreatDetailFragment) {
                return;
            }

            // get dialog params
            Threat threat = (Threat) event.getExtra("threat");
            // The title extra is passed to ThreatDetailFragment.newInstance along with the threat
            // object.
            String epoch = (String) event.getExtra("title");
            ThreatDetailFragment fragment = ThreatDetailFragment.newInstance(threat, epoch);
            showFragment(fragment);
        } else if (event == SetUiEvent.APP_PRIVACY_DETAIL) {
            if (getCurrentFragment() instanceof AppRiskDetailFragment) {
                return;
            }

            AppRisk entry = (AppRisk) event.getExtra("entry");
            BaseTopBarFragment fragment = AppRiskDetailFragment.newInstance(entry);
            showFragment(fragment);
        } else if (event == SetUiEvent.DEVICE_DETAIL) {
            if (getCurrentFragment() instanceof DeviceDetailFragment) {
                return;
            }
            showFragment(new DeviceDetailFragment());
        } else if (event == SetUiEvent.APP_DETAIL) {
            if (getCurrentFragment() instanceof AppsDetailFragment) {
                return;
            }

            showFragment(new AppsDetailFragment());
        } else if (event == SetUiEvent.APP_LOOKUP) {
            if (getCurrentFragment() instanceof AppRiskFragment) {
                return;
            }

            // only animate a newly created fragment
            boolean animate = false;
            // animate chooses the push style: a new fragment slides in, while the cached one fades
            // in; in the nav layout pushFragment uses no custom animation either way.
            if (cachedAppRiskFragment == null) {
                animate = true;
                cachedAppRiskFragment = new AppRiskFragment();
            }

            pushFragment(cachedAppRiskFragment, animate);
        } else if (event == SetUiEvent.NETWORK_DETAIL) {
            if (getCurrentFragment() instanceof NetworkDetailFragment) {
                return;
            }
            showFragment(new NetworkDetailFragment());
        } else if (event == SetUiEvent.FULL_THREAT_LIST) {
            if (getCurrentFragment() instanceof ThreatListFragment2) {
                return;
            }

            pushFragment(new ThreatListFragment2(), false);
        } else if (event == SetUiEvent.ACTIVE_THREAT_LIST) {
            if (getCurrentFragment() instanceof ThreatListFragment) {
                return;
            }
            ThreatCategory category = (ThreatCategory) event.getExtra("category");
            showFragment(ThreatListFragment.newInstance(category));
        } else if (event == SetUiEvent.ACTIVITY_MONITOR) {
            if (getCurrentFragment() instanceof ActivityMonitorTabsFragment) {
                return;
            }
            showFragment(new ActivityMonitorTabsFragment());
        } else if (event == SetUiEvent.ACTIVITY_MONITOR_DETAIL) {
            if (getCurrentFragment() instanceof ThreatListFragment2) {
                return;
            }
            // Both type and days must be present as Integer extras; a missing one fails unboxing
            // with a NullPointerException.
            int categoryData = (Integer) event.getExtra("type");
            int days = (Integer) event.getExtra("days");
            String title = (String) event.getExtra("title");
            showFragment(ThreatListFragment2.newInstance(categoryData, days, title));
        } else if (event == SetUiEvent.ABOUT) {
            showSettingsMenu();
        } else if (event == SetUiEvent.DANGER_ZONE) {
            // A null location shows the map at its previously saved position.
            showDangerZone(null);
        } else {
            String unrecognizedMessage = "\tUnrecognized event: " + event;
        }
    }

    private void showDeleteLogDialog(final ThreatState threatState) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setTitleResId(R.string.delete_log_title);
        dialog.setTextResId(R.string.delete_log_message);
        // With an active critical threat and deletion not allowed, the dialog only shows an error
        // text with no decline button and no confirm listener, so nothing is deleted.
        if (threatState.getDetectionState().hasActiveCriticalThreat() && !AppUtils.canDeleteLogWithActiveThreats(this)) {
            dialog.setTextResId(R.string.delete_log_error);
            dialog.setDeclineVisible(false);
        } else {
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming posts PlaceholderEvent and dismisses the dialog.
                    BusHelper.post(new PlaceholderEvent());
                    dialog.dismiss();
                }
            };
            dialog.setTextResId(R.string.delete_log_message);
            dialog.setConfirmListener(clickListener);
        }
        dialog.showConfirm();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final ShowToastEvent event) {
        String eventMessage = "onEvent:" + event.toString();
        // Cancelling the previous toast makes rapid events replace each other instead of queueing
        // up.
        if (toast != null) {
            toast.cancel();
        }

        toast = Toast.makeText(this, event.getMessage(), Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Receives a ZipsIntent via the EventBus and posts the UI event it carries.
     *
     * @param event with the event Intent
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final ZipsIntent event) {
        String eventMessage = "onEvent:" + event.toString();

        final SetUiEvent setUiEvent = event.getUiEvent();

        // Intents that map to no UI event are ignored; others are reposted sticky so the
        // SetUiEvent handler also sees them after a later registration.
        if (setUiEvent != null) {
            BusHelper.postSticky(setUiEvent);
        }
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        String intentMessage = "onNewIntent(): " + intent;

        if (intent != null) {
            // Posted non-sticky, unlike the launch intent in onCreate; getIntent() still returns
            // the launch intent because setIntent is not called here.
            BusHelper.post(new ZipsIntent(intent));
        }
    }

    @Override
    protected void onPause() {
        // Skips the exit animation when leaving for an external page opened from the menu.
        if (finishWithTransition) {
            overridePendingTransition(0, 0);
        }

        super.onPause();
    }

    /**
     * Called at the end of onResume().
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        // Runs on every resume, so the checks below read the current referrer and launch intent
        // each time.
        checkAppTampering();
    }

    void checkAppTampering() {
        // getReferrer exists only from API 22; below that only the extras check runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) { //API-22
            Uri referrerUri = getReferrer();
            if (referrerUri != null) {
                String referrer = referrerUri.getAuthority();
                // The referrer authority and the extras text are matched by substring, and each
                // marker found is reported separately to the detection SDK.
                if (referrer.contains("io.va.exposed")) {
                    String message = "[APP-TAMPERING] Virtual(App|Xposed) detected: " + "io.va.exposed";
                    ZDetectionInternal.reportAppTampering("io.va.exposed", "Application virtualized with (App|Xposed)");
                }
                if (referrer.contains("io.virtualapp")) {
                    String message = "[APP-TAMPERING] Virtual(App|Xposed) detected: " + "io.virtualapp";
                    ZDetectionInternal.reportAppTampering("io.virtualapp", "Application virtualized with (App|Xposed)");
                }
            }
        }

        // Bundle.toString lists the extras' keys and values, so the markers are matched anywhere
        // in that text.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String data = bundle.toString();
            if (data.contains("_VA_|_ui_callback_")) {
                String message = "[APP-TAMPERING] Virtual(App|Xposed) detected: " + "_VA_|_ui_callback_";
                ZDetectionInternal.reportAppTampering("_VA_|_ui_callback_", "Application virtualized with (App|Xposed)");
            }
            if (data.contains("_VA_|_sender_")) {
                String message = "[APP-TAMPERING] Virtual(App|Xposed) detected: " + "_VA_|_sender_";
                ZDetectionInternal.reportAppTampering("_VA_|_sender_", "Application virtualized with (App|Xposed)");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String fragmentMessage = "\tFragment: " + ((getCurrentFragment() != null) ? getCurrentFragment().getClass().getSimpleName() : "null");
        String loggedInMessage = "\tisLoggedIn: " + ZDetectionInternal.isLoggedIn();

        // dashboardFragment is assigned in onStart, which runs before onResume; in the nav layout
        // it stays null if no fragment is found under nav_fragment, and then this block is
        // skipped.
        if (dashboardFragment != null) {
            // Both alternatives give null for an empty stack, and configureTopBar2 then styles the
            // bar as a non-top-level screen with an empty title.
            Fragment current = (!fragmentStack.isEmpty()) ? fragmentStack.peek() : getCurrentFragment();
            configureTopBar2(current);
            BusHelper.post(RefreshThreatEvent.getInstance());

            // check intent for danger zone
            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("showDangerZone", false)) {
                float lat = intent.getFloatExtra("lat", 0);
                float lng = intent.getFloatExtra("lng", 0);

                // Either coordinate equal to zero gives a null location; for example lat 40.7 with
                // lng 0 opens the map at its saved position instead.
                LatLng location = ((lat != 0 && lng != 0)) ? new LatLng(lat, lng) : null;
                showDangerZone(location);

                // The extras are removed after use so later resumes of the same intent do not open
                // the map again.
                intent.removeExtra("showDangerZone");
                intent.removeExtra("lat");
                intent.removeExtra("lng");
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();

        if (dashboardFragment == null) {
            // The nav layout uses the fragment the layout itself placed under nav_fragment; the
            // other layout creates one that setRootFragment can stack.
            dashboardFragment = (hasNavFragment) ? (DashboardFragment) getSupportFragmentManager().findFragmentById(R.id.nav_fragment) : new DashboardFragment();
        }

        // Registering here delivers the latest sticky events, including the launch ZipsIntent and
        // the last SetUiEvent, to the onEvent handlers.
        BusHelper.register(this);

        // Returning from an external page opened from the menu also skips the enter animation, and
        // the flag is reset for the next time.
        if (finishWithTransition) {
            finishWithTransition = false;
            overridePendingTransition(0, 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // While stopped no events are handled; sticky ones are replayed when onStart registers
        // again.
        BusHelper.unregister(this);
    }

    // *********************************************************
    // Fragment stack management
    // *********************************************************

    /**
     * Pop the top fragment from the current stack.
     */
    private Fragment popTopFragment() {
        // Throws EmptyStackException on an empty stack; callers check the size or emptiness first.
        return fragmentStack.pop();
    }

    /**
     * pop the top item off the stack and show the next visible fragment if we
     * have more than one on the stack
     */
    private Fragment popFragment(boolean left) {

        // Example: stack [Dashboard, About] pops About, shows Dashboard and returns it; a stack of
        // one or zero returns null and changes nothing.
        Fragment next = null;
        final int stackSize = fragmentStack.size();

        if (stackSize > 1) {
            // pop the top item
            Fragment poppedFragment = popTopFragment();

            // the next fragment to show
            next = fragmentStack.peek();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            if (left) {
                // The backward slide swaps the enter and exit animations used when pushing, so the
                // old screen leaves toward the side the new one came from.
                transaction.setCustomAnimations(R.anim.z_slide_in_start, R.anim.z_slide_out_end, R.anim.z_slide_in_end, R.anim.z_slide_out_start);
            } else {
                transaction.setCustomAnimations(R.anim.z_fade_in_fast, R.anim.z_fade_out_fast, R.anim.z_fade_in_fast, R.anim.z_fade_out_fast);
            }

            transaction.remove(poppedFragment);

            // The next screen is added again, since the replace that showed the popped screen
            // removed it from the container.
            transaction.add(R.id.main_container, next, "ZFragment");
            transaction.commit();
            configureTopBar2(next);
            trackFragmentEvent(next);
        }

        return next;
    }

    /**
     * In the nav layout these detail screens restart the stack when pushed and get the top-level
     * top bar, so back cannot walk through earlier detail screens.
     */
    private boolean isBackStackRoot(Fragment fragment) {
        return (fragment instanceof DeviceDetailFragment) || (fragment instanceof NetworkDetailFragment) || (fragment instanceof AppRiskFragment) || (fragment instanceof ActivityMonitorTabsFragment) || (fragment instanceof ThreatListFragment) || (fragment instanceof AppsDetailFragment) || (fragment instanceof DangerZoneMapFragment) ||
                (fragment instanceof AboutFragment)||
                (fragment instanceof ThreatListFragment2);
    }

    /**
     * Screens from which back may leave the activity; onBackPressed posts DASHBOARD only for a
     * single entry that is not one of these.
     */
    private boolean isTopLevelFragment(Fragment fragment) {
        return (fragment instanceof VpnToggleFragment) || (fragment instanceof DashboardFragment) || (fragment instanceof ActivationFragment) || (fragment instanceof SubscriptionFragment) || (fragment instanceof SplashFragment) || (fragment instanceof EulaFragment);
    }

    /**
     * push a new fragment onto the top of the stack
     */
    private void pushFragment(final Fragment fragment) {

        // If we're at the root - we need to clear the stack first
        if (hasNavFragment && isBackStackRoot(fragment)) {
            fragmentStack.clear();
        }

        fragmentStack.add(fragment);
    }

    public void showRootFragment(Fragment fragment) {
        // Uses no slide, and clears the stack so the fragment becomes the only entry.
        setRootFragment(fragment, false);
    }

    public boolean isOnMessageFragment() {
        return getCurrentFragment() instanceof SplashFragment;
    }

    public void showSettingsMenu() {
        if (!(getCurrentFragment() instanceof AboutFragment)) {
            pushFragment(new AboutFragment(), false);
        }
    }

    protected void showMainEntryScreen() {
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }

        // Returns early when activation is already on top, so a replayed ACTIVATION event does not
        // push a second one.
        if (!isOnActivationFragment()) {
            // start the activation process. we want this to animate the fragment into the view
            final ActivationFragment activationFragment = new ActivationFragment();

            // if we're on the splash screen - we don't want to animate it over the top of it
            if (getCurrentFragment() instanceof SplashFragment) {
                setRootFragment(activationFragment, false);
            } else {
                pushFragment(activationFragment, true);
            }
        }
    }

    /**
     * A EULA screen already on top is kept, so a replayed event does not push another one.
     */
    protected void showEula() {
        if (slideOutMenu != null) {
            slideOutMenu.close();
        }

        if (!(getCurrentFragment() instanceof EulaFragment)) {
            // Pushed with a fade, keeping the screen below on the stack.
            pushFragment(new EulaFragment(), false);
        }
    }

    protected void showSettingsFragment() {
        // MANUAL_SCAN events open ManualScanFragment with a fade unless it is already on top,
        // which isManualScanShown also reports.
        if (!(getCurrentFragment() instanceof ManualScanFragment)) {
            pushFragment(new ManualScanFragment(), false);
        }
    }
}
