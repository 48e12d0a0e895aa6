package com.prinevia.zdd.functions;

import com.prinevia.zdd.ZDDFunction;

import org.json.JSONArray;

/**
 * Adapts NetFunctions.runTcpPortOpen to ZDDFunction, passing data unchanged.
 */
class ForwardingFunctionR implements ZDDFunction {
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
     * Rethrows any Throwable unwrapped, checked ones included, since T is inferred as
     * RuntimeException. It never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
