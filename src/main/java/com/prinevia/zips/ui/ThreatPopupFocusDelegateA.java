package com.prinevia.zips.ui;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import c.h.m.a;

class ThreatPopupFocusDelegateA extends a {
    ThreatPopupFocusDelegateA(ThreatPopupActivity threatPopupActivity) {
    }

    /**
     * Each call makes the host focusable, not clickable or long-clickable, without calling super.
     */
    @Override
    public void c(View host, AccessibilityEvent event) {
        host.setFocusable(true);
        host.setClickable(false);
        host.setLongClickable(false);
    }
}
