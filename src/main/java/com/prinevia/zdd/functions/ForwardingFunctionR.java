/*
 * Holds one NetFunctions and forwards every run call to runTcpPortOpen. Checked exceptions escape
 * run through sneakyThrow without being wrapped, even though run declares none.
 */
package com.prinevia.zdd.functions;

import com.prinevia.zdd.JsonRunnable;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runTcpPortOpen to JsonRunnable, passing data unchanged.
 */
class ForwardingFunctionR implements JsonRunnable {
    private final NetFunctions delegate;

    public ForwardingFunctionR(NetFunctions delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object run(JSONArray data) {
        try {
            return delegate.runTcpPortOpen(data);
        } catch (Throwable undeclared$) {
            throw sneakyThrow(undeclared$);
        }
    }

    /**
     * The cast to the type parameter is erased, so the same throwable object propagates. The
     * declared return type exists only so the caller can use throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
