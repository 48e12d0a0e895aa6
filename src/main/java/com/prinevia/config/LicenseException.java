package com.prinevia.config;

/**
 * Thrown when a licence key is refused. It is unchecked, like the IllegalArgumentException that
 * ConfigController.setLicenseKey declares.
 */
public class LicenseException extends IllegalArgumentException {

    public enum ErrorCode {
        LICENSE_KEY_TOO_SMALL,
        LICENSE_KEY_INVALID_JWT,
        LICENSE_DECRYPT_ERROR,
        LICENSE_KEY_NO_JSON
    }

    public LicenseException(ErrorCode errorCode) {
        super(errorCode.name());
    }
}
