/*
 * Reacts when the watcher reports that another app's VPN has stopped. It detaches from the watcher
 * and clears the service's external-VPN flag. After a two-second delay it either tells the running
 * local VPN that the network changed or builds a new tunnel session.
 */
package com.prinevia.zdetection.service;

import android.net.VpnService;

import com.prinevia.zdetection.internal.VpnWatcher;
import com.prinevia.zdetection.utils.ThreadingHelper;

class ExternalVpnCallback
             implements VpnWatcher.ExternalVpnListener
{
    final ZVpnService service;

    ExternalVpnCallback( ZVpnService pService )
    {
        service = pService;
    }

    /**
     * Acts only while the local VPN is flagged running. If an interface already exists, it just
     * notifies it; otherwise it prepares and establishes a fresh session through createSession.
     */
    final void handleNetworkChange()
    {
        if ( ZVpnService.isRunning() )
        {
            if ( service.vpnApi.hasVpnInterface() )
            {
                ZVpnService.trace( "\tNotify to VPN that the network changed. ");
                service.vpnApi.notifyVpnWifiChangeIfRunning();
            }
            else
            {
                VpnService.prepare( service.getApplicationContext() );

                ZVpnService.trace( "\tVpnApi does not have a FD. ");
                service.createSession();
            }
        }
    }

    @Override
    public void onExternalVpnStopped()
    {
        ZVpnService.trace( "onExternalVpnStopped");
        ZVpnService.trace( "\tRemoving listener." );
        // onCreate attaches this listener only when an external VPN was found, so detaching here
        // ends that watch for this service instance.
        service.vpnWatcher.setExternalVpnListener( null );
        service.vpnWatcher.stopWatching();

        if ( ZVpnService.isRunning() ) {
            service.isExternalVpnRunning = false;
        }

        // The delayed handleNetworkChange checks isRunning again itself, so if the service stopped
        // during the 2000 ms wait, the delayed call does nothing.
        ThreadingHelper.getInstance()
                       .submit( this::handleNetworkChange,
                                2000L );
    }

    @Override
    public void onExternalVpnStarted()
    {
    }
}
