/*
 * Caches the views of one list row, whose layout holds both an app entry part and a divider part,
 * looking each view up once when the holder is created.
 */
package com.prinevia.zips.ui.apprisk;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gov.nyc.zips.R;

class AppRiskViewHolder extends RecyclerView.ViewHolder {
    View itemView;
    View appContainer;
    ImageView appIcon;
    ImageView appBadge;
    TextView appName;
    TextView appDescription;

    View dividerContainer;
    TextView dividerLabel;
    TextView dividerDetails;

    AppRiskViewHolder(View v) {
        super(v);
        itemView = v;
        //individual app layout
        appContainer = v.findViewById(R.id.app_view_container);
        // Children are looked up inside their containers, so the row layout must include both
        // app_view_container and divider_view_container, or these lookups throw a
        // NullPointerException.
        appIcon = appContainer.findViewById(R.id.apprisk_app_image);
        appBadge = appContainer.findViewById(R.id.apprisk_app_badge);
        appName = appContainer.findViewById(R.id.privacy_app_name);
        appDescription = appContainer.findViewById(R.id.privacy_app_description);

        //divider layout
        dividerContainer = v.findViewById(R.id.divider_view_container);
        dividerLabel = dividerContainer.findViewById(R.id.divider_label);
        dividerDetails = dividerContainer.findViewById(R.id.divider_details);

    }
}
