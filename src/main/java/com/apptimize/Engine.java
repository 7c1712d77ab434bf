/*
 * Forwards each engine operation by reflection to the public static method of the same name on the
 * given helper class, so there is no compile-time link to the runtime. Each call looks the method
 * up by its exact parameter types and invokes it with a null receiver. Any reflective failure is
 * logged with its full stack trace through the SdkCore logger and becomes false, so prepare and
 * verify then report false.
 */
package com.apptimize;

import java.lang.reflect.Method;

// The hooking engine: hands each call on, by reflection, to the static method of the same name on
// the helper class of the hooking runtime. That runtime is not part of this repository.
abstract class Engine {
    private final Class<?> helper;
    private final SdkCore sdkCore;

    Engine(Class<?> helper, SdkCore sdkCore) {
        this.helper = helper;
        this.sdkCore = sdkCore;
    }

    boolean prepare() {
        return (Boolean) call("prepare", new Class<?>[0]);
    }

    boolean verify() {
        return (Boolean) call("verify", new Class<?>[0]);
    }

    void registerMethod(Method method, int argCount, boolean option) {
        call("registerMethod", new Class<?>[]{Method.class, int.class, boolean.class}, method, argCount, option);
    }

    // A failing call is logged and counts as false.
    private Object call(String name, Class<?>[] types, Object... args) {
        try {
            return helper.getMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            sdkCore.logger().log(LibraryLoader.TAG, name, ErrorDetails.from(e));
            return false;
        }
    }
}
