/*
 * Single-method contract that builds a title, possibly null, from a Context.
 */
package com.prinevia.zips.base;

import android.content.Context;

public interface TitleProvider {
    CharSequence getTitle(Context context);
}
