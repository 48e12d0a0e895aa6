package com.prinevia.zips.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.MenuItemSelectedEvent;
import com.prinevia.zips.ui.util.AppUtils;

import gov.nyc.zips.R;

/**
 * Side menu over the whole screen. It builds its own items, and a tap on one posts a
 * MenuItemSelectedEvent for the activity to handle. While closed it is gone, so it takes no
 * touches; while open a tap outside the panel closes it.
 */
public class SlideOutMenu extends FrameLayout {

    private final LinearLayout panel;

    public SlideOutMenu(Context context, AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(0x80000000);
        setVisibility(View.GONE);
        setOnClickListener(v -> close());

        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(getResources().getColor(R.color.zips_white));
        panel.setClickable(true);
        int width = (int) (260 * getResources().getDisplayMetrics().density);
        addView(panel, new LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.END));

        addItem(R.string.network_monitor, MenuItemSelectedEvent.Item.NETWORK_MONITOR);
        addItem(R.string.full_event_log, MenuItemSelectedEvent.Item.FULL_LOGS);
        addItem(R.string.clear_event_log, MenuItemSelectedEvent.Item.CLEAR_LOG);
        addItem(R.string.site_insight_title, MenuItemSelectedEvent.Item.SITE_INSIGHT);
        if (AppUtils.isDangerZoneSupported(context)) {
            addItem(R.string.danger_zone, MenuItemSelectedEvent.Item.DANGERZONE);
        }
        addItem(R.string.menu_tutorial, MenuItemSelectedEvent.Item.TUTORIAL);
        addItem(R.string.share_menu_item, MenuItemSelectedEvent.Item.SHARE);
        addItem(R.string.help, MenuItemSelectedEvent.Item.HELP);
        addItem(R.string.menu_faq, MenuItemSelectedEvent.Item.FAQ);
        addItem(R.string.menu_terms_and_conditions, MenuItemSelectedEvent.Item.TERMS_CONDITION);
        addItem(R.string.menu_rate_app, MenuItemSelectedEvent.Item.RATE_APP);
        addItem(R.string.menu_about, MenuItemSelectedEvent.Item.ABOUT);
    }

    private void addItem(int textResId, final MenuItemSelectedEvent.Item item) {
        TextView itemView = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        itemView.setPadding(padding, padding, padding, padding);
        itemView.setText(textResId);
        itemView.setOnClickListener(v -> BusHelper.post(MenuItemSelectedEvent.create(item)));
        panel.addView(itemView);
    }

    public boolean isOpen() {
        return getVisibility() == View.VISIBLE;
    }

    public void open() {
        setVisibility(View.VISIBLE);
        panel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.z_slide_in_end));
    }

    public void close() {
        removeCallbacks(closeTask);
        setVisibility(View.GONE);
    }

    public void closeDelayed(int delayMs) {
        postDelayed(closeTask, delayMs);
    }

    private final Runnable closeTask = this::close;
}
