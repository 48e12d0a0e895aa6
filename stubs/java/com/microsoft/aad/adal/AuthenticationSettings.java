package com.microsoft.aad.adal;

/**
 * Stand-in for the ADAL process-wide settings: broker use and the token cache key.
 */
public enum AuthenticationSettings {
    INSTANCE;

    private boolean useBroker;
    private byte[] secretKeyData;

    public void setUseBroker(boolean useBroker) {
        this.useBroker = useBroker;
    }

    public byte[] getSecretKeyData() {
        return secretKeyData;
    }

    public void setSecretKey(byte[] rawKey) {
        secretKeyData = rawKey;
    }
}
