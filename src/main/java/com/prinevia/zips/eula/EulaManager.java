/*
 * Tracks EULA acceptance in the eula_status shared preferences and supplies the EULA text. The
 * constructor registers the instance on the event bus. EulaAcceptedEvent and EulaDeclinedEvent
 * posted elsewhere are therefore recorded here through saveEulaAcceptedState. The query methods
 * read those flags back and combine them with AppUtils.isEulaRequired to decide whether acceptance
 * is still needed and whether to show a notification.
 */
package com.prinevia.zips.eula;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zips.bus.BusHelper;
import com.prinevia.zips.bus.events.EulaAcceptedEvent;
import com.prinevia.zips.bus.events.EulaDeclinedEvent;
import com.prinevia.zips.ui.util.AppUtils;

import gov.nyc.zips.R;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class EulaManager implements EulaProvider {

    private Context context;

    public EulaManager(Context context) {
        this.context = context;
        BusHelper.register(this);
    }

    @Override
    public String getEulaBody(Context context) {
        // Joins three string resources in order. It uses the context passed in, not the stored
        // one.
        return context.getString(R.string.eula_body) + context.getString(R.string.eula_body_2)
                + context.getString(R.string.eula_body_3);
    }

    /**
     * Accepting clears the declined flag; declining sets it.
     */
    private void saveEulaAcceptedState(boolean accepted) {
        String message = "saveEulaAcceptedState: " + accepted;
        SharedPreferences preferences = context.getSharedPreferences("eula_status", Context.MODE_PRIVATE);
        // The two flags are written through separate editors, each with its own asynchronous
        // apply.
        preferences.edit().putBoolean("eula_accepted", accepted).apply();
        preferences.edit().putBoolean("eula_declined", !accepted).apply();
    }

    @Override
    public boolean requiresEulaAcceptance() {
        // True only when the build requires a EULA and no acceptance is stored. For example,
        // required with nothing saved gives true.
        return AppUtils.isEulaRequired(context) && !isEulaAccepted();
    }

    public boolean isEulaAccepted() {
        // With nothing saved, the default is the inverse of isEulaRequired. A build that needs no
        // EULA therefore counts as accepted, and one that needs it counts as not accepted until a
        // decision is stored.
        return context.getSharedPreferences("eula_status", Context.MODE_PRIVATE).getBoolean("eula_accepted", !AppUtils.isEulaRequired(context));
    }

    public boolean isEulaDeclined() {
        SharedPreferences preferences =
                context.getSharedPreferences("eula_status", Context.MODE_PRIVATE);
         boolean eulaDeclined = preferences.getBoolean("eula_declined", false);
         String message = "getSavedEulaDeclinedState():" + eulaDeclined;
         return eulaDeclined;
    }

    public boolean shouldShowEulaNotification() {
        // A declined EULA still needs acceptance but suppresses the notification: required, not
        // accepted and declined gives false.
        boolean shouldShowEulaNotification = requiresEulaAcceptance() && !isEulaDeclined();
        String message = "shouldShowEulaNotification():" + shouldShowEulaNotification;
        return shouldShowEulaNotification;
    }

    /**
     * POSTING runs the handler on the poster's thread. Priority 1 puts it ahead of
     * default-priority subscribers to the same event.
     */
    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onEvent(EulaAcceptedEvent event) {
        String message = "onEvent:" + event.toString();
        saveEulaAcceptedState(true);
    }

    @Subscribe(priority = 1, threadMode = ThreadMode.POSTING)
    public void onEvent(EulaDeclinedEvent event) {
        String message = "onEvent:" + event.toString();
        saveEulaAcceptedState(false);
    }
}
