/*
 * Captures the receiver, method, original result and arguments of one hooked call, so that
 * Interceptor can run the dispatch inside its catch-all. run returns whatever
 * LibraryLoader.dispatch returns for those values.
 */
package com.apptimize;

import java.lang.reflect.Method;

// One call of a hooked method, run through LibraryLoader.dispatch.
final class Invocation {
    private final Object receiver;
    private final Method method;
    private final Object result;
    private final Object[] args;

    Invocation(Object receiver, Method method, Object result, Object[] args) {
        this.receiver = receiver;
        this.method = method;
        this.result = result;
        this.args = args;
    }

    Object run() {
        return LibraryLoader.dispatch(receiver, method, result, args);
    }
}
