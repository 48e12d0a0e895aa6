/*
 * Bind callback used by ZVpnService.start. Once the service is bound, it turns it into a started
 * service, on Android O and later also a foreground one with notification id 7337. It then runs
 * the optional VpnRunnable on the bound instance and unbinds.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

final class ForegroundBindConnection
             implements ServiceConnection
{

    /** Application context to run the request on */
    final Context      context;
    /** The Runnable to run */
    final ZVpnService.VpnRunnable runnable;

    ForegroundBindConnection( final Context pContext,
                              final ZVpnService.VpnRunnable pRunnable )
    {
        context = pContext;
        runnable = pRunnable;
    }

    @Override
    public void onServiceConnected( final ComponentName pName,
                                    final IBinder pService )
    {
        ZVpnService.trace( "\tonServiceConnected()" );
        // The cast relies on ZVpnService.onBind returning its MyBinder, which holds a direct
        // reference to the instance in this process.
        final ZVpnService service = ( (ZVpnService.MyBinder) pService ).getService();
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O )
        {
            // Set before the start request so that the following onStartCommand sees it and does
            // not call startForeground a second time.
            service.calledForeground = true;
            context.startForegroundService( new Intent( context,
                                                        ZVpnService.class) );
            ZVpnService.trace("\tstartForeground");
            service.startForeground( 7337,
                                     service.getNotification( context ) );
        }
        else
        {
            // Before O, startService leads to onStartCommand, where startForeground is called
            // because calledForeground is still false.
            context.startService( new Intent( context, ZVpnService.class) );
        }

        if ( runnable != null )
        {
            runnable.run( service );
        }
        // Unbinding comes after the service was started, so it stays running once this
        // BIND_AUTO_CREATE binding is released.
        context.unbindService( this );
    }

    @Override
    public void onServiceDisconnected( ComponentName pComponentName )
    {
        //empty
    }
}
