package com.prinevia.zips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.prinevia.zips.billing.BillingManager;
import com.prinevia.zips.billing.BillingState;
import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.SetUiEvent;
import com.prinevia.zips.ui.VpnToggleFragment;
import com.prinevia.zips.ui.dashboard.DashboardFragment;
import com.prinevia.zips.ui.status.SubscriptionFragment;

import gov.nyc.zips.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The billing stand-in of this build answers unpaid; the screens ZipsApp and ZipsActivity choose follow.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Test
    public void unpaidBillingGivesTheFullDashboardAndNoUpgrade() throws Exception {
        BillingManager billing = ZipsApp.getInstance().getSubscriptionManager();
        assertEquals(BillingState.NOT_SUPPORTED, billing.getState());
        assertFalse(billing.hasSubscription());
        assertFalse(billing.isConfigured());

        BusHelper.post(new EulaAcceptedEvent());
        FirstStartTest.settle();
        Console.logIn("token-2");
        ZipsActivity activity = Robolectric.buildActivity(ZipsActivity.class).setup().get();
        FirstStartTest.settle();
        assertEquals(SetUiEvent.DASHBOARD, BusHelper.getSticky(SetUiEvent.class));
        assertTrue(activity.getCurrentFragment() instanceof DashboardFragment);

        BusHelper.postSticky(SetUiEvent.VPN_TOGGLE);
        FirstStartTest.settle();
        assertTrue(activity.getCurrentFragment() instanceof VpnToggleFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.upgrade_button).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.cancel_subscription).getVisibility());

        BusHelper.postSticky(SetUiEvent.SUBSCRIPTION);
        FirstStartTest.settle();
        assertTrue(activity.getCurrentFragment() instanceof SubscriptionFragment);
        assertEquals(1, activity.getStackSize());
    }
}
