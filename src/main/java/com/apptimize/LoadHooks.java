/*
 * Its single step hands off to LibraryLoader.releaseMemory.
 */
package com.apptimize;

final class LoadHooks {
    private LoadHooks() {
    }

    // Runs before every load attempt.
    static void beforeLoad(SdkCore sdkCore) {
        LibraryLoader.releaseMemory();
    }
}
