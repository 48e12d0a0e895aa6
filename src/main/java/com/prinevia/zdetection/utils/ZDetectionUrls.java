package com.prinevia.zdetection.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zdetection.internal.ZDetectionInternal;
import com.prinevia.zlog.ZLog;

/**
 * Stores end point URLs in shared preferences.
 */
public class ZDetectionUrls
{

    private static SharedPreferences getPrefs() {
        // Every call reads the same private preferences file.
        return ZDetectionInternal.getAppContext().getSharedPreferences( "zdetection_urls", Context.MODE_PRIVATE );
    }

    private static void log( String msg )
    {
        ZLog.i( "ZDetectionUrls: " + msg );
    }

    /**
     * Stores a URL under the given key.
     *
     * @param key   key to store the URL under.
     * @param value URL for the particular service.
     */
    public static void setUrl( String key, String value )
    {
        log( "setUrl: " + key + " value:" + value );

        // commit writes synchronously, so the value is stored by the time setUrl returns.
        getPrefs().edit().putString( key, value ).commit();
    }

    /**
     * Get the URL for the requested key.
     *
     * @param key stored earlier using the {@link #setUrl(java.lang.String, java.lang.String)}
     * @return String stored earlier. It is empty if the key is not found.
     */

    public static String getUrl( String key )
    {
        // A key that was never stored gives an empty string.
        String rez = getPrefs().getString( key, "" );
        return rez;
    }



}
