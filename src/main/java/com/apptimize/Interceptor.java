/*
 * Runs one hooked call through its Invocation, which dispatches through LibraryLoader. Every
 * Throwable, including Errors, is caught and logged, and the given fallback is returned instead.
 */
package com.apptimize;

final class Interceptor {
    private Interceptor() {
    }

    // Runs the invocation; a Throwable from a handler or callback is logged and the fallback returned.
    static Object intercept(String tag, Object fallback, Invocation invocation) {
        try {
            return invocation.run();
        } catch (Throwable t) {
            Logger.error(tag, "hook failed", t);
            return fallback;
        }
    }
}
