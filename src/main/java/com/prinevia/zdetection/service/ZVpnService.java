/*
 * Local VpnService that establishes one tunnel carrying all IPv4 traffic and hands its descriptor
 * to ZVpnApi. The phishing, sinkhole, tunneling, stats and revoke calls here are all forwarded to
 * ZVpnApi. Outside callers use static helpers: enableLocalVpnAndAskPermission obtains consent
 * through PermissionCallback and PermissionPollTask, start binds with BIND_AUTO_CREATE through
 * ForegroundBindConnection, and runOnVpnService binds without creating through VpnBindConnection
 * to run a VpnRunnable on an existing instance. On creation it looks for another app's VPN and, if
 * one is active, watches until it stops so that ExternalVpnCallback can rebuild the session. The
 * static flags and the permission timer are process-wide state shared with those helper classes.
 */
package com.prinevia.zdetection.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.system.OsConstants;

import gov.nyc.zips.R;
import com.prinevia.zdetection.api.v1.enums.ZLogLevel;
import com.prinevia.zdetection.api.v1.siteinsight.VpnNotificationCallback;
import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zdetection.internal.VpnWatcher;
import com.prinevia.zdetection.utils.ThreadingHelper;
import com.prinevia.zdetection.utils.VpnUtil;
import com.prinevia.zdetection.utils.ZPermissionChecker;
import com.prinevia.zlog.ZLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONObject;

/**
 * Local VPN service.
 */
public class ZVpnService extends VpnService {

    public static final String VPN_ANDROID_PERMISSION = "prinevia.mock.permission.localvpn";
    private static final String TAG = "ZVpnService";

    private static final String VPN_ADDRESS = "10.0.0.2";
    private static final String IPv4_ROUTE = "0.0.0.0";

    public static volatile boolean WasStartedBySinkhole = false;
    public static volatile String sinkholeOriginalThreatUUID = null;
    public static volatile boolean WasStartedByTunnelUnsecureTrafficAction = false;
    public static volatile boolean WasStartedByUser = false;
    /**
     * This flag is read directly by stopVpnIfRunning and reloadVPNSettingsIfRunning, and written
     * through the synchronized setter; volatile lets those direct reads see the latest value.
     */
    private static volatile boolean IsRunning = false;
    private static volatile boolean isPhishingVpnEnabled = false;
    public static volatile boolean isNetworkSinkholeEnabled = false;
    public static volatile boolean isTunnelUnsecureTrafficEnabled = false;
    public static volatile String tunnelUnsecureTrafficOriginalThreatUUID = null;
    /**
     * Guard against overlapping start requests. enableLocalVpnAndAskPermission sets it, and
     * onStartCommand and onDestroy clear it.
     */
    public static boolean is_starting;


    private final MyBinder mBinder = new MyBinder();
    /**
     * Every feature call in this class is delegated to this object, which also receives the tunnel
     * descriptor from createSession.
     */
    final ZVpnApi vpnApi = new ZVpnApi(this);

    /**
     * Watcher for external VPN changes.
     */
    VpnWatcher vpnWatcher = null;
    boolean     isExternalVpnRunning = false;
    /**
     * Created once per service instance but attached to the watcher only when onCreate detects an
     * external VPN.
     */
    final VpnWatcher.ExternalVpnListener callback =
                                             new ExternalVpnCallback( this );
    /**
     * Ensures startForeground is called once per instance, whether ForegroundBindConnection on O
     * and later or onStartCommand gets there first.
     */
    boolean calledForeground = false;

    /**
     * Define a VpnRunnable to run on the VpnService for an API
     */
    public static interface VpnRunnable
    {
        void run( final ZVpnService vpnService );
    }


    /** Stop the VPN if it is running */
    public static void stopVpnIfRunning( final Context pContext )
    {
        // Checking first avoids a bind attempt when nothing is running.
        if ( IsRunning )
        {
            runOnVpnService( pContext, vpnService -> vpnService.stopVpn() );
        }
    }

    public void deviceLog( String str )
    {
        ZDetectionInternal.logEvent(ZLogLevel.DEBUG,str);
    }

    public void enablePhishing()
    {
        vpnApi.enablePhishing();
    }

    public void disablePhishing()
    {
        vpnApi.disablePhishing();
    }

    public void enableNetworkSinkhole( String sinkholePath )
    {
        vpnApi.enableNetworkSinkhole( sinkholePath );
    }

    public void disableNetworkSinkhole()
    {
        vpnApi.disableNetworkSinkhole();
    }

    public void enableTunnelUnsecureTraffic( String sinkholePath )
    {
        vpnApi.enableTunnelUnsecureTraffic( sinkholePath );
    }

    public void disableTunnelUnsecureTraffic()
    {
        vpnApi.disableTunnelUnsecureTraffic();
    }

    public JSONObject getStats()
    {
       return vpnApi.getStats();
    }


    public static void whitelistUrl(final Context pContext, final String url){
        // Runs whether or not the VPN is running. Because the bind uses flag 0, the call waits for
        // an existing instance and does not create one.
        runOnVpnService( pContext, vpnService -> vpnService.vpnApi.notifyWhitelisted(url) );
    }

    @Override
    public void onRevoke()
    {
        super.onRevoke();
        vpnApi.onRevoke();
    }

    public class MyBinder
                  extends Binder
    {
        /**
         * @return This service
         */
        public ZVpnService getService()
        {
            return ZVpnService.this;
        }

        @Override
        public boolean onTransact( int t_code,
                                   Parcel t_data,
                                   Parcel t_reply,
                                   int t_flags ) throws RemoteException
        {
            // A transaction with this code is treated as a revoke: onRevoke runs and false is
            // returned without passing the call on to Binder.
            if ( t_code == IBinder.LAST_CALL_TRANSACTION )
            {
                trace( "IBinder.LAST_CALL_TRANSACTION" );
                onRevoke();
                return false;
            }

            return super.onTransact( t_code,
                                     t_data,
                                     t_reply,
                                     t_flags );
        }
    }

    /**
     * Checks if the VPN is running.
     * @return If the VPN is running
     */
    public static synchronized boolean isRunning()
    {

        return IsRunning;
    }

    public static synchronized void setIsRunning(boolean running) {
        trace("setIsRunning(): " + running);
        IsRunning = running;
    }

    /**
     * Sets if phishing is enabled using the zvpn.
     * @param running If phishing is enabled
     */
    public static synchronized void setIsPhishingVpnEnabled(boolean running)
    {
        trace("setIsRunning(): " + running);
        isPhishingVpnEnabled = running;
    }

    /**
     * Checks if we have phishing enabled using the zvpn.
     * @return If phishing is enabled with the zvpn.
     */
    public static synchronized boolean isPhishingVpnEnabled()
    {

        return isPhishingVpnEnabled;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // vpnWatcher is assigned in onCreate, so it is set by the time the service is destroyed.
        vpnWatcher.setExternalVpnListener(null);
        vpnWatcher.stopWatching();
        // Cleared here so the delayed restart below is not blocked by the start guard.
        is_starting = false;

        // If another VPN was active when this instance was created and VpnUtil says the VPN should
        // run, a new start request is queued after 1000 ms. It has no callback and no
        // justification intent.
        if ( isExternalVpnRunning && VpnUtil.shouldBeRunning() )
        {
            ThreadingHelper.getInstance().submit( () -> enableLocalVpnAndAskPermission( getApplicationContext(),
                                                                                        null,
                                                                                        null ),
                                                  1000L );
        }

        vpnApi.onDestroy();
    }

    final void createSession()
    {
        Builder t_builder = new Builder();
        t_builder.addAddress( VPN_ADDRESS,
                              32 );
        t_builder.addRoute( IPv4_ROUTE,
                            0 );
        t_builder.allowFamily( OsConstants.AF_INET );
        t_builder.allowFamily( OsConstants.AF_INET6 );
        t_builder.addDnsServer( "8.8.8.8" );
        t_builder.setMtu( 1600 );
        try
        {
            // establish returns null when the app lacks VPN consent; in that case no interface is
            // handed to vpnApi.
            ParcelFileDescriptor t_interface = t_builder.setSession( super.getString( R.string.app_name ) )
                                                        .establish();

            if ( t_interface != null )
            {
                try
                {
                    // Any failure while handing over the descriptor, or while establishing above,
                    // stops the VPN through vpnApi.
                    vpnApi.setVpnInterface( t_interface );
                }
                catch ( Exception pE )
                {
                    //Something happened here, stop the vpn.
                    stopVpn();
                }
            }
        }
        catch ( Exception pE )
        {
            stopVpn();
        }
    }

    @Override
    public IBinder onBind( Intent t_intent )
    {
        trace( "onBind(): " + t_intent );
        // Returns the same binder every time; both bind helpers cast it to MyBinder to reach this
        // instance.
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        vpnWatcher = new VpnWatcher( getApplicationContext() );
        // When another app's VPN is present, the listener is attached so that its stopping
        // triggers ExternalVpnCallback.
        isExternalVpnRunning = vpnWatcher.checkForExternalVpn();
        trace( "\tisExternalVpnRunning: " + isExternalVpnRunning );
        if ( isExternalVpnRunning )
        {
            vpnWatcher.setPeriodicInterval( 250L );
            vpnWatcher.setExternalVpnListener( callback );
            vpnWatcher.startPeriodicCheck( 25L );
        }
        vpnApi.onCreate();
        // vpnApi is initialised before createSession hands it the interface; the session is
        // attempted even when an external VPN was found.
        createSession();
    }

    @Override
    public int onStartCommand( final Intent intent,
                               int flags,
                               final int startId )
    {
        // Reaching this point means the service was actually started, so a new enable request is
        // allowed again.
        is_starting = false;
        if ( !calledForeground )
        {
            calledForeground = true;
            startForeground( 7337,
                             getNotification( getApplicationContext() ) );
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it; a
        // restart needs one of the static start helpers.
        return Service.START_NOT_STICKY;
    }

    /** Stop the VPN */
    public void stopVpn()
    {
        vpnApi.stopVpn();
    }

    public void reloadVPNSettings() {
        vpnApi.reloadVPNSettings();
    }

    /**
     * Do anything on the VPN if it is running.
     * @param pVpnApi Runnable to run on the service
     */
    public static void runOnVpnService( final Context pContext,
                                        final VpnRunnable pVpnApi )
    {
        try
        {
            VpnBindConnection vpnBindConnection = new
                    VpnBindConnection( pVpnApi,
                                       pContext );

            final boolean bound;
            // Flag 0 does not create the service. If binding fails, the connection is released,
            // and any exception is swallowed so callers never see a failure.
            bound = pContext.bindService( new Intent( pContext, ZVpnService.class),
                                          vpnBindConnection,
                                          0 );

            if ( !bound )
            {
                pContext.unbindService( vpnBindConnection );
            }
        }
        catch ( Exception pE)
        {
            //ignored
        }
    }

    @Override
    public boolean onUnbind( Intent pIntent)
    {
        return super.onUnbind( pIntent );

    }

    private static void info (String msg, Object... args) {
        ZLog.i(ZVpnService.TAG + ": " + msg, args);
    }

    /** Debug trace that produces no output. */
    static void trace (String msg, Object... args) {
    }

    /**
     * Start the VPN service or ask for permission
     * @param pApplicationContext Context to use
     * @param pCallBack Runnable to run on the service once started
     * @param pJustificationIntent Intent used for the permission justification
     */
    public static void enableLocalVpnAndAskPermission( final Context pApplicationContext,
                                                       final ZVpnService.VpnRunnable pCallBack,
                                                       final Intent pJustificationIntent )
    {
        // Below Android M this returns at once without touching is_starting or asking for
        // anything.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
        {
            return;
        }

        // already starting
        if ( is_starting ) 
        {
            return;
        }
        is_starting = true;

        final ZPermissionChecker zPermissionChecker = new ZPermissionChecker( pApplicationContext,
                                                                              false );
        zPermissionChecker.setAlwaysShowJustification( false );
        List<String> permissionsNeeded = new ArrayList<>();
        permissionsNeeded.add( VPN_ANDROID_PERMISSION );
        ZDetectionInternal.getDebugLogger().logEvent(ZLogLevel.DEBUG,
                                       "Starting VPN");
        // PermissionCallback receives the result and either starts the service or begins the
        // one-second consent polling.
        zPermissionChecker.checkPermissions( new PermissionCallback(pApplicationContext,pCallBack, pJustificationIntent),
                                             permissionsNeeded );
    }

    /**
     * Shared with PermissionCallback and PermissionPollTask, which replace, cancel and clear it.
     */
    static Timer permissionCheckTimer;

    final Notification getNotification( Context pContext )
    {
        VpnNotificationCallback vpnNotificationCallback = ZDetectionInternal.getVpnNotificationCallback();
        // Both startForeground paths depend on this, so a notification callback must be registered
        // before the service is started, or startup throws.
        if ( vpnNotificationCallback == null )
        {
            throw new IllegalArgumentException( "A VpnNotificationCallback must be provided to the ZProtect.setVpnNotificationCallback method" );
        } else
        {
            return vpnNotificationCallback.onVpnNotificationRequired( pContext );
        }
    }

    /** Send the new setting to the VPN */
    public static void reloadVPNSettingsIfRunning( final Context pContext )
    {
        // Same pattern as stopVpnIfRunning: no bind is attempted unless the flag says the VPN is
        // running.
        if ( IsRunning )
        {
            runOnVpnService( pContext, ZVpnService::reloadVPNSettings );
        }
    }

    /**
     * Binds to the VPN service, creating it, and runs the runnable on it.
     * @param pContext Context to use
     * @param pVpnApi Runnable to run on the service
     */
    static void start( Context pContext,
                       final ZVpnService.VpnRunnable pVpnApi )
    {
        // BIND_AUTO_CREATE creates the service if needed; ForegroundBindConnection then starts it,
        // runs the runnable, and unbinds.
        final ForegroundBindConnection cfps = new ForegroundBindConnection( pContext,
                                                                            pVpnApi );

        try
        {
            pContext.bindService( new Intent( pContext, ZVpnService.class),
                                  cfps,
                                  Context.BIND_AUTO_CREATE );
        }
        catch ( RuntimeException pE)
        {
            trace( "\tException: " + pE );
            // If binding throws, the service is started directly instead. The runnable then goes
            // through runOnVpnService, whose non-creating bind waits for that instance.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
            {
                pContext.startForegroundService( new Intent( pContext, ZVpnService.class) );
            }
            else
            {
                pContext.startService( new Intent( pContext, ZVpnService.class) );
            }

            if ( pVpnApi != null )
            {
                runOnVpnService( pContext,
                                 pVpnApi );
            }
        }
    }
}
