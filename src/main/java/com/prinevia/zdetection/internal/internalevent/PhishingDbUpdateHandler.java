/*
 * Handles the phishing-database-updated event by logging the reported path. When that path ends in
 * sinsight.dat, it also records two ZipsStatistics values: the update time in milliseconds and a
 * text summary of the revision and download date. An event with no db path, or with a path to any
 * other file, is only logged, and no reply is sent.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

public class PhishingDbUpdateHandler implements EventHandler {
    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_NOTIFY_PHISHING_UPDATED;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String session_token) throws Exception {
        logStatus("handle: ");

        ZipsInternal.zEventNotifyPhishingDBUpdate notifyPhishingDBUpdate = event.getActionNotifyPhishingDBUpdate();
        if (notifyPhishingDBUpdate.hasDbPath()) {
            logStatus("path=" + notifyPhishingDBUpdate.getDbPath());
            String path = notifyPhishingDBUpdate.getDbPath();

            // Revision stays 0 when the event omits it. For example, a revision-42 event stores
            // "Revision: 42", a line break, and then the formatted download date.
            int revision = 0;
            if (notifyPhishingDBUpdate.hasRevision())
                revision = notifyPhishingDBUpdate.getRevision();

            if (path.endsWith("sinsight.dat")) {
                ZipsStatistics.setStat("STAT_PHISHING_DB_UPDATE", System.currentTimeMillis());
                ZipsStatistics.setStat("STAT_PHISHING_BLACKLIST_INFO", "Revision: " + revision + "\n"
                        + "Downloaded: " + ZipsStatistics.formatDate(context, System.currentTimeMillis()));
            }

        }

    }

    private static void logStatus(String message) {
        ZLog.i("NotifyPhishingDBUpdate: " + message);
    }

}
