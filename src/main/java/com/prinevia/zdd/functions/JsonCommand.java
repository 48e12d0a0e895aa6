package com.prinevia.zdd.functions;

import android.content.Context;

import com.prinevia.zdd.ZDD;

import org.json.JSONArray;

/**
 * Base of the function groups that the rule engine calls by number. Each group registers its
 * functions with ZDD; a function reads its arguments from the JSON array by position.
 */
public abstract class JsonCommand {
    protected final Context context;
    final String logTag = getClass().getSimpleName();

    public JsonCommand(Context context) {
        this.context = context;
    }

    public abstract void register(ZDD zdd);

    // The argument as a string, or null when it is missing or JSON null.
    protected String optString(JSONArray args, int index) {
        return args.isNull(index) ? null : args.opt(index).toString();
    }

    // The argument, or null when it is missing or JSON null.
    protected Object optArg(JSONArray args, int index) {
        return args.isNull(index) ? null : args.opt(index);
    }
}
