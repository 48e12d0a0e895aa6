/*
 * Reports whether a network of type 1 is connected, using the ConnectivityManager of the
 * application context; a missing manager or no info for that type gives false.
 */
package com.prinevia.zips.network2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {
   public static boolean isNetworkConnected(Context context) {
      ConnectivityManager connectivityManager = (ConnectivityManager)context.getApplicationContext().getSystemService("connectivity");
      if (connectivityManager != null) {
         NetworkInfo networkInfo = connectivityManager.getNetworkInfo(1);
         return networkInfo != null && networkInfo.isConnected();
      } else {
         return false;
      }
   }
}
