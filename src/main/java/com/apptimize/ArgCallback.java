/*
 * Sets LibraryLoader.ready on every reported call, ignoring the method, receiver, arguments and
 * result.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Marks that the hook on HookTarget.a fired.
class ArgCallback extends BuildFlags {
    @Override
    public void a(Method method, Object receiver, Object[] args, Object result) {
        LibraryLoader.ready = true;
    }
}
