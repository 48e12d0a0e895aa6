package com.prinevia.zdeviceevents;

/**
 * A baton which gets issued from the listen method for use when calling unlisten.
 */
public class ListenerHandle {
    final long id;

    /**
     * Package-private, so only this package can issue handles with an id.
     */
    ListenerHandle(final long id) {
        this.id = id;
    }
}
