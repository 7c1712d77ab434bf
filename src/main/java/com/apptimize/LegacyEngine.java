/*
 * Inherits all of Engine's reflective forwarding unchanged and adds no behavior.
 */
package com.apptimize;

// The engine of the older hooking runtime (below API 23).
class LegacyEngine extends Engine {
    LegacyEngine(Class<?> helper, SdkCore sdkCore) {
        super(helper, sdkCore);
    }
}
