package com.prinevia.zips.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.prinevia.zdetection.service.ZPermissionCheckActivity;
import com.prinevia.zdetection.service.ZVpnService;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.Console;
import com.prinevia.zips.insight.SIUrlCheckActivity;
import com.prinevia.zips.zcloud.ZipsZcloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import gov.nyc.zips.R;

/**
 * Site Insight: its settings screen, opened from the side menu after a console login and the
 * console's phishing policy, and the link check it hands a URL to.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteInsightTest extends LoggedInDashboard {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The console's phishing policy. */
    private static void phishingPolicy(ZipsZcloud.UpdatePhishingPolicy.Builder policy) {
        Console.zipsCommand(ZipsZcloud.zips_command_names.COMMAND_UPDATE_PHISHING_POLICY,
                ZipsZcloud.zIPSCommand.newBuilder().setUpdatePhishingPolicy(policy));
    }

    /** Opens the side menu from the top bar and taps "Site Insight". */
    private SiteInsightSettingsFragment openSiteInsight() {
        activity.findViewById(R.id.action_container).performClick();
        ViewGroup panel = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.slide_out_menu)).getChildAt(0);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView item = (TextView) panel.getChildAt(i);
            if (activity.getString(R.string.site_insight_title).contentEquals(item.getText())) {
                item.performClick();
            }
        }
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
        assertTrue(activity.getCurrentFragment() instanceof SiteInsightSettingsFragment);
        return (SiteInsightSettingsFragment) activity.getCurrentFragment();
    }

    /** The scan's result follows its error from the same thread. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private void clearStartedActivities() {
        while (shadowOf(app).getNextStartedActivity() != null) {
        }
    }

    @Test
    public void protectionSwitchTurnsThePhishingVpnOnAndOff() {
        phishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setAllowEndUserControl(true));
        View screen = openSiteInsight().getView();
        SwitchCompat protection = screen.findViewById(R.id.site_insight_continuous_protection_switch);
        assertTrue(protection.isShown());
        assertFalse(protection.isChecked());
        clearStartedActivities();

        protection.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", false));
        assertTrue(ZVpnService.isPhishingVpnEnabled());
        // the VPN's start asks for the VPN permission, behind the justification; ZVpnService itself
        // can't run here (VpnService.Builder.addAddress needs InetAddress.parseNumericAddress)
        Intent ask = shadowOf(app).getNextStartedActivity();
        assertEquals(ZPermissionCheckActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(Arrays.asList(ZVpnService.VPN_ANDROID_PERMISSION), ask.getStringArrayListExtra("permissions"));
        assertEquals(PermissionJustificationActivity.class.getName(),
                ((Intent) ask.getParcelableExtra("justificationIntent")).getComponent().getClassName());

        protection.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(ZipsStatistics.getBooleanStat("STAT_VPN_USER_ENABLED", true));
        assertFalse(ZVpnService.isPhishingVpnEnabled());
    }

    @Test
    public void checkFieldRefusesAnEmptyLinkAndChecksAnEnteredOne() throws Exception {
        phishingPolicy(ZipsZcloud.UpdatePhishingPolicy.newBuilder().setUrlSharing(true));
        View screen = openSiteInsight().getView();
        EditText entry = screen.findViewById(R.id.site_insight_check_entry);
        View check = screen.findViewById(R.id.site_insight_check_button);
        assertTrue(entry.isShown());
        entry.setText("  ");
        assertFalse(check.isEnabled());

        entry.setText("example.com/login");
        assertTrue(check.isEnabled());
        clearStartedActivities();
        check.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(SIUrlCheckActivity.class.getName(), intent.getComponent().getClassName());
        SIUrlCheckActivity checkActivity = start(Robolectric.buildActivity(SIUrlCheckActivity.class, intent));

        // the rule engine holds no phishing rule: the check fails, and the user may retry or close
        TextView title = checkActivity.findViewById(R.id.insight_title);
        TextView retry = checkActivity.findViewById(R.id.safe_button);
        Console.waitFor(title::isShown);
        settle();
        assertEquals(checkActivity.getString(R.string.site_insight_threat_failure_title), title.getText().toString());
        assertEquals("The link https://example.com/login could not be checked.",
                ((TextView) checkActivity.findViewById(R.id.insight_message)).getText().toString());
        assertFalse(checkActivity.findViewById(R.id.risky_button).isShown());
        assertEquals(checkActivity.getString(R.string.retry), retry.getText().toString());

        retry.performClick();
        assertFalse(retry.isEnabled());
        Console.waitFor(retry::isEnabled);
        settle();
        assertEquals(checkActivity.getString(R.string.site_insight_threat_failure_title), title.getText().toString());
        checkActivity.findViewById(R.id.site_insight_exit).performClick();
        assertTrue(checkActivity.isFinishing());
    }
}
