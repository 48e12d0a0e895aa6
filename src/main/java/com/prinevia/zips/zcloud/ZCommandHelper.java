/*
 * Serializes a Zcloud.zCommand protobuf message to its wire bytes.
 */
package com.prinevia.zips.zcloud;

import com.prinevia.zcloud.common.Zcloud;

public class ZCommandHelper
{
    public static byte[] toByteArray(Zcloud.zCommand zCommand) {
        return zCommand.toByteArray();
    }
}
