/*
 * Reuses Engine's reflective forwarding as it is and declares nothing of its own.
 */
package com.apptimize;

// The engine of the newer hooking runtime (API 23 and above).
class ReflectiveEngine extends Engine {
    ReflectiveEngine(Class<?> helper, SdkCore sdkCore) {
        super(helper, sdkCore);
    }
}
