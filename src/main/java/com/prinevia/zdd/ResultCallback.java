/*
 * Receives a result as a type label and its string data.
 */
package com.prinevia.zdd;

public interface ResultCallback {
    void onResult(String type, String data);
}
