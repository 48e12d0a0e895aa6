/*
 * Hands each callback value, along with the array given at construction, to
 * ZDeviceEvents.storeResult. The array is shared with whoever created the callback.
 */
package com.prinevia.zdeviceevents;

class ResultHolderCallback implements ZDeviceEventsCallback {
    private final String[] results;

    public ResultHolderCallback(final String[] results) {
        this.results = results;
    }

    @Override
    public void onCallback(final String value) {
        ZDeviceEvents.storeResult(results, value);
    }
}
