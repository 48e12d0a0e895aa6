/*
 * Event naming the one menu entry the user picked, as a value of the nested Item enum. Subscribers
 * read it through getItem to decide what to do, and toString prints the constant's name.
 */
package com.prinevia.zips.bus.events;

/**
 * Sent when the user selects a menu item
 */
public class MenuItemSelectedEvent {

    private Item item;

    public enum Item {
        NETWORK_MONITOR,
        FULL_LOGS,
        ABOUT,
        CLEAR_LOG,
        HELP,
        DISABLE_FOREGROUND,
        RATE_APP,
        FAQ,
        TERMS_CONDITION,
        SHARE,
        TUTORIAL,
        SITE_INSIGHT,
        DANGERZONE
    }

    private MenuItemSelectedEvent(Item item) {
        this.item = item;
    }

    public static MenuItemSelectedEvent create(Item item) {
        return new MenuItemSelectedEvent(item);
    }

    public Item getItem() {
        return item;
    }

    @Override
    public String toString() {
        return "MenuItemSelectedEvent: " + getItem();
    }
}
