/*
 * Event tagging a statistics occurrence. Both factories keep only the tag, so the timestamp passed
 * to create and the text passed to createWithText are not stored. Subscribers can read only
 * getTag.
 */
package com.prinevia.zips.bus.events;

/**
 * Used to pass various statistics information around the application.
 */
public class ZipsStatisticsEvent {
    private final String tag;

    private ZipsStatisticsEvent(String tag, String ignorable, long timestamp) {
        this.tag = tag;
    }

    public static ZipsStatisticsEvent create(String tag, long timestamp) {
        return new ZipsStatisticsEvent(tag, "", timestamp);
    }

    public static ZipsStatisticsEvent createWithText(String tag, String ignorable) {
        return new ZipsStatisticsEvent(tag, ignorable, -1);
    }

    public String getTag() {
        return tag;
    }

    @Override
    public String toString() {
        return "ZipsStatisticsEvent: " + tag;
    }
}
