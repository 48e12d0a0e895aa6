package com.prinevia.zdetection.api.v1.enums;

/**
 * Where a malware scan looks files up: only in the local database, or also on the server.
 */
public enum ScanType {
    LOCAL,
    LOCAL_AND_SERVER
}
