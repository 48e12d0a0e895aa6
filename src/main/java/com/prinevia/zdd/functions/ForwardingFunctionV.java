/*
 * Holds one AppInventoryFunctions and forwards every run call to listApps. Whatever it throws,
 * checked or not, leaves run unwrapped through sneakyThrow.
 */
package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts AppInventoryFunctions.listApps to JsonRunnable, passing data unchanged.
 */
class ForwardingFunctionV implements JsonRunnable {
    private final AppInventoryFunctions delegate;

    public ForwardingFunctionV(AppInventoryFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray data) {
        try {
            return delegate.listApps(data);
        } catch (Throwable undeclared$) {
            throw sneakyThrow(undeclared$);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged. The caller's throw
     * statement satisfies the compiler, but this method itself never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
