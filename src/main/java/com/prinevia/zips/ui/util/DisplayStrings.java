package com.prinevia.zips.ui.util;

import android.content.Context;

import gov.nyc.zips.R;

public class DisplayStrings {

    /**
     * A null context gives an empty string instead of throwing.
     */
    public static String getYesNoText(Context context, boolean value) {
        String result = "";
        if (context != null) {
            result = context.getString(value ? R.string.yes : R.string.no);
        }
        return result;
    }

    public static String getEnabledText(Context context, boolean enabled) {
        String result = "";
        if (context != null) {
            result = context.getString(enabled ? R.string.enabled : R.string.disabled);
        }
        return result;
    }

    /**
     * Uppercases the first character of each space-separated word; "threat found" becomes
     * "Threat Found". Empty input or two spaces in a row yields an empty word, and substring(0,1)
     * then throws.
     */
    public static String capitalizeWords(String str){
        String[] words= str.split(" ");
        StringBuilder ret = new StringBuilder();
        for(int i=0;i<words.length;i++){
            String word = words[i].substring(0,1).toUpperCase() + words[i].substring(1);
            ret.append(word + " ");
        }
        return ret.toString().trim();
    }
}
