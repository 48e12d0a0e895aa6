package com.prinevia.zdetection.api.v1.enums;

/**
 * Action the threat response matrix asks for when a threat is detected. The value is the number
 * of the response in the cloud's protobuf (ZipsZcloud.response_type).
 */
public enum ThreatResponse {
    KNOX_ACTION_NETWORK(0),
    KNOX_BLOCK_ALL_NETWORK(1),
    KNOX_BLOCK_APP(2),
    KNOX_BLOCK_BLUETOOTH(3),
    KNOX_BLOCK_CELLULAR_DATA(4),
    KNOX_BLOCK_PHONECALLS(5),
    KNOX_BLOCK_SMS(6),
    KNOX_BLOCK_WIFI_SSID(7),
    KNOX_DISABLE_APP(8),
    KNOX_UNINSTALL_APP(9),
    NETWORK_SINKHOLE(10),
    TUNNEL_UNSECURED_TRAFFIC(11),
    ALERT_USER(12),
    BLOCK_ANDROID_ACTIONS(13),
    DISABLE_BLUETOOTH(14),
    DISCONNECT_WIFI(15),
    KILL_PROCESS(16),
    KNOX_DATA_LOSS_PREVENTION(17);

    private final int value;

    ThreatResponse(int value) {
        this.value = value;
    }

    public static ThreatResponse fromProto(int value) {
        for (ThreatResponse response : values()) {
            if (response.value == value) {
                return response;
            }
        }
        throw new IllegalArgumentException("Unknown threat response: " + value);
    }
}
