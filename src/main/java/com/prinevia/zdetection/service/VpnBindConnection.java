/*
 * One-shot binding used by runOnVpnService. When the connection arrives, it takes the service
 * instance, runs the runnable, and unbinds immediately. runOnVpnService binds with flag 0, which
 * does not create the service, so this callback arrives only while an instance exists.
 */
package com.prinevia.zdetection.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

/** A Service Binding Request */
final class VpnBindConnection
             implements ServiceConnection
{
    /** Application context to run the request on */
    final Context context;
    /** The Runnable to run */
    final ZVpnService.VpnRunnable runnable;

    VpnBindConnection( final ZVpnService.VpnRunnable pRunnable,
                       final Context pContext )
    {
        runnable = pRunnable;
        context = pContext;
    }

    @Override
    public void onServiceConnected( final ComponentName pClassName,
                                    final IBinder pIBinder )
    {
        // We've bound to LocalService, cast the IBinder and get LocalService instance
        final ZVpnService service;
        try
        {
            ZVpnService.trace( "\tonServiceConnected()" );
            service = ( (ZVpnService.MyBinder)pIBinder ).getService();
        }
        catch ( Exception pE)
        {
            return;
        }

        if ( service != null ) {
            try
            {
                // Exceptions from the runnable are swallowed so that the unbind below still runs.
                runnable.run( service );
            }
            catch ( Exception pE)
            {
                //ignored
            }
        }

        try
        {
            // The binding exists only for this one call, so it is released as soon as the runnable
            // returns.
            context.unbindService( this );
        }
        catch ( Exception pE)
        {
            //ignored
        }
    }

    @Override
    public void onServiceDisconnected( final ComponentName pName )
    {
        ZVpnService.trace( "\tDisconnected from zVPN service" );
    }
}
