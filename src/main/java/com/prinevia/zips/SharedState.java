/*
 * Holds one lazily created instance, made on the first getInstance call; getLabel always returns
 * null.
 */
package com.prinevia.zips;

class SharedState {
    private static SharedState instance = null;

    private SharedState() {
    }

    public static SharedState getInstance() {
        if (instance == null) {
            instance = new SharedState();
        }
        return instance;
    }

    String getLabel() {
        return null;
    }
}
