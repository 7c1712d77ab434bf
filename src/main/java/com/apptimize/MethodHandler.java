/*
 * Implementations receive only the method, the receiver and the original result, not the call's
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Replaces a hooked method: given the original result, gives the result to return instead.
public interface MethodHandler {
    Object a(Method method, Object receiver, Object result);
}
