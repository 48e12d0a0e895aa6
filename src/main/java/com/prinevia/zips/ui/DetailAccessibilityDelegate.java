/*
 * An accessibility delegate that, each time an accessibility event is initialized for its host
 * view, makes that view focusable but neither clickable nor long-clickable; the constructor
 * argument is ignored.
 */
package com.prinevia.zips.ui;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.view.AccessibilityDelegateCompat;

class DetailAccessibilityDelegate extends AccessibilityDelegateCompat {
    DetailAccessibilityDelegate(ThreatPopupActivity threatPopupActivity) {
    }

    @Override
    public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
        host.setFocusable(true);
        host.setClickable(false);
        host.setLongClickable(false);
    }
}
