package com.prinevia.zdd.functions;

import android.content.Context;

import com.prinevia.zdd.ZDD;

/**
 * Registers every function group with ZDD.
 */
public class CommandRegistry {
    public static void registerAll(Context context, ZDD zdd) {
        JsonCommand[] groups = {
                new CryptoFunctions(context),
                new DeviceStateFunctions(context),
                new NetFunctions(context),
                new ArrayFunctions(context),
                new AppInventoryFunctions(context),
                new HandlerFunctions(context),
                new SafetyNetFunctions(context),
                new KnoxFunctions(context),
        };
        for (JsonCommand group : groups) {
            group.register(zdd);
        }
    }
}
