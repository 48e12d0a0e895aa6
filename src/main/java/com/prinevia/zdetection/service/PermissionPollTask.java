/*
 * Timer task that asks VpnService.prepare on each tick whether VPN consent now exists. When it
 * does, the task starts the service with the original runnable and stops polling. After 60 ticks
 * without consent it gives up.
 */
package com.prinevia.zdetection.service;

import android.content.Intent;
import android.net.VpnService;

import java.util.TimerTask;

class PermissionPollTask
             extends TimerTask
{
    final PermissionCallback            outer;
    /**
     * Counts the ticks run so far; with the one-second period set by PermissionCallback, 60
     * attempts is about a minute.
     */
    int                                 attempts = 0;

    PermissionPollTask( PermissionCallback  pOuter )
    {
        outer = pOuter;
    }

    private void stopPolling()
    {
        // Stops both this task and the shared timer, then clears the static field so the next
        // denial creates a fresh timer.
        cancel();
        if ( ZVpnService.permissionCheckTimer != null )
        {
            ZVpnService.permissionCheckTimer.cancel();
        }
        ZVpnService.permissionCheckTimer = null;
    }

    @Override
    public void run()
    {
        attempts++;
        ZVpnService.trace( "prepare() check: " + attempts);

        // A null intent means the app already holds VPN consent.
        final Intent intent = VpnService.prepare( outer.context );

        boolean startService = false;

        if ( intent == null )
        {
            startService = true;
        }

        if ( startService )
        {
            ZVpnService.trace( "Got permission to start vpn!");
            ZVpnService.start( outer.context,
                               outer.runnable );
            stopPolling();
        }
        else
        {
            if ( attempts >= 60 )
            {
                stopPolling();
            }
        }
    }
}
