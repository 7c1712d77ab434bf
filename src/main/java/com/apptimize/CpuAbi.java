/*
 * Classifies the device by its first listed supported ABI, and describe prints the whole list in
 * preference order. When the list is empty, every is-check returns false.
 */
package com.apptimize;

import android.os.Build;

import java.util.Arrays;

// The device's primary ABI, from android.os.Build.
final class CpuAbi {
    private CpuAbi() {
    }

    private static String primary() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    static boolean isX86() {
        return primary().startsWith("x86");
    }

    /**
     * The match is exact, so a device whose first ABI is armeabi-v7a is isArm but not isArm64.
     */
    static boolean isArm64() {
        return primary().equals("arm64-v8a");
    }

    static boolean isArm() {
        return primary().startsWith("armeabi");
    }

    static String describe() {
        return Arrays.toString(Build.SUPPORTED_ABIS);
    }
}
