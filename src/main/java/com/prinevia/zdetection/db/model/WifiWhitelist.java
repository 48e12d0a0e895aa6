package com.prinevia.zdetection.db.model;

/**
 * A whitelisted Wi-Fi access point, stored in the zdetection provider's wifiwhitelist table.
 */
public class WifiWhitelist {

    public Long _id;
    public String bssid;

    public WifiWhitelist() {
    }
}
