/*
 * Fragment that shows the subscription layout without a top bar.
 */
package com.prinevia.zips.ui.status;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prinevia.zips.base.BaseTopBarFragment;

import gov.nyc.zips.R;

public class SubscriptionFragment extends BaseTopBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no parent given, the layout_ attributes on the layout's root are ignored.
        return inflater.inflate(R.layout.subscription_fragment, null);
    }

    @Override
    public boolean showsTopBar() {
        return false;
    }

}
