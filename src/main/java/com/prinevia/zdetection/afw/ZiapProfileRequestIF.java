package com.prinevia.zdetection.afw;

/**
 * Receives the answer of a profile request to the work-profile twin (ZiapProfileTask).
 */
public interface ZiapProfileRequestIF {

    void onResult(ZiapProfile profile);

    void onException(Exception e);
}
