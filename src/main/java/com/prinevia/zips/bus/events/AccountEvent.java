package com.prinevia.zips.bus.events;

/**
 * Account event subscribed by ZipsApp; EmptyEvent is the same event.
 */
public class AccountEvent {

}
