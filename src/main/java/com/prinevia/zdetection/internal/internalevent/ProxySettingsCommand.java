package com.prinevia.zdetection.internal.internalevent;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ProxyInfo;

import com.prinevia.zdetection.internal.handlers.EventHandler;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.internal.ZipsInternal;
import com.prinevia.zlog.ZLog;

/**
 * Replies with the proxy of the active network (host, port, PAC URL); no proxy leaves them unset.
 */
public class ProxySettingsCommand implements EventHandler {

    @Override
    public ZipsInternal.zips_event_names forEvent() {
        return ZipsInternal.zips_event_names.EVENT_GET_PROXY_SETTINGS;
    }

    @Override
    public void handle(Context context, ZipsInternal.zIPSEvent event, String miniTrace) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ProxyInfo proxy = connectivityManager == null ? null : connectivityManager.getDefaultProxy();
        ZLog.i("Running command: Get proxy settings=" + proxy);
        ZipsInternal.zCommandGetProxySettings.Builder reply = ZipsInternal.zCommandGetProxySettings.newBuilder()
                .setTimestamp(System.currentTimeMillis());
        if (proxy != null) {
            if (proxy.getHost() != null) {
                reply.setHost(proxy.getHost()).setPort(proxy.getPort());
            }
            if (proxy.getPacFileUrl() != null && !android.net.Uri.EMPTY.equals(proxy.getPacFileUrl())) {
                reply.setPacUrl(proxy.getPacFileUrl().toString());
            }
        }
        Zcloud.notifyZipsCommand(ZipsInternal.zips_command_names.COMMAND_GET_PROXY_SETTINGS, ZipsInternal.zIPSCommand.newBuilder()
                .setResponseGetProxySettings(reply.build()).build());
    }
}
