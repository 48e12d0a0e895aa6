/*
 * Replaces the store of pinned certificate public-key hashes with the list carried in the event,
 * then records the update time as a statistic.
 */
package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;

import com.prinevia.zdetection.apisecurity.PinnedCertStore;
import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zdetection.utils.ZipsStatistics;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zips.zcloud.ZipsZcloud;
import com.prinevia.zlog.ZLog;

import java.util.List;

public class SetPublicKeyHashesHandler implements EventHandler {

    private static void logHandle(String message) {
        ZLog.i("SetPublicKeyHashes: " + message);
    }

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_SET_PUBLIC_KEY_HASHES;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String msisdn) throws Exception {

        logHandle("handle:" + msisdn);

        List<ZipsZcloud.CertDetails> certs = event.getActionSetPublicKeyHashes().getCertDetailsList();

        logHandle("handle: cert count=" + certs.size());

        // Clearing the store first makes the list replace the old hashes instead of merging with
        // them, so an empty list leaves no pinned hashes.
        PinnedCertStore.getInstance().removePublicKeyHashes();
        for(ZipsZcloud.CertDetails cert : certs)
        {
            logHandle("add public key hash=" + cert.getPublicKeyHash() + " for CN=" + cert.getCname());
            // Each entry is stored as the common name, a newline, then the hash; for example, CN
            // "a" with hash "b" becomes "a\nb".
            PinnedCertStore.getInstance().setPublicKeyHashes(cert.getCname() + "\n" + cert.getPublicKeyHash());
        }

        // The time, in milliseconds since the epoch, is recorded even when the list was empty.
        ZipsStatistics.setStat("STAT_CERT_UPDATE_DATE", System.currentTimeMillis());
    }
}
