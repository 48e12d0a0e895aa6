/*
 * Receives the outcome of ZPermissionChecker's request for the VPN permission. When the permission
 * is granted, it starts the service with the caller's runnable. Otherwise it replaces any existing
 * poll timer with one that runs PermissionPollTask every second. That task keeps checking
 * VpnService.prepare and starts the service once consent appears. The static
 * ZVpnService.permissionCheckTimer is shared with that task, so only one poll timer is tracked at
 * a time.
 */
package com.prinevia.zdetection.service;

import android.content.Context;
import android.content.Intent;

import com.prinevia.zdetection.utils.ZPermissionResultIF;

import java.util.List;
import java.util.Timer;

final class PermissionCallback
             implements ZPermissionResultIF
{
    final Context                       context;
    final ZVpnService.VpnRunnable       runnable;
    final Intent                        intent;

    PermissionCallback( final Context pContext,
                        final ZVpnService.VpnRunnable pCallBack,
                        final Intent pJustificationIntent )
    {
        context = pContext;
        runnable = pCallBack;
        intent = pJustificationIntent;
    }

    @Override
    public Intent getJustificationIntent()
    {
       // This is the intent passed to enableLocalVpnAndAskPermission, and it can be null, as in
       // the delayed restart from onDestroy.
       return intent;
    }

    @Override
    public void onPermissionResult( List<String> permissionsGranted,
                                    List<String> permissionsDenied,
                                    List<String> permissionsDontAsk )
    {
        ZVpnService.trace( "\tonPermissionResult: "
                  + "permissionsGranted=" + permissionsGranted.size()
                  + " permissionsDenied=" + permissionsDenied.size()
                  + " permissionsDontAsk=" + permissionsDontAsk.size() );
        if ( permissionsGranted.contains( ZVpnService.VPN_ANDROID_PERMISSION ) )
        {
            ZVpnService.trace( "Got permission to start vpn:" + android.os.Build.VERSION.SDK_INT );
            ZVpnService.start( context,
                               runnable );
        }
        else
        {
            ZVpnService.trace( "No permission to start vpn");
            // Any previous timer is cancelled before being overwritten, so repeated denials leave
            // one active poll instead of several. Cancel failures are ignored so the new timer is
            // still created.
            if ( ZVpnService.permissionCheckTimer != null )
            {
                try
                {
                    ZVpnService.permissionCheckTimer.cancel();
                }
                catch ( Exception pE )
                {
                    //ignored
                }
            }
            ZVpnService.permissionCheckTimer = new Timer();
            // The first check runs after 1000 ms and then every 1000 ms; the task stops itself
            // after 60 checks, roughly one minute.
            ZVpnService.permissionCheckTimer.scheduleAtFixedRate( new PermissionPollTask( PermissionCallback.this),
                                                                  1l * 1000,
                                                                  1l * 1000 );
        }
    }
}
