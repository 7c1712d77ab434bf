/*
 * Holds a single static flag that is false by default; the class cannot be instantiated.
 */
package com.apptimize;

// The code's own switch that keeps LibraryLoader.initialize off; nothing sets it.
final class SdkGate {
    static boolean enabled;

    private SdkGate() {
    }
}
