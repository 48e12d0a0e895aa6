package com.prinevia.zips.base;

import androidx.fragment.app.Fragment;

/**
 * Interface between base classes and the host activity (& components) that opens them.
 */
public interface ZipsHost {
    void showFragment(Fragment fragment);

    void pushFragment(Fragment fragment, boolean animate);

    void setBackEnabled(boolean enabled);

    /**
     * With addToStack false the new fragment takes the place of the top entry, so back skips the
     * screen it replaced.
     */
    void showFragment(Fragment fragment, boolean addToStack);

    /**
     * True while the manual scan screen is the current screen.
     */
    boolean isManualScanShown();

    int getStackSize();

    /**
     * Base fragments read this to decide whether the top-bar action container is shown.
     */
    boolean hasFragment();

    /**
     * Fallback for when no host activity is active: every call is ignored, and the stack reads as
     * empty.
     */
    class NoOpZipsHost implements ZipsHost {

        @Override
        public void showFragment(Fragment fragment) {
        }

        @Override
        public void pushFragment(Fragment fragment, boolean animate) {
        }

        @Override
        public void setBackEnabled(boolean enabled) {
        }

        @Override
        public void showFragment(Fragment fragment, boolean addToStack) {
        }

        @Override
        public boolean isManualScanShown() {
            return false;
        }

        @Override
        public int getStackSize() {
            return 0;
        }

        @Override
        public boolean hasFragment() {
            return false;
        }
    }
}
