package com.prinevia.zips.ui.activitymonitor;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager of the activity monitor tabs (R.id.pager in activity_monitor_tabs), driven by the
 * MaterialTabs strip above it.
 */
public class ActivityViewPager extends ViewPager {

    public ActivityViewPager(Context context) {
        super(context);
    }

    public ActivityViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
