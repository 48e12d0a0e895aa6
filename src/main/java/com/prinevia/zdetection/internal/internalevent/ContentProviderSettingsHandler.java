package com.prinevia.zdetection.internal.internalevent;

import android.content.ContentValues;
import android.content.Context;

import com.prinevia.zdetection.db.contentprovider.ZDetectionProvider;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Native asks for the local settings: an update of the provider's settings_update_internal path
 * changes nothing and makes the provider send its settings (COMMAND_CONTENT_PROVIDER_SETTINGS).
 */
public class ContentProviderSettingsHandler implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_CONTENT_PROVIDER_SETTINGS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ZLog.i("Running command: Content provider settings");
        context.getContentResolver().insert(ZDetectionProvider.getContentUriSettingsUpdateInternal(context), new ContentValues());
    }
}
