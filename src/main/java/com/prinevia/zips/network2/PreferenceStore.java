/*
 * Reads and writes long and string values in the private "zips_values" SharedPreferences file,
 * fetched afresh on each call from the ZipsApp singleton, so ZipsApp.getInstance() must return a
 * context before any call. Writes use apply(), which updates memory at once and saves to disk in
 * the background.
 */
package com.prinevia.zips.network2;

import android.content.Context;
import android.content.SharedPreferences;

import com.prinevia.zips.ZipsApp;

public class PreferenceStore {

   public static long getLongPref(String name, long defValue) {

      Context context = ZipsApp.getInstance();

      SharedPreferences pref = context.getSharedPreferences("zips_values", Context.MODE_PRIVATE);

      return pref.getLong(name, defValue);
   }

   public static String getStringPref(String name) {

      Context context = ZipsApp.getInstance();

      SharedPreferences pref = context.getSharedPreferences("zips_values", Context.MODE_PRIVATE);

      // A missing key reads as "", so a key never set and a stored empty value look the same.
      return pref.getString(name, "");
   }

   public static void putStringPref(String name, String value) {

      Context context = ZipsApp.getInstance();

      SharedPreferences pref = context.getSharedPreferences("zips_values", Context.MODE_PRIVATE);

      SharedPreferences.Editor edit = pref.edit();
      edit.putString(name, value).apply();
   }

   public static void putLongPref(String name, long value) {

      Context context = ZipsApp.getInstance();

      SharedPreferences pref = context.getSharedPreferences("zips_values", Context.MODE_PRIVATE);

      SharedPreferences.Editor edit = pref.edit();
      edit.putLong(name, value).apply();
   }
}
