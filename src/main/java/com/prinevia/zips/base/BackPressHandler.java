/*
 * Single-method callback for back presses that returns a boolean result to its caller.
 */
package com.prinevia.zips.base;

public interface BackPressHandler {
    boolean handleBackPressed();
}
