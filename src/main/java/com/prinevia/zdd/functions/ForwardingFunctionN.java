/*
 * Holds one DeviceStateFunctions and forwards every run call to checkCanonicalPath. Any throwable
 * it raises, checked ones included, leaves run unchanged through sneakyThrow and is not wrapped.
 */
package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts DeviceStateFunctions.checkCanonicalPath to JsonRunnable, passing data unchanged.
 */
class ForwardingFunctionN implements JsonRunnable {
    private final DeviceStateFunctions delegate;

    public ForwardingFunctionN(DeviceStateFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray data) {
        try {
            return delegate.checkCanonicalPath(data);
        } catch (Throwable undeclared$) {
            throw sneakyThrow(undeclared$);
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is rethrown as it is. The
     * RuntimeException return type only lets the caller write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
