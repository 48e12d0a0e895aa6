package com.prinevia.zdd.functions;

import android.content.Context;

import com.prinevia.zdd.ZDD;

import java.io.File;
import java.security.SecureRandom;

import org.json.JSONArray;

/**
 * Random names for temporary files, for the rules and for the other function groups.
 */
public class ArrayFunctions extends JsonCommand {
    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public ArrayFunctions(Context context) {
        super(context);
    }

    @Override
    public void register(ZDD zdd) {
        ZDD.registerFunction(40, StaticFunctionT.INSTANCE);
        ZDD.registerFunction(41, new TDelegate(this));
    }

    // A random name of the length in argument 0, 8 when it is missing.
    static Object handleArray(JSONArray args) {
        return tempSuffix(args.optInt(0, 8));
    }

    // A path in the cache directory that nothing uses yet, starting with the prefix in argument 0.
    Object processArgs(JSONArray args) {
        String prefix = args.optString(0, "zdd");
        File file;
        do {
            file = new File(context.getCacheDir(), prefix + tempSuffix(8));
        } while (file.exists());
        return file.getAbsolutePath();
    }

    static String tempSuffix(int length) {
        StringBuilder name = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            name.append(NAME_CHARS.charAt(random.nextInt(NAME_CHARS.length())));
        }
        return name.toString();
    }
}
