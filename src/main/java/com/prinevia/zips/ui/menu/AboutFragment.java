package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prinevia.zips.base.BaseTopBarFragment;

import gov.nyc.zips.R;

/**
 * About page of the menu: the app's version as installed, and the link to the advanced details.
 */
public class AboutFragment extends BaseTopBarFragment {

    @Override
    public CharSequence getTitle(Context context) {
        return context.getString(R.string.menu_about);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.about_fragment, container, false);

        TextView versionText = result.findViewById(R.id.about_version);
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            versionText.setText(getString(R.string.app_version) + " " + info.versionName + " (" + info.versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            versionText.setText(getString(R.string.app_version));
        }

        result.findViewById(R.id.about_advanced).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), AdvancedDetailsActivity.class));
            }
        });
        return result;
    }
}
