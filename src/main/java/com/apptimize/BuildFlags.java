/*
 * An abstract callback for hooked calls that receives the method, receiver, arguments and original
 * result; ArgCallback and DateCallback each only set one flag.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A hook callback, told of each call of the hooked method. The static fields are the code's own
// switches: nothing sets them, and their defaults keep the normal path.
public abstract class BuildFlags {
    static boolean altFlow;
    static boolean verbose;
    static int mode;

    public abstract void a(Method method, Object receiver, Object[] args, Object result);
}
